/*
 * Carries the settings of an image shown on a detail page. The constructor reads them once, and
 * StaticImageFragment reads them back through the getters. Both selection and container embedding
 * create that fragment with the feature support's content area height. Selection with an external
 * detail display type only logs an error.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.StaticImageFragment;

/**
 * A feature that shows a static image on a detail page.
 */
public class StaticImage extends Feature {

    private String _imageLink;
    private String _link;
    private DetailDisplayType _contentDisplayType;
    private boolean _isScaleFill;
    private int _size;
    private int _align;

    public StaticImage(int id, String name, DisplayType displayType, String image, int order,
                       DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.STATIC_IMAGE, displayType, image, order, detailDisplayType, parent, settings);

        _imageLink = getSettingString("image");
        _link = getSettingString("link_to");
        // The integer setting is turned into a detail display type through its reverse lookup.
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        // Scale counts as fill only for the exact setting "fill"; any other value, or no value,
        // gives false.
        _isScaleFill = "fill".equals(getSettingString("scale"));
        // Size and alignment are stored as the given integers, with no range checks here.
        _size = getSettingInt("size");
        _align = getSettingInt("align");
    }


    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            // The content area height is read at selection time and passed to the new fragment.
            featureSupport.showFeatureFragment(this, StaticImageFragment.newInstance(this, featureSupport.getContentAreaHeight()));
        } else {
            Log.e(StaticImage.class.getSimpleName(),
                    "Static Image Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        // The same fragment is built whether or not the image sits in a scroller; only the content
        // area height is passed along.
        return StaticImageFragment.newInstance(this, featureSupport.getContentAreaHeight());
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getLink() {
        return _link;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public int getSize() {
        return _size;
    }

    public int getAlign() {
        return _align;
    }
}
