// Stand-in for Urban Airship's AirshipConfigOptions and its Builder. applyDefaultProperties reads the
// app's string resources settings_urban_airship_app_key and settings_urban_airship_app_secret; build()
// throws IllegalArgumentException when either is missing.
package com.urbanairship;

import android.content.Context;
import android.text.TextUtils;

public class AirshipConfigOptions {
    public final String appKey;
    public final String appSecret;

    private AirshipConfigOptions(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public static class Builder {
        private String _appKey;
        private String _appSecret;

        /**
         * Reads two string resources, unlike Urban Airship, which loads these settings from the
         * airshipconfig.properties asset; a resource that is not defined leaves the value null.
         */
        public Builder applyDefaultProperties(Context context) {
            _appKey = getString(context, "settings_urban_airship_app_key");
            _appSecret = getString(context, "settings_urban_airship_app_secret");
            return this;
        }

        public AirshipConfigOptions build() {
            if (TextUtils.isEmpty(_appKey) || TextUtils.isEmpty(_appSecret)) {
                throw new IllegalArgumentException("Airship app key and secret are not configured");
            }
            return new AirshipConfigOptions(_appKey, _appSecret);
        }

        private static String getString(Context context, String name) {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            return id != 0 ? context.getString(id) : null;
        }
    }
}
