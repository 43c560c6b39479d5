package com.mivinex.dthapp4v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpsNativeTest {
    private HttpServer server;
    private String base;
    private HttpsNativeModule module;
    private final Semaphore received = new Semaphore(0);

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.release();
            byte[] body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .concat(" " + exchange.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        module = new TestHost().module("HttpsNative");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void postResolvesTheBodyOfTheAnswer() throws Exception {
        TestPromise promise = new TestPromise();
        module.post(base + "/echo", "{\"a\":1}", promise);
        assertEquals("{\"a\":1} application/json; charset=utf-8", promise.await().value);
    }

    @Test
    public void postRejectsNon2xxAndMalformedUrlsWithTheirCodes() throws Exception {
        TestPromise missing = new TestPromise();
        module.post(base + "/missing", "{}", missing);
        assertEquals("ERROR_POST", missing.await().code);
        assertEquals("http code :404", missing.message);

        TestPromise malformed = new TestPromise();
        module.post("not a url", "{}", malformed);
        assertEquals("POST_ERROR", malformed.await().code);
    }

    @Test
    public void cancelLeavesTheCancelledCallUnsettled() throws Exception {
        TestPromise byUrl = new TestPromise();
        TestPromise all = new TestPromise();
        module.post(base + "/slow", "{}", byUrl);
        module.post(base + "/slow?all", "{}", all);
        module.cancel(base + "/slow");
        module.cancel("");
        Thread.sleep(1500);
        assertFalse(byUrl.isSettled());
        assertFalse(all.isSettled());
    }

    @Test
    public void theAnswerToAnEarlierPostLeavesALaterOneToTheSameUrlCancellable() throws Exception {
        TestPromise earlier = new TestPromise();
        TestPromise later = new TestPromise();
        module.post(base + "/slow", "{}", earlier);
        // the server answers one request at a time, so the later post is answered second
        assertTrue(received.tryAcquire(10, TimeUnit.SECONDS));
        module.post(base + "/slow", "{}", later);
        earlier.await();
        module.cancel(base + "/slow");
        Thread.sleep(1500);
        assertFalse(later.isSettled());
    }
}
