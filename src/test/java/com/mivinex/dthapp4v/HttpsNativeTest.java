/*
 * Checks the HttpsNative module against a local HTTP server that answers each request with its
 * body, a space and its Content-Type header. setUp starts a fresh server and a fresh host for
 * every test, and tearDown stops the server. The request path picks the answer: "/missing" gets
 * 404, "/slow" waits one second before answering, and any other path gets 200.
 */
package com.mivinex.dthapp4v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpsNativeTest {
    private HttpServer server;
    private String base;
    private HttpsNativeModule module;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the bound address only
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoing the header shows the test what Content-Type the module sent: a body of
            // {"a":1} comes back as "{"a":1} application/json; charset=utf-8".
            byte[] body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .concat(" " + exchange.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupted wait ends the exchange without sending any response.
                    return;
                }
            }
            // The echoed body's length is sent as the content length.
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
        // The test expects an HTTP error status to reject with ERROR_POST and the status in the
        // message, while a URL that cannot be parsed rejects with POST_ERROR instead.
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
        // The second URL carries a query, so cancel(base + "/slow") does not name it; the test
        // relies on cancel("") to keep that call unsettled.
        module.post(base + "/slow", "{}", byUrl);
        module.post(base + "/slow?all", "{}", all);
        module.cancel(base + "/slow");
        module.cancel("");
        // 1500 ms is longer than the server's 1000 ms delay, so a call that was not cancelled
        // would have had time to settle.
        Thread.sleep(1500);
        assertFalse(byUrl.isSettled());
        assertFalse(all.isSettled());
    }
}
