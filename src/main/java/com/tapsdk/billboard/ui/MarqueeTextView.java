/*
 * Draws a single-line label that scrolls its own content by changing scrollX by a fixed step every
 * 20 ms, posting itself as the Runnable, and stops after a set number of passes to tell a
 * listener. setRichText is the entry point: after layout it parks the text just off-screen, may
 * start a custom font load, and builds a coloured span, optionally prefixed by an icon span.
 * resetText then swaps in that text while hidden and starts scrolling. The text width is measured
 * lazily in onDraw because resetText zeroes it whenever the content changes.
 */
package com.tapsdk.billboard.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tapsdk.billboard.R;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.utils.FontCacheUtil;
import com.tapsdk.billboard.utils.TapBillboardLogger;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.image.ImageTarget;
import com.tds.common.widgets.image.TdsImage;

import java.lang.ref.WeakReference;

public class MarqueeTextView extends TextView implements Runnable{

    public static final int SCROLL_DIRECTION_LEFT_TO_RIGHT = 0;
    public static final int SCROLL_DIRECTION_RIGHT_TO_LEFT = 1;

    /**
     * Zero means not yet measured, and onDraw fills it in after the next draw.
     */
    private int textWidth; //文字宽度，用paint.measureText(text)获取
    /**
     * The scrollX value last applied: negative values shift the content right, positive values
     * shift it left.
     */
    private int currentScrollPosition;//当前滚动的位置
    /**
     * Pixels per 20 ms tick; the default 3 is raw pixels, about 150 px per second, while
     * setScrollSpeed converts from dp.
     */
    private int scrollSpeed = 3;
    private int scrollDirection = SCROLL_DIRECTION_RIGHT_TO_LEFT;
    private boolean isStop; //是否停止滚动
    private int textColor;
    private ScrollStateChangeListener scrollStateChangeListener;
    private WeakReference<Drawable> cachedIcon;
    private boolean isFontDownloaded;
    /**
     * Passes left; each time the text fully leaves the view it drops by one, and reaching zero
     * ends the scroll.
     */
    private int repeatTimes = 5; // 默认情况下播放5次

    public MarqueeTextView(Context context) {
        super(context);
        setSingleLine(true);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Measuring after super.onDraw means the first ticks after new text can run with textWidth
        // still 0, until a draw has happened.
        if (textWidth <= 0) {
            measureTextWidth();
        }
    }

    /**
     * 获取文字宽度
     */
    private void measureTextWidth() {
        Paint paint = this.getPaint();
        String str = this.getText().toString();
        textWidth = (int) paint.measureText(str);
    }

    @Override
    public void run() {
        // After one step, a right-to-left pass ends once scrollX reaches textWidth, meaning the
        // text has gone past the left edge, and restarts at -width, just beyond the right edge.
        // Example: width 300, textWidth 600, speed 3 gives 300 ticks, about 6 s per pass.
        // Left-to-right mirrors this between -width and textWidth.
        if (isStop) {
            return;
        }
        if (scrollDirection == SCROLL_DIRECTION_LEFT_TO_RIGHT) {
            currentScrollPosition -= scrollSpeed;
            scrollTo(currentScrollPosition, 0);
            if (getScrollX() <= -this.getWidth()) {
                scrollTo(textWidth, 0);
                currentScrollPosition = textWidth;
                if (--repeatTimes <= 0) {//文字播放循环，播放完成后，停止循环
                    // With no listener the loop never ends: repeatTimes keeps dropping below zero
                    // and the text keeps cycling.
                    if (scrollStateChangeListener != null) {
                        stopScroll();
                        scrollStateChangeListener.onScrollFinish();
                        return;
                    }
                }
            }
        } else {
            currentScrollPosition += scrollSpeed;
            scrollTo(currentScrollPosition, 0);
            if (getScrollX() >= textWidth) {
                scrollTo(-this.getWidth(), 0);
                currentScrollPosition = -this.getWidth();
                if (--repeatTimes <= 0) {//文字播放循环，播放完成后，停止循环
                    if (scrollStateChangeListener != null) {
                        stopScroll();
                        scrollStateChangeListener.onScrollFinish();
                        return;
                    }
                }
            }
        }
        // resetText hides the view before swapping text; the first tick shows it again after the
        // new position has been applied.
        if (getAlpha() == 0f) {
            setAlpha(1f);
        }
        // Re-posts only if no stopScroll came in between, so stopping ends the loop at the next
        // tick.
        if (!isStop) {
            postDelayed(this, 20);
        }
    }

    /**
     * 开始滚动
     */
    public void startScroll() {
        // Empty text does nothing; removing pending callbacks first keeps a single loop, so
        // repeated calls do not speed up scrolling.
        if (getText().length() == 0) {
            return;
        }
        isStop = false;
        this.removeCallbacks(this);
        this.post(this);
    }

    /**
     * 停止滚动
     */
    public void stopScroll() {
        isStop = true;
        this.removeCallbacks(this);
    }

    public void setFontUrl(String fontUrl) {
        // Set before the result arrives, so each view tries the font once even if the download
        // fails.
        isFontDownloaded = true;
        FontCacheUtil.getInstance().getTypeFaceByFontUrl(fontUrl, new FontCacheUtil.FontCallback() {
            @Override
            public void onSuccess(Typeface typeface) {
                if (typeface != null) {
                    setTypeface(typeface);
                }
            }

            @Override
            public void onFail(Throwable t) {
                TapBillboardLogger.d("marquee get font file fail " + t.getMessage());
            }
        });
    }

    /**
     * 从给定宽度的位置重新开始滚动; left-to-right restarts at textWidth instead.
     */
    public void resetScroll(int width) {
        // repeatTimes is not reset here, so the remaining pass count carries over.
        currentScrollPosition = scrollDirection == SCROLL_DIRECTION_LEFT_TO_RIGHT ? textWidth : -width;
        scrollTo(currentScrollPosition, 0);
        startScroll();
    }

    private void resetText(final CharSequence charSequence) {
        // Empty input keeps the old text. Zeroing textWidth makes onDraw measure the new content,
        // and alpha 0 keeps it hidden until the first scroll step.
        if (null == charSequence || charSequence.length() == 0) {
            return;
        }
        textWidth = 0;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setAlpha(0f);
                setText(charSequence);
                startScroll();
            }
        }, 20);
    }

    public void setScrollSpeed(int scrollSpeed) {
        // Converts the dp value to pixels for the current display density.
        this.scrollSpeed = UIUtils.dp2px(getContext(), scrollSpeed);
    }

    public void setScrollDirection(int scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public void setScrollStateChangeListener(ScrollStateChangeListener scrollStateChangeListener) {
        this.scrollStateChangeListener = scrollStateChangeListener;
    }

    public void setRichText(final Marquee detail,
                            final String iconUrl,
                            final String fontUrl,
                            int repeatTimes,
                            final int textColor) {
        if (detail == null) {
            return;
        }
        // Stored right away, while the layout-dependent work runs in the posted Runnable.
        this.repeatTimes = repeatTimes;
        this.textColor = textColor;
        post(new Runnable() {
            @Override
            public void run() {
                // Inside post so getWidth is the laid-out width; an offset of -width puts the text
                // just past the right edge, and left-to-right starts at textWidth, past the left edge.
                currentScrollPosition = scrollDirection == SCROLL_DIRECTION_LEFT_TO_RIGHT ? textWidth : -getWidth();
                // Any running scroll is stopped first; if the content is empty the method returns
                // with the view stopped, and the listener is never notified.
                stopScroll();
                scrollTo(currentScrollPosition, 0);
                if (!TextUtils.isEmpty(fontUrl) && !isFontDownloaded) {
                    setFontUrl(fontUrl);
                }
                if (TextUtils.isEmpty(detail.content)) {
                    return;
                }
                final SpannableString sp = new SpannableString(detail.content);
                sp.setSpan(new ForegroundColorSpan(textColor),
                        0,
                        detail.content.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                if (!TextUtils.isEmpty(iconUrl)) {
                    // cachedIcon holds the last drawable this view loaded and is reused while it
                    // is still reachable, without comparing iconUrl. A failed download uses the
                    // bundled default drawable, so the icon path always ends in loadImage.
                    if (cachedIcon != null && cachedIcon.get() != null) {
                        loadImage(cachedIcon.get(), detail.content);
                    } else {
                        TdsImage.get(getContext()).load(iconUrl)
                                .into(new ImageTarget() {
                                    @Override
                                    public void onSuccess(Bitmap result) {
                                        Drawable drawable = new BitmapDrawable(result);
                                        cachedIcon = new WeakReference<>(drawable);
                                        loadImage(drawable, detail.content);
                                    }

                                    @Override
                                    public void onFailure(Throwable e) {
                                        Drawable drawable = getResources().getDrawable(R.drawable.tds_billboard_ic_default_marquee);
                                        cachedIcon = new WeakReference<>(drawable);
                                        loadImage(drawable, detail.content);
                                    }
                                });
                    }
                } else {
                    resetText(sp);
                }
            }
        });

    }

    private void loadImage(final Drawable drawable, String content) {
        // The two placeholder characters at 0..2 are drawn as the icon, index 2 is a space, and
        // the colour covers 3..3+length. Example: content "Hi" gives a 5-character span with the
        // icon on 0..2 and the colour on 3..5. The icon is sized to 12 dp.
        if (drawable != null && !TextUtils.isEmpty(content)) {
            SpannableString span = new SpannableString("图片 " + content);
            span.setSpan(new CenterDrawableSpan() {
                @Override
                public Drawable getDrawable() {
                    int size = UIUtils.dp2px(getContext(), 12f);
                    drawable.setBounds(0, 0, size, size);
                    return drawable;
                }
            }, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(textColor);
            span.setSpan(colorSpan, 3,
                    3 + content.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            resetText(span);
        }
    }

    /**
     * Keeps the drawable weakly and asks getDrawable again only after it has been collected.
     */
    abstract static class CenterDrawableSpan extends DynamicDrawableSpan {

        private WeakReference<Drawable> customDrawableRef;

        private Drawable getCustomCachedDrawable() {
            Drawable result = null;
            if (customDrawableRef != null) {
                result = customDrawableRef.get();
            }
            if (result == null) {
                result = getDrawable();
                customDrawableRef = new WeakReference<>(result);
            }
            return result;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            Drawable drawable = getCustomCachedDrawable();
            canvas.save();
            // Centres the drawable in the line box: top 0, bottom 40 and icon height 30 give
            // transY = 20 + 0 - 15 = 5.
            int transY = (bottom - top) / 2 + top - drawable.getBounds().height() / 2;
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Called when the last pass has finished, after the loop has already been stopped.
     */
    public interface ScrollStateChangeListener {
        void onScrollFinish();
    }

}
