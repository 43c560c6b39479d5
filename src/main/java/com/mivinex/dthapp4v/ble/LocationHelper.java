/*
 * Keeps one lazily created AMapLocationClient. init records privacy consent with the library.
 * startLocation rebuilds the client with the given listener and a high-accuracy option, then calls
 * a method on it. stopLocation, restartLocation and destroy act on whichever client is current,
 * and destroy also drops it.
 */
package com.mivinex.dthapp4v.ble;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.O000O0O00OO0O0OOOO0;
import com.mivinex.dthapp4v.MainApplication;

public class LocationHelper {

    /** 用于完成定位的client */
    private AMapLocationClient client = null;
    /** 用于设置发起定位请求的参数 */
    private AMapLocationClientOption clientOption = null;

    private static LocationHelper instance = null;


    /**
     * Both calls pass true for the given context and must come before any client is built.
     */
    public static void init(Context context) {
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context,true);
    }

    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    /**
     * Builds a new client on every call, so the listener passed here replaces any earlier one.
     */
    public void startLocation(O000O0O00OO0O0OOOO0 amapLocationListener) {
        setupClient(amapLocationListener);
        // setupClient leaves client null when creating it failed.
        if (client != null) {
            client.O000O0O00OO0O0OOO0O();
        }
    }

    /**
     * An existing client first gets the same call that destroy uses and is dropped, so two clients
     * are never kept. An exception from the constructor leaves client null. An exception from a
     * later step leaves the partly configured client in place.
     */
    private void setupClient(O000O0O00OO0O0OOOO0 amapLocationListener) {
        if (client != null) {
            client.O000O0O00OO0OO0O0OO();
            client = null;
        }
        try {
            // Uses MainApplication.getContext(), not the context given to init.
            client = new AMapLocationClient(MainApplication.getContext());
            client.O000O0O00OO0O0OOO0O(amapLocationListener);
            clientOption = new AMapLocationClientOption();
            clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            clientOption.O000O0O00OO0O0OOO0O(true);
            clientOption.O000O0O00OO0OO0OO0O(true);
            clientOption.O000O0O00OO0OO0O0OO(false);

            client.setLocationOption(clientOption);
        }catch (Exception e){
            e.printStackTrace();
            Log.d("LocationHelper", "Exception : " + e.getMessage());
        }
    }

    /**
     * 重新启动定位
     */
    public void restartLocation(O000O0O00OO0O0OOOO0 amapLocationListener) {
        // Acts on the old client before startLocation swaps in a new one.
        stopLocation();
        startLocation(amapLocationListener);

    }

    public void stopLocation () {
        if (client != null) {
            client.O000O0O00OO0O0OOOO0();
        }
    }

    public void destroy(){
        if (client != null) {
            client.O000O0O00OO0OO0O0OO();
            client = null;
        }
    }
}
