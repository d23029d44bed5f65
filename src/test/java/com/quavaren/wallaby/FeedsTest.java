/*
 * Opens each feed feature of the sample station, either through MainActivity's menu or by
 * selecting the Feature directly. Each test waits for the content from the stub server, then
 * checks rows and the intent that a tap starts. openList waits until the content is a ListFragment
 * for the given feature id holding the expected number of items, and tap clicks a row and returns
 * the next started intent. Some tests point the server override setting at an unreachable address
 * to check cached items, errors and recovery. Others add Instagram and SportsTicker requests
 * straight to the activity's request queue, and the MediaServiceHost made before each test lets
 * podcast and SoundCloud playback be checked.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.quavaren.media.MediaServiceHost;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.InstagramItem;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Instagram;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.SportsTicker;
import com.talvetix.activity.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The feed features, each from the menu of the sample station: lists from the stub server and a tap on an item.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    @Rule
    public StubRule stub = new StubRule();

    /**
     * Tests read the service's state through it, calling deliver before each check.
     */
    private MediaServiceHost _media;

    @Before
    public void startMediaService() {
        _media = new MediaServiceHost();
    }

    /** Waits for the list of the feature (by id) to show count items. */
    private static ListView openList(MainActivity activity, int featureId, int count) {
        // All four conditions are needed, because the content may still be another fragment, a
        // list for another feature, a list without an adapter, or a list still loading.
        StubRule.waitFor(() -> MainActivityTest.content(activity) instanceof ListFragment
                && ((Feature) MainActivityTest.content(activity).getArguments().getParcelable("com.quavaren.wallaby.FEATURE")).getId() == featureId
                && ((ListFragment) MainActivityTest.content(activity)).getListAdapter() != null
                && ((ListFragment) MainActivityTest.content(activity)).getListAdapter().getCount() == count);
        return ((ListFragment) MainActivityTest.content(activity)).getListView();
    }

    private static ListView choose(MainActivity activity, String entry, int featureId, int count) {
        MainActivityTest.choose(activity, entry);
        return openList(activity, featureId, count);
    }

    /**
     * Takes the first feature of the type; if the config has none, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static Feature feature(MainActivity activity, Feature.FeatureType type) {
        return activity.getFeaturesOfType(type).get(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row view fresh for the click and returns what Robolectric recorded as the next
     * started activity, which is null if the tap started none.
     */
    private static Intent tap(MainActivity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        StubRule.waitFor(() -> true);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newsListsNewestFirstAndOpensLink() {
        MainActivity activity = MainActivityTest.launch();
        // News is feature 6 with four items, and row 0 holds the newest story.
        ListView list = choose(activity, "News", 6, 4);
        View row = list.getAdapter().getView(0, null, list);

        assertEquals("New studio opens downtown", text(row, R.id.rssItemTitle));
        // The date line ends with " - " followed by the author.
        assertTrue(text(row, R.id.rssItemDate).endsWith(" - Dana Cole"));
        Intent intent = tap(activity, list, 1);
        assertEquals(FragmentContainerActivity.class.getName(), intent.getComponent().getClassName());
        // The link is matched in the extras' string form, since it sits inside the bundle under
        // keys the test does not name.
        assertTrue(intent.getExtras().toString().contains("http://www.urban96.test/news/summer-jam.html"));
    }

    @Test
    public void videoPlaysInVideoPlayer() {
        MainActivity activity = MainActivityTest.launch();
        // Videos is feature 7 with two items. A tap starts VideoPlayerActivity with the video URL
        // as its data.
        Intent intent = tap(activity, choose(activity, "Videos", 7, 2), 0);

        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://media.urban96.test/videos/summer-jam.mp4", intent.getDataString());
    }

    @Test
    public void xmlFeedListsEventsAndOpensOne() {
        MainActivity activity = MainActivityTest.launch();
        ListView list = choose(activity, "Events", 9, 2);

        assertEquals("Riverside Park", text(list.getAdapter().getView(0, null, list), R.id.rssItemSubtitle));
        assertTrue(tap(activity, list, 1).getExtras().toString().contains("http://www.urban96.test/events/open-mic.html"));
    }

    @Test
    public void podcastEpisodePlaysAndMovesOn() {
        // Auto play is on before launch, so the podcast activity starts playing without a tap on
        // play.
        StubRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", true).commit();
        MainActivity activity = MainActivityTest.launch();
        Intent intent = tap(activity, choose(activity, "Podcasts", 8, 3), 0);
        AudioFeedActivity player = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup().get();
        TextView title = player.findViewById(R.id.audioFeedPlayerTitle);
        // Waits until the service plays and no longer buffers; the first row is episode 3.
        StubRule.waitFor(() -> _media.deliver().service.isPlaying() && !_media.service.isBuffering());

        assertEquals("http://media.urban96.test/podcasts/episode3.wav", _media.service.getOriginalStreamUrl());
        assertEquals("Episode 3: Summer Jam preview", title.getText().toString());
        // Next moves from episode 3 to episode 2.
        player.findViewById(R.id.audioFeedPlayerNextButton).performClick();
        StubRule.waitFor(() -> _media.deliver().service.getOriginalStreamUrl().endsWith("episode2.wav"));

        // the episode plays to its end: the next one starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After episode 2 comes episode 1. Its title is shown and the play button stays selected.
        StubRule.waitFor(() -> _media.deliver().service.getOriginalStreamUrl().endsWith("episode1.wav"));
        assertEquals("Episode 1: Hello Urban 96", title.getText().toString());
        assertTrue(player.findViewById(R.id.audioFeedPlayerPlayButton).isSelected());
    }

    /**
     * The qualifiers fix the screen width, height and density for this test.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void podcastStripShowsTheSelectedEpisode() {
        MainActivity activity = MainActivityTest.launch();
        AudioFeedActivity player = Robolectric.buildActivity(AudioFeedActivity.class, tap(activity, choose(activity, "Podcasts", 8, 3), 0)).setup().get();
        RecyclerView strip = player.findViewById(R.id.audioFullScroller);
        StubRule.waitFor(() -> strip.getChildCount() > 0);
        // The episode tapped at position 0 is the first fully visible item of the strip.
        assertEquals(0, ((LinearLayoutManager) strip.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // the strip's view made again (as when back from the back stack) shows the episodes too
        FragmentManager fragments = player.getSupportFragmentManager();
        Fragment scroller = fragments.findFragmentById(R.id.AudioFeedActivityScrollerContainer);
        // commitNow runs each step at once, so detaching and attaching rebuild the scroller's view
        // before the count is read.
        fragments.beginTransaction().detach(scroller).commitNow();
        fragments.beginTransaction().attach(scroller).commitNow();
        assertEquals(3, ((RecyclerView) player.findViewById(R.id.audioFullScroller)).getAdapter().getItemCount());
    }

    @Test
    public void scheduleShowsOnNowAndKeepsFavorite() {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Schedule");
        // The expected show depends on the day and on whether the hour is before noon. A Sunday
        // afternoon expects Sunday Chill, and a weekday morning expects The Morning Mix.
        Calendar now = Calendar.getInstance();
        String day = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        boolean morning = now.get(Calendar.HOUR_OF_DAY) < 12;
        String expected = day.equals("Saturday") || day.equals("Sunday")
                ? (morning ? "Weekend Party" : day.equals("Sunday") ? "Sunday Chill" : "Saturday Countdown")
                : (morning ? "The Morning Mix" : "Afternoon Drive");
        View view = MainActivityTest.content(activity).getView();
        StubRule.waitFor(() -> text(view, R.id.timeItemTitle).length() > 0);

        assertEquals(expected, text(view, R.id.timeItemTitle));
        assertTrue(text(view, R.id.timeItemDate).startsWith(day + " 12:00 " + (morning ? "AM" : "PM")));
        View favorite = view.findViewById(R.id.timeItemFavoriteButton);
        assertFalse(favorite.isSelected());
        favorite.performClick();
        assertTrue(favorite.isSelected());
        // The favourite is saved in the settings preferences under the key ending .11, and the
        // value holds the lower-cased day followed by a dash.
        assertTrue(activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("com.quavaren.wallaby.FAVORITES.11", "").contains(day.toLowerCase(Locale.US) + "-"));
    }

    @Test
    public void sportsScoresShowStatesAndMappedSports() {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Scores");
        LinearLayout list = MainActivityTest.content(activity).getView().findViewById(R.id.sportsTickerList);
        // The rows are direct children of a LinearLayout, and the wait is for exactly three games.
        StubRule.waitFor(() -> list.getChildCount() == 3);

        assertEquals("Basketball", text(list.getChildAt(0), R.id.sportsScoreSport));
        assertEquals("Final", text(list.getChildAt(0), R.id.sportsScoreStatus));
        // A finished game colours the home text, compared here as an ARGB int.
        assertEquals(0xFF2E7D32, ((TextView) list.getChildAt(0).findViewById(R.id.sportsScoreHome)).getCurrentTextColor());
        assertEquals("Football", text(list.getChildAt(1), R.id.sportsScoreSport));
        // A game not yet played shows its start time and an empty score.
        assertEquals("Sep 8 7:20 PM", text(list.getChildAt(1), R.id.sportsScoreStatus));
        assertEquals("", text(list.getChildAt(1), R.id.sportsScoreHomeScore));
        // The first two sports show mapped names while MLB shows as given, and the home name
        // appears in capitals.
        assertEquals("MLB", text(list.getChildAt(2), R.id.sportsScoreSport));
        assertEquals("CHICAGO CUBS", text(list.getChildAt(2), R.id.sportsScoreHome));
    }

    @Test
    public void instagramMergesTagsAndUsersAndOpensMedia() {
        MainActivity activity = MainActivityTest.launch();
        // Instagram and SoundCloud are selected through their Feature rather than the menu, so
        // openList is given their ids, 503 and 504.
        feature(activity, Feature.FeatureType.INSTAGRAM).onSelected(activity, activity);
        ListView list = openList(activity, 503, 5);

        assertEquals("Morning Mix crew", text(list.getAdapter().getView(0, null, list), R.id.instagramItemCaption));
        // Item 1 is a video and opens the video player. Item 2 is an image and opens the
        // fullscreen container with the image URL.
        assertEquals(VideoPlayerActivity.class.getName(), tap(activity, list, 1).getComponent().getClassName());
        Intent image = tap(activity, list, 2);
        assertEquals(FullscreenFragmentContainerActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getExtras().toString().contains("http://images.urban96.test/station.png"));
    }

    @Test
    public void soundCloudListsTracksAndPlaysOne() {
        MainActivity activity = MainActivityTest.launch();
        feature(activity, Feature.FeatureType.SOUNDCLOUD).onSelected(activity, activity);
        ListView list = openList(activity, 504, 2);
        View root = MainActivityTest.content(activity).getView();

        assertEquals("Urban 96: 2 tracks", text(root, R.id.soundCloudSetInfo));
        tap(activity, list, 1);
        // Tapping row 1 plays the track through the media service, using the track's stream URL
        // with a client_id parameter.
        StubRule.waitFor(() -> _media.deliver().service.getOriginalStreamUrl() != null);
        assertEquals("https://api.soundcloud.com/tracks/9602/stream?client_id=urban96-sc", _media.service.getOriginalStreamUrl());
        assertEquals("Summer Jam teaser", text(root, R.id.soundCloudPlayerTitle));
    }

    @Test
    public void twitterShowsTheAccountTimeline() {
        MainActivity activity = MainActivityTest.launch();
        feature(activity, Feature.FeatureType.TWITTER_POSTS).onSelected(activity, activity);
        // Twitter opens a WebLinkFragment whose arguments hold the account's timeline URL.
        StubRule.waitFor(() -> MainActivityTest.content(activity) instanceof WebLinkFragment);

        assertTrue(MainActivityTest.content(activity).getArguments().toString().contains("https://twitter.com/urban96"));
    }

    @Test
    public void failedFeedShowsCachedItemsOrError() {
        MainActivity activity = MainActivityTest.launch();
        choose(activity, "News", 6, 4);
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.SERVER_OVERRIDE", "http://127.0.0.1:1").commit();

        // A second feed feature, id 906, on the same news.xml URL still gets four items while the
        // server fails, so they come from the earlier load of that URL.
        RssFeed copy = RssFeed.newRssFeed(906, "News copy", Feature.DisplayType.MENU_ITEM, null, 1, Feature.DetailDisplayType.NORMAL, 0,
                JsonParser.parseString("{\"feed\": \"http://feeds.urban96.test/news.xml\", \"item_name\": \"item\", \"title\": {\"tag\": \"title\"}}").getAsJsonObject());
        copy.onSelected(activity, activity);
        ListView list = openList(activity, 906, 4);
        assertEquals("Summer Jam line-up announced", ((FeedItem) list.getAdapter().getItem(0)).getTitle());

        // missing.xml was never loaded. With the server failing there is nothing to show, so the
        // empty view gives the error text.
        RssFeed missing = RssFeed.newRssFeed(907, "Missing", Feature.DisplayType.MENU_ITEM, null, 1, Feature.DetailDisplayType.NORMAL, 0,
                JsonParser.parseString("{\"feed\": \"http://feeds.urban96.test/missing.xml\", \"item_name\": \"item\"}").getAsJsonObject());
        missing.onSelected(activity, activity);
        // Waits only for feature 907's fragment, since its list never fills.
        StubRule.waitFor(() -> MainActivityTest.content(activity).getArguments().<Feature>getParcelable("com.quavaren.wallaby.FEATURE").getId() == 907);
        TextView empty = (TextView) ((ListFragment) MainActivityTest.content(activity)).getListView().getEmptyView();
        StubRule.waitFor(() -> empty.getText().length() > 0);
        assertEquals("The feed could not be loaded.", empty.getText().toString());
    }

    @Test
    public void instagramResultSurvivesTheNextLoad() {
        MainActivity activity = MainActivityTest.launch();
        // The same request is added twice, the second time right after the first result. The first
        // result list must still hold its five items afterwards.
        Instagram.InstagramRequest request = ((Instagram) feature(activity, Feature.FeatureType.INSTAGRAM)).getInstagramRequest();
        List<List<InstagramItem>> results = new ArrayList<>();
        request.add(activity.getRequestQueue(), results::add, error -> { });
        StubRule.waitFor(() -> results.size() == 1);
        request.add(activity.getRequestQueue(), results::add, error -> { });

        assertEquals(5, results.get(0).size());
    }

    @Test
    public void instagramLoadsAfterAFailedLoad() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        Instagram.InstagramRequest request = ((Instagram) feature(activity, Feature.FeatureType.INSTAGRAM)).getInstagramRequest();
        List<Object> results = new ArrayList<>();
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.SERVER_OVERRIDE", "http://127.0.0.1:1").commit();
        // Both callbacks add to results, so the failed load adds one entry. Once the override
        // points back at the stub server, the second add succeeds with five items.
        request.add(activity.getRequestQueue(), results::add, results::add);
        StubRule.waitFor(() -> results.size() == 1);
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.SERVER_OVERRIDE", StubRule.server().getBaseUrl()).commit();
        request.add(activity.getRequestQueue(), results::add, results::add);
        StubRule.waitFor(() -> results.size() == 2);

        assertEquals(5, ((List<?>) results.get(1)).size());
    }

    @Test
    public void sportsTickerReadsWithoutOptionalTags() {
        MainActivity activity = MainActivityTest.launch();
        // The JSON names the feed, the item tag and a league tag, and reads the home name and
        // score from attributes of home. No other tags are given, and three games must still be
        // read.
        SportsTicker ticker = new SportsTicker(908, "Scores", Feature.DisplayType.MENU_ITEM, null, 1, Feature.DetailDisplayType.NORMAL, 0,
                JsonParser.parseString("{\"feed\": \"http://feeds.urban96.test/scores.xml\", \"item_name\": \"game\", \"sport\": {\"tag\": \"league\"},"
                        + " \"home_name\": {\"tag\": \"home\", \"attribute\": \"name\"}, \"home_score\": {\"tag\": \"home\", \"attribute\": \"score\"}}").getAsJsonObject());
        List<List<SportsScore>> results = new ArrayList<>();
        // The feed request goes straight onto the activity's queue, with no screen involved.
        activity.getRequestQueue().add(ticker.getFeedRequest(results::add, error -> { }));
        StubRule.waitFor(() -> results.size() == 1);

        assertEquals(3, results.get(0).size());
        assertEquals("CHICAGO BULLS", results.get(0).get(0).getHomeTeam());
        assertEquals("104", results.get(0).get(0).getHomeScore());
    }
}
