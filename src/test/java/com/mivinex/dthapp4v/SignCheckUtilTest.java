/*
 * Expects checkSign, called on the module from a started host, to resolve false under the
 * signature the test build runs with.
 */
package com.mivinex.dthapp4v;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignCheckUtilTest {
    @Test
    public void checkSignResolvesFalseForThisBuildsSignature() throws Exception {
        TestPromise promise = new TestPromise();
        ((SignCheckUtilModule) new TestHost().module("SignCheckUtil")).checkSign(promise);
        assertEquals(false, promise.await().value);
    }
}
