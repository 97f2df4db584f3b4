// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.utils;

import android.app.Activity;

public class ActivityUtils {

    public static boolean isActivityNotAlive(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
