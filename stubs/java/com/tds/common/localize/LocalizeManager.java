// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.localize;

import java.util.Locale;

public class LocalizeManager {

    /**
     * The language of the default locale, such as "en" or "zh".
     */
    public static String getPreferredLanguageString() {
        return Locale.getDefault().getLanguage();
    }
}
