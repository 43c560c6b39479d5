/*
 * Exposes a show method to JavaScript as NativeSatelliteView that opens FindSatelliteActivity on
 * top of the current activity with the activity_open enter animation. The promise resolves with
 * null once the activity is started, and rejects when there is no current activity or starting it
 * throws.
 */
package com.mivinex.dthapp4v;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NativeSatelliteViewModule extends ReactContextBaseJavaModule {

    private String TAG = NativeSatelliteViewModule.class.getName();

    private ReactApplicationContext context = null;

    public NativeSatelliteViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }


    @ReactMethod
    public void show(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            // getCurrentActivity is null when no activity is attached, and then the promise is
            // rejected with the message unknow.
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, FindSatelliteActivity.class);
                currentActivity.startActivity(intent);
                // The transition only applies when set right after startActivity; 0 leaves the
                // current activity with no exit animation.
                currentActivity.overridePendingTransition(R.anim.activity_open, 0);
                promise.resolve(null);
            } else {
                promise.reject("NativeSatelliteView_show_error", "unknow");
            }
        } catch (Exception e) {
            promise.reject("NativeSatelliteView_show_error", e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "NativeSatelliteView";
    }
}
