// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

public class UIUtils {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getWindowWidth(Activity activity) {
        return bounds(activity).width();
    }

    public static int getWindowHeight(Activity activity) {
        return bounds(activity).height();
    }

    public static int getWindowLongLength(Activity activity) {
        return Math.max(getWindowWidth(activity), getWindowHeight(activity));
    }

    private static Rect bounds(Activity activity) {
        return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
    }
}
