/*
 * Plays one audio source at a time in a service that is both started and bound, driven by PLAY and
 * STOP intents that the static helpers and PlayStreamCommandBuilder send through startService.
 * play releases any previous player, copies the stream options from the intent into fields, and
 * prepares a new MediaPlayer asynchronously; for remote live streams it also starts a
 * MetadataReader thread. onPrepared then takes audio focus and starts playback. State changes go
 * out as local broadcasts that sendPlayerBroadcast builds from the current fields, and bound
 * clients read the same fields through the getters. Callbacks from a player other than _player are
 * ignored, and releasePlayer tears down the reader, the AppSdk instance and the player together.
 */
package com.quavaren.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.nielsen.app.sdk.AppSdk;
import com.quavaren.volley.QuavaRenVolley;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plays one live stream or podcast at a time with MediaPlayer. Clients start it with the static
 * commands, bind to read its state, and follow its local broadcasts (BUFFERING, PLAYING, PAUSED,
 * STOPPED, NEW_SONG), each of which carries the stream URL as the client built it and the stream
 * type. Song titles of a live stream are read from its ICY metadata.
 */
public class MediaService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = MediaService.class.getSimpleName();

    /**
     * Action and extra keys shared by the command intents and the outgoing broadcasts; listeners
     * read EXTRA_STREAM_URL, EXTRA_STREAM_TYPE and EXTRA_SONG.
     */
    private static final String ACTION_PLAY = "com.quavaren.media.PLAY";
    private static final String ACTION_STOP = "com.quavaren.media.STOP";
    private static final String EXTRA_STREAM_URL = "com.quavaren.media.STREAM_URL";
    private static final String EXTRA_STREAM_TYPE = "com.quavaren.media.STREAM_TYPE";
    private static final String EXTRA_SONG = "com.quavaren.media.SONG";
    private static final String EXTRA_NAME = "com.quavaren.media.NAME";
    private static final String EXTRA_STREAM_ID = "com.quavaren.media.STREAM_ID";
    private static final String EXTRA_IMAGE_LINK = "com.quavaren.media.IMAGE_LINK";
    private static final String EXTRA_ADTS_STREAM = "com.quavaren.media.ADTS_STREAM";
    private static final String EXTRA_DELIMITER = "com.quavaren.media.DELIMITER";
    private static final String EXTRA_ARTIST_FIRST = "com.quavaren.media.ARTIST_FIRST";
    private static final String EXTRA_CAPTURE_METADATA = "com.quavaren.media.CAPTURE_METADATA";
    private static final String EXTRA_LOAD_ALBUM_ART = "com.quavaren.media.LOAD_ALBUM_ART";
    private static final String EXTRA_TUNE_GENIE_LINK = "com.quavaren.media.TUNE_GENIE_LINK";
    private static final String EXTRA_NIELSEN_APP_INFO = "com.quavaren.media.NIELSEN_APP_INFO";
    private static final String EXTRA_NIELSEN_METADATA = "com.quavaren.media.NIELSEN_METADATA";

    public enum StreamType {
        LIVE_STREAM,
        PODCAST,
    }

    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    private final IBinder _binder = new LocalBinder();
    /**
     * MetadataReader posts titles through this main-looper handler, so onStreamTitle and the
     * fields it writes run on the main thread rather than on the reader thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private MediaPlayer _player;
    private AudioManager _audioManager;
    private MetadataReader _metadataReader;
    private AppSdk _nielsen;

    /**
     * Holds the URL before QuavaRenVolley.rewriteUrl, so broadcasts and getOriginalStreamUrl show
     * the URL the intent named. When an ADTS URL was given, this is that URL.
     */
    private String _originalStreamUrl;
    private StreamType _streamType;
    /**
     * _isBuffering stays true from play until onPrepared, and _isPausedForFocus marks a pause that
     * a later focus gain should undo.
     */
    private boolean _isPlaying;
    private boolean _isBuffering;
    private boolean _isPausedForFocus;
    private Song _song;

    /**
     * Per-stream options copied from the play intent; onStreamTitle reads them to build each Song.
     */
    private String _imageLink;
    private String _metadataDelimiter;
    private boolean _isArtistFirst;
    private boolean _isLoadAlbumArt;
    private String _tuneGenieLink;

    /**
     * Builds the command that plays a live stream. Only the URI and the name are needed.
     */
    public static class PlayStreamCommandBuilder {
        private final Context _context;
        private final Intent _intent;

        public PlayStreamCommandBuilder(Context context, Uri streamUri, String name) {
            _context = context;
            // The intent already carries the action, data URI, LIVE_STREAM type and name, so the
            // setters only add extras.
            _intent = createPlayIntent(context, streamUri, StreamType.LIVE_STREAM, name);
        }

        public PlayStreamCommandBuilder setStreamId(int streamId) {
            _intent.putExtra(EXTRA_STREAM_ID, streamId);
            return this;
        }

        public PlayStreamCommandBuilder setImageLink(String imageLink) {
            _intent.putExtra(EXTRA_IMAGE_LINK, imageLink);
            return this;
        }

        /**
         * The metadata "A - T" gives artist A and title T with delimiter "-" and artist first.
         */
        public PlayStreamCommandBuilder setMetadataDelimiter(String delimiter, boolean isArtistFirst) {
            _intent.putExtra(EXTRA_DELIMITER, delimiter);
            _intent.putExtra(EXTRA_ARTIST_FIRST, isArtistFirst);
            return this;
        }

        /**
         * With album art loading (the default), songs come without an image link so that the
         * player looks one up; without it, songs carry the stream image.
         */
        public PlayStreamCommandBuilder setLoadAlbumArt(boolean isLoadAlbumArt) {
            _intent.putExtra(EXTRA_LOAD_ALBUM_ART, isLoadAlbumArt);
            return this;
        }

        public PlayStreamCommandBuilder setTuneGenieLink(String tuneGenieLink) {
            _intent.putExtra(EXTRA_TUNE_GENIE_LINK, tuneGenieLink);
            return this;
        }

        /**
         * An AAC (ADTS) version of the stream, played instead of the main URI.
         */
        public PlayStreamCommandBuilder setAdtsStream(String adtsStreamUrl) {
            _intent.putExtra(EXTRA_ADTS_STREAM, adtsStreamUrl);
            return this;
        }

        public PlayStreamCommandBuilder setNielsenInfo(String appInfo, String metadata) {
            _intent.putExtra(EXTRA_NIELSEN_APP_INFO, appInfo);
            _intent.putExtra(EXTRA_NIELSEN_METADATA, metadata);
            return this;
        }

        public PlayStreamCommandBuilder setCaptureMetadata(boolean isCaptureMetadata) {
            _intent.putExtra(EXTRA_CAPTURE_METADATA, isCaptureMetadata);
            return this;
        }

        public void execute() {
            // Starting the service delivers the intent to onStartCommand, which replaces any
            // current playback.
            _context.startService(_intent);
        }
    }

    private static Intent createPlayIntent(Context context, Uri uri, StreamType type, String name) {
        // The URI goes in as the intent data; play reads it back with getData unless an ADTS URL
        // overrides it.
        return new Intent(ACTION_PLAY, uri, context, MediaService.class)
                .putExtra(EXTRA_STREAM_TYPE, type.name())
                .putExtra(EXTRA_NAME, name);
    }

    /**
     * The live stream URI of a Triton station. Targeting parameters, if any, are added to the
     * query.
     */
    public static Uri buildTritonUri(String broadcasterId, String appId, String stationId, String callSign, Map<String, String> targeting) {
        // The call sign names the .mp3 redirect path, and broadcaster, appid and station are
        // always added. For example, call sign ABCD gives
        // .../livestream-redirect/ABCD.mp3?broadcaster=...&appid=...&station=....
        final Uri.Builder builder = Uri.parse("http://playerservices.streamtheworld.com/api/livestream-redirect/" + callSign + ".mp3").buildUpon()
                .appendQueryParameter("broadcaster", broadcasterId)
                .appendQueryParameter("appid", appId)
                .appendQueryParameter("station", stationId);
        if (targeting != null) {
            for (Map.Entry<String, String> entry : targeting.entrySet()) {
                // Targeting entries follow in map iteration order, and a key equal to a fixed
                // parameter is appended a second time rather than replacing it.
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    public static void playTritonStream(Context context, String broadcasterId, String appId, String stationId, String callSign, int streamId, String name, String imageLink, Map<String, String> targeting) {
        // The short overload passes null app info and metadata, so play keeps no AppSdk instance.
        playTritonStream(context, broadcasterId, appId, stationId, callSign, streamId, name, imageLink, targeting, null, null);
    }

    /**
     * Triton metadata reads "Artist - Title".
     */
    public static void playTritonStream(Context context, String broadcasterId, String appId, String stationId, String callSign, int streamId, String name, String imageLink, Map<String, String> targeting, String nielsenAppInfo, String nielsenMetadata) {
        // The capture-metadata and album-art extras are not set, so play uses its default of true
        // for both.
        new PlayStreamCommandBuilder(context, buildTritonUri(broadcasterId, appId, stationId, callSign, targeting), name)
                .setStreamId(streamId)
                .setImageLink(imageLink)
                .setMetadataDelimiter("-", true)
                .setNielsenInfo(nielsenAppInfo, nielsenMetadata)
                .execute();
    }

    public static void playPodcast(Context context, Uri uri, String title) {
        playPodcast(context, uri, title, null);
    }

    public static void playPodcast(Context context, Uri uri, String title, String imageLink) {
        // Podcasts get no delimiter or capture extras, and play starts no MetadataReader for
        // PODCAST.
        context.startService(createPlayIntent(context, uri, StreamType.PODCAST, title).putExtra(EXTRA_IMAGE_LINK, imageLink));
    }

    public static void stop(Context context) {
        // The stop intent has no data; onStartCommand routes it to stopPlayback, which broadcasts
        // STOPPED only if a player existed.
        context.startService(new Intent(ACTION_STOP, null, context, MediaService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here because onPrepared and releasePlayer use it to take and give up focus.
        _audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. START_NOT_STICKY keeps the system from recreating the service
        // after it is killed, so playback does not resume by itself.
        if (intent != null) {
            if (ACTION_PLAY.equals(intent.getAction())) {
                play(intent);
            } else if (ACTION_STOP.equals(intent.getAction())) {
                stopPlayback();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Destroying the service also broadcasts STOPPED if something was playing.
        stopPlayback();
        super.onDestroy();
    }

    public boolean isPlaying() {
        return _isPlaying;
    }

    public boolean isBuffering() {
        return _isBuffering;
    }

    public String getOriginalStreamUrl() {
        return _originalStreamUrl;
    }

    public Song getSong() {
        return _song;
    }

    public StreamType getStreamType() {
        return _streamType;
    }

    /**
     * Replaces what is playing without a STOPPED broadcast: listeners take STOPPED as the end of
     * what they started (a preroll's end, say), not as a switch.
     */
    private void play(Intent intent) {
        // Clearing the old player first also cancels its MetadataReader and AppSdk instance, so no
        // titles from the old stream reach the new one.
        releasePlayer();

        final String adtsStream = intent.getStringExtra(EXTRA_ADTS_STREAM);
        // A non-empty ADTS URL replaces the intent data entirely, and that replacement becomes
        // _originalStreamUrl.
        final Uri uri = TextUtils.isEmpty(adtsStream) ? intent.getData() : Uri.parse(adtsStream);
        _originalStreamUrl = uri.toString();
        // valueOf throws if the type extra is missing or unknown; createPlayIntent sets it from a
        // StreamType name for every play intent built here.
        _streamType = StreamType.valueOf(intent.getStringExtra(EXTRA_STREAM_TYPE));
        _imageLink = intent.getStringExtra(EXTRA_IMAGE_LINK);
        _metadataDelimiter = intent.getStringExtra(EXTRA_DELIMITER);
        // Both flags default to true when the builder did not set them.
        _isArtistFirst = intent.getBooleanExtra(EXTRA_ARTIST_FIRST, true);
        _isLoadAlbumArt = intent.getBooleanExtra(EXTRA_LOAD_ALBUM_ART, true);
        _tuneGenieLink = intent.getStringExtra(EXTRA_TUNE_GENIE_LINK);
        // Set before prepareAsync so that a bound client sees playing and buffering until
        // onPrepared clears buffering.
        _isPlaying = true;
        _isBuffering = true;
        Log.i(TAG, "Playing " + intent.getStringExtra(EXTRA_NAME) + " (stream " + intent.getIntExtra(EXTRA_STREAM_ID, 0) + "): " + _originalStreamUrl);

        // Only http and https sources go through rewriteUrl and may get a metadata reader. Other
        // URIs, such as content or file URIs, use setDataSource with the context.
        final boolean isRemote = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        final String playUrl = isRemote ? QuavaRenVolley.rewriteUrl(this, _originalStreamUrl) : null;
        _player = new MediaPlayer();
        _player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        _player.setOnPreparedListener(this);
        _player.setOnCompletionListener(this);
        _player.setOnErrorListener(this);
        try {
            if (isRemote) {
                _player.setDataSource(playUrl);
            } else {
                _player.setDataSource(this, uri);
            }
            _player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot play " + _originalStreamUrl, e);
            stopPlayback();
            return;
        }
        sendPlayerBroadcast("com.quavaren.media.BUFFERING");

        final String nielsenAppInfo = intent.getStringExtra(EXTRA_NIELSEN_APP_INFO);
        // Without app info, or when getInstance returns null, no AppSdk instance is kept, and
        // releasePlayer has nothing to stop.
        if (nielsenAppInfo != null) {
            _nielsen = AppSdk.getInstance(this, nielsenAppInfo, null);
            if (_nielsen != null) {
                _nielsen.loadMetadata(intent.getStringExtra(EXTRA_NIELSEN_METADATA));
            }
        }

        // Titles are read only for remote live streams whose capture flag is not turned off. The
        // reader opens the rewritten URL, the same one the player uses.
        if (isRemote && _streamType == StreamType.LIVE_STREAM && intent.getBooleanExtra(EXTRA_CAPTURE_METADATA, true)) {
            _metadataReader = new MetadataReader(playUrl);
            _metadataReader.start();
        }
    }

    /**
     * Releases the player and tells listeners that the stream stopped. Does nothing when idle.
     */
    private void stopPlayback() {
        if (releasePlayer()) {
            sendPlayerBroadcast("com.quavaren.media.STOPPED");
        }
    }

    /**
     * Returns whether there was a player to release.
     */
    private boolean releasePlayer() {
        // The reader is cancelled before the player goes, so posts it already queued see
        // _isCancelled and drop their titles.
        if (_metadataReader != null) {
            _metadataReader.cancel();
            _metadataReader = null;
        }
        if (_nielsen != null) {
            _nielsen.stop();
            _nielsen = null;
        }
        if (_player != null) {
            _player.release();
            _player = null;
            // Focus is abandoned only when a player existed, matching onPrepared, which requests
            // it for that player.
            _audioManager.abandonAudioFocus(this);
            _isPlaying = false;
            _isBuffering = false;
            _isPausedForFocus = false;
            // Clearing _song here means the STOPPED broadcast that stopPlayback sends afterwards
            // carries a null song.
            _song = null;
            return true;
        }
        return false;
    }

    private void sendPlayerBroadcast(String action) {
        // _streamType.name() needs the type set; play sets it before its first broadcast.
        // EXTRA_SONG carries the Parcelable Song or null.
        final Intent intent = new Intent(action)
                .putExtra(EXTRA_STREAM_URL, _originalStreamUrl)
                .putExtra(EXTRA_STREAM_TYPE, _streamType.name())
                .putExtra(EXTRA_SONG, _song);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that has since been released and replaced fails this check and
        // is ignored.
        if (mp == _player) {
            _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mp.start();
            _isBuffering = false;
            sendPlayerBroadcast("com.quavaren.media.PLAYING");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == _player) {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so it does not call onCompletion
        // as well.
        Log.e(TAG, "Player error " + what + "/" + extra + " on " + _originalStreamUrl);
        if (mp == _player) {
            stopPlayback();
        }
        return true;
    }

    /**
     * A short loss of focus pauses the player until focus comes back; a lasting loss stops it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes while buffering are ignored, so a loss before onPrepared does not pause a
        // player that has not started.
        if (_player == null || _isBuffering) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopPlayback();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            _player.pause();
            _isPausedForFocus = true;
            sendPlayerBroadcast("com.quavaren.media.PAUSED");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && _isPausedForFocus) {
            _player.start();
            _isPausedForFocus = false;
            sendPlayerBroadcast("com.quavaren.media.PLAYING");
        }
    }

    /**
     * Splits a StreamTitle at the stream's delimiter into artist and title. Without the delimiter
     * the whole text is the title.
     */
    private void onStreamTitle(String streamTitle) {
        String artist = null;
        // With delimiter "-" and artist first, " A - T " gives artist "A" and title "T". The first
        // occurrence is used, so "A - B - C" gives artist "A" and title "B - C".
        String title = streamTitle.trim();
        final int index = TextUtils.isEmpty(_metadataDelimiter) ? -1 : streamTitle.indexOf(_metadataDelimiter);
        if (index >= 0) {
            final String first = streamTitle.substring(0, index).trim();
            final String second = streamTitle.substring(index + _metadataDelimiter.length()).trim();
            artist = _isArtistFirst ? first : second;
            title = _isArtistFirst ? second : first;
        }
        String infoLink = null;
        if (!TextUtils.isEmpty(_tuneGenieLink)) {
            // Artist and title are added as query parameters to the configured link, which becomes
            // the song's info link.
            infoLink = Uri.parse(_tuneGenieLink).buildUpon().appendQueryParameter("artist", artist).appendQueryParameter("title", title).build().toString();
        }
        // The played-at time is when the title reached the main thread, not a time taken from the
        // stream.
        _song = new Song(artist, title, _isLoadAlbumArt ? null : _imageLink, infoLink, System.currentTimeMillis());
        sendPlayerBroadcast("com.quavaren.media.NEW_SONG");
    }

    /**
     * Reads the stream a second time with "Icy-MetaData: 1" and hands each new StreamTitle to the
     * main thread.
     */
    private class MetadataReader extends Thread {
        private final String _url;
        private volatile boolean _isCancelled;
        /**
         * Volatile so that cancel, called on the main thread, can see and disconnect the
         * connection the reader thread opened, ending a blocked read.
         */
        private volatile HttpURLConnection _connection;

        MetadataReader(String url) {
            _url = url;
        }

        void cancel() {
            _isCancelled = true;
            final HttpURLConnection connection = _connection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                // openConnection does not connect yet; the header must be set before
                // getHeaderFieldInt, which sends the request.
                _connection = (HttpURLConnection) new URL(_url).openConnection();
                _connection.setRequestProperty("Icy-MetaData", "1");
                // icy-metaint is the number of audio bytes between metadata blocks; a missing or
                // zero value ends the reader at once.
                final int metaInterval = _connection.getHeaderFieldInt("icy-metaint", 0);
                if (metaInterval <= 0) {
                    return;
                }
                final DataInputStream in = new DataInputStream(_connection.getInputStream());
                String lastTitle = null;
                while (!_isCancelled) {
                    skipFully(in, metaInterval);
                    // The length byte counts units of 16, so a block holds 0 to 4080 bytes; a byte
                    // of 2 means a 32-byte block.
                    final int length = in.readUnsignedByte() * 16;
                    // A zero length means no metadata this time, so the loop goes straight on to
                    // skip the next interval.
                    if (length == 0) {
                        continue;
                    }
                    final byte[] block = new byte[length];
                    in.readFully(block);
                    final String title = parseStreamTitle(new String(block, "UTF-8"));
                    // A title repeated in later blocks is posted only once, because lastTitle
                    // keeps the last one sent.
                    if (title != null && !title.equals(lastTitle)) {
                        lastTitle = title;
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread because cancel may run between
                                // the post and this run.
                                if (!_isCancelled) {
                                    onStreamTitle(title);
                                }
                            }
                        });
                    }
                }
            } catch (IOException e) {
                // Any IOException ends the thread with a debug log, including the one caused by
                // cancel disconnecting.
                Log.d(TAG, "Metadata ended: " + e.getMessage());
            } finally {
                if (_connection != null) {
                    _connection.disconnect();
                }
            }
        }

        private void skipFully(InputStream in, int count) throws IOException {
            while (count > 0) {
                // skip may return 0 without the stream having ended. Reading one byte then tells
                // the end of the stream apart from a slow stream and still makes progress.
                final long skipped = in.skip(count);
                if (skipped > 0) {
                    count -= skipped;
                } else if (in.read() < 0) {
                    throw new IOException("end of stream");
                } else {
                    count--;
                }
            }
        }
    }

    /**
     * "StreamTitle='Artist - Title';StreamUrl='';" gives "Artist - Title".
     */
    static String parseStreamTitle(String metadata) {
        // 13 is the length of "StreamTitle='", so "StreamTitle='A - B';StreamUrl='';" gives "A -
        // B". A value with no closing "';" runs to the end of the block, and a blank value gives
        // null.
        final int start = metadata.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        final int end = metadata.indexOf("';", start + 13);
        final String title = end < 0 ? metadata.substring(start + 13) : metadata.substring(start + 13, end);
        return title.trim().isEmpty() ? null : title;
    }
}
