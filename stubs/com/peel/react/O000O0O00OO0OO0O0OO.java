// Stand-in for the React Native package com.peel.react.O000O0O00OO0OO0O0OO (a third-party package), which is not part of this project:
// it registers no module here.
package com.peel.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class O000O0O00OO0OO0O0OO implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
