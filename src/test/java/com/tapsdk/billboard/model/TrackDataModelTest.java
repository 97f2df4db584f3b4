/*
 * Checks that TrackDataModel.submitEvent sends one GET to the tracking path with its default query
 * fields plus the caller's parameters, and that it sends nothing when the activity is null or
 * finished. For every test, the server answers the tracking path with an empty JSON object.
 */
package com.tapsdk.billboard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.billboard.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackDataModelTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.answer(TestServer.TRACK, "{}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sendsDefaultFieldsAndXuaWithCallerParamsLast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> params = new HashMap<>();
        params.put("action", "app_init");
        params.put("time", "42");
        TrackDataModel.getInstance().submitEvent(activity, TestServer.tapConfig(activity), params);
        // The request may arrive after submitEvent returns, so the test waits for it while pumping
        // the main looper.
        TestServer.Request request = server.await(TestServer.TRACK, 1).get(0);
        assertEquals("GET", request.method);
        assertEquals("0.6.0", request.query.get("APIVersion"));
        assertEquals("client-1", request.query.get("client_id"));
        assertEquals("events", request.query.get("log_type"));
        assertEquals("cn", request.query.get("area"));
        assertEquals("app_init", request.query.get("action"));
        assertEquals("42", request.query.get("time"));
        String xua = request.query.get("XUA");
        // XUA is itself an &-joined list of key=value pairs; only the CID and PN entries are
        // checked, in any order.
        assertTrue(xua, Arrays.asList(xua.split("&")).containsAll(Arrays.asList("CID=client-1", "PN=tdsBillboard")));
    }

    @Test
    public void sendsNothingForANullOrDeadActivity() throws InterruptedException {
        Activity live = Robolectric.buildActivity(Activity.class).setup().get();
        Activity dead = Robolectric.buildActivity(Activity.class).setup().get();
        dead.finish();
        TrackDataModel.getInstance().submitEvent(null, TestServer.tapConfig(live), null);
        TrackDataModel.getInstance().submitEvent(dead, TestServer.tapConfig(live), null);
        // All three configs use live's context, so only the activity argument differs between the
        // calls.
        TrackDataModel.getInstance().submitEvent(live, TestServer.tapConfig(live), null);
        server.await(TestServer.TRACK, 1);
        // The extra wait gives any stray request from the first two calls time to arrive before
        // the count.
        Thread.sleep(200);
        assertEquals(1, server.requests(TestServer.TRACK).size());
    }
}
