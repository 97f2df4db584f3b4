/*
 * Drives the shared MarqueeManager against a local TestServer under Robolectric. It checks what
 * listeners hear, which requests reach the server, and whether the marquee dialog is on screen.
 * setUp gives every endpoint a canned answer, builds a resumed activity and configures the
 * manager. Each test starts a fetch round, waits with idleUntil until the expected event or log
 * appears, and then asserts. tearDown stops with clear, drops every listener and the kept style,
 * because the manager outlives each test and would otherwise carry state into the next one.
 */
package com.tapsdk.billboard.ui;

import static com.tapsdk.billboard.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.billboard.MarqueeListener;
import com.tapsdk.billboard.TestServer;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.PatternAllConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MarqueeManagerTest {
    /**
     * Every test gets this same instance. JUnit makes a new test object per test, though, so
     * events and listener start empty each time.
     */
    private final MarqueeManager manager = MarqueeManager.getInstance();
    /**
     * A copy-on-write list, so the test thread can scan it in idleUntil while callbacks append to
     * it without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final MarqueeListener listener = recorder(events);
    private TestServer server;
    private Activity activity;

    /**
     * Encodes each callback as one string, "show <content> <repeatCount>" or "close", so a test
     * can compare whole sequences. For example, the default style and the first marquee give "show
     * one 1".
     */
    private static MarqueeListener recorder(final List<String> events) {
        return new MarqueeListener() {
            @Override
            public void onShow(Marquee marquee, MarqueeConfig config) {
                events.add("show " + marquee.content + " " + config.repeatCount);
            }

            @Override
            public void onClose() {
                events.add("close");
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.serveStyleFiles();
        // Wraps the server's style under data.marquee. The tests expect it to give a repeat count
        // of 1, since they wait for "show one 1".
        server.answer(TestServer.PATTERN_ALL, "{\"success\":true,\"data\":{\"marquee\":" + server.style() + "}}");
        // The unread ids come in the order 1, 3, 2. The first test expects this order to be kept
        // in the detail request's ids query as "1,3,2".
        server.answer(TestServer.UNREAD, "{\"success\":true,\"data_list\":[{\"id\":1},{\"id\":3},{\"id\":2}]}");
        // Id 3 uses the notice template, so the tests expect it to be skipped: only "one" and then
        // "two" are shown as marquees.
        server.answer(TestServer.DETAIL, "{\"success\":true,\"data_list\":[{\"id\":1,\"template\":\"marquee\",\"content\":\"one\"},"
                + "{\"id\":3,\"template\":\"notice\",\"content\":\"notice\"},{\"id\":2,\"template\":\"marquee\",\"content\":\"two\"}]}");
        server.answer(TestServer.MARK, "{\"success\":true}");
        server.answer(TestServer.TRACK, "{}");
        // setup() takes the activity through create, start and resume, so its FragmentManager can
        // add and show the dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.config(TestServer.tapConfig(activity), "device-1");
    }

    @After
    public void tearDown() {
        // Stops with clear before the listeners are dropped. This dismisses a dialog that is still
        // up and discards late results, so nothing from this test reaches the next one.
        manager.stopFetchMarqueeData(true);
        manager.unRegisterAllMarqueeListeners();
        // The manager is process-wide: a style kept by one test would skip the next one's request.
        ReflectionHelpers.setField(manager, "marqueeConfig", null);
        server.stop();
    }

    private MarqueeDialog dialog() {
        // Looks the fragment up by its tag on each call. The result is null when no dialog has
        // been added or it has been removed.
        return (MarqueeDialog) activity.getFragmentManager().findFragmentByTag("MarqueeDialog");
    }

    private boolean showing() {
        // True only when the fragment, its Dialog and the showing window all exist. A dismissed or
        // never-added dialog gives false.
        return dialog() != null && dialog().getDialog() != null && dialog().getDialog().isShowing();
    }

    @Test
    public void showsUnreadMarqueesWithTheirStyleAndTracksExposure() throws Exception {
        manager.startFetchMarqueeData(activity, listener);
        idleUntil(() -> events.contains("show one 1"));
        assertTrue(showing());
        JSONObject unread = new JSONObject(server.requests(TestServer.UNREAD).get(0).body);
        // The unread body carries the config's dimension pair channel=x and asks only for the
        // marquee template.
        assertEquals("x", unread.getJSONArray("dimension_list").getJSONObject(0).getString("channel"));
        assertEquals("marquee", unread.getString("template"));
        TestServer.Request detail = server.requests(TestServer.DETAIL).get(0);
        assertEquals("1,3,2", detail.query.get("ids"));
        // The lang query is expected to be "en", the default locale's language under the test
        // runner.
        assertEquals("en", detail.query.get("lang"));
        // The exposure track may come after the show callback, so the test blocks in await until
        // one track request has arrived rather than reading the requests at once.
        assertEquals("app_init", server.await(TestServer.TRACK, 1).get(0).query.get("action"));
    }

    @Test
    public void scrollsTheQueueMarksEachReadThenCloses() throws Exception {
        manager.startFetchMarqueeData(activity, listener);
        idleUntil(() -> events.contains("close"));
        // With a repeat count of 1, each marquee scrolls once. The queue runs "one", then "two",
        // then closes the dialog, and the notice never appears.
        assertEquals(Arrays.asList("show one 1", "show two 1", "close"), events);
        assertFalse(showing());
        // The mark-read requests may arrive in either order, so the first id of each body goes
        // into a set and is compared with {1, 2}.
        Set<Integer> read = new HashSet<>();
        for (TestServer.Request mark : server.await(TestServer.MARK, 2)) {
            read.add(new JSONObject(mark.body).getJSONArray("ids").getInt(0));
        }
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), read);
    }

    @Test
    public void stopWithoutClearLetsTheVisibleMarqueeGoOn() {
        manager.startFetchMarqueeData(activity, listener);
        idleUntil(() -> events.contains("show one 1"));
        // Stopping without clear only stops fetching. The open dialog stays, and the queued "two"
        // still shows before the close.
        manager.stopFetchMarqueeData(false);
        assertTrue(showing());
        idleUntil(() -> events.contains("close"));
        assertTrue(events.contains("show two 1"));
    }

    @Test
    public void stopWithClearDismissesAndDropsLateResults() throws InterruptedException {
        manager.startFetchMarqueeData(activity, listener);
        idleUntil(() -> events.contains("show one 1"));
        // Stopping with clear ends the round at once: "close" follows "one", and "two" is never
        // shown.
        manager.stopFetchMarqueeData(true);
        idleUntil(() -> events.contains("close"));
        assertEquals(Arrays.asList("show one 1", "close"), events);
        assertFalse(showing());
        // A round still under way when stopped shows nothing: the main looper is held until the
        // unread request is in, so its details come back after the stop.
        manager.startFetchMarqueeData(activity, null);
        // Polls every 2 ms, for at most 20 seconds, until the second round's unread request has
        // reached the server. The stop then lands between that request and its details.
        for (long end = System.currentTimeMillis() + 20000;
                server.requests(TestServer.UNREAD).size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(2);
        }
        manager.stopFetchMarqueeData(true);
        // Waits until the second round's detail request has been answered, so a late result really
        // exists before checking that it was dropped.
        server.await(TestServer.DETAIL, 2);
        TestServer.idleFor(1000);
        // Only the two events of the first round remain. The second round was started with a null
        // listener, and no late marquee was shown.
        assertEquals(2, events.size());
        assertFalse(showing());
    }

    @Test
    public void presetStyleIsKeptPreloadedAndSkipsTheStyleRequest() throws Exception {
        // Presets a style with repeat_count 2 before any fetch. The two awaits below show that
        // setting it starts downloading its font and icon.
        manager.setMarqueeConfig(new MarqueeConfig(new JSONObject(server.style())
                .put("repeat_count", 2)));
        server.await("/files/font.ttf", 1);
        server.await("/files/icon.png", 1);
        manager.startFetchMarqueeData(activity, listener);
        idleUntil(() -> events.contains("show one 2"));
        // No style request was made, and the show reports the preset's repeat count of 2.
        assertTrue(server.requests(TestServer.PATTERN_ALL).isEmpty());
    }

    @Test
    public void styleFallsBackToTheSavedOneOrEndsTheRound() throws Exception {
        // With no answer for the style request, the round has no style to fall back on. It logs
        // under the TapBillboard tag, and after 300 ms no unread request has gone out.
        server.clear(TestServer.PATTERN_ALL);
        ShadowLog.clear();
        manager.startFetchMarqueeData(activity, listener);
        idleUntil(() -> ShadowLog.getLogsForTag("TapBillboard").size() > 0);
        assertEquals(" fetch marquee config fail no valid marqueeConfig",
                ShadowLog.getLogsForTag("TapBillboard").get(0).msg);
        TestServer.idleFor(300);
        assertTrue(server.requests(TestServer.UNREAD).isEmpty());
        manager.stopFetchMarqueeData(true);

        // The object is discarded. The test relies on constructing it to save this style, with
        // repeat_count 3, for the activity's context.
        new PatternAllConfig(activity, "{\"marquee\":" + new JSONObject(server.style()).put("repeat_count", 3) + "}");
        // The style answer now has no marquee entry. The round is expected to use the saved style,
        // which shows as "show one 3".
        server.answer(TestServer.PATTERN_ALL, "{\"success\":true,\"data\":{\"notice\":{}}}");
        manager.startFetchMarqueeData(activity, listener);
        idleUntil(() -> events.contains("show one 3"));
    }

    @Test
    public void onlyRegisteredListenersHearShowAndClose() {
        List<String> kept = new CopyOnWriteArrayList<>();
        List<String> removed = new CopyOnWriteArrayList<>();
        MarqueeListener removedListener = recorder(removed);
        manager.registerMarqueeListener(recorder(kept));
        manager.registerMarqueeListener(removedListener);
        manager.unRegisterMarqueeListener(removedListener);
        manager.startFetchMarqueeData(activity, listener);
        idleUntil(() -> kept.contains("close"));
        // A registered listener hears exactly what the listener passed to startFetchMarqueeData
        // heard. The one unregistered before the start hears nothing.
        assertEquals(events, kept);
        assertTrue(removed.isEmpty());

        manager.stopFetchMarqueeData(true);
        manager.unRegisterAllMarqueeListeners();
        events.clear();
        // After all listeners are unregistered, the next round is started with a null listener. It
        // still shows the dialog, but the earlier start listener must not hear it, so that
        // listener is not kept across rounds.
        manager.startFetchMarqueeData(activity, null);
        idleUntil(this::showing);
        manager.stopFetchMarqueeData(true);
        TestServer.idleFor(300);
        assertTrue(events.isEmpty());
    }
}
