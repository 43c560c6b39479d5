/*
 * Supplies React Native with exactly one module, NativeSatelliteViewModule, created for the given
 * application context. Arrays.asList wraps it in a fixed-size list that holds nothing else.
 */
package com.mivinex.dthapp4v;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/** Registers NativeSatelliteView, which opens the satellite-finder screen. */
public class NativeSatelliteViewPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new NativeSatelliteViewModule(reactContext));
    }
}
