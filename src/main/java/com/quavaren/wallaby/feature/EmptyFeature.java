/*
 * Base for features whose selection performs an action rather than showing content. Subclasses
 * supply onSelected, and this class gives every one of them the same placeholder fragment when
 * placed in a container.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

/**
 * Base class for features that trigger an action and show an EmptyFeatureFragment when placed in a container.
 */
public abstract class EmptyFeature extends Feature {
    public EmptyFeature(int featureId, String title, FeatureType type, DisplayType displayType, String icon,
                        int sortOrder, DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(featureId, title, type, displayType, icon, sortOrder, detailDisplayType, parentId, settings);
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                         boolean inFeatureContainerView) {
        // inFeatureContainerView is ignored, so both container layouts get an EmptyFeatureFragment
        // for this feature.
        return EmptyFeatureFragment.newInstance(this);
    }

}
