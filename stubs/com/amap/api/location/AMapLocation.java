// Stand-in for AMap's AMapLocation: a fix with an error code (0 when located) and an address,
// under the names the application calls.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final int mErrorCode;
    private final String mAddress;

    public AMapLocation(Location location, int errorCode, String address) {
        super(location);
        mErrorCode = errorCode;
        mAddress = address;
    }

    public int O000O0O00OO0OO0O0OO() {
        return mErrorCode;
    }

    public String O000O0O00OO0OOO0OO0() {
        return mAddress;
    }
}
