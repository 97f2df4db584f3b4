/*
 * Builds a marquee style from a JSON object. The vertical and horizontal placements are required,
 * and a missing one throws JSONException; font, icon, repeat count and colours fall back to
 * defaults. The class and its nested types are Serializable, so a config can travel in a fragment
 * Bundle, as MarqueeDialogTest does.
 */
package com.tapsdk.billboard.entities;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Locale;

/**
 * The marquee style: placement for each orientation, font, icon, repeat count and colours.
 */
public class MarqueeConfig implements Serializable {
    public Orientation vertical;
    public Orientation horizontal;
    public boolean useSystemFont;
    public String customFont;
    public Icon icon;
    public int repeatCount;
    public int defaultTextColor;
    public int contentBackgroundColor;

    public MarqueeConfig(JSONObject json) throws JSONException {
        vertical = new Orientation(json.getJSONObject("vertical"));
        horizontal = new Orientation(json.getJSONObject("horizontal"));
        // Missing keys give the system font, one repeat, and white text on a black background.
        useSystemFont = json.optBoolean("use_system_font", true);
        customFont = json.optString("custom_font", null);
        icon = new Icon();
        JSONObject iconJson = json.optJSONObject("icon");
        // An absent icon object still yields an Icon with a null url, so icon itself is never
        // null.
        icon.url = iconJson == null ? null : iconJson.optString("url", null);
        repeatCount = json.optInt("repeat_count", 1);
        // Colours must be strings that Color.parseColor accepts, such as #FF0000; otherwise it
        // throws IllegalArgumentException, not JSONException.
        defaultTextColor = Color.parseColor(json.optString("default_text_color", "#FFFFFF"));
        contentBackgroundColor = Color.parseColor(json.optString("content_background_color", "#000000"));
    }

    public enum Position {
        TOP, TOP_LEFT, TOP_RIGHT, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    public enum ScrollWidthType {
        FILL, FIXED
    }

    public static class Orientation implements Serializable {
        public Position position;
        public ScrollWidthType screenWidthType;
        public int scrollWidth;
        public int horizontalOffset;
        public int verticalOffset;
        public int horizontalScrollMargin;
        public int verticalScrollMargin;

        Orientation(JSONObject json) throws JSONException {
            // Names are upper-cased with Locale.ROOT, so "top_right" maps to TOP_RIGHT under any
            // device locale; a missing position throws JSONException, and an unknown name throws
            // IllegalArgumentException.
            position = Position.valueOf(json.getString("position").toUpperCase(Locale.ROOT));
            screenWidthType = ScrollWidthType.valueOf(json.optString("screen_width_type", "fill").toUpperCase(Locale.ROOT));
            scrollWidth = json.optInt("scroll_width");
            horizontalOffset = json.optInt("horizontal_offset");
            verticalOffset = json.optInt("vertical_offset");
            horizontalScrollMargin = json.optInt("horizontal_scroll_margin");
            verticalScrollMargin = json.optInt("vertical_scroll_margin");
        }
    }

    public static class Icon implements Serializable {
        public String url;
    }
}
