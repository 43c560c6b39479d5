/*
 * Tests the WeChat sign-in path. It covers the login and updateUserInfo promises and the token
 * MainActivity receives in a new intent and passes to JavaScript as an OnWeChatEvent. It also
 * covers the module's handler turning an HTTP answer into an event, and WeChatHttpClient posting
 * response bodies to a handler under the what it was given. The module keeps the access token in
 * static fields, which last across tests in one JVM, so the first test clears the token by
 * reflection before building its host.
 */
package com.mivinex.dthapp4v;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.facebook.react.bridge.WritableMap;
import com.mivinex.dthapp4v.wxapi.WeChatHttpClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    /**
     * The token JSON handed over in msgData; the tests expect the event to carry it unchanged.
     */
    private static final String TOKEN = "{\"openid\":\"OPENID\",\"access_token\":\"ACCESS\",\"refresh_token\":\"REFRESH\",\"scope\":\"snsapi_userinfo\"}";

    @Test
    public void tokenMessageReachesJavaScriptAndUnlocksUpdateUserInfo() throws Exception {
        // the token is kept in static fields; this test starts without one
        ReflectionHelpers.setStaticField(WeChatModule.class, "accessToken", null);
        TestHost host = new TestHost();
        WeChatModule module = host.module("WeChat");

        TestPromise login = new TestPromise();
        module.login(login);
        // The test expects login to reject with ERROR_NOT_INSTALLED in the Robolectric
        // environment.
        assertEquals("ERROR_NOT_INSTALLED", login.await().code);

        TestPromise before = new TestPromise();
        module.updateUserInfo(before);
        // With no token stored yet, updateUserInfo is expected to reject.
        assertEquals("ERROR_UPDATE_USERINFO", before.await().code);

        // what WXEntryActivity hands to MainActivity after the sign-in
        host.controller.newIntent(new Intent(host.activity, MainActivity.class)
                .putExtra("msgType", "WeChat_GetToken").putExtra("msgData", TOKEN));
        // newIntent runs synchronously through the controller, so the event is already recorded;
        // get(0) fails if none was emitted.
        WritableMap event = (WritableMap) host.events("OnWeChatEvent").get(0);
        assertEquals("WeChat_GetToken", event.getString("type"));
        assertEquals(TOKEN, event.getString("data"));

        TestPromise after = new TestPromise();
        module.updateUserInfo(after);
        // A null code means the promise was resolved, not rejected.
        assertEquals(null, after.await().code);
    }

    @Test
    public void anErrorAnswerToTheTokenRefreshReachesJavaScript() throws Exception {
        TestHost host = new TestHost();
        WeChatModule module = host.module("WeChat");
        // login is called before the handler field is read; its promise is never checked.
        module.login(new TestPromise());
        // The field is read by reflection, so renaming it breaks this test.
        Handler handler = ReflectionHelpers.getField(module, "handler");
        String expired = "{\"errcode\":42002,\"errmsg\":\"refresh_token expired\"}";
        // what WeChatHttpClient hands on for the refresh request
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("result", expired);
        handler.sendMessage(msg);
        // Idling the main looper runs the queued message before the events are read.
        shadowOf(Looper.getMainLooper()).idle();
        WritableMap event = (WritableMap) host.events("OnWeChatEvent").get(0);
        assertEquals("WeChat_GetInfo", event.getString("type"));
        // The test expects the error body to reach JavaScript unchanged, under the type
        // WeChat_GetInfo.
        assertEquals(expired, event.getString("data"));
    }

    @Test
    public void httpClientHandsTheBodyToTheHandlerAsMessageWhat() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The server answers with the request path, so the body shows which URL the client
            // fetched.
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A separate HandlerThread lets messages arrive while the test thread blocks in poll.
        HandlerThread thread = new HandlerThread("wechat");
        thread.start();
        LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the Looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            WeChatHttpClient.request(handler, base + "/sns/userinfo", 4);
            // poll returns null after 10 s without a message, which then fails the test with a
            // NullPointerException.
            Message text = messages.poll(10, TimeUnit.SECONDS);
            assertEquals(4, text.what);
            assertEquals("/sns/userinfo", text.getData().getString("result"));

            // downloadImage is expected to hand over the raw body bytes under "imgdata", not text
            // under "result".
            WeChatHttpClient.downloadImage(handler, base + "/head.png", 5);
            Message image = messages.poll(10, TimeUnit.SECONDS);
            assertEquals(5, image.what);
            assertArrayEquals("/head.png".getBytes(StandardCharsets.UTF_8), image.getData().getByteArray("imgdata"));
        } finally {
            // The server and the thread are shut down even when an assertion fails.
            server.stop(0);
            thread.quit();
        }
    }
}
