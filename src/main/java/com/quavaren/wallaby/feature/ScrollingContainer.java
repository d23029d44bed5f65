/*
 * Groups the features whose parent id equals this feature's id into a ScrollingContainerFragment.
 * Selection shows that fragment through the feature support unless the detail display is external,
 * in which case only an error is logged. When asked for a fragment inside a scroller, it returns
 * an empty placeholder instead of the child list.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.ScrollingContainerFragment;

/**
 * A feature that groups together other features. If the detail display is set to external,
 * selection of this feature only logs an error.
 */
public class ScrollingContainer extends Feature {

    public ScrollingContainer(int id, String name, FeatureType type, DisplayType displayType, String image, int order,
                              DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, type, displayType, image, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, prepareFragment(featureSupport));
        } else {
            Log.e(ScrollingContainer.class.getSimpleName(),
                    "Scrolling Container Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        // Inside a scroller an empty placeholder is returned, so the child features are listed
        // only when the container is not itself in a scroller.
        return (isInScroller) ? EmptyFeatureFragment.newInstance(this) : prepareFragment(featureSupport);
    }

    /**
     * Looks the children up again on every call, so the fragment reflects the feature list at the
     * moment it is built.
     */
    private ScrollingContainerFragment prepareFragment(FeatureSupportInterface featureSupport) {
        return ScrollingContainerFragment.newInstance(this, featureSupport.getFeaturesWithParent(_id));
    }
}
