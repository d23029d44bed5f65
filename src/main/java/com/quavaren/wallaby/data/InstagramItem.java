/*
 * Parses one Instagram media JSON object into caption, user, image and optional video URLs, and
 * orders items by creation time, newest first.
 */
package com.quavaren.wallaby.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One media item of the Instagram API. Items sort newest first.
 */
public class InstagramItem implements Comparable<InstagramItem> {
    private final long _createdTime;
    private final String _caption;
    private final String _userName;
    private final String _thumbnail;
    private final String _image;
    private final String _video;

    public InstagramItem(JSONObject json) throws JSONException {
        // A missing or non-numeric created_time becomes 0, so such items sort after all dated
        // ones.
        _createdTime = json.optLong("created_time");
        JSONObject caption = json.optJSONObject("caption");
        _caption = caption != null ? caption.optString("text", null) : null;
        JSONObject user = json.optJSONObject("user");
        _userName = user != null ? user.optString("username", null) : null;
        // "images", both of its resolutions and their urls are required; any missing one throws
        // JSONException.
        JSONObject images = json.getJSONObject("images");
        _thumbnail = images.getJSONObject("low_resolution").getString("url");
        _image = images.getJSONObject("standard_resolution").getString("url");
        JSONObject videos = json.optJSONObject("videos");
        // If "videos" exists, its standard_resolution url is required too.
        _video = videos != null ? videos.getJSONObject("standard_resolution").getString("url") : null;
    }

    public String getCaption() {
        return _caption;
    }

    public String getUserName() {
        return _userName;
    }

    public String getThumbnail() {
        return _thumbnail;
    }

    public String getImage() {
        return _image;
    }

    /** The video's URL, or null for a photo. */
    public String getVideo() {
        return _video;
    }

    @Override
    public int compareTo(InstagramItem another) {
        // Comparing instead of subtracting avoids overflow when narrowing a long difference to
        // int; times 200 and 100 give -1, putting 200 first.
        return _createdTime > another._createdTime ? -1 : _createdTime < another._createdTime ? 1 : 0;
    }
}
