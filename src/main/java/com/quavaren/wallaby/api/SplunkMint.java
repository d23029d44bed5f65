/*
 * Reads the SplunkMint key from the "api_key" setting once and exposes it through getId.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class SplunkMint extends Api {
    private final String _id;

    public SplunkMint(JsonObject settings) {
        super(ApiType.SPLUNK_MINT, settings);
        _id = getSettingString("api_key");
    }

    public String getId() {
        return _id;
    }
}
