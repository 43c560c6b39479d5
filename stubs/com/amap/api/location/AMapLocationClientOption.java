// Stand-in for AMap's AMapLocationClientOption: it takes the settings the application gives, under
// the names it calls; the stand-in client locates the same way whatever they are.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public void setLocationMode(AMapLocationMode mode) {
    }

    public void O000O0O00OO0O0OOO0O(boolean value) {
    }

    public void O000O0O00OO0OO0OO0O(boolean value) {
    }

    public void O000O0O00OO0OO0O0OO(boolean value) {
    }
}
