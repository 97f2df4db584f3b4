/*
 * Runs the whole marquee flow once under Robolectric. It configures MarqueeManager with a client
 * id, a token and a channel dimension, starts fetching for an activity, and logs each marquee
 * shown. The test then drives the main looper until onClose sets closed, waits for the last read
 * mark, and stops fetching. It prints an outcome instead of asserting one.
 */
package com.tapsdk.billboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.ui.MarqueeManager;
import com.tds.common.entities.Pair;
import com.tds.common.entities.TapBillboardConfig;
import com.tds.common.entities.TapConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The host app's part, run against the stand-in server (see README): shows the unread marquees.
 */
@RunWith(RobolectricTestRunner.class)
public class MarqueeExample {
    /**
     * Written by onClose and read by the polling loop; volatile makes the write visible to the
     * loop.
     */
    private volatile boolean closed;

    @Test
    public void showUnreadMarquees() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapConfig tapConfig = new TapConfig();
        tapConfig.clientId = "stand-in-client";
        tapConfig.clientToken = "stand-in-token";
        tapConfig.appContext = activity.getApplicationContext();
        tapConfig.tapBillboardConfig = new TapBillboardConfig();
        tapConfig.tapBillboardConfig.dimensionSet.add(new Pair<>("channel", "x"));
        MarqueeManager.getInstance().config(tapConfig, "example-device");
        MarqueeManager.getInstance().startFetchMarqueeData(activity, new MarqueeListener() {
            @Override
            public void onShow(Marquee marquee, MarqueeConfig config) {
                System.out.println("onShow: " + marquee.id + " " + marquee.content);
            }

            @Override
            public void onClose() {
                System.out.println("onClose");
                closed = true;
            }
        });
        // Runs the main looper until the queue has scrolled out, for 20 seconds at the most.
        long end = System.currentTimeMillis() + 20000;
        while (!closed && System.currentTimeMillis() < end) {
            // Each step advances the main looper's clock by 100 ms and runs whatever is due; the
            // short real sleep lets network threads deliver their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // The read mark of the last marquee goes out on an io thread.
        Thread.sleep(500);
        // A timeout without onClose is reported here, not failed.
        System.out.println(closed ? "all marquees shown" : "no marquee shown");
        MarqueeManager.getInstance().stopFetchMarqueeData(true);
    }
}
