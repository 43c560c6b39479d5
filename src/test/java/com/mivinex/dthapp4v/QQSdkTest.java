/*
 * Drives the QQSdk module's login through the host activity. Login is expected to start an
 * activity for result with request code 11101. answerLogin plays a result back through
 * Robolectric, and ReactActivity forwards it to the modules. The tests expect updateUserInfo to
 * reject with UPDATE_ERRROR until a login with a complete response has resolved.
 */
package com.mivinex.dthapp4v;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QQSdkTest {
    private final TestHost host = new TestHost();
    private final QQSdkModule module = host.module("QQSdk");

    /** Plays the QQ app: answers the login the module started with this result. */
    private void answerLogin(int resultCode, Intent data) {
        // Takes the login intent the module started; the test fails here if login started no
        // activity for result.
        ShadowActivity.IntentForResult login = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(11101, login.requestCode);
        shadowOf(host.activity).receiveResult(login.intent, resultCode, data);
    }

    @Test
    public void loginResolvesTheQqResponseAndKeepsTheSession() throws Exception {
        TestPromise before = new TestPromise();
        module.updateUserInfo(before);
        assertEquals("UPDATE_ERRROR", before.await().code);

        TestPromise login = new TestPromise();
        module.login(login);
        // A complete response carries access_token, expires_in and openid; the incomplete one
        // below has only openid and is rejected.
        String response = "{\"access_token\":\"token\",\"expires_in\":\"7776000\",\"openid\":\"OPENID\"}";
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("key_response", response));
        // The expected value is the response parsed and written back out by JSONObject, not the
        // raw string.
        assertEquals(new JSONObject(response).toString(), login.await().value);

        TestPromise info = new TestPromise();
        module.updateUserInfo(info);
        assertEquals("OPENID", new JSONObject((String) info.await().value).getString("openid"));
    }

    @Test
    public void cancelledOrIncompleteLoginRejects() throws Exception {
        TestPromise cancelled = new TestPromise();
        module.login(cancelled);
        answerLogin(Activity.RESULT_CANCELED, null);
        assertEquals("LOGIN_ERROR", cancelled.await().code);

        TestPromise incomplete = new TestPromise();
        module.login(incomplete);
        answerLogin(Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"openid\":\"OPENID\"}"));
        assertEquals("LOGIN_ERROR", incomplete.await().code);

        TestPromise info = new TestPromise();
        module.updateUserInfo(info);
        // Neither the cancelled login nor the incomplete one leaves a session for updateUserInfo.
        assertEquals("UPDATE_ERRROR", info.await().code);
    }
}
