/*
 * Parses the all-templates style answer and keeps only its marquee part. When that part parses and
 * a context is given, the raw answer text is written to private shared preferences, and getCache
 * rebuilds a config from that text.
 */
package com.tapsdk.billboard.entities;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The styles of all templates, keyed by template name. One with a marquee style is saved as the
 * local cache that getCache gives back when the style request fails.
 */
public class PatternAllConfig {
    private static final String PREFERENCES = "tds_billboard_pattern";
    private static final String KEY_DATA = "pattern_all";

    private final MarqueeConfig marqueeConfig;

    public PatternAllConfig(Context context, String data) throws JSONException {
        JSONObject marquee = new JSONObject(data).optJSONObject("marquee");
        // Parsing comes before the write, so a malformed marquee part throws and leaves the
        // earlier cache in place.
        marqueeConfig = marquee == null ? null : new MarqueeConfig(marquee);
        if (marqueeConfig != null && context != null) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(KEY_DATA, data).apply();
        }
    }

    public MarqueeConfig getMarqueeConfig() {
        return marqueeConfig;
    }

    public static PatternAllConfig getCache(Context context) {
        if (context == null) {
            return null;
        }
        String data = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_DATA, null);
        try {
            // Rebuilding also writes the same text back to the preferences; any JSONException
            // becomes a null result.
            return data == null ? null : new PatternAllConfig(context, data);
        } catch (JSONException e) {
            return null;
        }
    }
}
