// Stand-in for AMap's location listener type, under the name the application calls.
package com.amap.api.location;

public interface O000O0O00OO0O0OOOO0 {
    void onLocationChanged(AMapLocation location);
}
