/*
 * Parses a hex-encoded activation request message and returns a few of its fields to JavaScript
 * through a Promise. The message is a version byte followed by tag-length-value records.
 * analysisMsg reads the string from front to back, cutting one record off the front of a working
 * string at each step. The records must therefore arrive in a fixed order: 01, 02, 03, 04, 0a, 10,
 * any extra CA records, then 40, 41, 42, 43 and 7f. getLengthNumByTag decides, per tag, whether
 * the length field is one or two bytes; a length counts bytes, so a value spans twice that many
 * hex characters. Every parsed field is logged, and the promise is rejected at the first misplaced
 * tag or on any runtime exception.
 */
package com.mivinex.dthapp4v;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * Holds no parse state between calls: each analysisMsg call works only on its own locals, so
 * separate calls share nothing but the constant TAG.
 */
public class AuthMsgUtilModule extends ReactContextBaseJavaModule {
  /**
   * Log tag for every debug line this module writes.
   */
  private static String TAG = "AuthMsgUtilModule";
  private ReactApplicationContext mContect = null;

  public AuthMsgUtilModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.mContect = reactContext;
  }

  /**
   * Expects authMsg as a string of hex characters. Either resolves once with a map or rejects with
   * the code AnalysisMsg_Error and a message naming the first record whose tag did not match.
   */
  @ReactMethod
  public void analysisMsg(String authMsg,Promise promise){

    // Each field starts as an empty string and is filled only when its record is cut out; the two
    // additional-data strings instead grow by concatenation across several records.
    String dataLength = "";
    String timestampStr = "";
    String caVendorLength = "";
    String caVendorStr = "";
    String socStr = "";
    String socLength = "";
    String hsmIdStr = "";
    String positionLength = "";
    String longitudeStr = "";
    String latitudeStr = "";
    String signatureTcaLength = "";
    String signatureTcaStr = "";
    String hsmCertficationLength = "";
    String hsmCertficationStr = "";
    String additionalCADataStr = "";
    String additionalSTBDataStr = "";
    String stbInfoLength = "";
    String tvosInfoLength = "";
    String epgVersionLength = "";
    String epgVersionStr = "";
    String dcasVersionLength = "";
    String dcasVersionStr = "";
    String signatureLength = "";
    String signatureStr = "";
    String mfrIDStr = "";
    String modelTypeStr = "";
    String hwTypeStr = "";
    String stbIdStr = "";
    String tvosVersionStr = "";
    String loaderVersionStr = "";


    // A null authMsg, truncated input (substring) or a non-hex length (parseInt) throws; the
    // catch at the end rejects with the exception.
    try {
    // Characters 0 to 1 hold the message version, so the first record's tag sits at 2 to 3, its
    // length at 4 and its value right after the length.
    if(authMsg.startsWith("01")){
      // 判断为报文版本号
      String tlvStr = authMsg ;
      if(authMsg.startsWith("01")){
        // 判断input是否为01， 取01的长度，以及后续的长度的数字

        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("01");

        // Worked example: for input starting "010104AABBCCDD", lengthSize is 2 and dataLength is
        // "04". The timestamp is characters 6 to 14, "AABBCCDD", and the rest starts at 14. The
        // end index lengthSize+2+2*length+2 equals 4+lengthSize+2*length.
        dataLength = authMsg.substring(4, 4 + lengthSize);
        timestampStr = authMsg.substring(4 + lengthSize,lengthSize+2 + 2*Integer.parseInt(dataLength,16) + 2 );
        // From here on tlvStr begins at a tag, so each later record indexes its tag at 0, its
        // length from 2 to 2+lengthSize, and its value up to lengthSize+2+2*length.
        tlvStr = authMsg.substring(lengthSize+2 + 2*Integer.parseInt(dataLength,16) + 2);
      } else {
        Log.d(TAG, "=======Timestamp tag format error!========");
        promise.reject("AnalysisMsg_Error", "Timestamp tag format error!");
      }

      //解析认证数据部分内容
      if(tlvStr.startsWith("02")){
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("02");
        String temp = tlvStr.substring(2, 2 + lengthSize);
        // Tag 02 is below 0x81, so lengthSize is 2: with length "03" the vendor ID is characters 4
        // to 10, three bytes.
        caVendorStr = tlvStr.substring(2 + lengthSize,lengthSize+2 + 2*Integer.parseInt(temp,16) );
        tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));
        caVendorLength = temp;
      } else {
        Log.d(TAG, "=======TCA Vendor ID tag format error!========");
        promise.reject("AnalysisMsg_Error", "TCA Vendor ID tag format error");
        return;
      }

      if(tlvStr.startsWith("03")){
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("03");
        String temp = tlvStr.substring(2, 2 + lengthSize);
        // The value is split in half, since 2*length/2 equals length exactly. With length 0x10,
        // the 32 value characters give 16 to the SoC ID and 16 to the HSM ID.
        socStr = tlvStr.substring(2 + lengthSize,lengthSize+2 + 2*Integer.parseInt(temp,16)/2 );
        hsmIdStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16)/2,lengthSize+2 + 2*Integer.parseInt(temp,16) );
        tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));
        socLength = temp;
      }else {
        Log.d(TAG, "=======STB Data tag format error!========");
        promise.reject("AnalysisMsg_Error", "STB Data tag format error!");
        return;
      }

      if(tlvStr.startsWith("04")){
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("04");
        String temp = tlvStr.substring(2, 2 + lengthSize);
        // Same halving as tag 03: the first half is the longitude and the second the latitude,
        // each kept as raw hex.
        longitudeStr = tlvStr.substring(2 + lengthSize,lengthSize+2 + 2*Integer.parseInt(temp,16)/2 );
        latitudeStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16)/2,lengthSize+2 + 2*Integer.parseInt(temp,16) );
        tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));
        positionLength = temp;
      } else {
        Log.d(TAG, "=======Position data tag format error========");
        promise.reject("AnalysisMsg_Error", "Position data tag format error");
        return;
      }

      // Both letter cases are accepted for this tag, while parseInt already accepts either case in
      // the length field.
      if(tlvStr.startsWith("0a") || tlvStr.startsWith("0A")){
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("0a");
        String temp = tlvStr.substring(2, 2 + lengthSize);
        signatureTcaLength = temp;
        signatureTcaStr = tlvStr.substring(2 + lengthSize,lengthSize+2 + 2*Integer.parseInt(temp,16) );
        tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));


      } else {
        Log.d(TAG, "=======HSM signature tag format error!========");
        promise.reject("AnalysisMsg_Error", "HSM signature tag format error!");
        return;
      }

      // The 10 record is required before any other additional CA record.
      if(tlvStr.startsWith("10")){
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("10");
        String temp = tlvStr.substring(2, 2 + lengthSize);
        // Unlike the earlier records, the whole record is appended from index 0, tag and length
        // included, so the additional CA data keeps its TLV framing.
        additionalCADataStr += tlvStr.substring(0, 2 + lengthSize + 2*Integer.parseInt(temp,16) );
        tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));
      } else {
        Log.d(TAG, "=======Additional CA Data tag format error!========");
        promise.reject("AnalysisMsg_Error", "Additional CA Data tag format error!");
        return;
      }

      // 将后续TLV并入附加CA数据，遇到40时停止
      for(int n = 0; n<tlvStr.length();n++){
        if(tlvStr.startsWith("40")){
          break;
        }
        // A 3f record is consumed here. Unless a 40 record follows, execution falls through and
        // the generic step below consumes the next record too, so one pass can take two records.
        if(tlvStr.startsWith("3f") || tlvStr.startsWith("3F")){
          //获取当前的长度位占用位数
          int lengthSize = getLengthNumByTag("3f");
          String temp = tlvStr.substring(2, 2 + lengthSize);
          additionalCADataStr += tlvStr.substring(0, 2 + lengthSize + 2*Integer.parseInt(temp,16) );
          tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));

          if(tlvStr.startsWith("40")){
            break;
          }
        }

        // Any other tag is read generically, and its own value picks the length width. For a tag
        // such as 8b the length is four hex digits: "8b0102" means 0x0102, 258 bytes, or 516 hex
        // characters. Fewer than two remaining characters make substring throw, which the catch
        // turns into a rejection.
        String temps = tlvStr.substring(0, 2);
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag(temps);
        String temp = tlvStr.substring(2, 2 + lengthSize);
        additionalCADataStr += tlvStr.substring(0, 2 + lengthSize + 2*Integer.parseInt(temp,16) );
        tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));
      }

      if(tlvStr.startsWith("40")){
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("40");
        String temp = tlvStr.substring(2, 2 + lengthSize);
        stbInfoLength = temp;
        // lengthSize is 2 here, so the value starts at 4. The manufacturer ID (4 to 6), model type
        // (6 to 8) and hardware type (8 to 10) take one byte each, and the STB ID runs to the
        // value end. With length 08 the STB ID is characters 10 to 20, five bytes. A length under
        // 3 puts the end before 10, and substring throws.
        mfrIDStr = tlvStr.substring(2 + lengthSize,lengthSize+4);
        modelTypeStr = tlvStr.substring(lengthSize+4,lengthSize+6);
        hwTypeStr = tlvStr.substring(lengthSize+6,lengthSize+8);
        stbIdStr = tlvStr.substring(lengthSize+8,lengthSize+2 + 2*Integer.parseInt(temp,16));
        // The full record also goes into the additional STB data, as do the 41, 42, 43 and 7f
        // records below.
        additionalSTBDataStr += tlvStr.substring(0, 2 + lengthSize + 2*Integer.parseInt(temp,16) ) ;

        tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));

      } else {
        Log.d(TAG, "=======STB Info tag format error!========");
        promise.reject("AnalysisMsg_Error", "STB Info tag format error!");
        return;
      }

      if(tlvStr.startsWith("41")){
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("41");
        String temp = tlvStr.substring(2, 2 + lengthSize);
        // The value is halved into the TVOS version and the loader version.
        tvosInfoLength = temp;
        tvosVersionStr = tlvStr.substring(2 + lengthSize,lengthSize+2 + 2*Integer.parseInt(temp,16)/2 );
        loaderVersionStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16)/2,lengthSize+2 + 2*Integer.parseInt(temp,16) );
        additionalSTBDataStr += tlvStr.substring(0, 2 + lengthSize + 2*Integer.parseInt(temp,16) ) ;

        tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));
      } else {
        Log.d(TAG, "=======TVOS Info tag format error!========");
        promise.reject("AnalysisMsg_Error", "TVOS Info tag format error!");
        return;
      }

      if(tlvStr.startsWith("42")){
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("42");
        String temp = tlvStr.substring(2, 2 + lengthSize);
        epgVersionLength = temp;
        // The whole value is the EPG version; none of it is split.
        epgVersionStr = tlvStr.substring(2 + lengthSize,lengthSize+2 + 2*Integer.parseInt(temp,16) );
        additionalSTBDataStr += tlvStr.substring(0, 2 + lengthSize + 2*Integer.parseInt(temp,16) ) ;
        tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));
      } else {
        Log.d(TAG, "=======EPG APP tag format error!========");
        promise.reject("AnalysisMsg_Error", "EPG APP tag format error!");
        return;
      }

      if(tlvStr.startsWith("43")){
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("43");
        String temp = tlvStr.substring(2, 2 + lengthSize);
        dcasVersionLength = temp;
        // The whole value is the DCAS version; none of it is split.
        dcasVersionStr = tlvStr.substring(2 + lengthSize,lengthSize+2 + 2*Integer.parseInt(temp,16) );
        additionalSTBDataStr += tlvStr.substring(0, 2 + lengthSize + 2*Integer.parseInt(temp,16) ) ;
        tlvStr = tlvStr.substring(lengthSize+2 + 2*Integer.parseInt(temp,16));
      } else {
        Log.d(TAG, "=======DCAS APP tag format error!========");
        promise.reject("AnalysisMsg_Error", "DCAS APP tag format error!");
        return;
      }

      if(tlvStr.startsWith("7f") || tlvStr.startsWith("7F")){
        //获取当前的长度位占用位数
        int lengthSize = getLengthNumByTag("7f");
        String temp = tlvStr.substring(2, 2 + lengthSize);
        signatureLength = temp;
        // tlvStr is not advanced after the 7f record, so any characters after it are neither
        // checked nor reported.
        signatureStr = tlvStr.substring(2 + lengthSize,lengthSize+2 + 2*Integer.parseInt(temp,16) );
        additionalSTBDataStr += tlvStr.substring(0, 2 + lengthSize + 2*Integer.parseInt(temp,16) ) ;
      } else {
        Log.d(TAG, "=======Signature of Additional STB Data tag format error!========");
        promise.reject("AnalysisMsg_Error", "Signature of Additional STB Data tag format error!");
        return;
      }

      // Writes every field at debug level under TAG. Each value is raw hex exactly as cut from the
      // input.
      Log.d(TAG, "===============================================result list==========================================");
      Log.d(TAG, "");
      Log.d(TAG, "--------------------------------------B.1 Activation request message-----------------------------");
      Log.d(TAG, "");
      Log.d(TAG, "Message Version = 01");
      Log.d(TAG, "Tag = 01");
      Log.d(TAG, "length = " + dataLength);
      Log.d(TAG, "Timestamp = " + timestampStr);

      Log.d(TAG, "Tag = 02");
      Log.d(TAG, "length = " + caVendorLength);
      Log.d(TAG, "CA Vendor ID = " + caVendorStr);
      Log.d(TAG, "Tag = 03");
      Log.d(TAG, "length = " + socLength);
      Log.d(TAG, "Soc ID = " + socStr);
      Log.d(TAG, "HSM ID = " + hsmIdStr);
      Log.d(TAG, "Tag = 04");
      Log.d(TAG, "length = " + positionLength);
      Log.d(TAG, "Longitude = " + longitudeStr);
      Log.d(TAG, "Latitude = " + latitudeStr);
      Log.d(TAG, "Tag = 0a");
      Log.d(TAG, "length = " + signatureTcaLength);
      Log.d(TAG, "Signature = " + signatureTcaStr);

      Log.d(TAG, "Tag = 8b");
      Log.d(TAG, "length = " + hsmCertficationLength);
      Log.d(TAG, "HSM Certificate = " + hsmCertficationStr);

      Log.d(TAG, "Additional CA Data = " + additionalCADataStr);
      Log.d(TAG, "Additional STB Data = " + additionalSTBDataStr);
      Log.d(TAG, "");
      Log.d(TAG, "------------------------------------B.2 Additional STB data---------------------------------------");
      Log.d(TAG, "");
      Log.d(TAG, "Tag = 40");
      Log.d(TAG, "length = " + stbInfoLength);
      Log.d(TAG, "Mfr ID = " + mfrIDStr);
      Log.d(TAG, "Model type = " + modelTypeStr);
      Log.d(TAG, "HW type = " + hwTypeStr);
      Log.d(TAG, "STB ID = " + stbIdStr);

      Log.d(TAG, "Tag = 41");
      Log.d(TAG, "length = " + tvosInfoLength);
      Log.d(TAG, "TVOS version = " + tvosVersionStr);
      Log.d(TAG, "Loader version = " + loaderVersionStr);

      Log.d(TAG, "Tag = 42");
      Log.d(TAG, "length = " + epgVersionLength);
      Log.d(TAG, "EPG Version = " + epgVersionStr);

      Log.d(TAG, "Tag = 43");
      Log.d(TAG, "length = " + dcasVersionLength);
      Log.d(TAG, "DCAS Version = " + dcasVersionStr);
      Log.d(TAG, "Tag = 7f");
      Log.d(TAG, "length = " + signatureLength);
      Log.d(TAG, "Signature = " + signatureStr);
      Log.d(TAG, "");
      Log.d(TAG, "===================================================================================================");

      // resolve is reached only after every record from 01 to 7f has matched. The map values are
      // undecoded hex substrings, so JavaScript receives them as hex text.
      WritableMap params = Arguments.createMap();
      params.putString("modelType",modelTypeStr);
      params.putString("epgVersion",epgVersionStr);
      params.putString("timestamp",timestampStr);
      params.putString("socId",socStr);
      promise.resolve(params);
    }else {
      // Reached when the first two characters are not 01; no record is examined.
      Log.d(TAG, "=======Message Version format error!========");
      promise.reject("AnalysisMsg_Error", "Message Version format error!");
    }
    } catch (RuntimeException e) {
      Log.d(TAG, "=======Message format error! " + e + "========");
      promise.reject("AnalysisMsg_Error", e.toString());
    }
  }

  /**
   * Returns the length-field width in hex characters for a two-character hex tag: 4 (a two-byte
   * length) for 0x81 to 0xFF, such as 8b, and 2 (one byte) otherwise, such as 3f or 7f. A non-hex
   * tag makes parseInt throw NumberFormatException. Every call sits inside analysisMsg's try
   * block, so that exception becomes a rejection there.
   */
  private static int getLengthNumByTag(String tag){
    if(Integer.parseInt(tag,16) >= 0x81 && Integer.parseInt(tag,16) <= 0xFF){
      return 4;
    }else {
      return 2;
    }
  }

  /**
   * JavaScript uses this name to find the module among the React Native bridge's native modules.
   */
  @Override
  public String getName() {
    return "AuthMsgUtil";
  }
}
