/*
 * Configures a list of Facebook posts. The constructor reads handles, content display type, post
 * limit, colors and the posting flag from settings into final fields. Both selection and container
 * placement build a FacebookPostListFragment from this feature. Selection rejects the external
 * detail display type and only logs an error in that case.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.FacebookPostListFragment;

import java.util.ArrayList;

/**
 * Feature for displaying a list of Facebook posts
 */
public class FacebookPosts extends Feature {
    private final ArrayList<String> _handles;
    private final DetailDisplayType _contentDisplayType;
    private final int _limit;
    private final int _logoColor;
    private final int _linkColor;
    private final boolean _hasPosting;

    /**
     * Passed as the fallback when logo_color is not set.
     */
    private static final int FACEBOOK_BLUE = Color.rgb(59, 89, 152);

    public FacebookPosts(int featureId, String title, DisplayType displayType, String icon, int sortOrder,
                         DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(featureId, title, FeatureType.FACEBOOK_POSTS, displayType, icon, sortOrder, detailDisplayType, parentId, settings);
        // Handles are a comma-separated setting, and each part is trimmed, so "a, b" yields [a,
        // b]. A value without a comma gives a one-element list.
        String[] hs = getSettingString("handles").split(",");
        _handles = new ArrayList<>(hs.length);
        for (String handle : hs) _handles.add(handle.trim());
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _limit = getSettingInt("limit");
        _logoColor = getSettingColor("logo_color", FACEBOOK_BLUE);
        // Link color falls back to the feature's foreground color, or to black when
        // getColorOrDefault has no foreground color to use.
        int fg = FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK);
        _linkColor = getSettingColor("links_color", fg);
        _hasPosting = getSettingBoolean("allow_posting");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e(FacebookPosts.class.getSimpleName(), "Facebook Posts Feature cannot be used with " +
                    "external detail display type.");
        } else {
            // false tells the fragment it is not inside the feature container view, the same flag
            // fragmentForContainer passes through.
            featureSupport.showFeatureFragment(this, FacebookPostListFragment.newInstance(this, false));
        }

    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                         boolean inFeatureContainerView) {
        return FacebookPostListFragment.newInstance(this, inFeatureContainerView);
    }


    public ArrayList<String> getHandles() {
        return _handles;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public int getLimit() {
        return _limit;
    }

    public int getLogoColor() {
        return _logoColor;
    }

    public boolean hasPosting() {
        return _hasPosting;
    }
}
