/*
 * Drives one configurable radio-style audio player screen: it picks a stream, runs that stream's
 * preroll (audio, video, video with a link button, or an Xapp ad), and then asks MediaService to
 * play the stream itself. Control passes from onStart, which binds the service, to
 * onServiceConnected and then checkMedia, which either takes over a stream the service is already
 * playing or calls selectStream and playStream. playStream hands any preroll to PrerollManager,
 * whose callbacks on this fragment end in playStream(false) or playNoPreroll. The play button,
 * text and artwork follow the service's local broadcasts. The preroll flags and links in the
 * fields below are shared by the broadcast receiver, the dialog callbacks and the activity result,
 * so the flag values set before each call decide which path the next event takes.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.net.ConnectivityManagerCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.quavaren.media.MediaService;
import com.quavaren.media.Song;
import com.quavaren.media.cast.QuavarenCastManager;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Nielsen;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.XappSettings;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.quavaren.wallaby.volley.VolleyProvider;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;

import java.util.List;
import java.util.Locale;

import xappmedia.sdk.AdRequest;
import xappmedia.sdk.AdView;
import xappmedia.sdk.Advertisement;
import xappmedia.sdk.XappAds;
import xappmedia.sdk.XappAdsListener;
import xappmedia.sdk.adserveradapter.XappAdsServerAdapter;
import xappmedia.sdk.model.AdResult;

/**
 * Acts as the Volley listener for album-art link lookups, as the listener for PrerollManager and
 * for both preroll dialogs, as the stream picker's list listener and as the Xapp SDK listener, so
 * every preroll and lookup result comes back through methods of this one object.
 */
public class AudioPlayerFragment extends Fragment implements Response.ErrorListener, Response.Listener<String>, PrerollDialogFragment.PrerollDialogListener, PrerollManager.PrerollListener, ListDialogFragment.ListDialogFragmentListener, XappAdsListener {

    private final static String TAG = AudioPlayerFragment.class.getSimpleName();
    
    /**
     * _shouldAutoStart starts a stream on the next selection. _backFromPreroll skips preroll once
     * after binding.
     */
    private boolean _shouldAutoStart = false;
    /**
     * playStream() passes the negation of this flag as allowPreroll, and playStream(boolean) also
     * refuses a preroll while it is set, so one true value skips exactly one preroll before the
     * flag is cleared on the next real start.
     */
    private boolean _backFromPreroll;

    /**
     * Pixel size used for both the width and the height of each extra button that addButton
     * creates. It is read from a dimension resource in onAttach.
     */
    private int _buttonSize;

    private QuavarenCastManager _castManager;
    private ShareProvider _shareProvider;

    /**
     * The feature configuration, read back from the arguments in onAttach. It supplies the
     * streams, colours, buttons, player size and flags that every other method reads.
     */
    private AudioPlayer _feature;
    /**
     * Stays null until selectStream or checkMedia assigns it. The broadcast receiver ignores every
     * intent while it is still null.
     */
    private Stream _currentStream;
    /**
     * Filled lazily in the same order as _feature.getStreams(), so the position the list dialog
     * reports can be passed straight to selectStream.
     */
    private String[] _streamNames;
    private SongManager _songManager;
    /**
     * The song now shown. The favorite, share and info buttons act only while it is set and the
     * play button is selected. showStopped and selectStream clear it.
     */
    private Song _lastSong;
    /**
     * Restored in onAttach from the saved stream id and defaults to 0, the first stream.
     * checkMedia and selectStream both overwrite it.
     */
    private int _currentStreamIndex = 0;

    /**
     * The album-art lookup in flight, if any. onResponse reads its song back from it. A newer
     * song, showStopped and onDestroy all cancel it.
     */
    private AlbumArtLinkRequest _artworkLinkRequest;
    private ConnectivityManager _connectivityManager;

    private SharedPreferences _sharedPreferences;
    private Nielsen _nielsenSettings;
    /**
     * Null when there is no Nielsen API or the package lookup fails. Both play paths then leave
     * out the Nielsen info.
     */
    private String _nielsenAppInfo;
    /**
     * When set, createStreamUri appends it to stream URLs whose host contains abacast.net.
     */
    private String _advertisingId;

    private MediaService _mediaService;
    /**
     * Holds the result of bindService. onStart uses it to avoid binding twice, and onDestroy uses
     * it to decide whether to unbind.
     */
    private boolean _isMediaServiceBound;
    private AudioManager _audioManager;

    private XappProvider _xappProvider;
    /**
     * Created in onActivityCreated only when some stream has an Xapp preroll. It is set to null
     * when the SDK reports failure or termination, and in onDestroy. While it is null,
     * playXappPreroll falls back to playNoPreroll.
     */
    private XappAdsServerAdapter _xappAdapter;
    /**
     * Kept between onAdRequestCompleted and onXappAdViewReady, which plays the ad and then clears
     * it, so each advertisement is played once at most.
     */
    private Advertisement _lastAdvertisement;

    private boolean _isPrerollButtonLinkExternal;
    /**
     * Sent once through PrerollManager.confirm when a preroll ends, then set to null. The
     * video-with-link preroll clears it so that path sends nothing.
     */
    private String _confirmationLink;
    private String _prerollButtonLink;
    /**
     * Lets the receiver accept podcast-type broadcasts for this fragment's own audio preroll while
     * it ignores other podcasts. playStream clears it.
     */
    private String _prerollAudioLink;
    /**
     * True while a preroll runs. While it is true, showStopped does nothing, so the STOPPED
     * broadcasts that come from halting the old audio do not reset the UI mid-preroll. playStream
     * and playNoPreroll clear it.
     */
    private boolean _isInPreroll;
    private PrerollDialogFragment _prerollDialogFragment;
    /**
     * The dialog that hosts the Xapp ad view. selectStream will not start a stream while it is
     * set.
     */
    private PrerollXappDialogFragment _prerollXappDialogFragment;

    private VolleyProvider _volleyProvider;
    private EventTrackerInterface _eventTracker;

    // Butterknife-injected variables
    @Optional @InjectView(R.id.audioPlayerButton2) FrameLayout _button2Container;
    @Optional @InjectView(R.id.audioPlayer34BottomContainer) View _bottomOverlay;
    @Optional @InjectView(R.id.audioPlayerFavoriteButton) ColorableImageButton _favoriteButton;
    @Optional @InjectView(R.id.audioPlayerButton3) FrameLayout _button3Container;
    @Optional @InjectView(R.id.audioPlayerImage) NetworkImageView _image;
    @Optional @InjectView(R.id.audioPlayerButton5) FrameLayout _button5Container;
    @InjectView(R.id.audioPlayerTextView)TextView _displayTextView;
    @InjectView(R.id.audioPlayerProgress) View _progress;
    @InjectView(R.id.audioPlayerPlayButton) ColorableImageButton _playButton;
    @Optional @InjectView(R.id.audioPlayerShareButton) ColorableImageButton _shareButton;
    @Optional @InjectView(R.id.audioPlayerButton1) FrameLayout _button1Container;
    @Optional @InjectView(R.id.audioPlayerSelectStreamButton) ColorableImageButton _selectStreamButton;
    @Optional @InjectView(R.id.audioPlayerButton4) FrameLayout _button4Container;
    @Optional @InjectView(R.id.audioPlayer34TopContainer) View _topOverlay;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment. Both the 15-second preroll timeout and the deferred dialog work run through it.
     */
    private final Handler _handler = new Handler();
    /**
     * Posted only by playAudioPreroll when a companion dialog is shown without preroll audio.
     * onPrerollDialogClosed removes it, so the timeout fires only if the user has not closed the
     * dialog first.
     */
    private final Runnable _prerollRunnable = new Runnable() {
        @Override
        public void run() {
            // after 15 seconds, allow user to get back even if they don't wait for preroll to finish
            if (_prerollDialogFragment != null) {
                // The reference is cleared so later code, such as the receiver's preroll branch,
                // does not dismiss the same dialog again.
                _prerollDialogFragment.dismiss();
                _prerollDialogFragment = null;
            }
        }
    };

    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Setting the service to null makes onPlayClick ignore taps and makes playStream show
            // buffering and wait until the service is bound again.
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the media service, cast the IBinder and get the service instance
            MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
            _mediaService = binder.getService();
            // Run as soon as the service is available, so the UI first matches whatever the
            // service is already playing and only then starts the saved stream.
            checkMedia();
        }
    };
    
    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Make sure the broadcast is for this player's stream or its audio preroll
            final String streamUrl = intent.getStringExtra("com.quavaren.media.STREAM_URL");
            // Before a stream is selected there is nothing to show. No URL, or a podcast broadcast
            // other than this fragment's own audio preroll mean this player is not the one
            // playing, so the UI shows stopped.
            if (_currentStream == null) {
                return;
            }
            if (streamUrl == null || (MediaService.StreamType.PODCAST.name().equals(intent.getStringExtra("com.quavaren.media.STREAM_TYPE")) && !streamUrl.equals(_prerollAudioLink))) {
                showStopped();
            } else {
                final String action = intent.getAction();
                // Compares the broadcast URL with the current stream's URLs, built the same way
                // the play paths build them, including the advertising id parameter.
                if (isCurrentStream(streamUrl)) {
                    // PAUSED is in the intent filter but has no branch here, so for the current
                    // stream it leaves the UI unchanged.
                    if ("com.quavaren.media.BUFFERING".equals(action)) {
                        showPlaying(true);
                    } else if ("com.quavaren.media.PLAYING".equals(action)) {
                        showPlaying(false);
                    } else if ("com.quavaren.media.NEW_SONG".equals(action)) {
                        final Song song = intent.getParcelableExtra("com.quavaren.media.SONG");
                        onNewSong(song);
                    } else if ("com.quavaren.media.STOPPED".equals(action)) {
                        showStopped();
                    }
                } else if ("com.quavaren.media.STOPPED".equals(action) && _isInPreroll) {
                    PrerollManager.confirm(_confirmationLink, _volleyProvider.getRequestQueue());
                    _confirmationLink = null;
                    if (_prerollDialogFragment != null) {
                        _prerollDialogFragment.dismiss();
                        _prerollDialogFragment = null;
                    }
                    playStream(false);
                    showPlaying(true);
                } else {
                    // Any other broadcast for a different URL means something else took over the
                    // service, so this player shows stopped. showStopped still does nothing while
                    // a preroll runs.
                    showStopped();
                }
            }
        }
    };

    /**
     * Shared by the dedicated select-stream button and by any feature button of type 1 that
     * addButton creates.
     */
    private View.OnClickListener _selectStreamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Calculate stream names the first time the stream selector is opened
            if (_streamNames == null) {
                final List<Stream> streams = _feature.getStreams();
                _streamNames = new String[streams.size()];
                for (int i = 0; i < _streamNames.length; i++) {
                    _streamNames[i] = streams.get(i).getName();
                }
            }

            // The chosen position comes back through onListItemSelected, because this fragment
            // registers itself as the dialog's listener.
            final ListDialogFragment list = ListDialogFragment.newInstance(R.string.feature_audio_player_select_stream, _streamNames, true);
            list.setListDialogFragmentListener(AudioPlayerFragment.this);
            list.show(getChildFragmentManager(), "list");
        }
    };

    private View.OnClickListener _buySongClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * The button's selected state is the mute flag. The cast device is muted only while a cast
     * session is connected, and a cast error is only logged, so the local music stream is muted or
     * unmuted in every case.
     */
    private View.OnClickListener _muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                // Unmute
                if (_castManager.isConnected()) {
                    try {
                        _castManager.setMute(false);
                    } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException e) {
                        Log.e(TAG, "Exception turning off mute for cast: " + e.getMessage(), e);
                    }
                }
                _audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                v.setSelected(false);
            } else {
                // Mute
                if (_castManager.isConnected()) {
                    try {
                        _castManager.setMute(true);
                    } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException e) {
                        Log.e(TAG, "Exception turning on mute for cast: " + e.getMessage(), e);
                    }
                }
                _audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                v.setSelected(true);
            }
        }
    };

    /**
     * Does nothing unless a song is known and the player is running. The tracking event is logged
     * only for streams with a TuneGenie link, and the song's info link opens in a WebLinkFragment
     * inside FragmentContainerActivity, drawn with the feature's colours.
     */
    private View.OnClickListener _infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_lastSong != null && _playButton.isSelected()) {
                if (_currentStream != null && !TextUtils.isEmpty(_currentStream.getTuneGenieLink())) {
                    _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_INFO_BUTTON);
                }
                if (!TextUtils.isEmpty(_lastSong.getInfoLink())) {
                    final FeatureColors colors = _feature.getColors();
                    final Bundle args = WebLinkFragment.createArguments(_lastSong.getInfoLink(), colors.getBackground(), colors.getForeground());
                    startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args));
                }
            }
        }
    };

    /**
     * Puts the feature in the arguments under the key that onAttach reads back, so a recreated
     * fragment gets the same configuration.
     */
    public static AudioPlayerFragment newInstance(AudioPlayer feature) {
        final AudioPlayerFragment fragment = new AudioPlayerFragment();
        final Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Collects collaborators from the host activity, restores the last stream and reads the
     * autostart setting. All of this must happen before onCreateView, which already reads
     * _feature.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host activity must implement all four interfaces. Any failed cast below is rethrown
        // as one ClassCastException that names every required interface.
        try {
            _shareProvider = (ShareProvider) activity;
            _volleyProvider = (VolleyProvider) activity;
            _eventTracker = (EventTrackerInterface) activity;
            final FeatureSupportInterface featureSupportInterface = (FeatureSupportInterface) activity;
            _nielsenSettings = (Nielsen) featureSupportInterface.getApiOfType(Api.ApiType.NIELSEN);
            _advertisingId = featureSupportInterface.getAdvertisingId(true);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement "
                    + ShareProvider.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName() + ", "
                    + FeatureSupportInterface.class.getSimpleName() + ", and "
                    + EventTrackerInterface.class.getSimpleName());
        }

        _songManager = SongManager.getInstance(activity);

        _connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        _audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
        _buttonSize = getResources().getDimensionPixelSize(R.dimen.feature_audio_player_button_size);

        _sharedPreferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Autostart needs both the feature's autoplay flag and the user setting, which defaults to
        // true when it has never been saved.
        _shouldAutoStart = _feature.isAutoplay() && _sharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true);

        // The key holds the feature id, so each player keeps its own last stream. For example, a
        // saved id 42 that matches the stream at position 2 gives index 2. An id of 0, or an id no
        // stream has any more, leaves index 0.
        final boolean shouldResume = _sharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true);
        if (shouldResume) {
            final int id = _sharedPreferences.getInt("com.quavaren.wallaby.LAST_STREAM_" + _feature.getId(), 0);
            if (id > 0) {
                final List<Stream> streams = _feature.getStreams();
                for (int i = 0; i < streams.size(); i++) {
                    if (id == streams.get(i).getId()) {
                        _currentStreamIndex = i;
                        break;
                    }
                }
            }
        }

        _castManager = QuavarenCastManager.getInstance();
        // Computed once here, after _nielsenSettings is assigned above. It stays null when there
        // is no Nielsen API.
        _nielsenAppInfo = generateNielsenAppInfo();
    }

    /**
     * Inflates one of nine layouts chosen by player size, applies the feature colours and lays out
     * the optional buttons. Any size not named in the switch gets fragment_audio_player_0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout;
        switch (_feature.getPlayerSize()) {
            case SMALL_WITH_BUTTONS:
                layout = R.layout.fragment_audio_player_1;
                break;

            case SMALL_WITH_ALBUM_ART:
                layout = R.layout.fragment_audio_player_2;
                break;

            case LARGE_WITH_ALBUM_ART:
                layout = R.layout.fragment_audio_player_4;
                break;
                
            case MEDIUM_WITH_ALBUM_ART_ON_TOP:
                layout = R.layout.fragment_audio_player_5;
                break;

            case LARGE_WITH_ALBUM_ART_ON_TOP:
                layout = R.layout.fragment_audio_player_6;
                break;
                
            case MEDIUM_NO_ALBUM_ART:
                layout = R.layout.fragment_audio_player_7;
                break;

            case LARGE_NO_ALBUM_ART:
                layout = R.layout.fragment_audio_player_8;
                break;
                
            case MEDIUM_WITH_ALBUM_ART:
                layout = R.layout.fragment_audio_player_3;
                break;

            default:
                layout = R.layout.fragment_audio_player_0;
                break;
        }

        final View view = inflater.inflate(layout, container, false);
        // Returning true for every event keeps touches from reaching views behind the player. A
        // click is still reported on ACTION_UP.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true; // consume all touches so they are not passed on to overlapping views
            }
        });
        
        // Must run before any injected field is used below, because until it runs all of them are
        // null.
        ButterKnife.inject(this, view);

        final FeatureColors colors = _feature.getColors();
        // Falls back to white and black when the feature gives no usable colour.
        final int backgroundColor = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
        final int foregroundColor = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        view.setBackgroundColor(backgroundColor);
        _displayTextView.setTextColor(foregroundColor);
        _playButton.setColors(colors);

        final AudioPlayer.PlayerSize playerSize = _feature.getPlayerSize();
        // Only the album-art-on-top layouts give the image its own background colour.
        if (_image != null && (playerSize == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART_ON_TOP || playerSize == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART_ON_TOP)) {
            _image.setBackgroundColor(_feature.getAlbumArtBackgroundColor());
        }

        // The two album-art overlay sizes tint their overlays and then fall through, with no
        // break, into the shared button setup. The default branch serves only the sizes missing
        // here, which are the same sizes that got the default layout.
        switch (playerSize) {
            case LARGE_WITH_ALBUM_ART:
            case MEDIUM_WITH_ALBUM_ART:
                _topOverlay.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                _bottomOverlay.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
            case SMALL_WITH_ALBUM_ART:
            case SMALL_WITH_BUTTONS:
            case MEDIUM_WITH_ALBUM_ART_ON_TOP:
            case LARGE_WITH_ALBUM_ART_ON_TOP:
            case MEDIUM_NO_ALBUM_ART:
            case LARGE_NO_ALBUM_ART: {
                // INVISIBLE keeps the empty button's space so the remaining button stays in place.
                // GONE is used only when neither favorite nor share is enabled.
                if (_feature.hasFavorite()) {
                    _favoriteButton.setColors(colors);
                    if (_feature.hasShare()) {
                        _shareButton.setColors(colors);
                    } else {
                        _shareButton.setVisibility(View.INVISIBLE);
                    }
                } else if (_feature.hasShare()) {
                    _favoriteButton.setVisibility(View.INVISIBLE);
                    _shareButton.setColors(colors);
                } else {
                    _favoriteButton.setVisibility(View.GONE);
                    _shareButton.setVisibility(View.GONE);
                }

                final List<AudioPlayer.AudioPlayerButton> buttons = _feature.getButtons();
                final int count = buttons.size();

                // The play button stays in container 3, and feature buttons fill containers 2, 4,
                // 5 and 1 in that order. At most four buttons are placed, and any beyond four are
                // ignored.
                if (_feature.isPlayButtonCentered()) {
                    if (count > 0) addButton(buttons.get(0), _button2Container, colors);
                    if (count > 1) addButton(buttons.get(1), _button4Container, colors);
                    if (count > 2) addButton(buttons.get(2), _button5Container, colors);
                    if (count > 3) addButton(buttons.get(3), _button1Container, colors);
                } else {
                    // move the play button from the middle container to the first one
                    final ViewGroup.LayoutParams middleParams = _button3Container.getLayoutParams();
                    final ViewGroup.LayoutParams leftParams = _button1Container.getLayoutParams();

                    // This assumes the play button is container 3's first child. It must be
                    // detached before addView below, because a view that already has a parent
                    // cannot be added again.
                    _button3Container.removeViewAt(0);
                    // The two containers swap layout params, so the play button now sits where
                    // container 1's slot is drawn, and feature buttons fill containers 2 to 5 in
                    // order.
                    _button3Container.setLayoutParams(leftParams);

                    _button1Container.addView(_playButton);
                    _button1Container.setLayoutParams(middleParams);

                    if (count > 0) addButton(buttons.get(0), _button2Container, colors);
                    if (count > 1) addButton(buttons.get(1), _button3Container, colors);
                    if (count > 2) addButton(buttons.get(2), _button4Container, colors);
                    if (count > 3) addButton(buttons.get(3), _button5Container, colors);
                }
                break;
            }
            default:
                if (_selectStreamButton != null) {
                    final List<AudioPlayer.AudioPlayerButton> buttons = _feature.getButtons();
                    // The selector is shown only when there is more than one stream. Its icon
                    // comes from the first feature button of type 1, which is the same type
                    // addButton treats as select stream. Icon values 2 to 5 pick variants, and any
                    // other value uses the plain icon.
                    if (_feature.getStreams().size() > 1) {
                        for (AudioPlayer.AudioPlayerButton button : buttons) {
                            if (button.type == 1) {
                                switch (button.icon) {
                                    case 2:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_2);
                                        break;
                                    case 3:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_3);
                                        break;
                                    case 4:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_4);
                                        break;
                                    case 5:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_5);
                                        break;
                                    default:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream);
                                        break;
                                }
                                break;
                            }
                        }

                        _selectStreamButton.setColors(colors);
                        _selectStreamButton.setOnClickListener(_selectStreamClickListener);
                    } else {
                        _selectStreamButton.setVisibility(View.GONE);
                    }
                }
                break;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the first stream with an Xapp preroll is used, and its settings build the single
        // adapter. The application object must implement XappProvider.
        for (Stream stream : _feature.getStreams()) {
            final Preroll preroll = stream.getPreroll();
            if (preroll != null && preroll.isXapp()) {
                final XappSettings settings = preroll.getXappSettings();
                _xappProvider = (XappProvider) getActivity().getApplication();
                _xappAdapter = _xappProvider.getXappAdapter(getContext(), settings, this);
                break;
            }
        }
    }

    /**
     * Binds the service once and otherwise resyncs the UI. The receiver is registered again here
     * because onStop removed it.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        final Context context = getActivity();

        // Start and bind to the media service if not bound yet
        if (!_isMediaServiceBound) {
            final Intent intent = new Intent(context, MediaService.class);
            // Starting the service before binding keeps it running after onDestroy unbinds, so
            // playback can go on without this fragment.
            context.startService(intent);
            _isMediaServiceBound = context.bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Broadcasts were missed while the fragment was stopped, so the UI is read straight
            // from the service instead.
            checkMedia();
        }

        final IntentFilter playerFilter = new IntentFilter();
        playerFilter.addAction("com.quavaren.media.BUFFERING");
        playerFilter.addAction("com.quavaren.media.PLAYING");
        playerFilter.addAction("com.quavaren.media.PAUSED");
        playerFilter.addAction("com.quavaren.media.STOPPED");
        playerFilter.addAction("com.quavaren.media.NEW_SONG");
        // A LocalBroadcastManager receiver, so only broadcasts from inside this app process reach
        // it.
        LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, playerFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        // The play button is cleared here. checkMedia in the next onStart selects it again if the
        // service is still playing.
        _playButton.setSelected(false);
        // Cancels every queued preroll request, so a preroll that is still loading does not start
        // after the screen has gone.
        PrerollManager.cancelAll(_volleyProvider.getRequestQueue());

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_playerReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // After reset the injected views are null again. showPlaying and checkMedia test
        // _playButton for null for this reason.
        ButterKnife.reset(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Unbinding does not stop playback, because onStart also started the service.
        if (_isMediaServiceBound) {
            getActivity().unbindService(_mediaServiceConnection);
            _isMediaServiceBound = false;
            _mediaService = null;
        }

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        if (_xappProvider != null) {
            _xappProvider.terminateXappAdapter(this);
            _xappProvider = null;
            _xappAdapter = null;
        }

        super.onDestroy();
    }

    /**
     * When nested in a parent fragment, the request goes through the parent. Otherwise this
     * fragment starts it. The video preroll relies on this path with request code 2115.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        final Fragment fragment = getParentFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // we are here after a video preroll
        if (requestCode == 2115) {
            Log.d(TAG, "back from video preroll with result " + resultCode);
            // RESULT_FIRST_USER opens the preroll button link and then clears the link. Any other
            // result sends the confirmation link instead.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                openPrerollLink();
                _prerollButtonLink = null;
            } else {
                PrerollManager.confirm(_confirmationLink, _volleyProvider.getRequestQueue());
                _confirmationLink = null;
            }

            playStream(false);
        }
    }

    /**
     * A failed art lookup takes the same path as an empty answer, so the song still shows, with
     * the stream's image.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    /**
     * Completes the AlbumArtLinkRequest that onNewSong started. The song is read back from the
     * request, given the found or fallback image link, shown, and announced in the now-playing
     * broadcast.
     */
    @Override
    public void onResponse(String response) {
        // Response might be null, in which case fall back to stream art
        if (TextUtils.isEmpty(response)) {
            response = _currentStream.getImageLink();
        }

        if (_image != null) {
            _image.setImageUrl(response, _volleyProvider.getImageLoader());
        }

        final Song song = _artworkLinkRequest.getSong();
        song.setImageLink(response);
        updateLastSong(song);
        sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), response);
    }

    /**
     * Starts the stream directly with the same URL choice as playStream, but this builder sets
     * neither album-art loading nor the metadata-capture switch. It does not touch
     * _shouldAutoStart or _backFromPreroll.
     */
    @Override
    public void playNoPreroll() {
        // called if preroll fails for any reason, plays the stream
        _isInPreroll = false;

        // Preroll callbacks can arrive after the service has gone, before a stream exists, or
        // after the fragment has left its activity, so in those cases it returns without playing.
        if (_mediaService == null || _currentStream == null || getActivity() == null) {
            return;
        }

        final boolean metered = isNetworkMetered();
        // A good network must be both unmetered and fast. For example, metered LTE counts as fast
        // but still gives false.
        final boolean goodNetwork = !metered && isNetworkFast();
        if (_currentStream.isTritonStream()) {
            final Stream.TritonValues tritonValues = _currentStream.getTritonValues();
            if (_nielsenAppInfo == null || _nielsenSettings == null) {
                MediaService.playTritonStream(getActivity(), tritonValues.broadcasterId, tritonValues.appId, tritonValues.stationId, tritonValues.callSign, _currentStream.getId(), _currentStream.getName(), _currentStream.getImageLink(), null);
            } else {
                MediaService.playTritonStream(getActivity(), tritonValues.broadcasterId, tritonValues.appId, tritonValues.stationId, tritonValues.callSign, _currentStream.getId(), _currentStream.getName(), _currentStream.getImageLink(), null, _nielsenAppInfo, _nielsenSettings.getMetadata());
            }
        } else {
            final String mp3Stream;
            final String aacStream;
            final AudioPlayer.StreamQuality quality = AudioPlayer.getStreamQuality(_sharedPreferences);
            // The low-bandwidth URL is used unless the quality is HIGH, and only when the network
            // is not good or the quality is LOW. Each low URL falls back to the main URL when it
            // is empty. For example, a quality that is neither HIGH nor LOW on mobile data picks
            // the low URLs.
            if (quality != AudioPlayer.StreamQuality.HIGH && (!goodNetwork || quality == AudioPlayer.StreamQuality.LOW)) {
                mp3Stream = TextUtils.isEmpty(_currentStream.getUrlLowBandwidth()) ? _currentStream.getUrl() : _currentStream.getUrlLowBandwidth();
                aacStream = TextUtils.isEmpty(_currentStream.getAacUrlLowBandwidth()) ? _currentStream.getAacUrl() : _currentStream.getAacUrlLowBandwidth();
            } else {
                mp3Stream = _currentStream.getUrl();
                aacStream = _currentStream.getAacUrl();
            }

            final MediaService.PlayStreamCommandBuilder streamCommandBuilder = new MediaService.PlayStreamCommandBuilder(getActivity(), createStreamUri(mp3Stream), _currentStream.getName())
                    .setStreamId(_currentStream.getId())
                    .setImageLink(_currentStream.getImageLink())
                    .setMetadataDelimiter(_currentStream.getMetadataDelimiter(), _currentStream.isArtistFirst())
                    .setTuneGenieLink(_currentStream.getTuneGenieLink());

            // The AAC variant is added only when a URL exists for it.
            if (!TextUtils.isEmpty(aacStream)) {
                streamCommandBuilder.setAdtsStream(createStreamUri(aacStream).toString());
            }

            if (_nielsenAppInfo != null && _nielsenSettings != null) {
                streamCommandBuilder.setNielsenInfo(_nielsenAppInfo, _nielsenSettings.getMetadata());
            }

            streamCommandBuilder.execute();
        }

        logStreamEvent(true, metered);
    }

    /**
     * Stops the current audio and asks the Xapp SDK for an ad. The answer arrives in
     * onAdRequestCompleted or onAdRequestFailed. Without an adapter, the stream plays at once.
     */
    @Override
    public void playXappPreroll(String dfpAdUnit) {
        if (_xappAdapter != null) {
            _isInPreroll = true;
            MediaService.stop(getActivity());
            _xappAdapter.requestAd(dfpAdUnit);
        } else {
            playNoPreroll();
        }
    }

    // XappAdsListener methods
    @Override
    public void onXappAdsStarted() {
        Log.d(TAG, "onXappAdsStarted");

    }

    @Override
    public void onXappAdsFailed(xappmedia.sdk.model.Error error) {
        Log.d(TAG, "onXappAdsFailed: " + error.getFailureReason(), error);
        // Dropping the adapter sends every later Xapp preroll to playNoPreroll, and it makes the
        // play and dialog paths treat no ad as playing.
        _xappProvider = null;
        _xappAdapter = null;
    }

    @Override
    public void onXappAdsTerminated() {
        Log.d(TAG, "onXappAdsTerminated");
        _xappProvider = null;
        _xappAdapter = null;
    }

    // ad request and playback callbacks
    @Override
    public void onAdRequestCompleted(Advertisement advertisement) {
        Log.d(TAG, "onAdRequestCompleted: " + advertisement.getAdName());
        _lastAdvertisement = advertisement;
        if (_prerollDialogFragment != null) {
            _prerollDialogFragment.dismissAllowingStateLoss();
            _prerollDialogFragment = null;
        }
        if (_prerollXappDialogFragment != null) {
            _prerollXappDialogFragment.dismissAllowingStateLoss();
        }

        if (isResumed()) {
            final FeatureColors colors = _feature.getColors();
            final int backgroundColor = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
            final int foregroundColor = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
            _prerollXappDialogFragment = PrerollXappDialogFragment.newInstance(backgroundColor, foregroundColor);
            _prerollXappDialogFragment.setListener(this);
            _prerollXappDialogFragment.show(getChildFragmentManager(), "preroll");
        } else {
            _prerollXappDialogFragment = null;
        }
    }

    /**
     * A failed ad request falls back to playing the stream directly.
     */
    @Override
    public void onAdRequestFailed(AdRequest adRequest, xappmedia.sdk.model.Error error) {
        Log.d(TAG, "onAdRequestFailed: " + error.getFailureReason());
        playNoPreroll();
    }

    /**
     * A finished ad closes its dialog and starts the stream without another preroll.
     */
    @Override
    public void onAdCompleted(AdResult adResult) {
        Log.d(TAG, "onAdCompleted");

        if (_prerollXappDialogFragment != null) {
            _prerollXappDialogFragment.dismissAllowingStateLoss();
            _prerollXappDialogFragment = null;
        }

        playStream(false);
        showPlaying(true);
    }

    @Override
    public void onAdFailed(xappmedia.sdk.model.Error error) {
        Log.d(TAG, "onAdFailed: " + error.getMessage());
    }

    @Override
    public void onAdStarted(Advertisement advertisement) {
        Log.d(TAG, "onAdStarted");
    }

    // PrerollListener methods
    @Override
    public void playAudioPreroll(String audioLink, String companionLink, String confirmationLink, boolean isCompanionImage) {
        if (TextUtils.isEmpty(audioLink)) {
            playNoPreroll();
        } else {
            _isInPreroll = true;
            _prerollAudioLink = audioLink;
            MediaService.playPodcast(getActivity(), Uri.parse(audioLink), "Audio Pre-roll", _currentStream.getImageLink());
        }

        _confirmationLink = confirmationLink;
        if (!TextUtils.isEmpty(companionLink)) {
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
            }

            // As in onAdRequestCompleted, the companion dialog is shown only while resumed, to
            // avoid committing after the state is saved.
            if (isResumed()) {
                final FeatureColors colors = _feature.getColors();
                final int backgroundColor = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
                final int foregroundColor = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
                _prerollDialogFragment = PrerollDialogFragment.newInstance(companionLink, isCompanionImage, backgroundColor, foregroundColor);
                _prerollDialogFragment.setListener(this);
                _prerollDialogFragment.show(getChildFragmentManager(), "preroll");
            } else {
                _prerollDialogFragment = null;
            }

            // Only a companion with no preroll audio gets the 15-second timer. With audio, the
            // dialog closes when the audio's STOPPED broadcast arrives.
            if (!_isInPreroll) {
                _handler.postDelayed(_prerollRunnable, 15 * 1000L);
            }
        }
    }

    @Override
    public void playVideoPreroll(String videoLink, String confirmationLink) {
        // The current audio is stopped before the video activity starts. The result returns
        // through onActivityResult with code 2115.
        MediaService.stop(getActivity());
        _confirmationLink = confirmationLink;
        final Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink), getActivity(), VideoPlayerActivity.class);
        startActivityForResult(videoIntent, 2115);
    }

    /**
     * No confirmation is kept for this kind of preroll. The button link and the external flag are
     * stored for openPrerollLink, which runs when the video returns RESULT_FIRST_USER.
     */
    @Override
    public void playVideoWithLinkPreroll(String videoLink, String buttonLink, String buttonText, boolean openOutsideApp) {
        MediaService.stop(getActivity());
        _confirmationLink = null;
        _prerollButtonLink = buttonLink;
        _isPrerollButtonLinkExternal = openOutsideApp;
        final Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink), getActivity(), VideoPlayerActivity.class).putExtra("com.talvetix.BUTTON_TEXT", buttonText);
        startActivityForResult(videoIntent, 2115);
    }

    @Override
    public void onPrerollDialogClosed() {
        // user closed the preroll dialog
        _handler.removeCallbacks(_prerollRunnable);
        // The flag is set and the work is posted, so it runs after the current message. If
        // something in between clears the flag, as playStream does, the posted code shows stopped
        // instead of starting the stream again.
        _isInPreroll = true;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_isInPreroll) {
                    PrerollManager.confirm(_confirmationLink, _volleyProvider.getRequestQueue());
                    _confirmationLink = null;
                    // Only the reference is cleared, because the dialog has already closed itself.
                    if (_prerollDialogFragment != null) {
                        _prerollDialogFragment = null;
                    }

                    if (_prerollXappDialogFragment != null) {
                        _prerollXappDialogFragment = null;
                    }

                    // While an Xapp ad is still playing, the stream is not started here.
                    // onAdCompleted starts it when the ad ends.
                    if (_xappAdapter == null || !XappAds.getInstance().isAdPlaying()) {
                        playStream(false);
                        showPlaying(true);
                    }
                } else {
                    showStopped();
                }
            }
        });
    }

    // PrerollDialogFragment.PrerollDialogListener
    @Override
    public void onXappAdViewReady(AdView adView) {
        if (_xappAdapter != null && _lastAdvertisement != null) {
            _isInPreroll = true;
            _xappAdapter.playAsInTuner(adView, _lastAdvertisement);
            _lastAdvertisement = null;
        } else {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_prerollXappDialogFragment != null) {
                        _prerollXappDialogFragment.dismiss();
                        _prerollXappDialogFragment = null;
                    }

                    playStream(false);
                    showPlaying(true);
                }
            });
        }
    }

    /**
     * Taps are ignored until the service is bound. A selected button means playing or buffering,
     * so a tap then either skips a running Xapp ad straight to the stream or stops playback. An
     * unselected button starts a stream, with a preroll unless _backFromPreroll is set.
     */
    @OnClick(R.id.audioPlayerPlayButton)
    public void onPlayClick() {
        if (_mediaService != null) {
            if (_playButton.isSelected()) {
                if (_xappAdapter != null && XappAds.getInstance().isAdPlaying()) {
                    _xappAdapter.cancelAd();
                    playStream(false);
                    showPlaying(true);
                } else {
                    MediaService.stop(getActivity());
                    // Passing null makes logStreamEvent check whether the network is metered at
                    // the moment of stopping.
                    logStreamEvent(false, null);
                    showStopped();
                }
            } else {
                playStream();
            }
        }
    }

    @Optional
    @OnClick(R.id.audioPlayerFavoriteButton)
    public void onFavoriteClick(View v) {
        // Works only while a song is known and the player runs. The button's selected state
        // mirrors whether SongManager holds the song as a favorite.
        if (_lastSong != null && _playButton.isSelected()) {
            if (v.isSelected()) {
                _songManager.removeFavorite(_lastSong);
                v.setSelected(false);
            } else {
                _songManager.addFavorite(_lastSong);
                v.setSelected(true);
            }
        }
    }

    @Optional
    @OnClick(R.id.audioPlayerShareButton)
    public void onShareClick() {
        // Share songs only
        if (_lastSong != null && _playButton.isSelected()) {
            String shareText;
            // The stream's alternate share link is used first, and when it is empty the store URL
            // from the share provider is used.
            String shareLink = _currentStream.getAlternateShareLink();

            if (TextUtils.isEmpty(shareLink)) {
                shareLink = _shareProvider.getStoreUrl();
            }

            shareText = getString(R.string.feature_audio_player_share_song_format,
                    _lastSong.getByLine(Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format)),
                    _currentStream.getName()
            );
            _shareProvider.shareItem(new SimpleShareable(shareText, shareLink));
        }
    }

    // ListDialogFragmentListener
    @Override
    public void onListItemSelected(ListDialogFragment dialogFragment, int position) {
        // User clicked a button, set auto-start
        _shouldAutoStart = true;

        selectStream(position);
    }
    
    /**
     * Returns null when there is no Nielsen API or the package info cannot be read. The app info
     * is built from the app name, the version name and the production flag.
     */
    private String generateNielsenAppInfo() {
        // app info string for Nielsen
        String nielsenAppInfo = null;

        if (_nielsenSettings != null) {
            try {
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
                nielsenAppInfo = _nielsenSettings.getAppInfo(getString(R.string.app_name), packageInfo.versionName, getResources().getBoolean(R.bool.settings_is_production));
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }

        return nielsenAppInfo;
    }

    /**
     * Opens the preroll button link according to its kind. mailto links open an email composer,
     * tel links open the dialer, video files open the in-app video player and audio files open any
     * audio player. Other links open outside the app or in an in-app web page. An empty link does
     * nothing.
     */
    private void openPrerollLink() {
        if (!TextUtils.isEmpty(_prerollButtonLink)) {
            Intent clientIntent = null;

            // MailTo fills in the recipient, body, subject and CC fields. The To and CC fields are
            // added only when present.
            if (MailTo.isMailTo(_prerollButtonLink)) {
                final MailTo mailTo = MailTo.parse(_prerollButtonLink);
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                if (mailTo.getTo() != null)
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                if (mailTo.getCc() != null)
                    emailIntent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                // The message/rfc822 type limits the chooser to email apps. Each intent here
                // starts only if some activity resolves it.
                emailIntent.setType("message/rfc822");

                if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
            } else if (_prerollButtonLink.startsWith("tel:")) {
                final Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(_prerollButtonLink));

                if (dialIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(dialIntent);
                }
            } else {
                // guess the content type from the file extension
                final MimeTypeMap map = MimeTypeMap.getSingleton();
                // The MIME type is guessed from the URL's file extension. For example, a link
                // ending in .mp4 maps to a video type and opens in VideoPlayerActivity.
                final String extension = map.getFileExtensionFromUrl(_prerollButtonLink);
                final String type = map.getMimeTypeFromExtension(extension);

                if (type != null) {
                    if (type.startsWith("video/")) {
                        // play in video player
                        clientIntent = new Intent(getActivity(), VideoPlayerActivity.class);
                        clientIntent.setData(Uri.parse(_prerollButtonLink));
                        startActivity(clientIntent);
                        return;
                    }
                    if (type.startsWith("audio/")) {
                        // play in available audio player
                        final Intent audioIntent = new Intent(Intent.ACTION_VIEW);
                        // The type is normalized first because intent matching compares MIME types
                        // by exact string.
                        audioIntent.setDataAndType(Uri.parse(_prerollButtonLink), normalizeMimeType(type));

                        if (audioIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(audioIntent);
                        }
                        return;
                    }
                }

                // Links meant to open outside the app, and any non-http scheme, go to ACTION_VIEW.
                // Locale.US lowercasing lets an HTTP prefix count as http. Other http(s) links
                // open fullscreen in a WebLinkFragment.
                if (_isPrerollButtonLinkExternal || !_prerollButtonLink.toLowerCase(Locale.US).startsWith("http")) {
                    final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_prerollButtonLink));
                    if (viewIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(viewIntent);
                    } else {
                        AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false).show(getChildFragmentManager(), "alert");
                    }
                } else {
                    try {
                        final FeatureColors colors = _feature.getColors();
                        ((FeatureSupportInterface) getActivity()).showFeatureContentFragment(_feature, Feature.DetailDisplayType.FULLSCREEN, WebLinkFragment.newInstance(_prerollButtonLink, colors.getBackground(), colors.getForeground()));
                    } catch (ClassCastException e) {
                        throw new ClassCastException(getActivity().toString() + " must implement " + FeatureSupportInterface.class.getSimpleName());
                    }
                }

            }
        }
    }

    /**
     * Returns without changes when the fragment is detached or its views have been reset.
     * Buffering shows the buffering text with the spinner. Otherwise the song's byline, or the
     * stream's playing text, is shown, but only once a stream is set.
     */
    private void showPlaying(boolean buffering) {
        if (getActivity() != null && _playButton != null) {
            Log.d(TAG, "showPlaying: running");
            _playButton.setSelected(true);

            if (buffering) {
                _displayTextView.setText(R.string.feature_audio_player_buffering);
                _progress.setVisibility(View.VISIBLE);
            } else if (_currentStream != null){
                _displayTextView.setText(_lastSong == null ? _currentStream.getPlayingDisplayText() :  _lastSong.getByLine(Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format)));
                _progress.setVisibility(View.GONE);
            }
        } else {
            Log.d(TAG, "showPlaying: not running");
        }
    }

    /**
     * Does nothing during a preroll. Otherwise it cancels the art lookup, clears the song and the
     * favorite state, and shows the stream's stopped text.
     */
    private void showStopped() {
        if (!_isInPreroll) {
            if (_artworkLinkRequest != null) {
                _artworkLinkRequest.cancel();
            }

            _playButton.setSelected(false);
            _displayTextView.setText(_currentStream.getStoppedDisplayText());
            _progress.setVisibility(View.GONE);
            _lastSong = null;
            if (_favoriteButton != null) {
                _favoriteButton.setSelected(false);
            }
        }
    }

    /**
     * Any earlier art lookup is cancelled first, so a slow reply cannot label a newer song. A null
     * song only refreshes the playing display.
     */
    private void onNewSong(Song song) {
        // Cancel any pending artwork search
        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        if (song == null) {
            showPlaying(false);
        } else if (_currentStream.isHasAlbumArt()) {
            // Search for artwork only if the song has no image link
            if (TextUtils.isEmpty(song.getImageLink())) {
                _artworkLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _volleyProvider.getRequestQueue().add(_artworkLinkRequest);
            } else {
                if (_image != null) {
                    _image.setImageUrl(song.getImageLink(), _volleyProvider.getImageLoader());
                }
                updateLastSong(song);
                sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), song.getImageLink());
            }
        } else {
            // A stream without album art never runs a lookup. The song borrows the stream image,
            // and the broadcast always uses the stream image.
            if (TextUtils.isEmpty(song.getImageLink())) {
                song.setImageLink(_currentStream.getImageLink());
            }

            updateLastSong(song);
            sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), _currentStream.getImageLink());
        }
    }

    private void updateLastSong(Song song) {
        _lastSong = song;
        _displayTextView.setText(buildSongString(song));
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(_songManager.isFavorite(song));
        }
    }

    /**
     * When one part is empty, the other part is shown alone. Triton streams always put the artist
     * first with " - ". For example, artist "A", title "T", delimiter "|" and artist-first give "A
     * | T", but in the small album-art layout they give "A", a line break, then "T".
     */
    private String buildSongString(Song song) {
        final String songArtist = song.getArtistName();
        final String songTitle = song.getTitle();
        String output;
        if (TextUtils.isEmpty(songArtist)) {
            output = songTitle;
        } else if (TextUtils.isEmpty(songTitle)) {
            output = songArtist;
        } else {
            if (_currentStream.isTritonStream()) {
                output = _feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? songArtist + '\n' + songTitle : songArtist + " - " + songTitle;
            } else {
                final String delimiter = _feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? "\n" : " " + _currentStream.getMetadataDelimiter() + " ";
                output = _currentStream.isArtistFirst() ? songArtist + delimiter + songTitle : songTitle + delimiter + songArtist;
            }
        }

        return output;
    }

    /**
     * Saves the chosen stream's id under the same per-feature key that onAttach restores from,
     * then resets the song display and shows the stream's image.
     */
    private void selectStream(int position) {
        _currentStreamIndex = position;
        _currentStream = _feature.getStreams().get(position);
        _sharedPreferences.edit().putInt("com.quavaren.wallaby.LAST_STREAM_" + _feature.getId(), _currentStream.getId()).apply();
        _lastSong = null;
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }

        if (_image != null && !TextUtils.isEmpty(_currentStream.getImageLink())) {
            _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
            _image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        }

        // Plays only when autostart is pending or the player is already running, and never while
        // the Xapp dialog is open. In every other case the new stream is only shown as stopped.
        if (_prerollXappDialogFragment != null || !(_shouldAutoStart || _playButton.isSelected())) {
            // don't play unnecessarily
            showStopped();
        } else {
            playStream();
        }
    }

    /**
     * Honours a pending skip recorded by a playStream(false) call that ran while the service was
     * disconnected.
     */
    private void playStream() {
        playStream(!_backFromPreroll);
    }

    /**
     * Starts the current stream, running its preroll first when one is allowed. The preroll state
     * is cleared at the start so broadcasts from the old audio are no longer treated as a preroll.
     */
    private void playStream(boolean allowPreroll) {
        _isInPreroll = false;
        _prerollAudioLink = null;

        // clear any now playing info
        sendNowPlayingBroadcast(null, null, null);

        // Without a service, the request is kept: autostart is set and _backFromPreroll records
        // whether a preroll was allowed. Once bound, checkMedia calls selectStream, which calls
        // playStream(), and that passes the saved choice on. For example, a video preroll that
        // returns before the service is bound sets the flag, so the stream then starts with no
        // second preroll.
        if (_mediaService == null) {
            // show buffering until the service is connected
            showPlaying(true);
            _shouldAutoStart = true;
            _backFromPreroll = !allowPreroll;
        } else {
            final boolean metered = isNetworkMetered();
            final boolean goodNetwork = !metered && isNetworkFast();

            final Preroll preroll = _currentStream.getPreroll();
            // A preroll runs only when one is allowed and configured, and when it is either not
            // Wi-Fi only or the network is good. The display shows playing while PrerollManager
            // calls one of the preroll callbacks.
            if (!_backFromPreroll && allowPreroll && preroll != null && (!preroll.isWifiOnly() || goodNetwork)) {
                showPlaying(false);
                PrerollManager.doPreroll(preroll, _volleyProvider.getRequestQueue(), this);
            } else {
                _backFromPreroll = false;
                if (_currentStream.isTritonStream()) {
                    final Stream.TritonValues tritonValues = _currentStream.getTritonValues();
                    if (_nielsenAppInfo == null || _nielsenSettings == null) {
                        MediaService.playTritonStream(getActivity(), tritonValues.broadcasterId, tritonValues.appId, tritonValues.stationId, tritonValues.callSign, _currentStream.getId(), _currentStream.getName(), _currentStream.getImageLink(), null);
                    } else {
                        MediaService.playTritonStream(getActivity(), tritonValues.broadcasterId, tritonValues.appId, tritonValues.stationId, tritonValues.callSign, _currentStream.getId(), _currentStream.getName(), _currentStream.getImageLink(), null, _nielsenAppInfo, _nielsenSettings.getMetadata());
                    }
                } else {
                    // pick stream urls based on quality setting and network
                    final String mp3Stream;
                    final String aacStream;
                    final AudioPlayer.StreamQuality quality = AudioPlayer.getStreamQuality(_sharedPreferences);
                    // This is the same choice as in playNoPreroll, written the other way round:
                    // full-quality URLs for HIGH, or for a good network unless the quality is LOW.
                    if (quality == AudioPlayer.StreamQuality.HIGH || (goodNetwork && quality != AudioPlayer.StreamQuality.LOW)) {
                        mp3Stream = _currentStream.getUrl();
                        aacStream = _currentStream.getAacUrl();
                    } else {
                        mp3Stream = TextUtils.isEmpty(_currentStream.getUrlLowBandwidth()) ? _currentStream.getUrl() : _currentStream.getUrlLowBandwidth();
                        aacStream = TextUtils.isEmpty(_currentStream.getAacUrlLowBandwidth()) ? _currentStream.getAacUrl() : _currentStream.getAacUrlLowBandwidth();
                    }

                    final MediaService.PlayStreamCommandBuilder streamCommandBuilder = new MediaService.PlayStreamCommandBuilder(getActivity(), createStreamUri(mp3Stream), _currentStream.getName())
                            .setStreamId(_currentStream.getId())
                            .setImageLink(_currentStream.getImageLink())
                            .setMetadataDelimiter(_currentStream.getMetadataDelimiter(), _currentStream.isArtistFirst())
                            .setLoadAlbumArt(_currentStream.isHasAlbumArt())
                            .setTuneGenieLink(_currentStream.getTuneGenieLink());

                    if (!TextUtils.isEmpty(aacStream)) {
                        streamCommandBuilder.setAdtsStream(createStreamUri(aacStream).toString());
                    }

                    if (_nielsenAppInfo != null && _nielsenSettings != null) {
                        streamCommandBuilder.setNielsenInfo(_nielsenAppInfo, _nielsenSettings.getMetadata());
                    }

                    // This delimiter value turns off metadata capture, so the service sends no
                    // song data for the stream.
                    if ("*NOMETADATA*".equals(_currentStream.getMetadataDelimiter())) {
                        streamCommandBuilder.setCaptureMetadata(false);
                    }

                    streamCommandBuilder.execute();
                }

                logStreamEvent(true, metered);
            }

            // Reached on both the preroll and the direct path, so autostart is used up once a
            // start has been issued.
            _shouldAutoStart = false;
        }
    }

    /**
     * Joins the artist and song with a line break, or uses whichever one is present, or the
     * stream's playing text when both are empty. A missing image falls back to the stream image.
     * The call made with three nulls at the start of playStream therefore announces only the
     * stream.
     */
    private void sendNowPlayingBroadcast(String artist, String song, String imageLink) {
        final String link;
        String nowPlayingString = "";
        String delimiter = "\n";
        final boolean hasArtist = !TextUtils.isEmpty(artist);
        final boolean hasSong = !TextUtils.isEmpty(song);
        if (hasArtist && hasSong) {
            nowPlayingString = artist + delimiter + song;
        } else if (hasArtist) {
            nowPlayingString = artist;
        } else if (hasSong) {
            nowPlayingString = song;
        } else {
            nowPlayingString = _currentStream.getPlayingDisplayText();
        }

        link = TextUtils.isEmpty(imageLink) ? _currentStream.getImageLink() : imageLink;

        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioPlayerFragment.class.getName(), getArguments(), nowPlayingString, _currentStream.getStoppedDisplayText(), link);
    }

    /**
     * Nothing is logged without a stream. A null metered value is looked up now. The label is
     * "Mobile Data" for metered networks and "WiFi" for all others.
     */
    private void logStreamEvent(boolean start, Boolean metered) {
        if (_currentStream != null) {
            final Boolean isMetered = metered == null ? isNetworkMetered() : metered;
            _eventTracker.logEvent(start ? EventTrackerInterface.EventType.STREAM_START : EventTrackerInterface.EventType.STREAM_STOP, _currentStream.getName(), isMetered ? "Mobile Data" : "WiFi");
        }
    }

    /**
     * Needs both the service and the views, so it can run from either onServiceConnected or
     * onStart, whichever happens last. It takes over a stream of this feature that is already
     * playing without restarting it, and otherwise selects the restored index.
     */
    private void checkMedia() {
        if (_mediaService == null || _playButton == null) {
            return;
        }

        if (_mediaService.isPlaying()) {
            final String streamUrl = _mediaService.getOriginalStreamUrl();
            final List<Stream> streams = _feature.getStreams();
            for (int i = 0; i < streams.size(); i++) {
                final Stream stream = streams.get(i);

                // The first stream whose URL variants match the service's original URL is taken,
                // and its song, if any, is shown without a new start.
                if (isMatchingStream(stream, streamUrl)) {
                    _currentStreamIndex = i;
                    _currentStream = stream;
                    _shouldAutoStart = false;
                    showPlaying(_mediaService.isBuffering());
                    if (_image != null && !TextUtils.isEmpty(_currentStream.getImageLink())) {
                        _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
                        _image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                    }

                    final Song song = _mediaService.getSong();
                    if (song != null) {
                        onNewSong(song);
                    }
                    break;
                }
            }

            // When the service plays something that is not one of this feature's streams and no
            // stream is set yet, the restored stream is selected. An already set stream is left as
            // it is.
            if (_currentStream == null) {
                selectStream(_currentStreamIndex);
            }
        } else {
            selectStream(_currentStreamIndex);
        }
    }

    /**
     * Builds one feature button: type 1 opens the stream picker, 2 is the buy button, 3 is mute
     * and 4 is song info. Any other type returns without adding a view. The new button gets a
     * transparent background, the feature colours and a centred square of _buttonSize.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addButton(AudioPlayer.AudioPlayerButton button, FrameLayout parent, FeatureColors colors) {
        final ColorableImageButton icon = new ColorableImageButton(getActivity());
        switch (button.type) {
            case 1:
                switch (button.icon) {
                    case 2:
                        icon.setImageResource(R.drawable.btn_select_stream_2);
                        break;
                    case 3:
                        icon.setImageResource(R.drawable.btn_select_stream_3);
                        break;
                    case 4:
                        icon.setImageResource(R.drawable.btn_select_stream_4);
                        break;
                    case 5:
                        icon.setImageResource(R.drawable.btn_select_stream_5);
                        break;
                    default:
                        icon.setImageResource(R.drawable.btn_select_stream);
                        break;
                }
                icon.setOnClickListener(_selectStreamClickListener);
                icon.setContentDescription(getString(R.string.feature_audio_player_select_stream));
                break;
            case 2:
                icon.setImageResource(R.drawable.btn_buy_song);
                icon.setOnClickListener(_buySongClickListener);
                icon.setContentDescription(getString(R.string.feature_audio_player_buy));
                break;
            case 3:
                icon.setImageResource(R.drawable.btn_mute);
                icon.setOnClickListener(_muteClickListener);
                icon.setContentDescription(getString(R.string.feature_audio_player_mute));
                // The mute button starts selected only when a connected cast device reports mute.
                // Otherwise it starts unselected.
                if (_castManager.isConnected()) {
                    try {
                        icon.setSelected(_castManager.isMute());
                    } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                        Log.e(TAG, "Exception getting cast mute state: " + e.getMessage(), e);
                    }
                }
                break;
            case 4:
                icon.setImageResource(R.drawable.btn_song_info);
                icon.setOnClickListener(_infoClickListener);
                icon.setContentDescription(getString(R.string.feature_audio_player_info));
                break;

            default:
                return; // invalid type, not added, don't error
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground requires API 16
            icon.setBackground(null);
        } else {
            //noinspection deprecation - need set pre-API 16
            icon.setBackgroundDrawable(null);
        }

        icon.setColors(colors);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_buttonSize, _buttonSize, Gravity.CENTER);
        parent.addView(icon, params);
    }

    /**
     * An empty URL gives null, and the play and match code treat null as no stream. On abacast.net
     * hosts with a known advertising id, an L_ID query parameter of GAID: plus the id is appended.
     */
    private Uri createStreamUri(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Uri uri = Uri.parse(url);
        if (_advertisingId != null && uri.getHost().contains("abacast.net")) {
            uri = uri.buildUpon().appendQueryParameter("L_ID", "GAID:" + _advertisingId).build();
        }

        return uri;
    }

    private boolean isCurrentStream(String streamUrl) {
        return _currentStream != null && isMatchingStream(_currentStream, streamUrl);
    }

    /**
     * Triton streams match on the rebuilt Triton URI. Other streams are matched against each of
     * their four URL variants in turn, each passed through createStreamUri so an added L_ID
     * parameter appears on both sides. For example, a service playing the low-bandwidth AAC URL
     * matches at the fourth check.
     */
    private boolean isMatchingStream(Stream stream, String streamUrl) {
        boolean match = true;
        if (stream.isTritonStream()) {
            final Stream.TritonValues tritonValues = stream.getTritonValues();
            final String tritonStreamUrl = MediaService.buildTritonUri(tritonValues.broadcasterId, tritonValues.appId, tritonValues.stationId, tritonValues.callSign, null).toString();
            match = tritonStreamUrl.equals(streamUrl);
        } else {
            Uri uri = createStreamUri(stream.getUrl());
            if (uri == null || !uri.toString().equals(streamUrl)) {
                uri = createStreamUri(stream.getUrlLowBandwidth());
                if (uri == null || !uri.toString().equals(streamUrl)) {
                    uri = createStreamUri(stream.getAacUrl());
                    if (uri == null || !uri.toString().equals(streamUrl)) {
                        uri = createStreamUri(stream.getAacUrlLowBandwidth());
                        if (uri == null || !uri.toString().equals(streamUrl)) {
                            match = false;
                        }
                    }
                }
            }
        }

        return match;
    }

    /**
     * The support-library helper works out the metered state on every API level.
     */
    private boolean isNetworkMetered() {
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    /**
     * No active or connected network counts as slow. Wi-Fi and WiMAX are fast, and so is Ethernet
     * from API 13. A mobile network is fast only for the 3G and newer subtypes listed here, while
     * all other types and subtypes give false.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private boolean isNetworkFast() {
        final NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        boolean fast = false;

        if (networkInfo != null && networkInfo.isConnected()) {
            final int type = networkInfo.getType();

            // No API switch on connection subtypes, so check them by hand
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_ETHERNET) :
                    (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX)) {
                fast = true;
            } else {
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    final int subType = networkInfo.getSubtype();
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            fast = true;
                            break;

                        default:
                            // These subtype constants are checked only on the API levels that
                            // define them: eHRPD and LTE from API 11, HSPA+ from API 13.
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (subType == TelephonyManager.NETWORK_TYPE_EHRPD || subType == TelephonyManager.NETWORK_TYPE_LTE))
                                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && subType == TelephonyManager.NETWORK_TYPE_HSPAP)) {
                                fast = true;
                            }
                    }
                }
            }
        }

        return fast;
    }

    /**
     * From API 16 the platform normalizer is used. Before that the type is trimmed, lowercased and
     * cut at the first semicolon. For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A
     * null type stays null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String normalizeMimeType(String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return Intent.normalizeMimeType(type);
        }

        if (type == null) {
            return null;
        }

        type = type.trim().toLowerCase(Locale.getDefault());
        final int semicolonIndex = type.indexOf(';');

        if (semicolonIndex != -1) {
            type = type.substring(0, semicolonIndex);
        }

        return type;
    }
}
