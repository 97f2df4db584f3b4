// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.oauth.utils;

import com.tds.common.oauth.RegionType;

public class RegionUtil {

    /**
     * 0 is the CN region; any other value the international one.
     */
    public static RegionType getRegionType(int regionType) {
        return regionType == 0 ? RegionType.CN : RegionType.IO;
    }
}
