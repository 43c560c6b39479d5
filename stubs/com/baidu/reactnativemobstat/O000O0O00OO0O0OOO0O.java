// Stand-in for the React Native package com.baidu.reactnativemobstat.O000O0O00OO0O0OOO0O (Baidu analytics), which is not part of this project:
// it registers no module here.
package com.baidu.reactnativemobstat;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class O000O0O00OO0O0OOO0O implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
