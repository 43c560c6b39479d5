/*
 * Reports nearby cell towers to JavaScript through a synchronous call that returns an array of
 * maps. Each map holds Lac and Cid as hex strings and Signal as a level from 1 to 5. getInfos
 * reads getAllCellInfo first and turns each GSM, LTE or WCDMA entry into a map, using TAC and CI
 * for LTE. If that list is null or empty, it falls back to the neighbouring cell list, converting
 * its RSSI to dBm before grading. A SecurityException from a missing permission is only logged,
 * and whatever was collected so far is returned.
 */
package com.mivinex.dthapp4v;

import android.content.Context;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * @param 获取基站信息
 *
 */
public class StationInfoModule extends  ReactContextBaseJavaModule{

    private String TAG = StationInfoModule.class.getName();

    private ReactApplicationContext mContext = null;

    public StationInfoModule(ReactApplicationContext context){
        super(context);
        mContext = context;
    }

    /**
     * Turns a decimal id into lowercase hex, so 4660 becomes 1234 and -1 becomes ffffffff;
     * Integer.MAX_VALUE, the platform's unavailable value, becomes --.
     */
    private String formatLACAndCID(String input) {
        int nInput = Integer
                .parseInt(input);
        if (nInput == Integer.MAX_VALUE) {
            return "--";
        }
        return Integer.toHexString(nInput);
    }

    /**
     * Grades dBm by upper bounds: -113 or below is 1, up to -107 is 2, up to -103 is 3, up to -101
     * is 4, and anything stronger, Integer.MAX_VALUE included, is 5; for example -105 passes the
     * first two tests and lands on 3.
     */
    private int formatSignal(int input){
        int out = -1;

        if(input<=-113){
            out = 1;
        }else if(input<=-107){
            out = 2;
        }else if(input<=-103){
            out = 3;
        }else if(input<=-101){
            out = 4;
        }else{
            out = 5;
        }

        return out;
    }

    /**
     * Returns the array straight to JavaScript as the call's value instead of through a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    WritableArray getInfos()
    {
        final TelephonyManager tm = (TelephonyManager)
                mContext.getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);

        WritableArray stationInfo = Arguments.createArray();
        try {
            // Both a null and an empty list lead to the neighbouring cell fallback below.
            List<CellInfo> cellInfos = tm.getAllCellInfo();
            if (cellInfos != null && cellInfos.size() > 0) {
                for (CellInfo entry : cellInfos) {
                    WritableMap item = Arguments.createMap();
                    if ((entry instanceof CellInfoGsm)) {
                        CellIdentityGsm gsmCellIdentity = ((CellInfoGsm) entry)
                                .getCellIdentity();
                        if (gsmCellIdentity == null) {
                            // Entries without an identity are skipped, so the result can be
                            // shorter than the cell list.
                            continue;
                        }
                        item.putString("Lac",formatLACAndCID(String.valueOf(gsmCellIdentity.getLac())));
                        item.putString("Cid",formatLACAndCID(String.valueOf(gsmCellIdentity.getCid())));
                        item.putInt("Signal",formatSignal(((CellInfoGsm) entry)
                                .getCellSignalStrength().getDbm()));
                    } else if ((entry instanceof CellInfoCdma)) {
                        // CDMA cells add no entry.
                        continue;
                    } else if ((entry instanceof CellInfoLte)) {
                        CellIdentityLte lteCellIdentity = ((CellInfoLte) entry)
                                .getCellIdentity();
                        if (lteCellIdentity == null) {
                            continue;
                        }
                        // The LTE tracking area code and cell identity fill the same Lac and Cid
                        // keys, so JavaScript sees one shape for every cell type.
                        item.putString("Lac",formatLACAndCID(String.valueOf(lteCellIdentity.getTac())));
                        item.putString("Cid",formatLACAndCID(String.valueOf(lteCellIdentity.getCi())));
                        item.putInt("Signal",formatSignal(((CellInfoLte) entry)
                                .getCellSignalStrength().getDbm()));
                    } else if ((entry instanceof CellInfoWcdma)) {
                        CellIdentityWcdma wcdmaCellIdentity = ((CellInfoWcdma) entry)
                                .getCellIdentity();
                        if (wcdmaCellIdentity == null) {
                            continue;
                        }
                        item.putString("Lac",formatLACAndCID(String.valueOf(wcdmaCellIdentity.getLac())));
                        item.putString("Cid",formatLACAndCID(String.valueOf(wcdmaCellIdentity.getCid())));
                        item.putInt("Signal",formatSignal(((CellInfoWcdma) entry)
                                .getCellSignalStrength().getDbm()));
                    } else {
                        // Other cell types, such as 5G NR, have no Lac and add no entry either.
                        continue;
                    }

                    // Lac is already hex at this point, and a raw value of 1 is also 1 in hex, so
                    // this shows that value as --.
                    if(item.getString("Lac").equals("1")){
                        item.putString("Lac","--");
                    }

                    stationInfo.pushMap(item);
                }
            } else {
                // Reached only when getAllCellInfo gave nothing; an empty array is returned if
                // this list is also null or empty.
                List<NeighboringCellInfo> neighborList = tm
                        .getNeighboringCellInfo();
                if (neighborList == null) {
                    return stationInfo;
                }
                if (neighborList.size() == 0) {
                    return stationInfo;
                }

                for (NeighboringCellInfo entry : neighborList) {
                    WritableMap item = Arguments.createMap();
                    // The check for 1 runs on the decimal value before formatting, which gives the
                    // same result as the hex check in the first branch.
                    if(String.valueOf(entry.getLac()).equals("1")){
                        item.putString("Lac","--");
                    }else {
                        item.putString("Lac",formatLACAndCID(String.valueOf(entry.getLac())));
                    }
                    // Cid gets no check for 1; with the ASU formula on the next line, RSSI 10
                    // gives -93 dBm and grade 5, and RSSI 0 gives -113 dBm and grade 1.
                    item.putString("Cid", formatLACAndCID(String.valueOf(entry.getCid())));
                    // Neighbour RSSI is in ASU, where dBm = -113 + 2 * ASU.
                    item.putInt("Signal",formatSignal(-113 + 2 * entry.getRssi()));

                    stationInfo.pushMap(item);
                }
            }

        }catch (SecurityException e){
            // A permission denial is only logged, and the array built so far is still returned.
            Log.d(TAG,"getInfos error !" + e.getMessage());
        }
        return stationInfo;
    }
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.StationInfo.
        return "StationInfo";
    }
}
