// Stand-in for React Native's WritableNativeMap: a plain map here.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Here a Java HashMap, not React Native's native-backed map.
 */
public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {
    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public String getString(String key) {
        return (String) get(key);
    }
}
