/*
 * Writes debug lines to the Android log under the tag TapBillboard.
 */
package com.tapsdk.billboard.utils;

import android.util.Log;

public class TapBillboardLogger {
    private static final String TAG = "TapBillboard";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
