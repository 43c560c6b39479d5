package com.mivinex.dthapp4v;

import android.os.Bundle;

import com.mivinex.dthapp4v.ble.LocationHelper;
import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    private static String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shown before super.onCreate so the splash covers the window while React Native starts.
        SplashScreen.show(this);
        // Given the application context, not the activity.
        LocationHelper.init(this.getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // Must equal the name registered with AppRegistry in JavaScript, or nothing renders.
        return "huhutong";
    }

}
