/*
 * Shows a panel with the feature's name and image, or the name alone when there is no image URL,
 * in the feature's colours. The feature comes from the arguments set by newInstance; the image
 * loader and selection handling come from the hosting activity. Tapping anywhere on the panel
 * calls the feature's onSelected with the activity and its FeatureSupportInterface.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.volley.VolleyProvider;

/**
 * A panel with the feature's title and image; a tap selects the feature.
 */
public class EmptyFeatureFragment extends Fragment implements View.OnClickListener {
    private Feature _feature;
    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;

    public static EmptyFeatureFragment newInstance(Feature feature) {
        EmptyFeatureFragment fragment = new EmptyFeatureFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement both FeatureSupportInterface and VolleyProvider, otherwise
        // attaching throws ClassCastException.
        _featureSupport = (FeatureSupportInterface) activity;
        _volleyProvider = (VolleyProvider) activity;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_feature, container, false);
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        TextView title = (TextView) view.findViewById(R.id.emptyFeatureTitle);
        title.setText(_feature.getName());
        title.setTextColor(colors.getForeground());
        NetworkImageView image = (NetworkImageView) view.findViewById(R.id.emptyFeatureImage);
        // Without an image URL the image view is hidden, so only the title shows.
        if (!TextUtils.isEmpty(_feature.getImage())) {
            image.setImageUrl(_feature.getImage(), _volleyProvider.getImageLoader());
        } else {
            image.setVisibility(View.GONE);
        }
        // The whole panel, not just the title or image, is the tap target.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // What selection does is left to the feature, which gets the activity and the support
        // interface to act on.
        _feature.onSelected(getActivity(), _featureSupport);
    }
}
