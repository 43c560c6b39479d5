/*
 * Sends transfer status to the app as broadcasts with action "cn.ccdt.ble.cmd.status", an int
 * "status" and an optional int "extra", through the application context. It also asks the user to
 * turn on Bluetooth through an activity stored in a static field. The broadcast methods are
 * static; setActivity and requestBluetoothEnable go through the singleton instance.
 */
package com.mivinex.dthapp4v.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mivinex.dthapp4v.MainApplication;

public class BleStatusHelper {


    private static BleStatusHelper mInstance = null;
    private static String TAG = "";
    private static Activity mActivity = null;


    public static BleStatusHelper getInstance() {
        if (mInstance == null){
            synchronized(BleStatusHelper.class){
                if (mInstance == null){
                    mInstance = new BleStatusHelper();
                }
            }
        }
        return mInstance;
    }

    /**
     * File counts go out as status 4, with the count in "extra".
     */
    public static void sendFileCount(int extra){
        sendStatusWithExtra(4, extra);
    }

    public static void sendStatusBroadcast(int status){
        Intent intent = new Intent("cn.ccdt.ble.cmd.status");
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        intent.putExtras(bundle);
        Log.d(TAG, "sendStatusToUi ! intent :  "+intent.getAction());
        MainApplication.getAppContext().sendBroadcast(intent);
    }

    public static void sendStatusWithExtra(int status, int extra){
        Intent intent = new Intent("cn.ccdt.ble.cmd.status");
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        // An extra of -1 means the "extra" key is left out, so a real value of -1 cannot be sent
        // this way.
        if (extra != -1){
            bundle.putInt("extra", extra);
        }
        intent.putExtras(bundle);
        Log.d(TAG, "sendStatusToUi ! intent :  "+intent.getAction());
        MainApplication.getAppContext().sendBroadcast(intent);
    }


    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Does nothing until setActivity has been called; the user's answer comes back to that
     * activity with request code 1.
     */
    public void requestBluetoothEnable(){
        if (mActivity != null){
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(intent, 1);
        }
    }

}
