// Stand-in for the React Native package com.reactnativecomponent.barcode.RCTCapturePackage (barcode scanner), which is not part of this project:
// it registers no module here.
package com.reactnativecomponent.barcode;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class RCTCapturePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
