/*
 * Shows scrolling marquee text as a floating dialog that takes no touches, placed and sized from a
 * serialized config that has separate settings for portrait and landscape. onCreateView inflates
 * the layout, reads the "detail" content and "marqueeConfig" from the fragment arguments, and
 * paints the container background. On the first onStart, it lays out the window for the current
 * orientation, attaches any pending scroll listener and hands the content to the text view;
 * scrolling then starts on every onStart and stops on every onStop. onConfigurationChanged lays
 * the window out again after rotation, and resetMarqueData swaps in new content while the dialog
 * is showing.
 */
package com.tapsdk.billboard.ui;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tapsdk.billboard.MarqueeListener;
import com.tapsdk.billboard.R;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tds.common.utils.UIUtils;

public class MarqueeDialog extends DialogFragment {
    private Marquee content;
    private MarqueeConfig marqueeConfig;
    private ViewGroup container;
    private MarqueeTextView marqueeTextView;
    /**
     * Holds a scroll listener only when it was set before the view existed; onStart attaches it to
     * the text view.
     */
    private MarqueeTextView.ScrollStateChangeListener listener;
    private DialogShowStateListener dialogShowStateListener;
    private MarqueeListener marqueeListener;
    /**
     * Orientation the current layout was computed for, so that onConfigurationChanged only
     * recomputes on a real change.
     */
    private int currentOrientation;
    /**
     * Width bounds in dp at the 812 reference size, applied by configWidth before scaling.
     */
    private final int WINDOW_MIN_WIDTH = 120;
    private final int WINDOW_MAX_WIDTH = 520;
    /**
     * Height in dp that a vertical offset must always leave free inside the window.
     */
    private final int CONTENT_MIN_HEIGHT = 50;
    /**
     * Makes the layout, listener and content setup run once, so a return from background only
     * restarts scrolling and does not fire onShow again.
     */
    private boolean hasInitConfigAndData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.billboard_marquee_dialog, container, false);
        this.container = view.findViewById(R.id.ll_marquee_container);
        this.marqueeTextView = view.findViewById(R.id.mtv_marquee);
        // Must run before setContentBackground, because the background colour comes from
        // marqueeConfig.
        parseArgument(getArguments());
        setContentBackground();
        return view;
    }

    private void parseArgument(Bundle bundle) {
        // With no arguments, content and marqueeConfig stay null.
        if (bundle == null) {
            return;
        }
        content = (Marquee) bundle.getSerializable("detail");
        marqueeConfig = (MarqueeConfig) bundle.getSerializable("marqueeConfig");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!hasInitConfigAndData) {
            currentOrientation = getResources().getConfiguration().orientation;
            MarqueeConfig.Orientation orientationConfig = marqueeConfig.vertical;
            // Landscape uses the horizontal settings; portrait and any other orientation use the
            // vertical settings.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationConfig = marqueeConfig.horizontal;
            }
            configPosition(orientationConfig);
            if (listener != null) {
                marqueeTextView.setScrollStateChangeListener(listener);
            }
            String customFont = null;
            // customFont stays null when useSystemFont is set, and only otherwise carries the
            // configured font.
            if (!marqueeConfig.useSystemFont) {
                customFont = marqueeConfig.customFont;
            }
            if (marqueeListener != null) {
                marqueeListener.onShow(content, marqueeConfig);
            }
            marqueeTextView.setRichText(content, marqueeConfig.icon.url, customFont, marqueeConfig.repeatCount, marqueeConfig.defaultTextColor);
            hasInitConfigAndData = true;
        }
        // Outside the one-time block, so scrolling resumes after every onStop.
        marqueeTextView.startScroll();
        if (dialogShowStateListener != null) {
            dialogShowStateListener.onEnterForeground();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        marqueeTextView.stopScroll();
        if (dialogShowStateListener != null) {
            dialogShowStateListener.onEnterBackground();
        }

        // onClose fires on every stop, including when the host goes to background, not only when
        // the dialog is dismissed.
        if (marqueeListener != null) {
            marqueeListener.onClose();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != currentOrientation && marqueeConfig != null) {
            currentOrientation = newConfig.orientation;
            MarqueeConfig.Orientation orientationConfig = marqueeConfig.vertical;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationConfig = marqueeConfig.horizontal;
            }
            configPosition(orientationConfig);
        }
    }

    /**
     * The scroll and show-state listeners are cleared before dismissing, so the onStop that
     * follows sends no onEnterBackground; marqueeListener is kept, so onClose still fires.
     */
    public void clearAndDismiss() {
        marqueeTextView.setScrollStateChangeListener(null);
        listener = null;
        dialogShowStateListener = null;
        dismissAllowingStateLoss();
    }

    public void setScrollStateChangeListener(MarqueeTextView.ScrollStateChangeListener listener) {
        // Once the view exists, the listener goes straight to the text view and the field is left
        // unchanged.
        if (marqueeTextView != null) {
            marqueeTextView.setScrollStateChangeListener(listener);
        } else {
            this.listener = listener;
        }
    }

    public void registerShowStateListener(DialogShowStateListener dialogShowStateListener) {
        this.dialogShowStateListener = dialogShowStateListener;
    }

    public void setMarqueeListener(MarqueeListener marqueeListener) {
        this.marqueeListener = marqueeListener;
    }

    public void resetMarqueData(Marquee nextContent) {
        // Ignored until the view exists and the dialog is on screen. Icon, font, repeat count and
        // colour are reused from the existing config.
        if (marqueeTextView == null || !getDialog().isShowing()) {
            return;
        }
        content = nextContent;
        String customFont = null;
        if (!marqueeConfig.useSystemFont) {
            customFont = marqueeConfig.customFont;
        }
        if (marqueeListener != null) {
            marqueeListener.onShow(nextContent, marqueeConfig);
        }
        marqueeTextView.setRichText(content, marqueeConfig.icon.url, customFont, marqueeConfig.repeatCount, marqueeConfig.defaultTextColor);
        marqueeTextView.startScroll();
    }

    interface DialogShowStateListener {
        void onEnterForeground();

        void onEnterBackground();
    }

    /**
     * Computes the window width, the container margins and padding, and the text view width, then
     * makes the window full-screen, non-focusable and touch-transparent. A horizontal offset
     * widens the window, and the container margin takes up the extra space on the aligned side.
     */
    private void configPosition(MarqueeConfig.Orientation orientation) {
        WindowManager.LayoutParams attributes = configWindowPosition(orientation);
        int rightMargin = 0;
        int topMargin = 0;
        int finalWidth;
        int leftMargin = 0;
        int bottomMargin = 0;
        int horizontalOffset = 0;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        // FILL ignores scrollWidth and horizontalOffset, and always gets the scaled maximum width.
        if (orientation.screenWidthType.equals(MarqueeConfig.ScrollWidthType.FILL)) {
            finalWidth = configWidth(-1);
        } else {
            finalWidth = configWidth(orientation.scrollWidth);
            if (orientation.horizontalOffset > 0) {
                horizontalOffset = UIUtils.dp2px(getActivity(), orientation.horizontalOffset);
                // With window 1000px, width 700 and offset 20dp at density 2 (40px), the window
                // becomes 740. With width 980, 980+40 exceeds 1000, so the offset shrinks to 20
                // and the width becomes 1000.
                if (finalWidth + horizontalOffset > UIUtils.getWindowWidth(getActivity())) {
                    horizontalOffset = UIUtils.getWindowWidth(getActivity()) - finalWidth;
                    finalWidth = UIUtils.getWindowWidth(getActivity());
                } else {
                    finalWidth += horizontalOffset;
                }
                // Only the right-aligned positions put the offset in the right margin; all others,
                // including TOP and BOTTOM, use the left margin.
                if (orientation.position.equals(MarqueeConfig.Position.BOTTOM_RIGHT) ||
                        orientation.position.equals(MarqueeConfig.Position.TOP_RIGHT)) {
                    rightMargin = horizontalOffset;
                    topMargin = 0;
                } else {
                    leftMargin = horizontalOffset;
                    bottomMargin = 0;
                }
            }
        }
        layoutParams.rightMargin = rightMargin;
        layoutParams.leftMargin = leftMargin;
        if (orientation.verticalOffset > 0) {
            int verticalOffset = UIUtils.dp2px(getActivity(), orientation.verticalOffset);
            int minHeight = UIUtils.dp2px(getActivity(), CONTENT_MIN_HEIGHT);
            // For example, a window height of 800px with a minimum of 100px (50dp at density 2)
            // caps a 400dp (800px) offset at 700px.
            verticalOffset = Math.min(verticalOffset, UIUtils.getWindowHeight(getActivity()) - minHeight);
            // Bottom positions push up from the bottom edge; all others push down from the top
            // edge.
            if (orientation.position.equals(MarqueeConfig.Position.BOTTOM) ||
                    orientation.position.equals(MarqueeConfig.Position.BOTTOM_LEFT) ||
                    orientation.position.equals(MarqueeConfig.Position.BOTTOM_RIGHT)) {
                topMargin = 0;
                bottomMargin = verticalOffset;
            } else {
                bottomMargin = 0;
                topMargin = verticalOffset;
            }
        }
        layoutParams.bottomMargin = bottomMargin;
        layoutParams.topMargin = topMargin;
        container.setLayoutParams(layoutParams);
        int horizontalPadding = UIUtils.dp2px(getActivity(), orientation.horizontalScrollMargin);
        int verticalPadding = UIUtils.dp2px(getActivity(), orientation.verticalScrollMargin);
        container.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        attributes.width = finalWidth;
        // The dim flag is added below, but a dim amount of 0 keeps the content behind fully
        // visible.
        attributes.dimAmount = 0;
        // Assigning instead of OR-ing replaces any earlier window flags with only NOT_FOCUSABLE,
        // so input focus stays with the activity beneath.
        attributes.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The text view width is the window width minus 10dp on each side and minus the horizontal
        // offset that was added to the window width. For example, 1000 - 40 (20dp at density 2) -
        // 200 = 760.
        int contentWidth = finalWidth - UIUtils.dp2px(getActivity(), 10 * 2);
        int textViewWidth = contentWidth - horizontalOffset;
        marqueeTextView.setWidth(textViewWidth);
        // NOT_TOUCH_MODAL plus NOT_TOUCHABLE let every touch pass through to the app below, and
        // the dialog can't be cancelled by the user.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        setFullScreen(getDialog().getWindow());
        // Restarts the scroll geometry with the new width, which also covers relayout after
        // rotation.
        marqueeTextView.resetScroll(textViewWidth);
    }

    /**
     * Hides the status and navigation bars for the dialog window. The last setSystemUiVisibility
     * call sets the visibility flags to uiOptions alone.
     */
    private void setFullScreen(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        window.getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Clamps the requested dp to the 120–520 range, with negative meaning unset and mapped to 520,
     * then scales by the long window side over 812. For example, long side 1624 gives 2.0, so 300
     * becomes 600 and 0 becomes 120×2 = 240, then the result is capped by the window width.
     */
    private int configWidth(int widthDp) {
        final float screenProportion = UIUtils.getWindowLongLength(getActivity()) * 1.0f / 812.0f;
        int finalWidth;
        if (widthDp < 0) {
            // not set screen width
            finalWidth = WINDOW_MAX_WIDTH;
        } else if (widthDp < WINDOW_MIN_WIDTH) {
            // too smaller
            finalWidth = WINDOW_MIN_WIDTH;
        } else if (widthDp > WINDOW_MAX_WIDTH) {
            // too bigger
            finalWidth = WINDOW_MAX_WIDTH;
        } else {
            // configure at 812 screen
            finalWidth = widthDp;
        }
        int fitScreenWidth = (int) (finalWidth * screenProportion);// configure fit screen size
        int currentMaxWidth = UIUtils.getWindowWidth(getActivity());
        // never wider than the current window
        return Math.min(currentMaxWidth, fitScreenWidth);
    }

    /**
     * Modifies the window's own attributes object in place. Any position not matched above,
     * including BOTTOM_RIGHT, ends up at end and bottom.
     */
    private WindowManager.LayoutParams configWindowPosition(MarqueeConfig.Orientation orientation) {
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        MarqueeConfig.Position position = orientation.position;
        if (position.equals(MarqueeConfig.Position.TOP)) {
            attributes.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else if (position.equals(MarqueeConfig.Position.TOP_LEFT)) {
            attributes.gravity = Gravity.START | Gravity.TOP;
        } else if (position.equals(MarqueeConfig.Position.TOP_RIGHT)) {
            attributes.gravity = Gravity.END | Gravity.TOP;
        } else if (position.equals(MarqueeConfig.Position.BOTTOM)) {
            attributes.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        } else if (position.equals(MarqueeConfig.Position.BOTTOM_LEFT)) {
            attributes.gravity = Gravity.START | Gravity.BOTTOM;
        } else {
            attributes.gravity = Gravity.END | Gravity.BOTTOM;
        }
        return attributes;
    }

    /**
     * Builds a band with a 30.3dp gradient fading in at the left, a solid middle inset by that
     * width on both sides, and a matching fade out at the right. Layer gravity is only set on API
     * 23 and later.
     */
    private void setContentBackground() {
        int shadowWidth = UIUtils.dp2px(getActivity(), 30.3f);
        GradientDrawable leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor(0), getColor(80)});
        leftShadow.setSize(shadowWidth, -1);
        GradientDrawable rightShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor(80), getColor(0)});
        rightShadow.setSize(shadowWidth, -1);
        GradientDrawable middle = new GradientDrawable();
        middle.setColor(getColor(80));
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{leftShadow, middle, rightShadow});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layerDrawable.setLayerGravity(0, Gravity.START);
            layerDrawable.setLayerGravity(2, Gravity.END);
        }
        layerDrawable.setLayerInset(1, shadowWidth, 0, shadowWidth, 0);
        container.setBackground(layerDrawable);
    }

    /**
     * Keeps the RGB of contentBackgroundColor and replaces its alpha, on the 0–255 scale, so alpha
     * 80 is about 31% opacity whatever alpha the config holds.
     */
    private int getColor(int alpha) {
        int contentBackgroundColor = marqueeConfig.contentBackgroundColor;
        return Color.argb(alpha, Color.red(contentBackgroundColor), Color.green(contentBackgroundColor), Color.blue(contentBackgroundColor));
    }
}
