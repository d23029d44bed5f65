/*
 * Opens Recently Played from the main menu and checks two things: that the screen lists as many
 * songs as AudioPlayerFragmentTest.songs reports for the "live" stream, and how the first row
 * looks.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.MediaServiceHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentlyPlayedFragmentTest {
    @Rule
    public StubRule stub = new StubRule();

    @Test
    public void listsTheStreamsPlayedSongs() throws Exception {
        new MediaServiceHost();
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Recently Played");
        RecentlyPlayedFragment fragment = (RecentlyPlayedFragment) MainActivityTest.content(activity);
        ListView list = fragment.getListView();
        List<String> songs = AudioPlayerFragmentTest.songs("live");
        // Rows arrive after the screen opens, so the test waits for the count to match before it
        // reads any.
        StubRule.waitFor(() -> list.getAdapter().getCount() == songs.size());

        View row = list.getAdapter().getView(0, null, list);
        // Row titles read "title by artist", while the song list reads "artist - title": "Song by
        // Band" splits into ["Song", "Band"] and is rebuilt as "Band - Song".
        String[] song = ((TextView) row.findViewById(R.id.recentlyPlayedTitle)).getText().toString().split(" by ");
        assertTrue(songs.contains(song[1] + " - " + song[0]));
        // The first row shows artwork but hides its info button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.recentlyPlayedImage).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.recentlyPlayedInfoButton).getVisibility());
    }
}
