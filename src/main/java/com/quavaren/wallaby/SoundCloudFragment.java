/*
 * Loads a SoundCloud user's tracks with one Volley JSON array request, built in onActivityCreated,
 * and fills a TrackAdapter of track JSON objects; a tapped track's stream plays through
 * MediaService. It runs in two modes. Standalone, it builds a layout with a set-info line, the
 * list and a player bar. Inside a scrolling container, it returns no view and only hands its
 * adapter to the ready listener, which is called once after the first response or error. Requests
 * are tagged with the fragment, so onStop can cancel them.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.SoundCloud;
import com.quavaren.wallaby.volley.VolleyProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The tracks of the feature's SoundCloud user. A tap plays the track through MediaService; the
 * player bar, above or below the list as the player type says, shows it and stops it.
 */
public class SoundCloudFragment extends ListFragment implements ListFeatureInterface, Response.Listener<JSONArray>, Response.ErrorListener {
    private static final String TAG = SoundCloudFragment.class.getSimpleName();

    private SoundCloud _feature;
    /**
     * True when hosted by a scrolling container; then no view is built and the view fields stay
     * null.
     */
    private boolean _isInScroller;
    private VolleyProvider _volleyProvider;
    private TrackAdapter _adapter;
    private View _playerBar;
    private TextView _playerTitle;
    private TextView _setInfo;
    /**
     * Called after the first response or error, then cleared.
     */
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    public static SoundCloudFragment newInstance(SoundCloud feature, boolean isInScroller) {
        SoundCloudFragment fragment = new SoundCloudFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _volleyProvider = (VolleyProvider) activity;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _isInScroller = getArguments().getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_isInScroller) {
            // No view here; the scrolling container draws rows from the adapter itself.
            return null;
        }
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_soundcloud, container, false);
        root.setBackgroundColor(_feature.getColors().getBackground());
        // The ListFragment's own list view is inserted at index 1 with height 0 and weight 1, so
        // it takes the space its siblings leave.
        root.addView(super.onCreateView(inflater, root, savedInstanceState), 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        _setInfo = (TextView) root.findViewById(R.id.soundCloudSetInfo);
        _setInfo.setTextColor(_feature.getLogoColor());
        _playerBar = root.findViewById(R.id.soundCloudPlayer);
        // For a TOP player the bar is moved to the first position in the layout.
        if (_feature.getPlayerType() == SoundCloud.PlayerType.TOP) {
            root.removeView(_playerBar);
            root.addView(_playerBar, 0);
        }
        _playerTitle = (TextView) root.findViewById(R.id.soundCloudPlayerTitle);
        _playerTitle.setTextColor(_feature.getColors().getForeground());
        ColorableImageButton stop = (ColorableImageButton) root.findViewById(R.id.soundCloudPlayerStopButton);
        stop.setColors(_feature.getColors());
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaService.stop(getActivity());
                _playerBar.setVisibility(View.GONE);
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here, after the view exists, because setListAdapter and
        // setListShown work on the list; setListShown is skipped in scroller mode, where there is
        // no list view.
        _adapter = new TrackAdapter(getActivity());
        setListAdapter(_adapter);
        if (!_isInScroller) {
            setListShown(false);
        }
        Uri.Builder builder = Uri.parse("https://api.soundcloud.com/users").buildUpon()
                .appendPath(_feature.getPermalink()).appendPath("tracks")
                .appendQueryParameter("client_id", _feature.getClientId());
        if (_feature.getLimit() > 0) {
            builder.appendQueryParameter("limit", String.valueOf(_feature.getLimit()));
        }
        JsonArrayRequest request = new JsonArrayRequest(builder.build().toString(), this, this);
        // The tag lets onStop cancel only this fragment's pending requests.
        request.setTag(this);
        _volleyProvider.getRequestQueue().add(request);
    }

    @Override
    public void onStop() {
        super.onStop();
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onResponse(JSONArray tracks) {
        // Entries that are not JSON objects are skipped.
        _adapter.clear();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (track != null) {
                _adapter.add(track);
            }
        }
        // Set info appears only in standalone mode, when the feature asks for it and at least one
        // track arrived; the name comes from the first track's user, or else from the permalink.
        if (_setInfo != null && _feature.hasSetInfo() && !_adapter.isEmpty()) {
            JSONObject user = _adapter.getItem(0).optJSONObject("user");
            _setInfo.setText(getResources().getQuantityString(R.plurals.soundcloud_set_info, _adapter.getCount(),
                    user != null ? user.optString("username") : _feature.getPermalink(), _adapter.getCount()));
            _setInfo.setVisibility(View.VISIBLE);
        }
        onLoaded();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading SoundCloud tracks: " + error.getMessage(), error);
        // getView is null once the view has been destroyed, so the empty text is only set while a
        // list exists.
        if (!_isInScroller && getView() != null) {
            setEmptyText(getString(R.string.feature_feed_error));
        }
        onLoaded();
    }

    private void onLoaded() {
        // Both the success and the error path end here, so the list stops showing progress and the
        // listener fires either way.
        if (!_isInScroller && getView() != null) {
            setListShown(true);
        }
        if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            // Cleared so one registration is reported at most once.
            _readyListener = null;
        }
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes _adapter; the scrolling container passes positions from this same
        // adapter.
        JSONObject track = _adapter.getItem(position);
        String stream = track.optString("stream_url", null);
        // Tracks without a stream URL do nothing when tapped.
        if (TextUtils.isEmpty(stream)) {
            return;
        }
        // The client id is appended to the stream URL as a query parameter.
        Uri uri = Uri.parse(stream).buildUpon().appendQueryParameter("client_id", _feature.getClientId()).build();
        MediaService.playPodcast(getActivity(), uri, track.optString("title"), track.optString("artwork_url", null));
        // In scroller mode there is no player bar; playback still starts.
        if (_playerBar != null) {
            _playerTitle.setText(track.optString("title"));
            _playerBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resource id 0 is passed to the superclass because getView inflates its own row layout.
     */
    private class TrackAdapter extends ArrayAdapter<JSONObject> {

        public TrackAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Colours are set only when a row is inflated; recycled rows keep theirs.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.soundcloud_list_item, parent, false);
                ((TextView) view.findViewById(R.id.soundCloudItemTitle)).setTextColor(_feature.getColors().getForeground());
                ((TextView) view.findViewById(R.id.soundCloudItemDate)).setTextColor(_feature.getColors().getForeground());
            }
            JSONObject track = getItem(position);
            ((NetworkImageView) view.findViewById(R.id.soundCloudItemImage)).setImageUrl(track.optString("artwork_url", null), _volleyProvider.getImageLoader());
            ((TextView) view.findViewById(R.id.soundCloudItemTitle)).setText(track.optString("title"));
            TextView date = (TextView) view.findViewById(R.id.soundCloudItemDate);
            // The date view is hidden, not just left empty, when the feature has no date.
            date.setVisibility(_feature.hasDate() ? View.VISIBLE : View.GONE);
            if (_feature.hasDate()) {
                // created_at is parsed with a fixed US locale and pattern, then shown in the
                // device's default date style; text that does not parse is shown as received.
                try {
                    date.setText(DateFormat.getDateInstance().format(
                            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US).parse(track.optString("created_at"))));
                } catch (ParseException e) {
                    date.setText(track.optString("created_at"));
                }
            }
            return view;
        }
    }
}
