// Stand-in for React Native's ReactApplicationContext: it holds the modules by getName(), the
// current activity, the lifecycle and activity listeners, and the device event emitter.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final List<LifecycleEventListener> mLifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> mActivityListeners = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter = new DeviceEventManagerModule.RCTDeviceEventEmitter();
    private Activity mCurrentActivity;
    private boolean mInitialized;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            mModules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String name) {
        return mModules.get(name);
    }

    public List<String> getNativeModuleNames() {
        return new ArrayList<>(mModules.keySet());
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Returns the one event emitter whatever interface is asked for, so asking for any other class
     * throws ClassCastException; React Native gives a proxy for the JavaScript module asked for.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEmitter);
    }

    /**
     * Only adds the listener; React Native also calls onHostResume at once when the host is
     * already resumed.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleListeners.remove(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityListeners.add(listener);
    }

    /** The activity becomes the current one; the modules are initialized on the first call only. */
    public void onHostCreate(Activity activity) {
        mCurrentActivity = activity;
        if (!mInitialized) {
            mInitialized = true;
            for (NativeModule module : mModules.values()) {
                module.initialize();
            }
        }
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mLifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleListeners) {
            listener.onHostDestroy();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : mActivityListeners) {
            listener.onNewIntent(intent);
        }
    }
}
