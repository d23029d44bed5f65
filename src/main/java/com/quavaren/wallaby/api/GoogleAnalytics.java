/*
 * Holds the Google Analytics tracking id from an API entry's settings, and keeps the user's
 * analytics opt-out in shared preferences, stored inverted as a disabled flag.
 */
package com.quavaren.wallaby.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

public class GoogleAnalytics extends Api {
    private final String _id;

    /**
     * The preference stores "disabled", so a key that was never written reads as enabled.
     */
    public static boolean isGoogleAnalyticsEnabled(SharedPreferences sharedPreferences) {
        return !sharedPreferences.getBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_DISABLED", false);
    }

    public static void setGoogleAnalyticsEnabled(Context context, SharedPreferences sharedPreferences, boolean enabled) {
        // Stores the inverse of enabled, matching the read in isGoogleAnalyticsEnabled; apply()
        // writes asynchronously.
        sharedPreferences.edit().putBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_DISABLED", !enabled).apply();
        // Also sets the opt-out on the Analytics SDK instance, so the SDK follows the new choice
        // as well as the stored flag.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).setAppOptOut(!enabled);
    }

    public GoogleAnalytics(JsonObject settings) {
        super(ApiType.GOOGLE_ANALYTICS, settings);
        _id = getSettingString("tracking_id");
    }

    public String getId() {
        return _id;
    }
}
