/*
 * Builds a Twitter profile URL once from the "handle" setting and opens it either through an
 * external view intent or in an in-app WebLinkFragment coloured from the feature's colors,
 * depending on the detail display type.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.WebLinkFragment;

/**
 * Shows the timeline of the Twitter account named by "handle" as its web page.
 */
public class TwitterPosts extends Feature {

    private final String _link;

    public TwitterPosts(int id, String name, FeatureType type, DisplayType displayType, String image, int order,
                        DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, type, displayType, image, order, detailDisplayType, parent, settings);
        // A null handle is concatenated as the text "null" rather than failing here.
        _link = "https://twitter.com/" + getSettingString("handle");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_link)));
        } else {
            featureSupport.showFeatureFragment(this, createFragment());
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        return createFragment();
    }

    /**
     * Shared by onSelected and fragmentForContainer, so both show the same page with the same
     * colors.
     */
    private Fragment createFragment() {
        return WebLinkFragment.newInstance(_link, _colors.getBackground(), _colors.getForeground());
    }
}
