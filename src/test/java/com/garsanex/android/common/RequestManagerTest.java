/*
 * Exercises RequestManager's two paths: sending a request and reporting its outcome to an adapter,
 * and parsing a signed "hash=...&json=..." reply. The first test serves a fixed reply from a JDK
 * HttpServer on a free loopback port. It asserts right after each call, so it relies on
 * THREAD_OPTION_CURRENT finishing the request before sendCommonRequest returns. The second test
 * passes literal replies to parseJSONResponse together with the rand number the request was sent
 * with.
 */
package com.garsanex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    /**
     * Each call builds a fresh manager on a Robolectric activity that is created but never
     * started; the manager only needs the activity as its context.
     */
    private RequestManager manager() {
        return new RequestManager(Robolectric.buildActivity(Activity.class).get());
    }

    /**
     * Keeps the body of the last success and counts failures. One instance serves both requests,
     * so the failure count covers only the second request.
     */
    private static class Recorder extends RequestManager.RequestAdapter {
        String body;
        int failures;

        @Override
        public void onSuccess(int status, byte[] response) {
            body = new String(response);
        }

        @Override
        public void onFailure() {
            failures++;
        }
    }

    @Test
    public void replyFromTheServerReachesTheAdapterAndAFailedOneReportsFailure() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = "ok".getBytes();
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        Recorder recorder = new Recorder();
        try {
            manager().sendCommonRequest("http://127.0.0.1:" + port + "/ep.php", 5000, RequestManager.THREAD_OPTION_CURRENT, recorder);
        } finally {
            // The server is stopped in finally, so the second request at the same port finds
            // nothing listening and must end in onFailure.
            server.stop(0);
        }
        assertEquals("ok", recorder.body);

        manager().sendCommonRequest("http://127.0.0.1:" + port + "/ep.php", 5000, RequestManager.THREAD_OPTION_CURRENT, recorder);
        assertEquals(1, recorder.failures);
    }

    @Test
    public void replyIsTakenOnlyWithAValidHashAndTheRequestsRand() {
        // The hash field does not verify, so a manager that checks hashes returns null for this
        // reply.
        String reply = "hash=0123&json={\"rand\":\"123456789\",\"data\":{\"level\":3}}";
        assertNull(manager().parseJSONResponse(123456789, reply));

        RequestManager unsigned = manager();
        unsigned.setIgnoreHash(true);
        // With hash checking off, the JSON is turned into nested HashMaps and the number 3 comes
        // back as an Integer.
        HashMap<String, Object> dict = unsigned.parseJSONResponse(123456789, reply);
        assertEquals(3, ((HashMap<String, Object>) dict.get("data")).get("level"));
        // The same reply is refused when the caller expects rand 987654321, so a reply to a
        // different request is not taken.
        assertNull(unsigned.parseJSONResponse(987654321, reply));

        // A reply carrying an error field is still returned even though it has no rand to match
        // the expected 1.
        HashMap<String, Object> error = unsigned.parseJSONResponse(1, "hash=0123&json={\"error\":5,\"msg\":\"banned\"}");
        assertEquals(5, error.get("error"));
        assertEquals("banned", error.get("msg"));
    }
}
