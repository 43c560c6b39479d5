/*
 * Hands React Native a single module, BLEDeviceMoudle, created on the given application context
 * and wrapped in a fixed-size list of one.
 */
package com.mivinex.dthapp4v;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/** Registers BLEDevice, which discovers and talks to the satellite receiver. */
public class SatelliteDiscoveryPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new BLEDeviceMoudle(reactContext));
    }
}
