/*
 * Builds an optional title and a NetworkImageView from the StaticImage feature, sizing the image
 * against the content-area height given at creation. Scale fill crops the image to fill its view;
 * otherwise the align value chooses the fit. A tap is only registered when there is a link. It
 * logs an event, then opens the link externally or in a WebLinkFragment shown through the hosting
 * activity.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.StaticImage;
import com.quavaren.wallaby.volley.VolleyProvider;

/**
 * Shows a static image. Its height is "size" percent of the content area (its natural height when
 * 0); "align" places a fitted image: 0 centre, 1 start, 2 end. A tap opens the link, if any.
 */
public class StaticImageFragment extends Fragment implements View.OnClickListener {
    private StaticImage _feature;
    private int _contentAreaHeight;
    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;
    private EventTrackerInterface _eventTracker;

    public static StaticImageFragment newInstance(StaticImage feature, int contentAreaHeight) {
        StaticImageFragment fragment = new StaticImageFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.CONTENT_AREA_HEIGHT", contentAreaHeight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _featureSupport = (FeatureSupportInterface) activity;
        _volleyProvider = (VolleyProvider) activity;
        // The hosting activity must implement all three interfaces, or one of these casts throws
        // ClassCastException.
        _eventTracker = (EventTrackerInterface) activity;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _contentAreaHeight = getArguments().getInt("com.quavaren.wallaby.CONTENT_AREA_HEIGHT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_static_image, container, false);
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        TextView title = (TextView) view.findViewById(R.id.staticImageTitle);
        if (_feature.showTitle()) {
            title.setText(_feature.getName());
            title.setTextColor(colors.getForeground());
        } else {
            title.setVisibility(View.GONE);
        }

        NetworkImageView image = (NetworkImageView) view.findViewById(R.id.staticImageImage);
        if (_feature.isScaleFill()) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            // Any align value other than 1 or 2 falls back to FIT_CENTER.
            image.setScaleType(_feature.getAlign() == 1 ? ImageView.ScaleType.FIT_START :
                    _feature.getAlign() == 2 ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_CENTER);
        }
        // Example: a height of 1200 and size 25 give 1200 * 25 / 100 = 300; integer division drops
        // any fraction. A size of 0 or a height of 0 leaves the layout's own height.
        if (_feature.getSize() > 0 && _contentAreaHeight > 0) {
            image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    _contentAreaHeight * _feature.getSize() / 100));
        }
        image.setImageUrl(_feature.getImageLink(), _volleyProvider.getImageLoader());
        // Without a link, no click listener is set and the image ignores taps.
        if (_feature.getLink() != null) {
            image.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        _eventTracker.logEvent(EventTrackerInterface.EventType.IMAGE_CLICK, _feature.getName());
        // EXTERNAL hands the link to whichever app handles ACTION_VIEW; every other display type
        // shows it in a WebLinkFragment coloured like this feature.
        if (_feature.getContentDisplayType() == Feature.DetailDisplayType.EXTERNAL) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_feature.getLink())));
        } else {
            FeatureColors colors = _feature.getColors();
            _featureSupport.showFeatureContentFragment(_feature, _feature.getContentDisplayType(),
                    WebLinkFragment.newInstance(_feature.getLink(), colors.getBackground(), colors.getForeground()));
        }
    }
}
