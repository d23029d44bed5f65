/*
 * Opens the URL in the "link" setting either inside the app as a WebLinkFragment or, for an
 * external detail display type, through an ACTION_VIEW intent, falling back to an alert dialog
 * when no activity can handle it.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.WebLinkFragment;
import com.talvetix.view.AlertDialogFragment;

/**
 * A feature that shows a web page: in the app, or in the browser when the detail display is
 * external.
 */
public class WebLink extends EmptyFeature {
    /**
     * Protected and not final, so subclasses may replace the link after this constructor runs.
     */
    protected String _link;

    public WebLink(int id, String name, DisplayType displayType, String image, int order,
                   DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.WEB_LINK, displayType, image, order, detailDisplayType, parent, settings);
        _link = getSettingString("link");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this,
                    WebLinkFragment.newInstance(_link, _colors.getBackground(), _colors.getForeground()));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_link));
            // resolveActivity returns null when no installed app can handle the URL; checking
            // first keeps startActivity from throwing ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                featureSupport.showFeatureDialogFragment(this,
                        AlertDialogFragment.newInstance(_link, context.getString(R.string.feature_web_link_no_browser), false));
            }
        }
    }
}
