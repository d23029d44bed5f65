/*
 * Checks the settings screen opened from the main menu. The tests cover each switch's saved value,
 * its effect on the app and its survival across a restart, the playback-quality choice, the
 * privacy and feedback rows, and a list row reused for another setting. The static helpers find
 * rows by their shown name and build every row through the adapter's getView rather than reading
 * the on-screen children. A MediaServiceHost is made before each test, and assertions read the
 * same settings preferences the app writes.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.MediaServiceHost;
import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.talvetix.view.ListDialogFragment;
import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsFragmentTest {
    @Rule
    public StubRule stub = new StubRule();

    @Before
    public void startMediaService() {
        new MediaServiceHost();
    }

    private final SharedPreferences _prefs = StubRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE);

    static ListView openSettings(MainActivity activity) {
        MainActivityTest.choose(activity, "Settings");
        assertTrue(MainActivityTest.content(activity) instanceof AppSettingsFragment);
        return activity.findViewById(R.id.appSettingsList);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A fresh view is built for every position, so rows scrolled off screen are counted
            // too.
            names.add(text(list.getAdapter().getView(i, null, list), R.id.settingsItemName));
        }
        return names;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static ColorableSwitch toggle(ListView list, String name) {
        // The switch belongs to a newly built row view, so clicking it acts through whatever the
        // adapter bound to that view.
        return list.getAdapter().getView(names(list).indexOf(name), null, list).findViewById(R.id.settingsItemToggleLayout);
    }

    static void clickRow(ListView list, String name) {
        int position = names(list).indexOf(name);
        // performItemClick needs a row view, so a fresh one from the adapter is passed for the row
        // at that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        StubRule.waitFor(() -> true);
    }

    static boolean isPushEnabled() {
        boolean[] enabled = new boolean[1];
        // The callback writes into a one-element array because a lambda cannot assign a local
        // variable.
        UAirship.shared(airship -> enabled[0] = airship.getPushManager().getUserNotificationsEnabled());
        return enabled[0];
    }

    @Test
    public void eachToggleSavesTakesEffectAndStaysAfterRestart() {
        MainActivity activity = MainActivityTest.launch();
        ListView list = openSettings(activity);
        // The switch rows only; Playback Quality and the two privacy rows in the full list are not
        // switches.
        List<String> toggles = List.of("Auto-play Audio", "Auto-play Video", "Autostart", "Remember Last Stream",
                "Weather", "Push Notifications", "Google Analytics");
        assertEquals(List.of("Auto-play Audio", "Auto-play Video", "Autostart", "Remember Last Stream", "Playback Quality",
                "Weather", "Push Notifications", "Google Analytics", "Quantcast Privacy", "Nielsen Measurement"), names(list));
        List<Boolean> before = new ArrayList<>();
        for (String name : toggles) {
            ColorableSwitch toggle = toggle(list, name);
            before.add(toggle.isChecked());
            toggle.performClick();
        }
        StubRule.waitFor(() -> true);

        // These are the defaults: both auto-plays off and the rest on. After one click each, every
        // stored value below is the opposite.
        assertEquals(List.of(false, false, true, true, true, true, true), before);
        assertTrue(AudioRssFeed.isAudioAutoPlayEnabled(_prefs));
        assertTrue(VideoRssFeed.isVideoAutoPlayEnabled(_prefs));
        assertFalse(AudioPlayer.isAutostartAllowed(_prefs));
        assertFalse(AudioPlayer.isRememberLastStreamEnabled(_prefs));
        assertFalse(GoogleAnalytics.isGoogleAnalyticsEnabled(_prefs));
        assertFalse(isPushEnabled());
        // The weather panel beside the settings hears the change.
        assertTrue(activity.findViewById(R.id.weatherTurnOnButton).isShown());
        // The weather panel is shown beside the settings, so it reflects the change without
        // navigation.
        assertFalse(activity.findViewById(R.id.weatherContent).isShown());

        clickRow(list, "Playback Quality");
        // The quality choice opens as a ListDialogFragment tagged list in the settings fragment's
        // child manager.
        ListDialogFragment dialog = (ListDialogFragment) MainActivityTest.content(activity).getChildFragmentManager().findFragmentByTag("list");
        ListView options = ((AlertDialog) dialog.getDialog()).getListView();
        // Position 1 is the option stored as HIGH and shown as High on the row.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        StubRule.waitFor(() -> true);
        assertEquals(AudioPlayer.StreamQuality.HIGH, AudioPlayer.getStreamQuality(_prefs));
        assertEquals("High", text(list.getAdapter().getView(names(list).indexOf("Playback Quality"), null, list), R.id.settingsItemValue));

        activity.finish();
        MainActivity restarted = MainActivityTest.launch();
        // Idling the main looper for a second lets delayed start-up work finish before the weather
        // panel is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(restarted.findViewById(R.id.weatherTurnOnButton).isShown());
        list = openSettings(restarted);
        for (int i = 0; i < toggles.size(); i++) {
            // After the restart every switch must still show the opposite of its default.
            assertEquals(toggles.get(i), !before.get(i), toggle(list, toggles.get(i)).isChecked());
        }
        assertEquals("High", text(list.getAdapter().getView(names(list).indexOf("Playback Quality"), null, list), R.id.settingsItemValue));

        // Turning push and weather back on restores both effects.
        toggle(list, "Push Notifications").performClick();
        toggle(list, "Weather").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(restarted.findViewById(R.id.weatherContent).isShown());
        assertTrue(isPushEnabled());
    }

    @Test
    public void rowsOpenPrivacyPagesAndTheFeedbackMail() {
        MainActivity activity = MainActivityTest.launch();
        ListView list = openSettings(activity);
        AppSettingsFragment fragment = (AppSettingsFragment) MainActivityTest.content(activity);
        // The version line starts with the app name and version, which the feedback mail repeats
        // below.
        assertTrue(((TextView) activity.findViewById(R.id.appSettingsVersion)).getText().toString().startsWith("Urban 96 version 1.0"));

        clickRow(list, "Quantcast Privacy");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebLinkFragment.class.getName(), page.getStringExtra("com.quavaren.wallaby.fragmentClass"));
        // Only the text of the argument bundle is checked for the page address.
        assertTrue(page.getBundleExtra("com.quavaren.wallaby.fragmentArgs").toString().contains("quantcast.com"));

        clickRow(list, "Nielsen Measurement");
        Intent optOut = shadowOf(activity).getNextStartedActivity();
        assertTrue(optOut.getBundleExtra("com.quavaren.wallaby.fragmentArgs").toString().contains("nielsen.urban96.test/optout.html"));
        // Returning the opt-out result to the activity makes the Nielsen SDK log the opt-out,
        // which is read back through ShadowLog.
        shadowOf(activity).receiveResult(optOut, Activity.RESULT_OK,
                new Intent().putExtra("com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT", "nielsenappsdk://1"));
        assertTrue(ShadowLog.getLogsForTag("NielsenAppSdk").stream().anyMatch(log -> log.msg.equals("User opted out")));

        activity.findViewById(R.id.appSettingsEmail).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult mail = shadowOf(activity).getNextStartedActivityForResult();
        // The feedback mail wants no result, so no request code comes back to the fragment.
        assertEquals(-1, mail.requestCode);
        // The mail is wrapped in an outer intent, and the actual send intent is read from its
        // EXTRA_INTENT.
        Intent send = mail.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@quavaren.test", send.getDataString());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Urban 96 version 1.0"));
        // Starting the mail leaves the settings fragment attached.
        assertTrue(fragment.isAdded());
    }

    @Test
    public void recycledRowKeepsTheSettingItShowedBefore() {
        ListView list = openSettings(MainActivityTest.launch());
        List<String> names = names(list);

        // A row that showed the (off) audio auto-play setting is reused for the (on) autostart one.
        View row = list.getAdapter().getView(names.indexOf("Auto-play Audio"), null, list);
        list.getAdapter().getView(names.indexOf("Autostart"), row, list);

        // Rebinding the row to another setting must not write the new setting's value into the old
        // one: audio auto-play stays off and autostart stays on.
        assertFalse(AudioRssFeed.isAudioAutoPlayEnabled(_prefs));
        assertTrue(AudioPlayer.isAutostartAllowed(_prefs));
    }
}
