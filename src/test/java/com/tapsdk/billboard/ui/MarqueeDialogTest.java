/*
 * Shows MarqueeDialog as a fragment over a Robolectric activity, with a Marquee and a
 * MarqueeConfig passed as serialized arguments, then checks the window's gravity, width and flags
 * and the container's margins. One test rotates to landscape and expects the landscape placement;
 * the other gives offsets too large for the screen and expects them clamped. Expected strip widths
 * are the style width times the window's long edge over 812.
 */
package com.tapsdk.billboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tapsdk.billboard.R;
import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tds.common.utils.UIUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarqueeDialogTest {
    /**
     * Portrait is top and full width; landscape is top_right, a fixed 400 wide, 30 from the edge
     * and 10 from the top.
     */
    private static final String STYLE = "{\"vertical\":{\"position\":\"top\",\"screen_width_type\":\"fill\",\"vertical_offset\":20,"
            + "\"horizontal_scroll_margin\":10,\"vertical_scroll_margin\":4},"
            + "\"horizontal\":{\"position\":\"top_right\",\"screen_width_type\":\"fixed\",\"scroll_width\":400,"
            + "\"horizontal_offset\":30,\"vertical_offset\":10}}";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Only the content is set, so id and template keep their defaults.
     */
    private MarqueeDialog show(String style) throws Exception {
        Announcement announcement = new Announcement();
        announcement.content = "hello";
        MarqueeDialog dialog = new MarqueeDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", new Marquee(announcement));
        bundle.putSerializable("marqueeConfig", new MarqueeConfig(new JSONObject(style)));
        dialog.setArguments(bundle);
        // commitAllowingStateLoss and the idle below run the transaction and the dialog's creation
        // before show returns.
        activity.getFragmentManager().beginTransaction().add(dialog, "marquee").commitAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static ViewGroup.MarginLayoutParams containerParams(MarqueeDialog dialog) {
        return (ViewGroup.MarginLayoutParams) dialog.getDialog().findViewById(R.id.ll_marquee_container).getLayoutParams();
    }

    @Test
    public void placesATouchThroughStripAndPlacesItAgainOnRotation() throws Exception {
        MarqueeDialog dialog = show(STYLE);
        WindowManager.LayoutParams attributes = dialog.getDialog().getWindow().getAttributes();
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, attributes.gravity);
        // A fill strip is 520 scaled units capped at the window width; on the default 320x470
        // screen, 520*470/812 gives 300.
        int fill = Math.min(UIUtils.getWindowWidth(activity), (int) (520 * UIUtils.getWindowLongLength(activity) / 812f));
        assertEquals(fill, attributes.width);
        int touchThrough = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The mask checks that these four flags are set without requiring that no others are.
        assertEquals(touchThrough, attributes.flags & touchThrough);
        // vertical_offset 20 becomes a top margin on the container, in dp.
        assertEquals(UIUtils.dp2px(activity, 20), containerParams(dialog).topMargin);

        // setQualifiers changes the resources, but the dialog is told of the rotation directly
        // through onConfigurationChanged.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        dialog.onConfigurationChanged(landscape);
        attributes = dialog.getDialog().getWindow().getAttributes();
        // The fixed landscape width is the scaled 400 plus the 30 dp offset, which the container
        // takes back as its right margin.
        assertEquals((int) (400 * UIUtils.getWindowLongLength(activity) / 812f) + UIUtils.dp2px(activity, 30),
                attributes.width);
        assertEquals(Gravity.END | Gravity.TOP, attributes.gravity);
        assertEquals(UIUtils.dp2px(activity, 30), containerParams(dialog).rightMargin);
        assertEquals(0, containerParams(dialog).leftMargin);
        // Placing the strip again on rotation keeps the same dialog showing.
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void clampsOffsetsToTheScreen() throws Exception {
        // On the default 320x470 mdpi screen a 520 wide strip is 300 px; an offset of 200 would
        // pass the edge, so it shrinks to 20 and the window takes the whole width. The vertical
        // offset keeps 50 px of the height free.
        MarqueeDialog dialog = show("{\"vertical\":{\"position\":\"bottom_left\",\"screen_width_type\":\"fixed\","
                + "\"scroll_width\":520,\"horizontal_offset\":200,\"vertical_offset\":1000},\"horizontal\":{\"position\":\"top\"}}");
        assertEquals(320, dialog.getDialog().getWindow().getAttributes().width);
        // bottom_left maps to START and BOTTOM, so the margins go on the left and bottom only.
        assertEquals(Gravity.START | Gravity.BOTTOM, dialog.getDialog().getWindow().getAttributes().gravity);
        ViewGroup.MarginLayoutParams params = containerParams(dialog);
        assertEquals(20, params.leftMargin);
        assertEquals(0, params.rightMargin);
        assertEquals(420, params.bottomMargin);
        assertEquals(0, params.topMargin);
    }
}
