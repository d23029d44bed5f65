/*
 * Configures an alarm feature from its settings: four display colors and an optional list of extra
 * alarm sounds. Whether it is selected or placed in a container, it builds a fresh AlarmFragment.
 * That fragment receives this feature plus every stream of every audio player feature, so the
 * available sounds follow the players that featureSupport knows at that moment.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AlarmFragment;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.List;

public class Alarm extends Feature {
    protected int _highlightColor;
    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;
    protected ArrayList<AlarmAudio> _additionalAudio;

    public Alarm(int id, String name, DisplayType displayType, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.ALARM, displayType, image, order, detailDisplayType, parent, settings);
        // Colors are ARGB ints. The highlight, header and text colors are given opaque black as
        // their default, and the background is given opaque white.
        _highlightColor = getSettingColor("highlight_color", 0xff000000);
        _headerColor = getSettingColor("section_header", 0xff000000);
        _foregroundColor = getSettingColor("section_text", 0xff000000);
        _backgroundColor = getSettingColor("section_color", 0xffffffff);
        JsonArray additionalAudio = getSettingArray("additional_audio");
        // Every entry of "additional_audio" must be a JSON object, because getAsJsonObject throws
        // otherwise. Without the array the list is empty rather than null.
        if (additionalAudio != null) {
            _additionalAudio = new ArrayList<>(additionalAudio.size());
            for (JsonElement alarm : additionalAudio) {
                _additionalAudio.add(new AlarmAudio(alarm.getAsJsonObject()));
            }
        } else {
            _additionalAudio = new ArrayList<>(0);
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // The external detail display type is not supported here, so the call only logs an error
        // and shows nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, prepareFragment(featureSupport));
        } else {
            Log.e(Alarm.class.getSimpleName(), "Alarm Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        return prepareFragment(featureSupport);
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public ArrayList<AlarmAudio> getAdditionalAudio() {
        return _additionalAudio;
    }

    private AlarmFragment prepareFragment(FeatureSupportInterface featureSupport) {
        ArrayList<AlarmAudio> alarmStreams = new ArrayList<>();
        List<Feature> playerFeatures = featureSupport.getFeaturesOfType(FeatureType.AUDIO_PLAYER);
        for (Feature feature : playerFeatures) {
            // Features of the audio player type that are not AudioPlayer instances are skipped.
            // Each stream is copied into an AlarmAudio with its id, name and URL.
            if (feature instanceof AudioPlayer) {
                List<Stream> streams = ((AudioPlayer) feature).getStreams();
                for (Stream stream : streams) {
                    alarmStreams.add(new AlarmAudio(stream.getId(), stream.getName(), stream.getUrl(), true));
                }
            }
        }
        return AlarmFragment.newInstance(this, alarmStreams);
    }
}
