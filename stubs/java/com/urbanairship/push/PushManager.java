// Stand-in for Urban Airship's PushManager: keeps the user-notifications flag and a channel id that
// stays the same across runs (kept in the "settings" preferences).
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final String KEY_CHANNEL_ID = "com.quavaren.wallaby.STUB_AIRSHIP_CHANNEL_ID";

    private final String _channelId;
    private boolean _isUserNotificationsEnabled;

    public PushManager(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String channelId = preferences.getString(KEY_CHANNEL_ID, null);
        if (channelId == null) {
            // The channel id is a random UUID made on the device, unlike Airship, which gets one
            // by registering the device with its servers.
            channelId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_CHANNEL_ID, channelId).apply();
        }
        _channelId = channelId;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        _isUserNotificationsEnabled = enabled;
        Log.i("UAirship", "user notifications " + (enabled ? "enabled" : "disabled"));
    }

    public boolean getUserNotificationsEnabled() {
        return _isUserNotificationsEnabled;
    }

    public String getChannelId() {
        return _channelId;
    }
}
