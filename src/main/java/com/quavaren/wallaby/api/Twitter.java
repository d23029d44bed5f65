/*
 * An API entry of Twitter type that adds nothing to the base settings.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Twitter extends Api {
    public Twitter(JsonObject settings) {
        super(ApiType.TWITTER, settings);
    }
}
