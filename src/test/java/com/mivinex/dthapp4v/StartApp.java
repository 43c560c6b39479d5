/*
 * Starts MainActivity under Robolectric and prints the native module names the React Native host
 * registered; it runs the app's startup but asserts nothing.
 */
package com.mivinex.dthapp4v;

import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Modules registered with the React Native host: " + ((ReactApplication) activity.getApplication())
                .getReactNativeHost().getReactApplicationContext().getNativeModuleNames());
    }
}
