/*
 * Robolectric tests of the main screen: launch() builds MainActivity through its first lifecycle
 * and waits for its menu to fill, menuEntries() and choose() read and tap that menu by entry text,
 * and content() returns what the main content container holds. The other test classes in the
 * package reuse these helpers to reach their own screens. Each test gets a fresh StubRule, and the
 * config-failure test writes a server override into the "settings" preferences before it builds
 * the activity.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.MediaServiceHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public StubRule stub = new StubRule();

    /** Launches the launcher and waits for the sample station's config. */
    public static MainActivity launch() {
        new MediaServiceHost();
        // setup() runs create, start, resume and the rest of the first lifecycle, so views and
        // fragments exist by the time findViewById runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = activity.findViewById(R.id.mainMenu);
        // The menu is still empty before this point, so a caller that skipped the wait would read
        // no entries.
        StubRule.waitFor(() -> menu.getCount() > 0);
        return activity;
    }

    public static List<String> menuEntries(MainActivity activity) {
        ListView menu = activity.findViewById(R.id.mainMenu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            // Each row is built afresh with no recycled view and cast to TextView, so the
            // adapter's rows must be plain TextViews; with no rows the result is an empty list.
            entries.add(((TextView) menu.getAdapter().getView(i, null, menu)).getText().toString());
        }
        return entries;
    }

    /** Chooses a menu entry the way a tap does. */
    public static void choose(MainActivity activity, String entry) {
        ListView menu = activity.findViewById(R.id.mainMenu);
        // indexOf gives -1 for a missing entry, and the entry passed as the message makes a failed
        // lookup name what was asked for.
        int position = menuEntries(activity).indexOf(entry);
        assertTrue(entry, position >= 0);
        // The position doubles as the row id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        StubRule.waitFor(() -> true);
    }

    public static Fragment content(MainActivity activity) {
        // Null when nothing is in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    @Test
    public void launchShowsHomeMenuAndBanners() {
        MainActivity activity = launch();

        assertEquals("Urban 96", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(content(activity) instanceof ScrollingContainerFragment);
        List<String> entries = menuEntries(activity);
        assertEquals("Home", entries.get(0));
        // Only Home's place is checked; the other entries need only be present, in any order.
        assertTrue(entries.containsAll(List.of("Connect", "Social", "News", "Settings", "Quit")));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainTopBanner) instanceof BannerAdFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainBottomBanner) instanceof BannerAdFragment);
        // What activities started without a config read.
        assertTrue(StubRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("apis", "").contains("\"type\":10"));
    }

    @Test
    public void menuChoiceReplacesContent() {
        MainActivity activity = launch();

        choose(activity, "Connect");
        assertTrue(content(activity) instanceof ButtonContainerFragment);
        choose(activity, "Home");
        assertTrue(content(activity) instanceof ScrollingContainerFragment);
        // Menu choices swap the content without adding back-stack entries.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void failedConfigLoadShowsMessage() {
        // commit() writes at once, so the activity built below already sees the override; the test
        // expects the config load to fail against this address.
        StubRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.SERVER_OVERRIDE", "http://127.0.0.1:1").commit();
        new MediaServiceHost();
        // Built here rather than through launch(), because launch() waits for the menu to fill.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView message = activity.findViewById(R.id.mainMessage);

        // Waiting on isShown covers a failure that is reported after setup() returns.
        StubRule.waitFor(message::isShown);
        assertEquals(activity.getString(R.string.main_config_load_failed), message.getText().toString());
    }
}
