/*
 * Holds the settings of one audio stream, read once in the constructor from a JSON object and
 * exposed through getters. Every field is final, so a Stream does not change after it is built.
 * Strings and booleans pass through Feature's setting helpers, so those helpers decide what an
 * absent key yields, apart from the delimiter and artist-first defaults set here. The nested
 * "triton" and "preroll" objects, when present, become a TritonValues and a Preroll, and the
 * presence of the first decides isTritonStream.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * One stream of an AudioPlayer feature, read from an entry of its "streams" setting. A stream with
 * a "triton" object plays through Triton; the others play their URLs.
 */
public class Stream {
    private final int _id;
    private final String _name;
    private final String _url;
    /**
     * Low-bandwidth alternatives to _url and _aacUrl, read from the "_low" keys; each of the four
     * URLs is stored on its own, with no fallback from one to another here.
     */
    private final String _urlLowBandwidth;
    private final String _aacUrl;
    private final String _aacUrlLowBandwidth;
    private final String _imageLink;
    private final boolean _isImageScaleFill;
    /**
     * Not null when built: the constructor falls back to "-" when the "delimiter" setting reads as
     * null, so callers can split on it without a null check.
     */
    private final String _metadataDelimiter;
    private final boolean _isArtistFirst;
    private final boolean _isHasAlbumArt;
    private final String _tuneGenieLink;
    private final String _alternateShareLink;
    private final String _playingDisplayText;
    private final String _stoppedDisplayText;
    private final String _recentlyPlayedLink;
    /**
     * Null for streams whose settings have no "triton" key; isTritonStream tests exactly this.
     */
    private final TritonValues _tritonValues;
    private final Preroll _preroll;

    /**
     * Without "delimiter" the metadata is split at "-"; without "artist_first" the artist comes
     * first.
     */
    public Stream(JsonObject settings) {
        _id = Feature.getSettingInt("id", settings);
        _name = Feature.getSettingString("name", settings);
        _url = Feature.getSettingString("url", settings);
        _urlLowBandwidth = Feature.getSettingString("url_low", settings);
        _aacUrl = Feature.getSettingString("aac_url", settings);
        _aacUrlLowBandwidth = Feature.getSettingString("aac_url_low", settings);
        _imageLink = Feature.getSettingString("image", settings);
        _isImageScaleFill = Feature.getSettingBoolean("image_fill", settings);
        final String delimiter = Feature.getSettingString("delimiter", settings);
        _metadataDelimiter = delimiter != null ? delimiter : "-";
        _isArtistFirst = Feature.getSettingBoolean("artist_first", settings, true);
        _isHasAlbumArt = Feature.getSettingBoolean("album_art", settings);
        _tuneGenieLink = Feature.getSettingString("tune_genie", settings);
        _alternateShareLink = Feature.getSettingString("share_link", settings);
        _playingDisplayText = Feature.getSettingString("playing_text", settings);
        _stoppedDisplayText = Feature.getSettingString("stopped_text", settings);
        _recentlyPlayedLink = Feature.getSettingString("recent_url", settings);
        // settings.get returns null only when the key is absent; a present value that is not an
        // object, including JSON null, makes getAsJsonObject throw, and the whole constructor
        // fails.
        final JsonElement triton = settings.get("triton");
        _tritonValues = triton != null ? new TritonValues(triton.getAsJsonObject()) : null;
        final JsonElement preroll = settings.get("preroll");
        _preroll = preroll != null ? new Preroll(preroll.getAsJsonObject()) : null;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getUrl() {
        return _url;
    }

    public String getUrlLowBandwidth() {
        return _urlLowBandwidth;
    }

    public String getAacUrl() {
        return _aacUrl;
    }

    public String getAacUrlLowBandwidth() {
        return _aacUrlLowBandwidth;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getMetadataDelimiter() {
        return _metadataDelimiter;
    }

    public boolean isArtistFirst() {
        return _isArtistFirst;
    }

    public boolean isHasAlbumArt() {
        return _isHasAlbumArt;
    }

    public String getTuneGenieLink() {
        return _tuneGenieLink;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    public String getPlayingDisplayText() {
        return _playingDisplayText;
    }

    public String getStoppedDisplayText() {
        return _stoppedDisplayText;
    }

    /**
     * The feed of songs played on this stream, read by RecentlyPlayedFragment.
     */
    public String getRecentlyPlayedLink() {
        return _recentlyPlayedLink;
    }

    public boolean isTritonStream() {
        // True whenever the settings held a "triton" key, whatever that object contains.
        return _tritonValues != null;
    }

    public TritonValues getTritonValues() {
        return _tritonValues;
    }

    public Preroll getPreroll() {
        return _preroll;
    }

    /**
     * Triton identifiers read from the stream's "triton" object; each field is whatever
     * getSettingString gives for its key, which can be null when the key is absent.
     */
    public static class TritonValues {
        public final String broadcasterId;
        public final String appId;
        public final String stationId;
        public final String callSign;

        public TritonValues(JsonObject settings) {
            broadcasterId = Feature.getSettingString("broadcaster_id", settings);
            appId = Feature.getSettingString("app_id", settings);
            stationId = Feature.getSettingString("station_id", settings);
            callSign = Feature.getSettingString("call_sign", settings);
        }
    }
}
