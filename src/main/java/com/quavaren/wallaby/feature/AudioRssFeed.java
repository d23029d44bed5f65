/*
 * Specializes the RSS feed feature for audio items: its content fragment is an
 * AudioRssFeedFragment, and it reads the player style from the nested "audio_options" settings. A
 * static pair of helpers stores the user's audio auto-play choice, which is off by default.
 */
package com.quavaren.wallaby.feature;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

public class AudioRssFeed extends RssFeed {
    protected PlayerType _playerType;

    public static boolean isAudioAutoPlayEnabled(SharedPreferences mainSharedPreferences) {
        return mainSharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
    }

    public static void setAudioAutoPlayEnabled(SharedPreferences mainSharedPreferences, boolean isEnabled) {
        mainSharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", isEnabled).apply();
    }

    public AudioRssFeed(int id, String name, DisplayType displayType, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, displayType, image, order, detailDisplayType, parent, settings);
    }

    /**
     * Overrides RssFeed's fragment hook so that the audio fragment is used, passing isInScroller
     * through.
     */
    @Override
    protected Fragment createContentFragment(boolean isInScroller) {
        return AudioRssFeedFragment.newInstance(this, isInScroller);
    }

    public PlayerType getPlayerType() {
        // The type is resolved on the first call and cached, so later calls skip the settings
        // lookup. A missing "audio_options" yields ERROR; otherwise "player_type" inside that
        // object picks the constant, so 2 gives TOP.
        if (_playerType == null) {
            JsonObject audioOptions = getSettingObject("audio_options");
            if (audioOptions != null) {
                _playerType = PlayerType.getForValue(getSettingInt("player_type", audioOptions));
            } else {
                _playerType = PlayerType.ERROR;
            }
        }
        return _playerType;
    }

    public enum PlayerType implements EnumConverter<PlayerType, Integer> {
        /**
         * ERROR is also the value chosen when the options object is missing.
         */
        ERROR       (0),
        FULLSCREEN  (1),
        TOP         (2),
        BOTTOM      (3),
        ;

        private final int _value;

        private static ReverseEnumMap<PlayerType, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerType.class);

        public static PlayerType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        PlayerType(int value) {
            _value = value;
        }

        public Integer convert() {
            return _value;
        }
    }
}
