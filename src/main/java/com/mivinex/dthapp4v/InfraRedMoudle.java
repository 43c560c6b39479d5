/*
 * Sends remote-control key presses through the phone's infrared emitter for JavaScript. sendKey
 * checks for an emitter, then transmitKey looks the key name up in keyMap, turns two fixed bytes,
 * the key byte and its bitwise complement into bit strings sent lowest bit first, and expands each
 * bit into a mark/space pair in the shared static list. The list is copied into pattern and sent
 * on a 38 kHz carrier, while hasIrEmitter lets the script check for hardware first.
 */
package com.mivinex.dthapp4v;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.util.ArrayMap;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.List;

public class InfraRedMoudle extends ReactContextBaseJavaModule {

    private String TAG = InfraRedMoudle.class.getName();

    private ConsumerIrManager mCIR = null;

    /**
     * Maps the key names sendKey accepts to the byte sent for each; names are case-sensitive, and
     * a name missing here transmits nothing.
     */
    ArrayMap<String, Integer> keyMap = new ArrayMap<>();

    //9000+   [High]
    private static final int startH = 9000;
    //4500 -  [Low]
    private static final int startL = 4500;
    //[560+]  [High]
    private static final int high8 = 560;
    //[565-]  [Low]
    private static final int low0 = 565;
    //1680-   [Low]
    private static final int low1 = 1680;
    /**
     * Closing space in microseconds; transmitKey appends endL before endH, so every frame ends
     * with a 560 mark followed by this 2000 off period.
     */
    private static final int endH = 2000;
    //[560+]  [High]
    private static final int endL = 560;

    /**
     * Static scratch state shared by all sends: transmitKey clears list first and copies it into a
     * new pattern array, so durations from an earlier send do not carry into the next.
     */
    private static int[] pattern;
    private static List<Integer> list = new ArrayList<>();

    /**
     * Carrier frequency in hertz passed to ConsumerIrManager.transmit.
     */
    private static int carrierFrequency = 38000;

    /**
     * getSystemService yields null on devices without a consumer IR service; hasIrEmitter and
     * sendKey check mCIR before using it.
     */
    public InfraRedMoudle(ReactApplicationContext reactContext) {
        super(reactContext);
        mCIR = (ConsumerIrManager) reactContext.getSystemService(Context.CONSUMER_IR_SERVICE);

        initKeyMap();
    }

    private void initKeyMap() {
        keyMap.clear();
        keyMap.put("key0", 135);
        keyMap.put("key1", 146);
        keyMap.put("key2", 147);
        keyMap.put("key3", 204);
        keyMap.put("key4", 142);
        keyMap.put("key5", 143);
        keyMap.put("key6", 200);
        keyMap.put("key7", 138);
        keyMap.put("key8", 139);
        keyMap.put("key9", 196);
        keyMap.put("keyVol+", 133);
        keyMap.put("keyVol-", 134);
        keyMap.put("keyChannel+", 158);
        keyMap.put("keyChannel-", 159);
        keyMap.put("keyEnter", 206);
        keyMap.put("keyMenu", 149);
        keyMap.put("keyExit", 197);
        keyMap.put("keyMute", 156);
        keyMap.put("keyPage-", 221);
        keyMap.put("keyPage+", 140);
        keyMap.put("keyChannelList", 157);
        keyMap.put("keyEpg", 212);
        keyMap.put("keyChannelInfo", 208);
        keyMap.put("keyXinxifuwu", 199);
        keyMap.put("keyRed", 218);
        keyMap.put("keyGreen", 131);
        keyMap.put("keyYellow", 205);
        keyMap.put("keyBlue", 141);
        keyMap.put("keyTvRadio", 129);
        keyMap.put("keyBack", 217);
        keyMap.put("keyF1", 202);
        keyMap.put("keyF2", 210);
        keyMap.put("keyF3", 193);
        keyMap.put("keyF4", 153);
        keyMap.put("keyPower", 255);
    }

    /**
     * Returns the low eight bits of value reversed, lowest bit first: the loops take chars 7 to 4,
     * then 3 to 0. Example: 135 is 10000111, giving 11100001.
     */
    private static String constructBinaryCode(int value) {
        char[] chars = convertToBinary(value).toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 7; i >= 4; i--) {
            sb.append(chars[i]);
        }
        for (int i = 3; i >= 0; i--) {
            sb.append(chars[i]);
        }
        return sb.toString();
    }

    //二进制补码八位
    private static String convertToBinary(int n) {
        String binaryString = Integer.toBinaryString(n);
        StringBuffer bin = new StringBuffer();
        // The result is always eight characters: shorter strings are left-padded with zeros,
        // longer ones keep their last eight. For ~135, toBinaryString gives 32 digits whose last
        // eight are 01111000, so only the complement's low byte is kept.
        if (binaryString.length() < 8) {
            for (int i = 0; i < 8 - binaryString.length(); i++) {
                bin.append("0");
            }
            bin.append(binaryString);
        } else {
            bin.append(binaryString.substring(binaryString.length() - 8));
        }
        return bin.toString();
    }

    /**
     * Appends a 560 microsecond mark for every character, then a 565 space for '0' or a 1680 space
     * for any other character; one eight-character byte adds 16 entries.
     */
    public static void changeAdd(String o) {
        int length = o.length();
        for (int i = 0; i < length; i++) {
            list.add(high8);
            if (o.substring(i, i + 1).equals("0")) {
                list.add(low0);
            } else {
                list.add(low1);
            }
        }
    }

    private void transmitKey(String key) {
        if (keyMap == null) {
            return;
        }

        // An unknown key name is logged and returns without sending, and sendKey still resolves
        // its promise.
        if (keyMap.get(key) == null) {
            Log.e(TAG, "transmitKey not find key ! " + key);
            return;
        }
        int irKeyCode = keyMap.get(key);
        Log.i(TAG, "transmitKey: irKeyCode = " + irKeyCode + " keyCode : " + key);
        // Every frame carries four bytes: 204 and 29, then the key byte and its complement.
        String userH = constructBinaryCode(204);
        String userL = constructBinaryCode(29);
        String code = constructBinaryCode(irKeyCode);
        String codeAnti = constructBinaryCode(~irKeyCode);
        Log.i(TAG, "transmitKey: userH = " + userH + ",userL = " + userL + ",key = " + code + ",keyReverse = " + codeAnti);

        // Layout: 9000 mark, 4500 space, 32 bit pairs (64 entries), then the closing mark and
        // space, 68 entries in all; transmit reads them as alternating on and off durations
        // starting with on.
        list.clear();
        list.add(startH);
        list.add(startL);
        changeAdd(userH);
        changeAdd(userL);
        changeAdd(code);
        changeAdd(codeAnti);
        list.add(endL);
        list.add(endH);

        pattern = new int[list.size()];
        for (int i = 0; i < pattern.length; i++)
            pattern[i] = list.get(i).intValue();
        mCIR.transmit(carrierFrequency, pattern);
    }

    /**
     * Appends the same mark and space pairs as changeAdd to the shared list.
     */
    public static void change(String o) {
        int length = o.length();
        for (int i = 0; i < length; i++) {
            list.add(high8);
            if (o.substring(i, i + 1).equals("0")) {
                list.add(low0);
            } else {
                list.add(low1);
            }
        }
    }

    /**
     * Resolves false when the IR service is missing or has no emitter, true otherwise; this method
     * never rejects.
     */
    @ReactMethod
    public void hasIrEmitter(Promise promise) {
        if (mCIR == null || !mCIR.hasIrEmitter()) {
            Log.d(TAG, "未找到红外发射器！");
            promise.resolve(false);
        } else {
            Log.d(TAG, "存在红外发射器");
            promise.resolve(true);
        }
    }


    /**
     * Rejects with ERROR_SENDKEY when there is no service or no emitter; otherwise it transmits on
     * the calling thread and resolves null, even for a key that sent nothing.
     */
    @ReactMethod
    public void sendKey(String key, final Promise promise) {
        Log.d(TAG, "sendKey ! key :" + key);

        if (mCIR != null) {
            if (!mCIR.hasIrEmitter()) {
                Log.d(TAG, "未找到红外发射器！");
                promise.reject("ERROR_SENDKEY", "Infrared transmitter not found");
            } else {
                Log.d(TAG, "存在红外发射器");
                transmitKey(key);
                promise.resolve(null);
            }
        } else
            promise.reject("ERROR_SENDKEY", "Infrared transmitter not found");
    }

    /**
     * JavaScript reaches this module as NativeModules.InfraRed.
     */
    @Override
    public String getName() {
        return "InfraRed";
    }

}
