/*
 * Configures a banner ad feature: which ad provider serves it, that provider's own settings
 * object, the refresh rate, the height and how its content is displayed. The provider decides what
 * the fragment can ask for: GOOGLE and OPEN_X supply an ad unit, while LIVE_247 supplies a link
 * built from a template. Selecting or embedding the feature hands it to a new BannerAdFragment.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.BannerAdFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

/**
 * Suppresses Android lint's ParcelCreator check, which asks Parcelable classes to declare a
 * CREATOR field.
 */
@SuppressLint("ParcelCreator")
public class BannerAd extends Feature {
    private DetailDisplayType   _contentDisplayType;
    private AdProvider          _adProvider;
    private int                 _refreshRate;
    private int                 _height;
    private JsonObject          _providerSettings;

    public BannerAd(int id, String name, FeatureType type, DisplayType displayType, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, type, displayType, image, order, detailDisplayType, parent, settings);
        // Integer settings are mapped to enums through reverse maps, and only 1, 2 and 3 name an
        // AdProvider.
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _adProvider         = AdProvider.getForValue(getSettingInt("provider"));
        _providerSettings   = getSettingObject("provider_settings");
        _refreshRate        = getSettingInt("refresh_rate");
        _height             = getSettingInt("height");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, BannerAdFragment.newInstance(this));
        } else {
            Log.e(BannerAd.class.getSimpleName(), "Banner Ad Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        return BannerAdFragment.newInstance(this);
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public AdProvider getAdProvider() {
        return _adProvider;
    }

    public int getRefreshRate() {
        return _refreshRate;
    }

    /**
     * The stored height is scaled by screen density and truncated: 50 at density 2.625 gives
     * 131.25, which is returned as 131.
     */
    public int getHeight(DisplayMetrics displayMetrics) {
        return (int) (_height * displayMetrics.density);
    }

    @SuppressWarnings("ConstantConditions")
    public String getAdUnit() {
        // Only GOOGLE and OPEN_X read "ad_unit" from the provider settings, and LIVE_247 leaves
        // the result null.
        String result = null;
        switch (_adProvider) {
            case LIVE_247:
                break;
            case GOOGLE:
                result = getSettingString("ad_unit", _providerSettings);
                break;
            case OPEN_X:
                result = getSettingString("ad_unit", _providerSettings);
                break;
        }
        return result;
    }

    @SuppressWarnings("ConstantConditions")
    public String getLink(String randomNumber, String ipAddress) {
        // Only LIVE_247 builds a link. Every placeholder in the "full_link" template is replaced,
        // so "n=[randomNo]" with "42" becomes "n=42", and [simpleplatform] always becomes
        // "Android". Other providers get null.
        return _adProvider != AdProvider.LIVE_247 ? null :
                getSettingString("full_link", _providerSettings)
                        .replace("[randomNo]", randomNumber)
                        .replace("[ipaddress]", ipAddress)
                        .replace("[simpleplatform]", "Android");
    }

    public enum AdProvider implements EnumConverter<AdProvider, Integer> {
        GOOGLE      (1),
        OPEN_X      (2),
        LIVE_247    (3),
        ;

        private final int _value;

        private static ReverseEnumMap<AdProvider, Integer> REVERSEMAP = new ReverseEnumMap<>(AdProvider.class);

        public static AdProvider getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        AdProvider(int value) {
            _value = value;
        }

        public Integer convert() {
            return _value;
        }
    }
}
