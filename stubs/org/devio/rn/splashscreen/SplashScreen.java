// Stand-in for the splash screen package's SplashScreen: no splash art or JavaScript exists here
// to show or hide it, so it logs the call.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.util.Log;

public class SplashScreen {
    public static void show(Activity activity) {
        Log.i("SplashScreen", "show " + activity);
    }
}
