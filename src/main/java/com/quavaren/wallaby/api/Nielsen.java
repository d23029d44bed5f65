package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Nielsen extends Api {
    private final String _appId;

    public Nielsen(JsonObject settings) {
        super(ApiType.NIELSEN, settings);
        _appId = getSettingString("app_id");
    }

    /**
     * Builds the app info JSON the Nielsen SDK starts with. Non-production builds use the
     * certification environment.
     */
    public String getAppInfo(String appName, String appVersion, boolean isProduction) {
        JsonObject info = new JsonObject();
        info.addProperty("appid", _appId);
        info.addProperty("appname", appName);
        info.addProperty("appversion", appVersion);
        info.addProperty("sfcode", isProduction ? "us" : "uat-cert");
        return info.toString();
    }

    /**
     * The "metadata" setting as JSON for the stream, or null when it is absent.
     */
    public String getMetadata() {
        JsonObject metadata = getSettingObject("metadata");
        return metadata != null ? metadata.toString() : null;
    }
}
