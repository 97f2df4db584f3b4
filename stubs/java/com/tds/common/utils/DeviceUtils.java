// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.utils;

import android.os.Build;

public class DeviceUtils {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
