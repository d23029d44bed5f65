/*
 * Plays one episode of a podcast feed through MediaService's static calls and keeps the screen and
 * the optional scroller in step with which episode is selected. The feed, episode list, selected
 * index and fullscreen flag come from the arguments built by newInstance; after recreation the
 * index comes from the saved state instead. Buttons call play, MediaService.stop or
 * setSelectedItem. While the fragment is started, a local broadcast receiver matches each media
 * broadcast to the current episode's stream, corrects the playing flag and may advance to the next
 * episode. setScrollerFragment may run before or after onCreate, and both paths send the list and
 * the selection to the scroller.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.volley.VolleyProvider;

import java.util.ArrayList;

/**
 * Plays the chosen episode of a podcast feed through MediaService and moves to the previous or
 * next one; with audio auto-play on, the next episode starts when one ends. The scroller, when
 * there is one, follows the selection.
 */
public class AudioFeedPlayerFragment extends Fragment implements View.OnClickListener {
    /**
     * ARG_SELECTED is the key both in the arguments and in the saved instance state, so either one
     * can supply the index in onCreate.
     */
    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String ARG_ITEMS = "com.quavaren.wallaby.Items";
    private static final String ARG_SELECTED = "com.quavaren.wallaby.SelectedIndex";
    private static final String ARG_FULLSCREEN = "com.quavaren.wallaby.IS_FULLSCREEN";

    private AudioRssFeed _feature;
    private ArrayList<FeedItem> _items;
    /**
     * Index into _items; the previous and next buttons keep it within 0 to size - 1, so the index
     * given to newInstance must already be in range.
     */
    private int _selectedIndex;
    private boolean _isFullscreen;
    /**
     * Set to true by play() as soon as playback is requested, before any broadcast arrives; the
     * receiver later corrects it from the service's actual state.
     */
    private boolean _isPlaying;
    /**
     * True after the user presses stop, so that the STOPPED broadcast that follows does not start
     * the next episode; play() clears it.
     */
    private boolean _isStoppedByUser;
    /**
     * Can be assigned before onCreate has read the items, so both setScrollerFragment and onCreate
     * push the list and the selection to it.
     */
    private AudioFeedScrollerFragment _scrollerFragment;
    private VolleyProvider _volleyProvider;
    private ShareProvider _shareProvider;

    private NetworkImageView _image;
    private TextView _title;
    private TextView _date;
    private TextView _subtitle;
    private ColorableImageButton _playButton;

    public static AudioFeedPlayerFragment newInstance(AudioRssFeed feature, ArrayList<FeedItem> items, int selectedIndex, boolean isFullscreen) {
        AudioFeedPlayerFragment fragment = new AudioFeedPlayerFragment();
        Bundle args = new Bundle(4);
        args.putParcelable(ARG_FEATURE, feature);
        args.putParcelableArrayList(ARG_ITEMS, items);
        args.putInt(ARG_SELECTED, selectedIndex);
        args.putBoolean(ARG_FULLSCREEN, isFullscreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement both VolleyProvider and ShareProvider, otherwise
        // these casts throw ClassCastException on attach.
        _volleyProvider = (VolleyProvider) activity;
        _shareProvider = (ShareProvider) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The class loader is set so the FeedItem parcelables in the list can be unmarshalled from
        // the bundle.
        args.setClassLoader(FeedItem.class.getClassLoader());
        _feature = args.getParcelable(ARG_FEATURE);
        _items = args.getParcelableArrayList(ARG_ITEMS);
        _isFullscreen = args.getBoolean(ARG_FULLSCREEN);
        // The saved index takes precedence over the argument, so after a rotation the episode the
        // user moved to stays selected instead of the one first opened.
        _selectedIndex = savedInstanceState != null ? savedInstanceState.getInt(ARG_SELECTED) : args.getInt(ARG_SELECTED);
        // Handles a scroller that was set before onCreate, when _items was still null and
        // setScrollerFragment could not send anything.
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(_items);
            _scrollerFragment.onSelectedItemChanged(_selectedIndex);
        }
        // Playback starts only on first creation; after recreation the service is left running and
        // is not restarted. The view does not exist yet here, and updatePlayButton skips a null
        // button.
        if (savedInstanceState == null) {
            play();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_feed_player, container, false);
        FeatureColors colors = _feature.getColors();
        _image = (NetworkImageView) view.findViewById(R.id.audioFeedPlayerImage);
        _title = (TextView) view.findViewById(R.id.audioFeedPlayerTitle);
        _date = (TextView) view.findViewById(R.id.audioFeedPlayerDate);
        _subtitle = (TextView) view.findViewById(R.id.audioFeedPlayerSubtitle);
        _title.setTextColor(colors.getForeground());
        _date.setTextColor(colors.getForeground());
        _subtitle.setTextColor(colors.getForeground());
        // In the compact player the image and subtitle are hidden, although updateDisplay still
        // fills them.
        if (!_isFullscreen) {
            _image.setVisibility(View.GONE);
            _subtitle.setVisibility(View.GONE);
        }
        _playButton = (ColorableImageButton) view.findViewById(R.id.audioFeedPlayerPlayButton);
        // All four buttons share the feed colours and this fragment as listener; onClick tells
        // them apart by view id.
        for (int id : new int[] {R.id.audioFeedPlayerPlayButton, R.id.audioFeedPlayerPreviousButton, R.id.audioFeedPlayerNextButton, R.id.audioFeedPlayerShareButton}) {
            ColorableImageButton button = (ColorableImageButton) view.findViewById(id);
            button.setColors(colors);
            button.setOnClickListener(this);
        }
        if (!_feature.hasShare()) {
            view.findViewById(R.id.audioFeedPlayerShareButton).setVisibility(View.GONE);
        }
        // The view fields are set by now, so updateDisplay passes its null check and shows the
        // selected episode.
        updateDisplay();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so broadcasts sent while the
        // fragment is stopped are not seen here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavaren.media.BUFFERING");
        filter.addAction("com.quavaren.media.PLAYING");
        filter.addAction("com.quavaren.media.PAUSED");
        filter.addAction("com.quavaren.media.STOPPED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_playerReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_playerReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_SELECTED, _selectedIndex);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.audioFeedPlayerPlayButton) {
            // One button toggles: while playing it stops the service, otherwise it replays the
            // selected episode.
            if (_isPlaying) {
                _isStoppedByUser = true;
                MediaService.stop(getActivity());
            } else {
                play();
            }
        } else if (id == R.id.audioFeedPlayerPreviousButton) {
            // Nothing happens at either end of the list; with 3 items, next at index 2 and
            // previous at index 0 both do nothing.
            if (_selectedIndex > 0) {
                setSelectedItem(_selectedIndex - 1);
            }
        } else if (id == R.id.audioFeedPlayerNextButton) {
            if (_selectedIndex < _items.size() - 1) {
                setSelectedItem(_selectedIndex + 1);
            }
        } else if (id == R.id.audioFeedPlayerShareButton) {
            _shareProvider.shareItem(_items.get(_selectedIndex));
        }
    }

    /**
     * If onCreate has already read the items, the scroller is filled at once; otherwise onCreate
     * fills it later.
     */
    public void setScrollerFragment(AudioFeedScrollerFragment scrollerFragment) {
        _scrollerFragment = scrollerFragment;
        if (_items != null) {
            scrollerFragment.onItemsChanged(_items);
            scrollerFragment.onSelectedItemChanged(_selectedIndex);
        }
    }

    /** Selects the episode and plays it. */
    public void setSelectedItem(int position) {
        // No range check is done here; callers pass an index inside _items. The episode is played
        // again even if the position has not changed.
        _selectedIndex = position;
        if (_scrollerFragment != null) {
            _scrollerFragment.onSelectedItemChanged(position);
        }
        updateDisplay();
        play();
    }

    private void play() {
        // An episode without a media link is only displayed: nothing is sent to the service and
        // the playing flag and button stay as they were.
        FeedItem item = _items.get(_selectedIndex);
        if (!TextUtils.isEmpty(item.getMediaLink())) {
            _isStoppedByUser = false;
            _isPlaying = true;
            // Without an episode image, the feed's default image is passed to the service.
            String image = TextUtils.isEmpty(item.getImageLink()) ? _feature.getDefaultImage() : item.getImageLink();
            MediaService.playPodcast(getActivity(), Uri.parse(item.getMediaLink()), item.getTitle(), image);
            updatePlayButton();
        }
    }

    private void updateDisplay() {
        // _title is null until onCreateView has run, which is the test for whether any views exist
        // yet.
        if (_title == null) {
            return;
        }
        FeedItem item = _items.get(_selectedIndex);
        String image = TextUtils.isEmpty(item.getImageLink()) ? _feature.getDefaultImage() : item.getImageLink();
        _image.setImageUrl(image, _volleyProvider.getImageLoader());
        _title.setText(RssFeedFragment.formatText(_feature.getTitleTag(), item.getTitle()));
        _date.setText(RssFeedFragment.formatDate(_feature.getDateTag(), item.getDate()));
        _subtitle.setText(RssFeedFragment.formatText(_feature.getSubtitleTag(), item.getSubtitle()));
        updatePlayButton();
    }

    private void updatePlayButton() {
        if (_playButton != null) {
            _playButton.setSelected(_isPlaying);
        }
    }

    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("com.quavaren.media.STREAM_URL");
            String action = intent.getAction();
            // Broadcasts for any other stream are ignored. For example, after moving to the next
            // episode, the old stream's STOPPED does not touch the state; the comparison is
            // between the stream URL string and the current episode's media link.
            if (url == null || !url.equals(_items.get(_selectedIndex).getMediaLink())) {
                return;
            }
            if ("com.quavaren.media.STOPPED".equals(action) || "com.quavaren.media.PAUSED".equals(action)) {
                boolean wasPlaying = _isPlaying;
                _isPlaying = false;
                updatePlayButton();
                // Auto-advance needs all of these: the episode was playing, the user did not stop
                // it, the action is STOPPED rather than PAUSED, a next episode exists, and the
                // auto-play setting is on. With 5 items and index 4, nothing advances.
                if (wasPlaying && !_isStoppedByUser && "com.quavaren.media.STOPPED".equals(action)
                        && _selectedIndex < _items.size() - 1
                        && AudioRssFeed.isAudioAutoPlayEnabled(getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE))) {
                    setSelectedItem(_selectedIndex + 1);
                }
            } else {
                // BUFFERING and PLAYING both count as playing for the button state.
                _isPlaying = true;
                updatePlayButton();
            }
        }
    };
}
