// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.entities;

import android.content.Context;

/**
 * The app's settings for the SDK: its client id and token, region (0 is CN) and billboard options.
 */
public class TapConfig {
    public String clientId;
    public String clientToken;
    public int regionType;
    public Context appContext;
    public TapBillboardConfig tapBillboardConfig;
}
