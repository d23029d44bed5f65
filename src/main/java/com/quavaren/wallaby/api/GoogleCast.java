/*
 * Wraps a GOOGLE_CAST Api entry and exposes its application_id setting, which is read once at
 * construction and is null when the key is absent.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class GoogleCast extends Api {
    private final String _applicationId;

    public GoogleCast(JsonObject settings) {
        super(ApiType.GOOGLE_CAST, settings);
        _applicationId = getSettingString("application_id");
    }

    public String getApplicationId() {
        return _applicationId;
    }
}
