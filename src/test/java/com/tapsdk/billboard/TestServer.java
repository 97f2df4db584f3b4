/*
 * Embeds a JDK HttpServer for Robolectric tests. The constructor binds a free loopback port,
 * publishes the base URL through the tds.api.url system property and starts serving. Tests then
 * set a body for each path with answer, drive the code under test, and read back what arrived
 * through requests or await. The handler runs on the server's own thread, so the request list and
 * the answer map are concurrent collections shared with the test thread. The static idle helpers
 * pump the Robolectric main looper while waiting, because callbacks such as FontCacheUtil's are
 * posted there.
 */
package com.tapsdk.billboard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.tds.common.entities.Pair;
import com.tds.common.entities.TapBillboardConfig;
import com.tds.common.entities.TapConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * An HTTP server on 127.0.0.1 for the tests, which the stubs' API client is pointed at: it answers
 * each path with what the test set for it (500 for a path with nothing set) and records every
 * request.
 */
public class TestServer {
    /**
     * Request paths used by the billboard and tracking calls; tests pass them to answer and
     * requests.
     */
    public static final String API = "/billboard/rest-api/v1";
    public static final String PATTERN_ALL = API + "/pattern/detail-all";
    public static final String UNREAD = API + "/announcement/unread";
    public static final String DETAIL = API + "/announcement/detail/multi";
    public static final String MARK = API + "/announcement/mark";
    public static final String TRACK = "/logstores/web_tds_logs/track";

    public final String url;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static class Request {
        public String method;
        public Map<String, String> query = new HashMap<>();
        public Headers headers;
        public String path;
        public String body;
    }

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.headers = exchange.getRequestHeaders();
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            // The raw query is split on & and = before decoding, so encoded separators inside a
            // value stay part of it; a later duplicate key replaces an earlier one.
            for (String part : query == null ? new String[0] : query.split("&")) {
                String[] pair = part.split("=", 2);
                request.query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            requests.add(request);
            byte[] answer = answers.get(request.path);
            // A length of -1 sends the 500 with no body; a 200 carries exactly the bytes that were
            // set.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, answer == null ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set after start, so anything that reads the property finds a server already listening.
        System.setProperty("tds.api.url", url);
    }

    public void answer(String path, String text) {
        answers.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public void clear(String path) {
        answers.remove(path);
    }

    /**
     * Serves the stand-in server's font and icon, which style() names.
     */
    public void serveStyleFiles() throws IOException {
        // The paths are relative to the working directory, so the stubs folder must sit under the
        // directory the tests run in.
        answers.put("/files/font.ttf", Files.readAllBytes(Paths.get("stubs/billboard_font.ttf")));
        answers.put("/files/icon.png", Files.readAllBytes(Paths.get("stubs/billboard_icon.png")));
    }

    /**
     * A marquee style: top in portrait, a fixed 400 wide strip at the top right in landscape.
     */
    public String style() {
        // vertical has no scroll_width or horizontal_offset, so both parse to 0; horizontal has no
        // scroll margins.
        return "{\"vertical\":{\"position\":\"top\",\"screen_width_type\":\"fill\",\"vertical_offset\":20,"
                + "\"horizontal_scroll_margin\":10,\"vertical_scroll_margin\":4},"
                + "\"horizontal\":{\"position\":\"top_right\",\"screen_width_type\":\"fixed\",\"scroll_width\":400,"
                + "\"horizontal_offset\":30,\"vertical_offset\":10},"
                + "\"use_system_font\":false,\"custom_font\":\"" + url + "/files/font.ttf\","
                + "\"icon\":{\"url\":\"" + url + "/files/icon.png\"},\"repeat_count\":1,"
                + "\"default_text_color\":\"#FF0000\",\"content_background_color\":\"#000000\"}";
    }

    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Waits, running the main looper, until count requests to path have come.
     */
    public List<Request> await(String path, int count) {
        // requests is filtered again on each poll, so requests that arrive during the wait are
        // counted.
        idleUntil(() -> requests(path).size() >= count);
        return requests(path);
    }

    public void stop() {
        server.stop(0);
    }

    public static TapConfig tapConfig(Activity activity) {
        TapConfig tapConfig = new TapConfig();
        tapConfig.clientId = "client-1";
        tapConfig.clientToken = "token-1";
        tapConfig.appContext = activity.getApplicationContext();
        tapConfig.tapBillboardConfig = new TapBillboardConfig();
        tapConfig.tapBillboardConfig.dimensionSet.add(new Pair<>("channel", "x"));
        return tapConfig;
    }

    /**
     * Runs the main looper in 100 ms steps of its clock until done, failing after 20 s.
     */
    public static void idleUntil(BooleanSupplier done) {
        if (!idle(done, 20000)) {
            fail("timed out");
        }
    }

    /**
     * Runs the main looper for millis of real time, while other threads answer.
     */
    public static void idleFor(long millis) {
        // done never holds, so this always runs until the time is up and ignores the false result.
        idle(() -> false, millis);
    }

    /**
     * done is checked before each step, so a condition that is already true returns at once
     * without running the looper; the limit is real time, not the looper's advanced clock.
     */
    private static boolean idle(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt fails the test as an AssertionError, since BooleanSupplier and the
                // callers declare no checked exception.
                throw new AssertionError(e);
            }
        }
        return true;
    }
}
