/*
 * Holds the settings for a SoundCloud feature, read once in the constructor, and hands itself to
 * SoundCloudFragment, which reads them back through the getters. Selection shows the fragment
 * through the feature support unless the detail display is external, where only an error is
 * logged. Inside a container, the fragment is told whether it sits in a scroller. The integer
 * settings for player type and content display type are turned into enums through reverse lookups.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SoundCloudFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

/**
 * A SoundCloud feature.
 */
public class SoundCloud extends Feature {

    /**
     * Player placement read from the "player_type" setting. Each constant carries the integer used
     * in the settings, and convert returns it so the reverse map can key constants by that
     * integer.
     */
    public enum PlayerType implements EnumConverter<PlayerType, Integer> {
        ERROR(0),
        BOTTOM(1),
        TOP(2);

        /**
         * Java initializes enum constants before the other static fields, so this map is built
         * after all three constants exist.
         */
        private static ReverseEnumMap<PlayerType, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerType.class);
        private final int _value;

        /**
         * Maps a settings integer back to its constant; for example, 2 gives TOP and 1 gives
         * BOTTOM.
         */
        public static PlayerType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private PlayerType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Default logo color, used when the "logo_color" setting is not given.
     */
    private static final int SOUNDCLOUD_ORANGE = Color.rgb(0xFF, 0x3A, 0x00);

    private String _permalink;
    private String _clientId;
    private String _clientSecret;
    private DetailDisplayType _contentDisplayType;
    private int _limit;
    private int _logoColor;
    private PlayerType _playerType;
    private boolean _hasSetInfo;
    private boolean _hasDate;
    private boolean _hasShare;


    public SoundCloud(int id, String name, DisplayType displayType, String image, int order,
                      DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SOUNDCLOUD, displayType, image, order, detailDisplayType, parent, settings);

        _permalink = getSettingString("permalink");
        _clientId = getSettingString("client_id");
        _clientSecret = getSettingString("client_secret");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _limit = getSettingInt("limit");
        _logoColor = getSettingColor("logo_color", SOUNDCLOUD_ORANGE);
        _playerType = PlayerType.getForValue(getSettingInt("player_type"));
        _hasSetInfo = getSettingBoolean("show_setinfo");
        _hasDate = getSettingBoolean("display_date");
        _hasShare = getSettingBoolean("share");

    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            // Passes false for the scroller flag, unlike fragmentForContainer, which forwards its
            // own argument.
            featureSupport.showFeatureFragment(this, SoundCloudFragment.newInstance(this, false));
        } else {
            Log.e(SoundCloud.class.getSimpleName(),
                    "SoundCloud Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        // The scroller flag is forwarded so the fragment can tell embedded use from the standalone
        // detail page.
        return SoundCloudFragment.newInstance(this, isInScroller);
    }

    public String getPermalink() {
        return _permalink;
    }

    public String getClientId() {
        return _clientId;
    }

    public String getClientSecret() {
        return _clientSecret;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public int getLimit() {
        return _limit;
    }

    public int getLogoColor() {
        return _logoColor;
    }

    public PlayerType getPlayerType() {
        return _playerType;
    }

    public boolean hasSetInfo() {
        return _hasSetInfo;
    }

    public boolean hasDate() {
        return _hasDate;
    }

    public boolean hasShare() {
        return _hasShare;
    }
}
