/*
 * Defines the app-settings feature and the names of its settings: a SettingType enum with display
 * string resources and an on/off flag, the feature itself, which chooses which settings this app
 * shows, and static helpers that send and read local broadcasts about changes. A setting's
 * broadcast action is a fixed prefix plus the enum constant's name, and that name also travels in
 * an extra. A receiver registered for one setting or for all of them can therefore recover which
 * setting changed and read its boolean or string value.
 */
package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;

import java.util.ArrayList;
import java.util.List;

/**
 * Feature whose detail view is an AppSettingsFragment. A change made to a setting is announced by
 * a local broadcast whose action names the setting and whose value extra is a boolean for on/off
 * settings and a string otherwise.
 */
public class AppSettings extends Feature {
    /**
     * A prefix, not a full action: createIntent and registerSettingChangeReceiverForSetting both
     * append SettingType.name(), giving for example
     * "com.quavaren.wallaby.SETTING_CHANGED.WEATHER", so both must build it the same way or
     * receivers stop matching.
     */
    private static final String ACTION_SETTING_CHANGED = "com.quavaren.wallaby.SETTING_CHANGED.";
    private static final String EXTRA_SETTING = "com.quavaren.wallaby.SETTING";
    private static final String EXTRA_VALUE = "com.quavaren.wallaby.SETTING_VALUE";

    /**
     * getSettingsList walks values() in declaration order, so reordering these constants reorders
     * the list of settings shown.
     */
    public enum SettingType {
        AUTOPLAY_AUDIO(R.string.feature_app_settings_autoplay_audio_name, R.string.feature_app_settings_autoplay_audio_description, true),
        AUTOPLAY_VIDEO(R.string.feature_app_settings_autoplay_video_name, R.string.feature_app_settings_autoplay_video_description, true),
        AUTOSTART(R.string.feature_app_settings_autostart_name, R.string.feature_app_settings_autostart_description, true),
        REMEMBER_LAST_STREAM(R.string.feature_app_settings_remember_last_stream_name, R.string.feature_app_settings_remember_last_stream_description, true),
        PLAYBACK_QUALITY(R.string.feature_app_settings_playback_quality_name, R.string.feature_app_settings_playback_quality_description, false),
        WEATHER(R.string.feature_app_settings_weather_name, R.string.feature_app_settings_weather_description, true),
        PUSH_NOTIFICATIONS(R.string.feature_app_settings_push_name, R.string.feature_app_settings_push_description, true),
        GOOGLE_PRIVACY(R.string.feature_app_settings_google_name, R.string.feature_app_settings_google_description, true),
        QUANTCAST_PRIVACY(R.string.feature_app_settings_quantcast_name, R.string.feature_app_settings_quantcast_description, false),
        NIELSEN_OPT_OUT(R.string.feature_app_settings_nielsen_name, R.string.feature_app_settings_nielsen_description, false);

        private final int _nameId;
        private final int _descriptionId;
        private final boolean _isOnOff;

        SettingType(int nameId, int descriptionId, boolean isOnOff) {
            _nameId = nameId;
            _descriptionId = descriptionId;
            _isOnOff = isOnOff;
        }

        public int getNameId() {
            return _nameId;
        }

        public int getDescriptionId() {
            return _descriptionId;
        }

        public boolean isOnOff() {
            return _isOnOff;
        }
    }

    private final boolean _hasVersion;
    private final boolean _hasCredits;
    private final boolean _hasWeather;

    public AppSettings(int id, String name, FeatureType type, DisplayType displayType, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, type, displayType, image, order, detailDisplayType, parent, settings);
        // version and credits default to true when absent; weather uses the one-argument overload
        // and so takes that overload's default.
        _hasVersion = getSettingBoolean("version", true);
        _hasCredits = getSettingBoolean("credits", true);
        _hasWeather = getSettingBoolean("weather");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // Only in-app display is supported; an external detail type is logged and nothing is
        // shown.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, AppSettingsFragment.newInstance(this));
        } else {
            Log.e(AppSettings.class.getSimpleName(), "App Settings Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        // Unlike onSelected, this builds the fragment whatever the detail display type is.
        return AppSettingsFragment.newInstance(this);
    }

    public boolean hasVersion() {
        return _hasVersion;
    }

    public boolean hasCredits() {
        return _hasCredits;
    }

    /**
     * Lists the settings that have something to act on in this app: the feed, player and API
     * settings only when the app has such a feature or API, weather when this feature's settings
     * ask for it.
     */
    public List<SettingType> getSettingsList(FeatureSupportInterface featureSupport) {
        // The instance type of each RSS feature, not its feature type, tells audio from video; |=
        // keeps a flag true once any feed matches, e.g. one AudioRssFeed and two plain RssFeeds
        // give hasAudioFeed true and hasVideoFeed false.
        boolean hasAudioFeed = false;
        boolean hasVideoFeed = false;
        for (Feature feature : featureSupport.getFeaturesOfType(FeatureType.RSS_FEED)) {
            hasAudioFeed |= feature instanceof AudioRssFeed;
            hasVideoFeed |= feature instanceof VideoRssFeed;
        }
        boolean hasPlayer = !featureSupport.getFeaturesOfType(FeatureType.AUDIO_PLAYER).isEmpty();

        List<SettingType> result = new ArrayList<>();
        for (SettingType setting : SettingType.values()) {
            boolean show;
            switch (setting) {
                case AUTOPLAY_AUDIO:
                    show = hasAudioFeed;
                    break;
                case AUTOPLAY_VIDEO:
                    show = hasVideoFeed;
                    break;
                case AUTOSTART:
                case REMEMBER_LAST_STREAM:
                case PLAYBACK_QUALITY:
                    show = hasPlayer;
                    break;
                case WEATHER:
                    show = _hasWeather;
                    break;
                case PUSH_NOTIFICATIONS:
                    show = featureSupport.hasPushMessaging();
                    break;
                case GOOGLE_PRIVACY:
                    show = featureSupport.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS) != null;
                    break;
                case QUANTCAST_PRIVACY:
                    show = featureSupport.getApiOfType(Api.ApiType.QUANTCAST) != null;
                    break;
                // Reached only by NIELSEN_OPT_OUT; a constant added to the enum without its own
                // case would land here and show only when a Nielsen API exists.
                default:
                    show = featureSupport.getApiOfType(Api.ApiType.NIELSEN) != null;
                    break;
            }
            if (show) {
                result.add(setting);
            }
        }
        return result;
    }

    /**
     * A null setting registers the receiver for every setting.
     */
    public static void registerSettingChangeReceiverForSetting(Context context, SettingType setting, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // A one-element array lets one setting and all settings share the loop; with null the
        // filter gets one action per constant, ten in all.
        for (SettingType type : setting == null ? SettingType.values() : new SettingType[] { setting }) {
            filter.addAction(ACTION_SETTING_CHANGED + type.name());
        }
        // Uses LocalBroadcastManager, so only broadcasts sent through that manager in this
        // process, as broadcastSettingChange does, reach the receiver; it must be unregistered
        // with the same manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void broadcastSettingChange(Context context, SettingType setting, boolean value) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(createIntent(setting).putExtra(EXTRA_VALUE, value));
    }

    public static void broadcastSettingChange(Context context, SettingType setting, String value) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(createIntent(setting).putExtra(EXTRA_VALUE, value));
    }

    public static SettingType getSettingTypeFromBroadcast(Intent intent) {
        String name = intent.getStringExtra(EXTRA_SETTING);
        // valueOf throws IllegalArgumentException for a name that matches no constant; an intent
        // without the extra gives null.
        return name != null ? SettingType.valueOf(name) : null;
    }

    public static Boolean getBooleanValueFromBroadcast(Intent intent) {
        // Reads the raw extra and checks its type, so the boolean and string getters each return
        // null for a value of the other kind instead of a default.
        Object value = intent.getExtras() != null ? intent.getExtras().get(EXTRA_VALUE) : null;
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public static String getStringValueFromBroadcast(Intent intent) {
        Object value = intent.getExtras() != null ? intent.getExtras().get(EXTRA_VALUE) : null;
        return value instanceof String ? (String) value : null;
    }

    /**
     * Null when the broadcast is about another setting or carries no boolean value.
     */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType setting, Intent intent) {
        // Enum constants compare exactly by identity; a null setting matches an intent that lacks
        // the setting extra.
        return setting == getSettingTypeFromBroadcast(intent) ? getBooleanValueFromBroadcast(intent) : null;
    }

    private static Intent createIntent(SettingType setting) {
        // The name goes into the action for filter matching and into EXTRA_SETTING, because a
        // receiver registered for all settings learns which one changed only from the extra.
        return new Intent(ACTION_SETTING_CHANGED + setting.name()).putExtra(EXTRA_SETTING, setting.name());
    }
}
