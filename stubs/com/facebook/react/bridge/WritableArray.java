// Stand-in for React Native's WritableArray: a list handed to JavaScript, readable back.
package com.facebook.react.bridge;

import java.util.List;

public interface WritableArray extends List<Object> {
    void pushMap(WritableMap map);
}
