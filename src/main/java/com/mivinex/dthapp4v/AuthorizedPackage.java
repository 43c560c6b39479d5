/*
 * Hands React Native five native modules, each built on the same application context, in the order
 * listed. Arrays.asList returns a fixed-size list, so the bridge gets exactly these five and
 * cannot add to or remove from them.
 */
package com.mivinex.dthapp4v;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/** Registers the activation, signature, cell and sign-in modules. */
public class AuthorizedPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new AuthMsgUtilModule(reactContext),
                new SignCheckUtilModule(reactContext),
                new StationInfoModule(reactContext),
                new WeChatModule(reactContext),
                new QQSdkModule(reactContext));
    }
}
