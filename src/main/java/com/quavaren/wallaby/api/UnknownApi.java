package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Holds an API entry whose type the app does not support, so that it is kept and written back.
 */
public class UnknownApi extends Api {
    public UnknownApi(ApiType type, JsonObject settings) {
        super(type, settings);
    }
}
