// Stand-in for AMap's AMapLocationListener.
package com.amap.api.location;

public interface AMapLocationListener extends O000O0O00OO0O0OOOO0 {
}
