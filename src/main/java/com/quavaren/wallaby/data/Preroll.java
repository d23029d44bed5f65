/*
 * Reads a stream's preroll options from settings; isXapp decides between a Xapp ad and the
 * URL-based preroll.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * A stream's preroll: either the preroll server at "url" or, with an "xapp" object, a Xapp ad.
 */
public class Preroll {
    private final String _url;
    private final boolean _isWifiOnly;
    private final XappSettings _xappSettings;

    public Preroll(JsonObject settings) {
        _url = Feature.getSettingString("url", settings);
        _isWifiOnly = Feature.getSettingBoolean("wifi_only", settings);
        // An explicit JSON null counts as present here, and getAsJsonObject then throws, as it
        // does for any non-object value.
        final JsonElement xapp = settings.get("xapp");
        _xappSettings = xapp != null ? new XappSettings(xapp.getAsJsonObject()) : null;
    }

    public String getUrl() {
        return _url;
    }

    public boolean isWifiOnly() {
        return _isWifiOnly;
    }

    /**
     * True whenever an "xapp" key was given, even if "url" is also set.
     */
    public boolean isXapp() {
        return _xappSettings != null;
    }

    public XappSettings getXappSettings() {
        return _xappSettings;
    }
}
