package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import java.io.Serializable;

/**
 * Something an alarm can play: a stream of an AudioPlayer feature or an entry of the Alarm
 * feature's "additional_audio" setting.
 */
public class AlarmAudio implements Serializable {
    public final int id;
    public final String name;
    public final String url;
    public final boolean isStream;

    public AlarmAudio(int id, String name, String url, boolean isStream) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.isStream = isStream;
    }

    public AlarmAudio(JsonObject settings) {
        this(Feature.getSettingInt("id", settings), Feature.getSettingString("name", settings), Feature.getSettingString("url", settings), false);
    }
}
