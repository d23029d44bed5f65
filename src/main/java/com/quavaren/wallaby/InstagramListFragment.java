/*
 * Loads a feature's recent Instagram media through the host's Volley queue and lists each item
 * with thumbnail, user name and caption. onAttach reads the feature and the scroller flag from the
 * arguments. onActivityCreated sets the adapter and starts the request. Both onResponse and
 * onErrorResponse end in onLoaded, which reveals the list and then hands the adapter to the ready
 * listener once. In scroller mode the fragment makes no view of its own, skips every call that
 * needs one, and only supplies its adapter through that listener.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.data.InstagramItem;
import com.quavaren.wallaby.feature.Instagram;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.volley.VolleyProvider;
import com.talvetix.activity.VideoPlayerActivity;

import java.util.List;

/**
 * Recent Instagram media of the feature's tags and users. A tap shows the photo full screen or
 * plays the video. A failed load keeps the media shown, or shows an error.
 */
public class InstagramListFragment extends ListFragment implements ListFeatureInterface, Response.Listener<List<InstagramItem>>, Response.ErrorListener {
    private static final String TAG = InstagramListFragment.class.getSimpleName();

    private Instagram _feature;
    /**
     * True when the media is shown inside a scroller. The fragment then has no view, so
     * setListShown and setEmptyText are never called.
     */
    private boolean _isInScroller;
    private VolleyProvider _volleyProvider;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private Instagram.InstagramRequest _request;
    private InstagramAdapter _adapter;
    /**
     * Called on the first finished load, success or error, and then cleared.
     */
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    /**
     * The argument keys here must match the ones onAttach reads.
     */
    public static InstagramListFragment newInstance(Instagram feature, boolean isInScroller) {
        InstagramListFragment fragment = new InstagramListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement VolleyProvider; the cast fails otherwise.
        _volleyProvider = (VolleyProvider) activity;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _isInScroller = getArguments().getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_isInScroller) {
            // With a null view ListFragment has no list, which is why every later view call checks
            // _isInScroller.
            return null;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(_feature.getColors().getBackground());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _adapter = new InstagramAdapter(getActivity());
        setListAdapter(_adapter);
        if (!_isInScroller) {
            // Shows the progress indicator until the first response or error arrives.
            setListShown(false);
        }
        _request = _feature.getInstagramRequest();
        // This fragment is both the success listener and the error listener of the request.
        _request.add(_volleyProvider.getRequestQueue(), this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // _request is still null if the fragment is destroyed before onActivityCreated has run.
        if (_request != null) {
            _request.cancel();
        }
    }

    @Override
    public void onResponse(List<InstagramItem> items) {
        // Each response replaces the whole list instead of appending to it.
        _adapter.clear();
        _adapter.addAll(items);
        onLoaded();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading Instagram media: " + error.getMessage(), error);
        // getView can be null when the error arrives after the view is gone. The adapter is not
        // touched, so the empty text only appears when no earlier response filled the list.
        if (!_isInScroller && getView() != null) {
            setEmptyText(getString(R.string.feature_feed_error));
        }
        onLoaded();
    }

    private void onLoaded() {
        if (!_isInScroller && getView() != null) {
            setListShown(true);
        }
        // The listener is cleared after it is called, so later responses do not announce again. A
        // listener set after a load only hears of the next one.
        if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        InstagramItem item = _adapter.getItem(position);
        // Items with a video URL open in VideoPlayerActivity, and the others open their full-size
        // image in ImageViewerFragment.
        if (!TextUtils.isEmpty(item.getVideo())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getVideo()), getActivity(), VideoPlayerActivity.class));
        } else {
            startActivity(ImageViewerFragment.createFullscreenIntent(getActivity(), Uri.parse(item.getImage())));
        }
    }

    /**
     * The adapter passes resource id 0 to its superclass because getView inflates its own rows.
     */
    private class InstagramAdapter extends ArrayAdapter<InstagramItem> {

        public InstagramAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Text colours are set only when a row is inflated, since recycled rows keep them.
                view = LayoutInflater.from(getContext()).inflate(R.layout.instagram_list_item, parent, false);
                ((TextView) view.findViewById(R.id.instagramItemUser)).setTextColor(_feature.getColors().getForeground());
                ((TextView) view.findViewById(R.id.instagramItemCaption)).setTextColor(_feature.getColors().getForeground());
            }
            // The thumbnail URL is set on every bind, so a recycled row shows the thumbnail of its
            // new item.
            InstagramItem item = getItem(position);
            ((NetworkImageView) view.findViewById(R.id.instagramItemImage)).setImageUrl(item.getThumbnail(), _volleyProvider.getImageLoader());
            ((TextView) view.findViewById(R.id.instagramItemUser)).setText(item.getUserName());
            ((TextView) view.findViewById(R.id.instagramItemCaption)).setText(item.getCaption());
            return view;
        }
    }
}
