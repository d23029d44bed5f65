package com.quavaren.wallaby.feature;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

/**
 * RSS feed of videos. Its items play in the video player; with auto-play on, the newest one starts
 * when the list opens.
 */
public class VideoRssFeed extends RssFeed {

    public static boolean isVideoAutoPlayEnabled(SharedPreferences mainSharedPreferences) {
        return mainSharedPreferences.getBoolean("com.quavaren.wallaby.VIDEO_AUTO_PLAY", false);
    }

    public static void setVideoAutoPlayEnabled(SharedPreferences mainSharedPreferences, boolean isEnabled) {
        mainSharedPreferences.edit().putBoolean("com.quavaren.wallaby.VIDEO_AUTO_PLAY", isEnabled).apply();
    }

    public VideoRssFeed(int id, String name, DisplayType displayType, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, displayType, image, order, detailDisplayType, parent, settings);
    }
}
