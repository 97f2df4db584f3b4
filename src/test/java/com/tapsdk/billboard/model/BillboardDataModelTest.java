/*
 * Checks BillboardDataModel against a fresh TestServer for each test. Each call's Observable is
 * subscribed on the test thread; its request is checked for path, query, signing headers and body,
 * and its emitted value for correct parsing. Further tests cover the calls that refuse empty id
 * lists before sending any request, and the style calls that give null rather than an error for
 * failed or unreadable answers.
 */
package com.tapsdk.billboard.model;

import static com.tapsdk.billboard.TestServer.API;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tapsdk.billboard.TestServer;
import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.PatternAllConfig;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tds.common.entities.Pair;
import com.tds.common.reactor.Observable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BillboardDataModelTest {
    /**
     * One model per test instance; JUnit creates a new instance for each test method.
     */
    private final BillboardDataModel model = new BillboardDataModel();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test gives a clean request log and answer map; tearDown stops it so its
        // port is freed.
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Subscribes on this thread, so the request is made and answered before it returns.
     */
    private static <T> T result(Observable<T> observable) {
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Whichever of value or error the observable emits is captured; if it emits neither, the
        // result is null.
        observable.subscribe(value::set, error::set);
        if (error.get() != null) {
            // Wrapping the error fails the test with the cause attached instead of returning null.
            throw new AssertionError(error.get());
        }
        return value.get();
    }

    private TestServer.Request only(String path) {
        // Exactly one request per path is expected, which also shows that each call sends a single
        // request.
        assertEquals(1, server.requests(path).size());
        TestServer.Request request = server.requests(path).get(0);
        assertEquals("client-1", request.query.get("client_id"));
        assertEquals("client-1", request.headers.getFirst("x-lc-id"));
        // The signature header must be 32 lowercase hex digits, a comma, then a decimal number.
        assertTrue(request.headers.getFirst("x-lc-sign").matches("[0-9a-f]{32},\\d+"));
        return request;
    }

    @Test
    public void eachCallSendsItsRequestAndEmitsTheParsedAnswer() throws Exception {
        server.answer(TestServer.UNREAD, "{\"success\":true,\"data_list\":[{\"id\":7},{\"id\":9}]}");
        ListResponseBean<UnreadItem> unread = result(model.queryUnreadItemAsync("client-1", "uuid-1",
                new HashSet<>(Collections.singleton(new Pair<>("channel", "x"))), "marquee", "token-1"));
        // The two ids come back in order, so index 1 holds 9.
        assertEquals(9, unread.dataList.get(1).id);
        JSONObject body = new JSONObject(only(TestServer.UNREAD).body);
        assertEquals("uuid-1", body.getString("uuid"));
        assertEquals("client-1", body.getString("client_id"));
        assertEquals("marquee", body.getString("template"));
        // Each dimension pair goes out as a one-key object, here {"channel":"x"}.
        assertEquals("x", body.getJSONArray("dimension_list").getJSONObject(0).getString("channel"));

        server.answer(TestServer.DETAIL, "{\"success\":true,\"data_list\":["
                + "{\"id\":7,\"template\":\"notice\",\"content\":\"n\"},{\"id\":9,\"template\":\"marquee\",\"content\":\"m\"}]}");
        ListResponseBean<Announcement> details = result(model.queryUnreadDetailsAsync("client-1", "uuid-1",
                Arrays.asList(7, 9), "token-1", "zh"));
        TestServer.Request detailRequest = only(TestServer.DETAIL);
        // The ids list is joined with commas in the query, in the order given.
        assertEquals("7,9", detailRequest.query.get("ids"));
        assertEquals("zh", detailRequest.query.get("lang"));
        assertEquals("uuid-1", detailRequest.query.get("uuid"));
        // Marquee entries become Marquee in place; others stay as they came.
        assertFalse(details.dataList.get(0) instanceof Marquee);
        assertTrue(details.dataList.get(1) instanceof Marquee);
        assertEquals("m", details.dataList.get(1).content);

        server.answer(TestServer.MARK, "{\"success\":true}");
        assertEquals("{\"success\":true}",
                result(model.submitMarqueeReadingRecord("client-1", "uuid-1", Arrays.asList(9), "token-1")));
        body = new JSONObject(only(TestServer.MARK).body);
        assertEquals(9, body.getJSONArray("ids").getInt(0));
        assertEquals("marquee", body.getString("template"));

        server.answer(API + "/announcement/unmark", "{\"success\":true}");
        result(model.submitMarqueeUnReading("client-1", "uuid-1", "token-1"));
        body = new JSONObject(only(API + "/announcement/unmark").body);
        assertEquals("uuid-1", body.getString("uuid"));
        // Unmark names the device by uuid and sends no id list.
        assertFalse(body.has("ids"));

        server.answer(API + "/pattern/detail", "{\"success\":true,\"data\":" + server.style() + "}");
        // The single-template call parses data into a MarqueeConfig; style() places landscape at
        // top_right with a fixed width of 400.
        MarqueeConfig config = result(model.getMarqueePatternDetail("client-1", "uuid-1", "token-1"));
        assertEquals("marquee", only(API + "/pattern/detail").query.get("template"));
        assertEquals(MarqueeConfig.Position.TOP_RIGHT, config.horizontal.position);
        assertEquals(400, config.horizontal.scrollWidth);

        server.answer(TestServer.PATTERN_ALL, "{\"success\":true,\"data\":{\"marquee\":" + server.style() + "}}");
        // Passing the application context also saves the answer as PatternAllConfig's cache.
        PatternAllConfig all = result(model.getAllPatternDetail(RuntimeEnvironment.getApplication(),
                "client-1", "uuid-1", "token-1"));
        only(TestServer.PATTERN_ALL);
        assertEquals(server.url + "/files/icon.png", all.getMarqueeConfig().icon.url);
    }

    @Test
    public void emptyIdListsFailWithoutARequest() {
        AtomicReference<Throwable> error = new AtomicReference<>();
        model.queryUnreadDetailsAsync("client-1", "uuid-1", Collections.emptyList(), "token-1", "en")
                .subscribe(value -> { }, error::set);
        // getAndSet clears the error, so the null-ids call below must set a fresh one.
        assertEquals("invalid params ids", error.getAndSet(null).getMessage());
        // A null list fails the same way as an empty one.
        model.submitMarqueeReadingRecord("client-1", "uuid-1", null, "token-1").subscribe(value -> { }, error::set);
        assertEquals("invalid params ids", error.get().getMessage());
        assertTrue(server.requests(TestServer.DETAIL).isEmpty());
        assertTrue(server.requests(TestServer.MARK).isEmpty());
    }

    @Test
    public void failedOrUnreadablePatternAnswersGiveNull() {
        String path = API + "/pattern/detail";
        server.answer(path, "{\"success\":false,\"data\":" + server.style() + "}");
        // success false gives null even though data holds a valid style.
        assertNull(result(model.getMarqueePatternDetail("client-1", "uuid-1", "token-1")));
        server.answer(path, "<html>busy</html>");
        // A non-JSON body also gives null rather than an error.
        assertNull(result(model.getMarqueePatternDetail("client-1", "uuid-1", "token-1")));
        server.answer(path, "{\"success\":true,\"data\":{\"vertical\":{}}}");
        // vertical without a position makes MarqueeConfig throw, and that is also turned into
        // null.
        assertNull(result(model.getMarqueePatternDetail("client-1", "uuid-1", "token-1")));
        // An all-templates answer without a marquee part gives a config without a marquee style.
        server.answer(TestServer.PATTERN_ALL, "{\"success\":true,\"data\":{\"notice\":{}}}");
        // Here the emitted config is not null, only its marquee style; with no marquee part,
        // nothing is cached.
        assertNull(result(model.getAllPatternDetail(RuntimeEnvironment.getApplication(),
                "client-1", "uuid-1", "token-1")).getMarqueeConfig());
    }
}
