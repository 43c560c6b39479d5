// Stand-in for Baidu's analytics service, under the names the application calls: it logs each call.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class O000O0O0O00OO0OOO0O {
    private static final String TAG = "mobstat";

    public static void O000O0O00OO0O0OOOO0(Context context, boolean value) {
        Log.i(TAG, "O000O0O00OO0O0OOOO0 " + value);
    }

    public static void O000O0O00OO0O0OOO0O(Context context, boolean value) {
        Log.i(TAG, "O000O0O00OO0O0OOO0O " + value);
    }

    public static void O000O0O00OO0OO0O0OO(Context context, boolean value) {
        Log.i(TAG, "O000O0O00OO0OO0O0OO " + value);
    }
}
