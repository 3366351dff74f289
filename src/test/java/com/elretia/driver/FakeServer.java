/*
 * Stands in for the app's backend in Robolectric tests. As a JUnit rule it starts a MockWebServer
 * before each test, points Global.hostUrl at it and shuts it down afterwards. Tests register
 * canned JSON replies by path fragment, drive the app, and then poll with waitFor while the main
 * looper runs, so results posted from the app's worker threads get handled. What the app sent is
 * read back through count and last. Every request is recorded before a reply is chosen, so the
 * counts include requests that were answered with 404.
 */
package com.elretia.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elretia.driver.util.Des;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The platform server as the tests write it: a reply per path, and every request kept. */
public class FakeServer extends ExternalResource {
    private final MockWebServer server = new MockWebServer();
    /**
     * Maps a path fragment to the full JSON body. It is concurrent because the server's dispatcher
     * thread reads it while the test thread writes it.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so the test thread can iterate while the server thread appends.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Override
    protected void before() throws Throwable {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // Matches by substring. If several keys occur in one path, the map's iteration
                // order decides which reply is sent.
                for (Map.Entry<String, String> reply : replies.entrySet()) {
                    if (request.getPath().contains(reply.getKey())) {
                        return new MockResponse().setBody(reply.getValue());
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Strips the trailing slash from the server's root URL before storing it as the app's base
        // URL.
        Global.hostUrl = server.url("").toString().replaceAll("/$", "");
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
    }

    /** Answers every request whose path holds {@code path} with this state and message. */
    public FakeServer reply(String path, boolean success, Object message) {
        try {
            // Wraps the message as {"state": "success" or "error", "message": ...}. The message
            // may be a string, an object or an array. Registering the same path again replaces the
            // earlier reply.
            replies.put(path, new JSONObject().put("state", success ? "success" : "error").put("message", message).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** The plain form fields of the last request to {@code path}, with "parameter" decrypted, split and URL-decoded. */
    public Map<String, String> last(final String path) {
        // Blocks until at least one matching request exists. This fails the test after ten seconds
        // if none arrives.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(path) != null;
            }
        });
        Map<String, String> fields = new HashMap<>();
        try {
            // Clones the body buffer so reading it does not consume the recorded request. That
            // lets last be called repeatedly on the same request.
            for (String pair : find(path).getBody().clone().readUtf8().split("&")) {
                // Splitting on "&" before URL-decoding lets values such as "new&pass=1" survive
                // intact. The limit of 2 keeps any later "=" inside the value.
                String[] kv = pair.split("=", 2);
                String value = URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8");
                fields.put(kv[0], value);
                // The decrypted fields are added next to the raw "parameter" entry. An inner key
                // overwrites an outer one of the same name.
                if (kv[0].equals("parameter")) {
                    for (String p : Des.decrypt(value).split("&")) {
                        String[] pv = p.split("=", 2);
                        fields.put(pv[0], URLDecoder.decode(pv.length > 1 ? pv[1] : "", "UTF-8"));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    public int count(String path) {
        int n = 0;
        for (RecordedRequest r : requests) {
            if (r.getPath().contains(path)) n++;
        }
        return n;
    }

    /**
     * Scans all requests and keeps the last match, so it returns the newest request, or null if
     * none matches.
     */
    private RecordedRequest find(String path) {
        RecordedRequest found = null;
        for (RecordedRequest r : requests) {
            if (r.getPath().contains(path)) found = r;
        }
        return found;
    }

    /** Hands the handler a reply as the app's worker thread posts it, here after its screen has closed. */
    public static void late(Handler handler, int what, Object obj) {
        // Runs the handler's handleMessage synchronously on the test thread, bypassing the message
        // queue.
        handler.dispatchMessage(Message.obtain(handler, what, obj));
    }

    /** Runs the main looper until the condition holds (the app's worker threads post to it). */
    public static void waitFor(Callable<Boolean> condition) {
        // Ten-second deadline. Each pass drains the main looper, checks the condition, then sleeps
        // 10 ms. Exceptions from the condition are rethrown as IllegalStateException.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        fail("timed out");
    }
}
