// Stand-in for the React Native package br.com.dopaminamob.gpsstate.O000O0O00OO0O0OOO0O (GPS state), which is not part of this project:
// it registers no module here.
package br.com.dopaminamob.gpsstate;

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
