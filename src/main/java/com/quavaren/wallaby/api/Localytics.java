/*
 * Holds a LOCALYTICS Api entry's key and timeout, read once from settings, and stores the user's
 * push preference in SharedPreferences as an inverted "disabled" flag.
 */
package com.quavaren.wallaby.api;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

public class Localytics extends Api {
    private final String _key;
    private final int _timeout;

    /**
     * The flag is stored inverted, so a preference that was never written reads as enabled.
     */
    public static boolean isLocalyticsPushEnabled(SharedPreferences sharedPreferences) {
        return !sharedPreferences.getBoolean("com.quavaren.wallaby.LOCALYTICS_PUSH_DISABLED", false);
    }

    public static void setLocalyticsPushEnabled(SharedPreferences sharedPreferences, boolean enabled) {
        sharedPreferences.edit().putBoolean("com.quavaren.wallaby.LOCALYTICS_PUSH_DISABLED", !enabled).apply();
        // The setter also passes the new state straight to the Localytics SDK, so it takes effect
        // at once.
        com.localytics.android.Localytics.setPushDisabled(!enabled);
    }

    public Localytics(JsonObject settings) {
        super(ApiType.LOCALYTICS, settings);
        _key = getSettingString("key");
        // getSettingInt yields 0 when "timeout" is absent.
        _timeout = getSettingInt("timeout");
    }

    public String getKey() {
        return _key;
    }

    public int getTimeout() {
        return _timeout;
    }
}
