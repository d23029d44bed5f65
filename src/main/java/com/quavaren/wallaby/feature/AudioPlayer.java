/*
 * Configures an audio stream player feature from its settings: layout size, favorite, share,
 * autoplay and play-button alignment flags, album art background, toolbar buttons and the list of
 * streams. Static helpers read and write the user's player preferences (autostart, remembering the
 * last stream, stream quality) in the shared preferences passed in. Selecting or embedding the
 * feature hands it to a new AudioPlayerFragment, and Alarm reads getStreams to offer the same
 * streams as alarm sounds.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.data.Stream;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.ArrayList;

public class AudioPlayer extends Feature {
    private PlayerSize              _playerSize;
    private boolean                 _hasFavorite;
    private boolean                 _hasShare;
    private boolean                 _isAutoplay;
    private boolean                 _isPlayButtonCentered;
    private ArrayList<AudioPlayerButton> _buttons;
    private ArrayList<Stream> _streams;
    private int                     _albumArtBackgroundColor;

    /**
     * Autostart counts as allowed until the user turns it off, because the default is true.
     */
    public static boolean isAutostartAllowed(SharedPreferences mainSharedPreferences) {
        return mainSharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true);
    }

    public static void setAutostartAllowed(SharedPreferences mainSharedPreferences, boolean isAllowed) {
        mainSharedPreferences.edit().putBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", isAllowed).apply();
    }

    /**
     * This also defaults to true when nothing has been saved.
     */
    public static boolean isRememberLastStreamEnabled(SharedPreferences mainSharedPreferences) {
        return mainSharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true);
    }

    public static void setRememberLastStreamEnabled(SharedPreferences mainSharedPreferences, boolean isEnabled) {
        mainSharedPreferences.edit().putBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", isEnabled).apply();
    }

    /**
     * Quality is stored by enum constant name and defaults to DEFAULT. valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    public static StreamQuality getStreamQuality(SharedPreferences mainSharedPreferences) {
        return StreamQuality.valueOf(mainSharedPreferences.getString("com.quavaren.wallaby.STREAM_QUALITY", StreamQuality.DEFAULT.name()));
    }

    public static void setStreamQuality(SharedPreferences mainSharedPreferences, StreamQuality quality) {
        mainSharedPreferences.edit().putString("com.quavaren.wallaby.STREAM_QUALITY", quality.name()).apply();
    }

    public AudioPlayer(int id, String name, FeatureType type, DisplayType displayType, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, type, displayType, image, order, detailDisplayType, parent, settings);
        // The numeric "size" setting selects a PlayerSize through its reverse map; for example, 3
        // gives MEDIUM_WITH_ALBUM_ART.
        _playerSize = PlayerSize.getForValue(getSettingInt("size"));
        _hasFavorite = getSettingBoolean("favorite");
        _hasShare = getSettingBoolean("share");
        _isAutoplay = getSettingBoolean("autoplay");
        // Calling equals on the literal keeps a null setting from throwing. Any value other than
        // "center" means the button is not centered.
        _isPlayButtonCentered = "center".equals(getSettingString("play_align"));
        // Without "art_back_color", the album art background is given the feature's own background
        // color as its default.
        _albumArtBackgroundColor = getSettingColor("art_back_color", getColors().getBackground());
        JsonArray buttons = getSettingArray("buttons");
        if (buttons != null) {
            _buttons = new ArrayList<>(buttons.size());
            for (JsonElement button : buttons) {
                JsonObject buttonObject = button.getAsJsonObject();
                // Each button object must carry an integer "type". "icon" is optional and defaults
                // to 1.
                AudioPlayerButton audioPlayerButton = new AudioPlayerButton(buttonObject.get("type").getAsInt(),
                        buttonObject.has("icon") ? buttonObject.get("icon").getAsInt() : 1);
                if (audioPlayerButton.type != 2) { // buttons of type 2 are skipped
                    _buttons.add(audioPlayerButton);
                }
            }
        } else {
            _buttons = new ArrayList<>(0);
        }
        // Each "streams" entry becomes a Stream. With no array the list is empty, so getStreams
        // never returns null.
        JsonArray streams = getSettingArray("streams");
        if (streams != null) {
            _streams = new ArrayList<>(streams.size());
            for (JsonElement stream : streams) {
                _streams.add(new Stream(stream.getAsJsonObject()));
            }
        } else {
            _streams = new ArrayList<>(0);
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, AudioPlayerFragment.newInstance(this));
        } else {
            Log.e(AudioPlayer.class.getSimpleName(), "Audio Stream Player Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        return AudioPlayerFragment.newInstance(this);
    }

    public PlayerSize getPlayerSize() {
        return _playerSize;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean isAutoplay() {
        return _isAutoplay;
    }

    public boolean isPlayButtonCentered() {
        return _isPlayButtonCentered;
    }

    public int getAlbumArtBackgroundColor() {
        return _albumArtBackgroundColor;
    }

    public ArrayList<AudioPlayerButton> getButtons() {
        return _buttons;
    }

    public ArrayList<Stream> getStreams() {
        return _streams;
    }

    /**
     * Maps the integer "size" setting onto a player layout, with values running from 0 to 8 in
     * declaration order.
     */
    public enum PlayerSize implements EnumConverter<PlayerSize, Integer> {
        SMALL                           (0),
        SMALL_WITH_BUTTONS              (1),
        SMALL_WITH_ALBUM_ART            (2),
        MEDIUM_WITH_ALBUM_ART           (3),
        LARGE_WITH_ALBUM_ART            (4),
        MEDIUM_WITH_ALBUM_ART_ON_TOP    (5),
        LARGE_WITH_ALBUM_ART_ON_TOP     (6),
        MEDIUM_NO_ALBUM_ART             (7),
        LARGE_NO_ALBUM_ART              (8),
        ;

        private final int _value;

        /**
         * Enum constants are created before this static field is initialized, so the map can be
         * built from all of them here.
         */
        private static ReverseEnumMap<PlayerSize, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerSize.class);

        public static PlayerSize getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        PlayerSize(int value) {
            _value = value;
        }

        /**
         * Returns the setting value that a constant stands for, as EnumConverter requires.
         */
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Saved by name through setStreamQuality, so renaming a constant makes previously saved values
     * fail in valueOf.
     */
    public enum StreamQuality {
        DEFAULT,
        LOW,
        HIGH,
    }

    public static class AudioPlayerButton {
        public final int type;
        public final int icon;

        /**
         * The constructor is private, so buttons are only made while the settings are parsed in
         * the AudioPlayer constructor.
         */
        private AudioPlayerButton(int type, int icon) {
            this.type = type;
            this.icon = icon;
        }
    }
}
