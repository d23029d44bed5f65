/*
 * Holds the settings for a photo and video capture feature and hands itself to RecordMediaFragment
 * for display. The constructor reads every value once from the JSON settings. It splits a
 * media_type bit mask into separate photo and video flags and keeps per-type counts, examples and
 * colors. Selection and container embedding behave like the audio variant: onSelected refuses
 * EXTERNAL display by logging, while fragmentForContainer always builds the fragment. The class
 * also derives an inverted color state list that swaps the section foreground and background
 * colors for selected or pressed views.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordMediaFragment;

public class RecordMedia extends Feature {
    protected boolean _savePhotos;
    protected boolean _saveVideos;
    protected int _duration;
    protected int _photoCount;
    protected int _videoCount;
    protected String _photoExample;
    protected String _videoExample;
    protected String _emailAddress;
    protected String _emailSubject;
    protected String _emailMessage;
    protected String _directions;
    protected String _disclaimer;
    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;
    protected ColorStateList _buttonTextColor;

    public RecordMedia(int aId, String aName, DisplayType aDisplayType, String aImageUrl,
                          int aOrder, DetailDisplayType aDefaultDetailDisplayType, int aParentId,
                          JsonObject settings) {
        super(aId, aName, FeatureType.RECORD_MEDIA, aDisplayType, aImageUrl, aOrder,
                aDefaultDetailDisplayType, aParentId, settings);

        // media_type is a bit mask in which bit 0 enables photos and bit 1 enables videos. For
        // example, 3 enables both, 2 enables videos only and 0 enables neither.
        int mediaType = getSettingInt("media_type");
        // Masking leaves only the tested bit, so the result equals either that bit's own value (1
        // or 2) or 0.
        _savePhotos = (mediaType & 0x01) == 1;
        _saveVideos = (mediaType & 0x02) == 2;
        // The duration comes from duration_video, so it applies only to video capture.
        _duration = getSettingInt("duration_video");
        // The counts come from their own keys, save_photos and save_videos, and are independent of
        // the on/off flags derived above.
        _photoCount = getSettingInt("save_photos");
        _videoCount = getSettingInt("save_videos");
        _photoExample = getSettingString("example_photo");
        _videoExample = getSettingString("example_video");
        _emailAddress = getSettingString("email");
        _emailSubject = getSettingString("subject");
        _emailMessage = getSettingString("message");
        _directions = getSettingString("directions_text");
        _disclaimer = getSettingString("disclaimer_text");
        _headerColor = getSettingColor("section_header", 0xff000000);
        _foregroundColor = getSettingColor("section_text", 0xff000000);
        _backgroundColor = getSettingColor("section_color", 0xffffffff);
        _buttonTextColor = getSettingColorStateList("button_text_");
    }

    @Override
    public void onSelected(Context aContext, FeatureSupportInterface aSupport) {
        // An EXTERNAL detail display type is not supported here, so the method logs an error and
        // shows nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            RecordMediaFragment fragment = RecordMediaFragment.newInstance(this);
            aSupport.showFeatureFragment(this, fragment);
        } else {
            Log.e(RecordMedia.class.getSimpleName(),
                    "Record Media Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context aContext, FeatureSupportInterface aSupport,
                                         boolean isInScroller) {
        // This path has no EXTERNAL check, and isInScroller is ignored.
        return RecordMediaFragment.newInstance(this);
    }

    public boolean savePhotos() { return _savePhotos; }

    public boolean saveVideos() { return _saveVideos; }

    public int getDuration() { return _duration; }

    public int getPhotoCount() { return _photoCount; }

    public int getVideoCount() { return _videoCount; }

    public String getPhotoExample() { return _photoExample; }

    public String getVideoExample() { return _videoExample; }

    public String getEmailAddress() { return _emailAddress; }

    public String getEmailSubject() { return _emailSubject; }

    public String getEmailMessage() { return _emailMessage; }

    public String getDirections() { return _directions; }

    public String getDisclaimer() { return _disclaimer; }

    public int getHeaderColor() { return _headerColor; }

    public int getForegroundColor() { return _foregroundColor; }

    public int getBackgroundColor() { return _backgroundColor; }

    public int getDefaultButtonBackgroundColor() {
        // Read on each call rather than cached, with black as the default.
        return getSettingColor("button_normal", 0xff000000);
    }

    public StateListDrawable getButtonBackgroundDrawable() {
        return getSettingStateListDrawable("button_");
    }

    public ColorStateList getButtonTextColor() { return _buttonTextColor; }

    /**
     * ColorStateList uses the first state spec that matches, so the order of the rows matters.
     * Selected or pressed views get the background color, and all other views get the foreground
     * color, which inverts the normal section colors. The empty spec matches every view, so it
     * must stay last; if it came first, the other rows would never apply.
     */
    public ColorStateList getInverseColorStateList() {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },  // selected
                new int[] { android.R.attr.state_pressed },  // pressed
                new int[] {}  // default
        };
        int[] colors = new int[] {
                _backgroundColor,
                _backgroundColor,
                _foregroundColor
        };
        return new ColorStateList(states, colors);
    }
}
