/*
 * Reads the Quantcast key, the streaming-label switch and a list of static labels from an API
 * entry's settings, all once at construction.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Quantcast extends Api {
    private final String _key;
    private final boolean _streamingLabelEnabled;
    private final List<String> _staticLabels;

    public Quantcast(JsonObject settings) {
        super(ApiType.QUANTCAST, settings);
        _key = getSettingString("api_key");
        _streamingLabelEnabled = getSettingBoolean("streaming_label", false);
        // "labels" is an optional array of strings sent with every event.
        _staticLabels = new ArrayList<>();
        JsonElement labels = _settings.get("labels");
        // A "labels" value that is not an array, such as a single string, is ignored and leaves
        // the list empty.
        if (labels != null && labels.isJsonArray()) {
            for (JsonElement label : (JsonArray) labels) {
                // Each element must be a JSON primitive; an object, array or JSON null element
                // makes getAsString throw and fails construction.
                _staticLabels.add(label.getAsString());
            }
        }
    }

    public String getKey() {
        return _key;
    }

    public boolean isStreamingLabelEnabled() {
        return _streamingLabelEnabled;
    }

    /**
     * Returns the live list, so changes made by a caller show in later calls.
     */
    public List<String> getStaticLabels() {
        return _staticLabels;
    }
}
