/*
 * Holds the settings for an audio recording feature and hands itself to RecordAudioFragment for
 * display. Every setting except the button background is read once in the constructor through the
 * base class's setting accessors and then served from fields. onSelected shows the fragment
 * through the support interface unless the detail display type is EXTERNAL, in which case it only
 * logs an error. fragmentForContainer builds the same fragment without that check.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordAudioFragment;

public class RecordAudio extends Feature {
    protected int _saveCount;
    protected int _duration;
    protected String _exampleUrl;
    protected String _emailAddress;
    protected String _emailSubject;
    protected String _emailMessage;
    protected String _directions;
    protected String _disclaimer;
    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;
    protected ColorStateList _buttonTextColor;

    public RecordAudio(int aId, String aName, DisplayType aDisplayType, String aImageUrl,
                          int aOrder, DetailDisplayType aDefaultDetailDisplayType, int aParentId,
                          JsonObject settings) {
        super(aId, aName, FeatureType.RECORD_AUDIO, aDisplayType, aImageUrl, aOrder,
                aDefaultDetailDisplayType, aParentId, settings);

        // The key strings must match the feature's settings JSON; save_recordings is kept as a
        // count.
        _saveCount = getSettingInt("save_recordings");
        _duration = getSettingInt("duration");
        _exampleUrl = getSettingString("example");
        _emailAddress = getSettingString("email");
        _emailSubject = getSettingString("subject");
        _emailMessage = getSettingString("message");
        _directions = getSettingString("directions_text");
        _disclaimer = getSettingString("disclaimer_text");
        // If a section color is not found in the settings, the header and text fall back to opaque
        // black and the background to opaque white.
        _headerColor = getSettingColor("section_header", 0xff000000);
        _foregroundColor = getSettingColor("section_text", 0xff000000);
        _backgroundColor = getSettingColor("section_color", 0xffffffff);
        // Reads a color state list from the settings keys that share the button_text_ prefix.
        _buttonTextColor = getSettingColorStateList("button_text_");
    }

    @Override
    public void onSelected(Context aContext, FeatureSupportInterface aSupport) {
        // _detailDisplayType is inherited from Feature. This feature has no external form, so
        // EXTERNAL leaves the screen unchanged and only writes to the error log.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            RecordAudioFragment fragment = RecordAudioFragment.newInstance(this);
            aSupport.showFeatureFragment(this, fragment);
        } else {
            Log.e(RecordAudio.class.getSimpleName(),
                    "Record Audio Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context aContext, FeatureSupportInterface aSupport,
                                         boolean isInScroller) {
        // Unlike onSelected, this skips the EXTERNAL check, and isInScroller has no effect on the
        // fragment.
        return RecordAudioFragment.newInstance(this);
    }

    public int getSaveCount() { return _saveCount; }

    public int getDuration() { return _duration; }

    public String getExampleUrl() { return _exampleUrl; }

    public String getEmailAddress() { return _emailAddress; }

    public String getEmailSubject() { return _emailSubject; }

    public String getEmailMessage() { return _emailMessage; }

    public String getDirections() { return _directions; }

    public String getDisclaimer() { return _disclaimer; }

    public int getHeaderColor() { return _headerColor; }

    public int getForegroundColor() { return _foregroundColor; }

    public int getBackgroundColor() { return _backgroundColor; }

    /**
     * Not cached: button_normal is read from the settings on every call, with black as the
     * default.
     */
    public int getDefaultButtonBackgroundColor() {
        return getSettingColor("button_normal", 0xff000000);
    }

    /**
     * A new drawable is built from the button_ prefixed settings on every call.
     */
    public StateListDrawable getButtonBackgroundDrawable() {
        return getSettingStateListDrawable("button_");
    }

    public ColorStateList getButtonTextColor() { return _buttonTextColor; }
}
