// Stand-in for React Native's DeviceEventManagerModule: its emitter logs each event and keeps it,
// in order, for the JavaScript side to read.
package com.facebook.react.modules.core;

import android.util.Log;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventManagerModule {
    public static class RCTDeviceEventEmitter {
        private final List<Map.Entry<String, Object>> mEvents = new CopyOnWriteArrayList<>();

        public void emit(String eventName, Object data) {
            Log.i("RCTDeviceEventEmitter", eventName + " " + data);
            mEvents.add(new AbstractMap.SimpleEntry<>(eventName, data));
        }

        public List<Map.Entry<String, Object>> getEvents() {
            return mEvents;
        }
    }
}
