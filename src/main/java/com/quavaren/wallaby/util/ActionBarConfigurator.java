/*
 * Styles a toolbar from one of two sources, an AppConfig.Settings or a SharedPreferences, and both
 * feed the private configureToolbar, which takes plain values. Settings colours are hex strings
 * that parseColor turns into Integers. Preferences already hold them as ints, written by
 * saveSettings under "header", "logo", "main_color" and "main_text". A null colour leaves that
 * part of the toolbar as it is. A non-empty logo URL puts a NetworkImageView in place of the
 * title; otherwise the header, or failing that the activity's title, is shown.
 */
package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.AppConfig;

/**
 * Colours the toolbar and shows the station's header text or logo, from the config's settings or,
 * without a config, from what {@link #saveSettings} stored in the "settings" preferences.
 */
public class ActionBarConfigurator {
    public static void configureToolbar(Activity activity, Toolbar toolbar, CacheImageLoader imageLoader, AppConfig.Settings settings) {
        configureToolbar(activity, toolbar, imageLoader, settings.header, settings.logo,
                parseColor(settings.mainColor), parseColor(settings.mainText));
    }

    public static void configureToolbar(Activity activity, Toolbar toolbar, CacheImageLoader imageLoader, SharedPreferences preferences) {
        configureToolbar(activity, toolbar, imageLoader, preferences.getString("header", null), preferences.getString("logo", null),
                preferences.contains("main_color") ? preferences.getInt("main_color", 0) : null,
                preferences.contains("main_text") ? preferences.getInt("main_text", 0) : null);
    }

    /**
     * Stores the toolbar settings under the keys the preference form of configureToolbar reads.
     * Colours are stored as ints.
     */
    public static void saveSettings(SharedPreferences.Editor editor, AppConfig.Settings settings) {
        editor.putString("header", settings.header).putString("logo", settings.logo);
        Integer color = parseColor(settings.mainColor);
        // Only colours that parse are written, so a missing or malformed colour leaves whatever
        // int an earlier save put under that key.
        if (color != null) {
            editor.putInt("main_color", color);
        }
        color = parseColor(settings.mainText);
        if (color != null) {
            editor.putInt("main_text", color);
        }
    }

    private static void configureToolbar(Activity activity, Toolbar toolbar, CacheImageLoader imageLoader, String header,
                                         String logo, Integer mainColor, Integer mainText) {
        if (mainColor != null) {
            toolbar.setBackgroundColor(mainColor);
        }
        if (mainText != null) {
            toolbar.setTitleTextColor(mainText);
            // The overflow icon is tinted only when the toolbar returns one; SRC_IN keeps the
            // icon's shape and fills it with the text colour.
            if (toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon().setColorFilter(mainText, PorterDuff.Mode.SRC_IN);
            }
        }
        // The logo view is found by id, so a second call reuses the view added by the first
        // instead of adding another.
        NetworkImageView logoView = (NetworkImageView) toolbar.findViewById(R.id.toolbarLogo);
        if (!TextUtils.isEmpty(logo)) {
            if (logoView == null) {
                logoView = new NetworkImageView(activity);
                logoView.setId(R.id.toolbarLogo);
                logoView.setScaleType(ImageView.ScaleType.FIT_START);
                toolbar.addView(logoView, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT));
            }
            logoView.setImageUrl(logo, imageLoader);
            // The title is cleared so only the logo shows in the toolbar.
            toolbar.setTitle(null);
        } else {
            toolbar.setTitle(header != null ? header : activity.getTitle());
        }
    }

    /**
     * A settings colour, hex without '#', or null when absent or unparsable.
     */
    public static Integer parseColor(String color) {
        try {
            // The "#" is added here, so settings hold e.g. "FF0000" (opaque red) or "80FF0000"
            // (the same red at about half alpha); "zz" makes Color.parseColor throw and gives
            // null.
            return color == null ? null : Color.parseColor("#" + color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
