/*
 * Shows one image URI full screen. createFullscreenIntent puts the URI in a one-entry Bundle and
 * passes the fragment's class name to FullscreenFragmentContainerActivity, which builds the
 * fragment with those arguments. onCreateView then picks a loader by the URI's scheme.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.volley.VolleyProvider;

/**
 * Shows one image over the whole screen; a tap closes it. Web images load through the host's
 * Volley image loader, local ones (content:, file:) directly.
 */
public class ImageViewerFragment extends Fragment {
    private static final String ARG_URI = "com.quavaren.wallaby.IMAGE_URI";

    public static Intent createFullscreenIntent(Context context, Uri uri) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_URI, uri);
        return FullscreenFragmentContainerActivity.createIntent(context, ImageViewerFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The URI must be in the arguments; createFullscreenIntent puts it there under ARG_URI.
        Uri uri = getArguments().getParcelable(ARG_URI);
        NetworkImageView image = new NetworkImageView(getActivity());
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // Only http and https go through Volley. The host activity must implement
            // VolleyProvider, or this cast fails.
            image.setImageUrl(uri.toString(), ((VolleyProvider) getActivity()).getImageLoader());
        } else {
            // Any other scheme, such as content or file, is decoded directly by the view.
            image.setImageURI(uri);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity closes the viewer, because the fragment is the
                // container's whole content.
                getActivity().finish();
            }
        });
        return image;
    }
}
