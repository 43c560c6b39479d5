/*
 * Each TestHost builds and sets up a fresh MainActivity through Robolectric when constructed, then
 * reads the React context from the application's host. module() looks a module up by its
 * registered name, and events() picks the recorded device events with one name.
 */
package com.mivinex.dthapp4v;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts MainActivity as the program does and reaches its modules as JavaScript would. */
class TestHost {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final ReactApplicationContext context = ((ReactApplication) activity.getApplication())
            .getReactNativeHost().getReactApplicationContext();

    @SuppressWarnings("unchecked")
    <T> T module(String name) {
        // The unchecked cast fails with ClassCastException only where the caller assigns the
        // result to the wrong type.
        return (T) context.getNativeModule(name);
    }

    /** The events emitted to JavaScript under this name, in order. */
    List<Object> events(String name) {
        List<Object> events = new ArrayList<>();
        // Goes through every event the emitter recorded and keeps the ones with this name, in
        // their recorded order.
        for (Map.Entry<String, Object> event : context.getJSModule(
                com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEvents()) {
            if (event.getKey().equals(name)) {
                events.add(event.getValue());
            }
        }
        return events;
    }
}
