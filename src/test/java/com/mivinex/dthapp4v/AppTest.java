/*
 * Starts the app under Robolectric and checks three things: the native modules the bridge
 * receives, that the host activity is the current one, and the toast shown once that activity
 * stops.
 */
package com.mivinex.dthapp4v;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsEveryModuleAndToastsWhenTheLastActivityStops() {
        TestHost host = new TestHost();
        // The five AuthorizedPackage modules appear in that package's list order, between
        // HttpsNative and InfraRed.
        assertEquals(Arrays.asList("HttpsNative", "AuthMsgUtil", "SignCheckUtil", "StationInfo", "WeChat", "QQSdk",
                "InfraRed", "BLEDevice", "NativeSatelliteView"), host.context.getNativeModuleNames());
        assertEquals(host.activity, host.context.getCurrentActivity());

        host.controller.pause().stop();
        assertEquals("户户通APP即将退入后台", ShadowToast.getTextOfLatestToast());
    }
}
