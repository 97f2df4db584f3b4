/*
 * Tests MarqueeTextView on its own, outside the manager. setRichText is given a marquee, optional
 * icon and font URLs from TestServer, a repeat count and a colour. The tests then check the
 * spanned text, the icon bitmap, the typeface and the scroll. The view is set as a real activity's
 * content so it is laid out. Its scroll-state listener only counts calls in finished, which the
 * tests expect to rise by one each time the repeat count is used up. The scroll test calls run()
 * by hand to step the scroll one tick at a time.
 */
package com.tapsdk.billboard.ui;

import static com.tapsdk.billboard.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;

import com.tapsdk.billboard.TestServer;
import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.Marquee;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MarqueeTextViewTest {
    /**
     * Counts scroll-finished callbacks. Each completed run of the repeat count is expected to add
     * exactly 1.
     */
    private final AtomicInteger finished = new AtomicInteger();
    private TestServer server;
    private MarqueeTextView view;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.serveStyleFiles();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MarqueeTextView(activity);
        activity.setContentView(view);
        view.setScrollStateChangeListener(finished::incrementAndGet);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a Marquee from an Announcement with only its content set.
     */
    private static Marquee marquee(String content) {
        Announcement announcement = new Announcement();
        announcement.content = content;
        return new Marquee(announcement);
    }

    private int iconPixel() {
        // Takes the image span over the first two characters, the icon placeholder. The pixel at
        // (12, 12) of its bitmap tells the downloaded icon from the bundled one by colour.
        DynamicDrawableSpan icon = ((Spanned) view.getText()).getSpans(0, 2, DynamicDrawableSpan.class)[0];
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(12, 12);
    }

    @Test
    public void showsColouredTextWithIconAndFontThenScrollsToTheEnd() {
        view.setRichText(marquee("hello"), server.url + "/files/icon.png", server.url + "/files/font.ttf", 1, Color.RED);
        // The expected text is the two-character icon placeholder, a space and the content. That
        // puts "hello" at indexes 3 to 8, where the colour span is read.
        idleUntil(() -> view.getText().toString().equals("图片 hello"));
        ForegroundColorSpan colour = ((Spanned) view.getText()).getSpans(3, 8, ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, colour.getForegroundColor());
        assertEquals(0xFF00BCD4, iconPixel());
        // The font is applied only once its download is done, so the test waits until the typeface
        // is set and differs from the default.
        idleUntil(() -> view.getTypeface() != null && view.getTypeface() != Typeface.DEFAULT);
        // With a repeat count of 1, one pass ends the scroll and the listener fires exactly once.
        idleUntil(() -> finished.get() == 1);
    }

    @Test
    public void showsTheBundledIconWhenTheDownloadFails() {
        // The icon URL answers with an error and no font is given. The placeholder must still
        // carry an image, the bundled one, which has its own pixel colour.
        view.setRichText(marquee("hello"), server.url + "/files/missing.png", null, 1, Color.RED);
        idleUntil(() -> view.getText().length() > 0);
        assertEquals(0xFFFFC107, iconPixel());
    }

    @Test
    public void scrollsEitherWayAndFinishesAfterTheRepeatCount() {
        // With no icon and no font, the text is the content alone, with no placeholder in front.
        view.setRichText(marquee("right to left"), null, null, 2, Color.RED);
        idleUntil(() -> view.getText().length() > 0);
        // Steps the scroll by hand: a pass ends where the offset jumps back.
        int passes = 0;
        // The 10,000-tick cap ends the loop if the scroll never finishes, so the asserts below
        // fail instead of the test hanging.
        for (int tick = 0; tick < 10000 && finished.get() == 0; tick++) {
            int before = view.getScrollX();
            view.run();
            passes += view.getScrollX() < before ? 1 : 0;
        }
        // With a repeat count of 2, the offset wraps back twice and the listener fires once, not
        // once per pass.
        assertEquals(2, passes);
        assertEquals(1, finished.get());

        view.setScrollDirection(MarqueeTextView.SCROLL_DIRECTION_LEFT_TO_RIGHT);
        view.resetScroll(0);
        view.run();
        view.stopScroll();
        // From offset 0, one left-to-right tick moves the scroll to -3: 3 pixels per tick, toward
        // negative scrollX.
        assertEquals(-3, view.getScrollX());

        // Left to right with one repeat: the first ticks show the text instead of ending the pass.
        view.setRichText(marquee("left to right"), null, null, 1, Color.RED);
        idleUntil(() -> view.getText().toString().equals("left to right"));
        view.run();
        assertEquals(1f, view.getAlpha(), 0f);
        assertEquals(1, finished.get());
    }
}
