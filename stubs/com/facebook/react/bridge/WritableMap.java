// Stand-in for React Native's WritableMap: a map handed to JavaScript, readable back.
package com.facebook.react.bridge;

import java.util.Map;

public interface WritableMap extends Map<String, Object> {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    String getString(String key);
}
