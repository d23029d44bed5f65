/*
 * Drives the home screen's AudioPlayerFragment through MainActivity. Each test launches the
 * activity, finds the player's view, clicks its buttons, and then waits until the view and the
 * MediaServiceHost's service show the expected stream. The expected titles are read from song
 * files beside the stub server's default station, so a wait accepts any line of a mount's list
 * rather than one fixed song. A fresh MediaServiceHost is made before every test. Helpers read the
 * shown text, read the requested image URL by reflection, and pick a stream from the player's
 * dialog.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.media.MediaServiceHost;
import com.quavaren.media.Song;
import com.quavaren.stub.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The live player on the home screen, playing the sample station's streams from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerFragmentTest {
    /**
     * JUnit applies this rule around every test in the class.
     */
    @Rule
    public StubRule stub = new StubRule();

    /**
     * Made anew before each test; tests read its service field to see what the media service is
     * playing and whether it plays.
     */
    private MediaServiceHost _host;

    @Before
    public void setUp() {
        _host = new MediaServiceHost();
    }

    /**
     * Reads every line of the mount's song file under the default station, so mount "live" reads
     * stream.urban96.test/live.songs. A missing file makes readAllLines throw, which fails the
     * calling test.
     */
    static List<String> songs(String mount) throws Exception {
        return Files.readAllLines(new File(StubServer.defaultStation(), "stream.urban96.test/" + mount + ".songs").toPath());
    }

    /**
     * Scans the content fragment's child fragments and returns the view of the first
     * AudioPlayerFragment. If there is none, it fails the test with an AssertionError.
     */
    static View player(MainActivity activity) {
        for (Fragment fragment : MainActivityTest.content(activity).getChildFragmentManager().getFragments()) {
            if (fragment instanceof AudioPlayerFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no player");
    }

    private static String text(View player) {
        return ((TextView) player.findViewById(R.id.audioPlayerTextView)).getText().toString();
    }

    /**
     * NetworkImageView keeps the URL last set on it in its private mUrl field, and reading that
     * field shows which image was asked for. A reflective failure becomes an AssertionError, so
     * callers and lambdas need no checked exception.
     */
    private static String imageUrl(View player) {
        try {
            Field url = NetworkImageView.class.getDeclaredField("mUrl");
            url.setAccessible(true);
            return (String) url.get(player.findViewById(R.id.audioPlayerImage));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the player shows one of the mount's songs. */
    private void waitForSong(View player, String mount) throws Exception {
        // The list is read once, before the wait, so each check only compares the current text
        // against it.
        List<String> songs = songs(mount);
        StubRule.waitFor(() -> {
            // deliver is called on every check before comparing, and the condition holds as soon
            // as the text equals any line of the list.
            _host.deliver();
            return songs.contains(text(player));
        });
    }

    /**
     * Clicks the first child of the audioPlayerButton2 group and waits for the dialog it opens,
     * then clicks the item at index. The tests below use index 2 for the talk stream and index 1
     * for classics.
     */
    private void chooseStream(View player, int index) {
        ((ViewGroup) player.findViewById(R.id.audioPlayerButton2)).getChildAt(0).performClick();
        StubRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void playShowsSongAndAlbumArtThenStops() throws Exception {
        View player = player(MainActivityTest.launch());
        // Before play, the text shows the station name with a prompt.
        assertEquals("Urban 96 FM: tap play", text(player));

        player.findViewById(R.id.audioPlayerPlayButton).performClick();
        waitForSong(player, "live");
        assertTrue(_host.service.isPlaying());
        // The text has the form "artist - title", so part 0 is the artist.
        String artist = text(player).split(" - ")[0];
        // The cover URL uses the lower-cased artist with spaces turned into dashes, so an artist
        // "Big Sam" would give covers/big-sam.png.
        StubRule.waitFor(() -> ("http://images.urban96.test/covers/" + artist.toLowerCase().replace(' ', '-') + ".png")
                .equals(imageUrl(player)));

        // A second click on the same button stops playback. The text goes back to the prompt and
        // the button is no longer selected.
        player.findViewById(R.id.audioPlayerPlayButton).performClick();
        StubRule.waitFor(() -> !_host.deliver().service.isPlaying());
        assertEquals("Urban 96 FM: tap play", text(player));
        assertFalse(player.findViewById(R.id.audioPlayerPlayButton).isSelected());
    }

    @Test
    public void firstChoiceInStreamDialogStartsStreamWhenNoAd() throws Exception {
        View player = player(MainActivityTest.launch());

        // Choosing item 2 while nothing plays starts the talk stream at once, with no preroll
        // before it.
        chooseStream(player, 2);
        waitForSong(player, "urban96talk");
        // The expected URL comes from MediaService.buildTritonUri with the same station arguments
        // and null as the last one.
        assertEquals(MediaService.buildTritonUri("urban96", "urban96-app", "96096", "URBAN96TALK", null).toString(),
                _host.service.getOriginalStreamUrl());
        assertEquals(MediaService.StreamType.LIVE_STREAM, _host.service.getStreamType());
    }

    @Test
    public void switchingStreamPlaysItsAudioPrerollFirst() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        View player = player(activity);
        player.findViewById(R.id.audioPlayerPlayButton).performClick();
        waitForSong(player, "live");

        // Switching to item 1 while live plays runs an audio preroll first. The service then
        // reports PODCAST type and the ad's wav URL, and a child fragment tagged "preroll" exists.
        chooseStream(player, 1);
        StubRule.waitFor(() -> _host.deliver().service.getStreamType() == MediaService.StreamType.PODCAST);
        assertEquals("http://ads.urban96.test/preroll/spot.wav", _host.service.getOriginalStreamUrl());
        Fragment playerFragment = MainActivityTest.content(activity).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AudioPlayerFragment).findFirst().get();
        assertNotNull(playerFragment.getChildFragmentManager().findFragmentByTag("preroll"));

        // Moving the main looper three seconds ahead lets the preroll end, so the classics stream
        // starts and the play button is selected again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForSong(player, "classics");
        assertEquals("http://stream.urban96.test/classics.mp3", _host.service.getOriginalStreamUrl());
        assertTrue(player.findViewById(R.id.audioPlayerPlayButton).isSelected());
    }

    @Test
    public void favouriteAndShareTheSong() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        View player = player(activity);
        player.findViewById(R.id.audioPlayerPlayButton).performClick();
        waitForSong(player, "live");
        // Artist and title are used to build a Song, with null and 0 for its other arguments, to
        // ask SongManager whether it is a favourite.
        String[] song = text(player).split(" - ");
        StubRule.waitFor(() -> imageUrl(player).contains("covers"));

        View favorite = player.findViewById(R.id.audioPlayerFavoriteButton);
        favorite.performClick();
        assertTrue(favorite.isSelected());
        assertTrue(SongManager.getInstance(activity).isFavorite(new Song(song[0], song[1], null, null, 0)));
        StubRule.waitFor(() -> true);
        favorite.performClick();
        assertFalse(SongManager.getInstance(activity).isFavorite(new Song(song[0], song[1], null, null, 0)));

        StubRule.waitFor(() -> true);
        player.findViewById(R.id.audioPlayerShareButton).performClick();
        StubRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The Twitter item is found by its index among the dialog's items. Clicking it starts an
        // activity whose data URI carries the text and the link as query parameters.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf("Twitter"));
        Uri tweet = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("I'm listening to " + song[1] + " by " + song[0] + " on Urban 96 FM", tweet.getQueryParameter("text"));
        assertEquals("http://www.urban96.test/listen", tweet.getQueryParameter("url"));
    }

    @Test
    public void broadcastBeforeAStreamIsSelectedLeavesPlayerAlone() {
        // With MediaService declared unbindable the player cannot bind to it. A podcast started
        // through MediaService.playPodcast then plays while the player's text stays empty.
        shadowOf((Application) StubRule.context()).declareComponentUnbindable(new ComponentName(StubRule.context(), MediaService.class));
        View player = player(MainActivityTest.launch());

        MediaService.playPodcast(StubRule.context(), Uri.parse("http://media.urban96.test/example.wav"), "Example");
        StubRule.waitFor(() -> _host.deliver().service.isPlaying());
        assertEquals("", text(player));
    }
}
