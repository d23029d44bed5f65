/*
 * Captures four string settings (API key, app key, ad network and ad unit) from a settings JSON
 * object through Feature.getSettingString, and gives value equality over them.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

public class XappSettings {
    public final String apiKey;
    public final String appKey;
    public final String dfpNetwork;
    public final String dfpAdUnit;

    public XappSettings(JsonObject settings) {
        apiKey      = Feature.getSettingString("api_key", settings);
        appKey      = Feature.getSettingString("app_key", settings);
        dfpNetwork  = Feature.getSettingString("dfp_network", settings);
        dfpAdUnit   = Feature.getSettingString("dfp_adunit", settings);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XappSettings that = (XappSettings) o;

        // Each field is compared null-safely, and a null matches only a null, so two settings are
        // equal exactly when all four strings match.
        if (apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) return false;
        if (appKey != null ? !appKey.equals(that.appKey) : that.appKey != null) return false;
        if (dfpNetwork != null ? !dfpNetwork.equals(that.dfpNetwork) : that.dfpNetwork != null)
            return false;
        return dfpAdUnit != null ? dfpAdUnit.equals(that.dfpAdUnit) : that.dfpAdUnit == null;

    }

    @Override
    public int hashCode() {
        // The hash mixes the four fields in the same order with multiplier 31 and uses 0 for null,
        // so equal settings always hash alike.
        int result = apiKey != null ? apiKey.hashCode() : 0;
        result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
        result = 31 * result + (dfpNetwork != null ? dfpNetwork.hashCode() : 0);
        result = 31 * result + (dfpAdUnit != null ? dfpAdUnit.hashCode() : 0);
        return result;
    }
}
