// Stand-in for AMap's location service, under the names the application calls. It works from
// Android's LocationManager: each start delivers, on the main looper, one AMapLocation from the
// newest known fix (error code 0, address from Geocoder where it answers, else empty), or one
// with error code 1 when there is no fix.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private O000O0O00OO0O0OOOO0 mListener;

    public AMapLocationClient(Context context) {
        mContext = context;
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    /** Sets the listener. */
    public void O000O0O00OO0O0OOO0O(O000O0O00OO0O0OOOO0 listener) {
        mListener = listener;
    }

    /** Starts: one result is posted to the listener. */
    public void O000O0O00OO0O0OOO0O() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onLocationChanged(locate());
            }
        });
    }

    /** Stops: a result not yet delivered is dropped. */
    public void O000O0O00OO0O0OOOO0() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /** Destroys: stops and forgets the listener. */
    public void O000O0O00OO0OO0O0OO() {
        O000O0O00OO0O0OOOO0();
        mListener = null;
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }
        } catch (SecurityException e) {
            newest = null;
        }
        if (newest == null) {
            return new AMapLocation(new Location(""), 1, "");
        }
        String address = "";
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(newest.getLatitude(), newest.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                address = addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            address = "";
        }
        return new AMapLocation(newest, 0, address);
    }
}
