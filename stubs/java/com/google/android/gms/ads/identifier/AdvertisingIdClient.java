// Stand-in for Play services' AdvertisingIdClient: one id per install, kept in the "settings" preferences,
// with ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String KEY_ID = "com.quavaren.wallaby.STUB_ADVERTISING_ID";

    /**
     * Unlike Play services, which blocks, refuses the main thread and can throw, this answers at
     * once on any thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).apply();
        }
        return new Info(id, false);
    }

    public static class Info {
        private final String _id;
        private final boolean _isLimitAdTrackingEnabled;

        public Info(String id, boolean isLimitAdTrackingEnabled) {
            _id = id;
            _isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }

        public String getId() {
            return _id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return _isLimitAdTrackingEnabled;
        }
    }
}
