/*
 * Loads the played-songs feed for the stream a RecentlyPlayed feature points at, and lists the
 * songs with optional favourite, share and info buttons on each row. onAttach finds the Stream by
 * matching the feature's stream id against the streams of every AudioPlayer feature.
 * onActivityCreated then sends a JsonArrayRequest tagged with this fragment, which onStop cancels.
 * Both success and failure end in onResponse, which refills the adapter and hands it once to the
 * ready listener. Inside a scroller the fragment has no view of its own and only supplies the
 * adapter.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.Song;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.volley.VolleyProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.Locale;

/**
 * The songs last played on the feature's stream, newest first, read from the stream's played-songs
 * feed: a JSON array of objects with "artist", "title", "image", "info" and "time" (milliseconds).
 */
public class RecentlyPlayedFragment extends ListFragment implements ListFeatureInterface, Response.Listener<JSONArray>, Response.ErrorListener {
    private static final String TAG = RecentlyPlayedFragment.class.getSimpleName();

    private RecentlyPlayed _feature;
    private boolean _isInScroller;
    /**
     * Stays null when no AudioPlayer stream has the feature's stream id. onActivityCreated then
     * takes the error path.
     */
    private Stream _stream;
    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;
    private ShareProvider _shareProvider;
    private SongManager _songManager;
    private SongAdapter _adapter;
    /**
     * Cleared after it is called once, so each listener set gets one notification.
     */
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    public static RecentlyPlayedFragment newInstance(RecentlyPlayed feature, boolean isInScroller) {
        final RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement FeatureSupportInterface, VolleyProvider and ShareProvider,
        // or these casts throw.
        _featureSupport = (FeatureSupportInterface) activity;
        _volleyProvider = (VolleyProvider) activity;
        _shareProvider = (ShareProvider) activity;
        _songManager = SongManager.getInstance(activity);
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _isInScroller = getArguments().getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");

        // There is no break in this loop. If several streams share the id, the last one matched is
        // kept.
        for (Feature feature : _featureSupport.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER)) {
            for (Stream stream : ((AudioPlayer) feature).getStreams()) {
                if (stream.getId() == _feature.getStreamId()) {
                    _stream = stream;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_isInScroller) {
            // Returning null leaves ListFragment without a list view. That is why every
            // setListShown and setEmptyText call below is guarded by _isInScroller.
            return null;
        }
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to white when the feature gives no usable background colour.
        view.setBackgroundColor(FeatureColors.getColorOrDefault(_feature.getColors().getBackground(), Color.WHITE));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before either callback runs. The error path below calls
        // onResponse synchronously from this method.
        _adapter = new SongAdapter(getActivity());
        setListAdapter(_adapter);

        if (_stream == null || TextUtils.isEmpty(_stream.getRecentlyPlayedLink())) {
            // Reusing the error path gives the same outcome as a network failure: an empty list,
            // the error text, and a ready-listener call.
            onErrorResponse(new VolleyError("No played-songs feed for stream " + _feature.getStreamId()));
        } else {
            if (!_isInScroller) {
                setListShown(false);
            }
            final JsonArrayRequest request = new JsonArrayRequest(_stream.getRecentlyPlayedLink(), this, this);
            // Tagging with the fragment itself lets onStop cancel only this fragment's requests.
            request.setTag(this);
            _volleyProvider.getRequestQueue().add(request);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Volley delivers no callback for a cancelled request, so a stopped fragment receives no
        // late response.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    /**
     * A limit of 0 shows every song of the feed.
     */
    @Override
    public void onResponse(JSONArray response) {
        // Cleared first so that a second response replaces the rows instead of appending to them.
        _adapter.clear();
        // With a limit of 5 and 12 entries, 5 are read. With a limit of 5 and 3 entries, 3 are
        // read. A limit of 0 or below reads all 12.
        final int count = _feature.getLimit() > 0 ? Math.min(_feature.getLimit(), response.length()) : response.length();
        for (int i = 0; i < count; i++) {
            final JSONObject item = response.optJSONObject(i);
            // Entries that are not objects are skipped but still count toward the limit. With a
            // limit of 5 and one bad entry among the first five, only 4 songs show.
            if (item != null) {
                // The null fallbacks give null for missing text fields, not an empty string. A
                // missing "time" becomes 0, which getView shows as no time.
                _adapter.add(new Song(item.optString("artist", null), item.optString("title", null), item.optString("image", null), item.optString("info", null), item.optLong("time")));
            }
        }
        // getView() is null inside a scroller or once the view is gone, and setListShown needs the
        // view.
        if (!_isInScroller && getView() != null) {
            setListShown(true);
        }
        if (_readyListener != null) {
            // Called even for an empty list, so the listener learns the load ended.
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading played songs: " + error.getMessage(), error);
        if (!_isInScroller && getView() != null) {
            // Set before onResponse, so the empty list shows this message once setListShown(true)
            // runs.
            setEmptyText(getString(R.string.feature_recently_played_error));
        }
        // An empty array runs the normal success path, clearing the rows and notifying the ready
        // listener.
        onResponse(new JSONArray());
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    private void shareSong(Song song) {
        final String byLine = song.getByLine(Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format));
        // The stream name is added only when the feature has a name and the stream was found.
        // Otherwise the by-line is shared alone.
        final String text = _feature.hasName() && _stream != null ? getString(R.string.feature_audio_player_share_song_format, byLine, _stream.getName()) : byLine;
        // An empty alternate share link falls back to the store URL from the ShareProvider.
        final String link = TextUtils.isEmpty(_feature.getAlternateShareLink()) ? _shareProvider.getStoreUrl() : _feature.getAlternateShareLink();
        _shareProvider.shareItem(new SimpleShareable(text, link));
    }

    private void showSongInfo(Song song) {
        final FeatureColors colors = _feature.getColors();
        // Opens the song's info link as a WebLinkFragment inside FragmentContainerActivity, using
        // the feature's colours.
        final Bundle args = WebLinkFragment.createArguments(song.getInfoLink(), colors.getBackground(), colors.getForeground());
        startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args));
    }

    private class SongAdapter extends ArrayAdapter<Song> {
        SongAdapter(Context context) {
            // A resource id of 0 is enough, because getView inflates the row layout itself.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry the previous song's text, image, selection and listeners. Every
            // one of them is set again below.
            final View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.recently_played_item, parent, false);
            final Song song = getItem(position);
            final FeatureColors colors = _feature.getColors();
            // Falls back to black when the feature gives no usable foreground colour.
            final int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);

            final TextView title = (TextView) view.findViewById(R.id.recentlyPlayedTitle);
            title.setText(song.getByLine(Locale.getDefault(), getContext().getString(R.string.feature_audio_player_song_name_format)));
            title.setTextColor(foreground);
            final TextView time = (TextView) view.findViewById(R.id.recentlyPlayedTime);
            // A time of 0 or below clears the text. Otherwise it uses the device's time format,
            // which follows the user's 12/24-hour setting.
            time.setText(song.getPlayedAt() > 0 ? DateFormat.getTimeFormat(getContext()).format(new Date(song.getPlayedAt())) : null);
            time.setTextColor(foreground);

            final NetworkImageView image = (NetworkImageView) view.findViewById(R.id.recentlyPlayedImage);
            final boolean hasImage = _feature.hasImage() && !TextUtils.isEmpty(song.getImageLink());
            image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            // When there is no image, a null URL is passed, so a recycled row drops the previous
            // song's image.
            image.setImageUrl(hasImage ? song.getImageLink() : null, _volleyProvider.getImageLoader());

            final ColorableImageButton favorite = (ColorableImageButton) view.findViewById(R.id.recentlyPlayedFavoriteButton);
            favorite.setVisibility(_feature.hasFavorite() ? View.VISIBLE : View.GONE);
            favorite.setColors(colors);
            // Set from SongManager at bind time, so a recycled row shows this song's favourite
            // state.
            favorite.setSelected(_songManager.isFavorite(song));
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selected means the song is a favourite now, so it is removed. The flip below
                    // then keeps the button in step with SongManager.
                    if (v.isSelected()) {
                        _songManager.removeFavorite(song);
                    } else {
                        _songManager.addFavorite(song);
                    }
                    v.setSelected(!v.isSelected());
                }
            });

            final ColorableImageButton share = (ColorableImageButton) view.findViewById(R.id.recentlyPlayedShareButton);
            share.setVisibility(_feature.hasShare() ? View.VISIBLE : View.GONE);
            share.setColors(colors);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareSong(song);
                }
            });

            final ColorableImageButton info = (ColorableImageButton) view.findViewById(R.id.recentlyPlayedInfoButton);
            // Shown only when the feature allows info and this song has a link. showSongInfo is
            // therefore never reached with an empty link.
            info.setVisibility(_feature.hasInfo() && !TextUtils.isEmpty(song.getInfoLink()) ? View.VISIBLE : View.GONE);
            info.setColors(colors);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSongInfo(song);
                }
            });
            return view;
        }
    }
}
