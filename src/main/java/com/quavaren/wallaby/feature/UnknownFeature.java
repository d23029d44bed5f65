package com.quavaren.wallaby.feature;

import android.content.Context;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

/**
 * A feature whose type the app does not support. It keeps its fields (so it parcels like any
 * other) and shows only the empty placeholder.
 */
public class UnknownFeature extends EmptyFeature {
    public UnknownFeature(int id, String name, FeatureType type, DisplayType displayType, String image, int order,
                          DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, type, displayType, image, order, detailDisplayType, parentId, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        featureSupport.showFeatureFragment(this, EmptyFeatureFragment.newInstance(this));
    }
}
