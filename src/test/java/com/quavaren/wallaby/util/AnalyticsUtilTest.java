/*
 * Checks that one logged event reaches each analytics service, read back from Robolectric's log by
 * tag. Google Analytics must stay quiet once it has been turned off in the settings. The test
 * launches, logs an event and checks all three tags. It then turns Google off, ends the activity,
 * resets the SDK's opt-out, clears the log, launches again and expects only Localytics and
 * Quantcast to log.
 */
package com.quavaren.wallaby.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavaren.media.MediaServiceHost;
import com.quavaren.wallaby.EventTrackerInterface.EventType;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.StubRule;
import com.quavaren.wallaby.api.GoogleAnalytics;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilTest {
    @Rule
    public StubRule stub = new StubRule();

    @Before
    public void startMediaService() {
        new MediaServiceHost();
    }

    static List<String> logs(String tag) {
        // Keeps only the message of each entry, in the order logged.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The Localytics integrate line marks the services as set up before any event is logged.
        StubRule.waitFor(() -> logs("Localytics").contains("integrate urban96-localytics"));
        return controller;
    }

    @Test
    public void eventsReachTheEnabledServicesAndGoogleOnlyWhileAllowed() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.logEvent(EventType.STREAM_START, "Urban 96 FM", "WiFi");

        // The attributes follow in braces in an order not pinned here, so only the start and one
        // pair are checked.
        assertTrue(logs("Localytics").stream().anyMatch(log -> log.startsWith("tagEvent Stream Start {") && log.contains("Stream Name=Urban 96 FM")));
        assertTrue(logs("Quantcast").contains("logEvent stream_start [urban96, radio, not_streaming, stream_name_Urban 96 FM, connection_WiFi]"));
        assertTrue(logs("GoogleAnalytics").contains("UA-96096-1 hit {type=event, category=Stream, action=Play, label=Name: Urban 96 FM, Connection: WiFi}"));

        // Turned off in the settings earlier: the next start keeps Google Analytics quiet.
        GoogleAnalytics.setGoogleAnalyticsEnabled(activity, StubRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE), false);
        // Ends the first activity, so the next launch sets the services up afresh.
        controller.pause().stop().destroy();
        // A new process starts with the SDK's default.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(activity).setAppOptOut(false);
        // Clearing also removes the first integrate line, so the next launch() waits for the new
        // activity's own.
        ShadowLog.clear();
        launch().get().logEvent(EventType.PLAYER_INFO_BUTTON);

        assertTrue(logs("Localytics").contains("tagEvent Player - Song Info"));
        assertTrue(logs("Quantcast").contains("logEvent player_song_info [urban96, radio, not_streaming]"));
        // Exactly no Google Analytics lines are expected after the second launch.
        assertEquals(List.of(), logs("GoogleAnalytics"));
    }
}
