/*
 * Reads the Facebook application id and secret from an API entry's settings once, at construction,
 * and hands them out unchanged through getters.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Facebook extends Api {
    private final String _applicationId;
    private final String _applicationSecret;

    public Facebook(JsonObject settings) {
        super(ApiType.FACEBOOK, settings);
        _applicationId = getSettingString("application_id");
        _applicationSecret = getSettingString("application_secret");
    }

    public String getApplicationId() {
        return _applicationId;
    }

    public String getApplicationSecret() {
        return _applicationSecret;
    }
}
