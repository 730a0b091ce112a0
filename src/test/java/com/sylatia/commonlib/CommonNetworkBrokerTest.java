/*
 * Checks that CommonNetworkBroker sends each request form to a local HTTP server named by the
 * custom environment URL, and that each class of status reaches its callback on the main looper.
 * Setup waits for start-up to finish, then starts a server on a free port. Its /t/ handler records
 * the method, body and Authorization header of each request and answers with the status named in
 * the path. The outcome helper sets the token, makes one call through a recording callback and
 * waits for its answer, which the tests compare with the expected text.
 */
package com.sylatia.commonlib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sylatia.app.AppTest;
import com.sylatia.app.model.MasterServiceBroker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class CommonNetworkBrokerTest extends AppTest {
    /**
     * Keyed by request URI with its query; the value joins method, body and Authorization header
     * with single spaces, so an empty body shows as two spaces and a missing header as null.
     */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private CommonNetworkBroker broker;

    /** After the app's start-up identity chain, the custom URL points at a server answering the status its path names. */
    @Before
    public void pointAtServer() throws IOException {
        // Only after start-up has produced a user id and a /family body does the custom URL
        // change.
        waitUntil(() -> MasterServiceBroker.getInstance().getUserId() != null && backend.lastBody("/family") != null);
        // Port 0 takes any free port, read back through getAddress when the URL is stored.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t/", exchange -> {
            String path = exchange.getRequestURI().toString();
            requests.put(path, exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // Example: "/t/503" splits into "", "t", "503", so index 2 gives 503; "/t/200/get?q=1"
            // gives 200.
            int status = Integer.parseInt(path.split("/")[2]);
            byte[] body = ("reply " + status).getBytes(UTF_8);
            // The body length is sent as the content length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        GenericPersistenceManager.getInstance().putString(GenericPersistenceManager.CUSTOM_ENV_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        broker = CommonNetworkBroker.getInstance();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void eachFormReachesTheCustomServer() {
        assertEquals("success reply 200", outcome(cb -> broker.sendGet("/t/200/get?q=1", null, cb)));
        // A GET with no body records two spaces between method and token.
        assertEquals("GET  Bearer tok-1", requests.get("/t/200/get?q=1"));
        // The map body arrives as JSON.
        assertEquals("success reply 201", outcome(cb -> broker.sendPost("/t/201/post", Collections.singletonMap("alias", "Kid"), cb)));
        assertEquals("POST {\"alias\":\"Kid\"} Bearer tok-1", requests.get("/t/201/post"));
        // A String body arrives unchanged.
        outcome(cb -> broker.sendPut("/t/200/put", "plain text", cb));
        assertEquals("PUT plain text Bearer tok-1", requests.get("/t/200/put"));
        outcome(cb -> broker.sendDelete("/t/200/delete", null, cb));
        assertEquals("DELETE  Bearer tok-1", requests.get("/t/200/delete"));
        // Despite the URL passed here, the request reaches the custom server, as POST, with no
        // Authorization header.
        outcome(cb -> broker.send(1, "https://elsewhere.example", 5, "/t/200/send", null, cb, false));
        assertEquals("POST  null", requests.get("/t/200/send"));
    }

    @Test
    public void statusClassesReachTheirCallbacksOnTheMainLooper() {
        // 401 goes to authFailure, 503 to serverFailure, and 404 to failure with the status and
        // the response body.
        assertEquals("auth", outcome(cb -> broker.sendGet("/t/401", null, cb)));
        assertEquals("server", outcome(cb -> broker.sendPost("/t/503", null, cb)));
        assertEquals("failure 404 reply 404", outcome(cb -> broker.sendPut("/t/404", null, cb)));
        // With the server stopped, the next request cannot connect and is reported as
        // networkFailure.
        server.stop(0);
        assertEquals("network", outcome(cb -> broker.sendDelete("/t/200", null, cb)));
    }

    /**
     * What the callback got, marked when it ran off the main looper. The token is set just before
     * the call, since a fresh install's start authorizes twice and its later token may come last.
     */
    private String outcome(Consumer<CallbackNetwork> call) {
        String[] outcome = new String[1];
        broker.setAuthorization("tok-1");
        call.accept(new CallbackNetwork() {
            private void set(String text) {
                // An empty suffix means the callback ran on the main looper; any other thread adds
                // the mark, which fails the equality checks.
                outcome[0] = text + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main looper");
            }

            public void success(Object result) {
                set("success " + result);
            }

            public void failure(int code, String description) {
                set("failure " + code + " " + description);
            }

            public void networkFailure() {
                set("network");
            }

            public void serverFailure() {
                set("server");
            }

            public void authFailure() {
                set("auth");
            }
        });
        // A one-element array lets the anonymous callback store the answer that this wait polls
        // for.
        waitUntil(() -> outcome[0] != null);
        return outcome[0];
    }
}
