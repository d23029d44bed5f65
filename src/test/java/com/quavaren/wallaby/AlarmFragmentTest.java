/*
 * Sets an alarm two hours ahead through the Alarm screen, then fires it by hand and checks what
 * plays. The MediaServiceHost is made first, so the media service exists to receive the intent the
 * alarm starts. The test reads the alarm AlarmManager recorded and compares its trigger time. It
 * then sends the alarm's PendingIntent and polls deliver until the service is playing the first
 * audio choice as a live stream. Firing the alarm also leaves the stored alarm switch off.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.quavaren.media.MediaService;
import com.quavaren.media.MediaServiceHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmFragmentTest {
    @Rule
    public StubRule stub = new StubRule();

    @Test
    public void alarmPlaysTheChosenStreamAtItsTime() throws Exception {
        MediaServiceHost host = new MediaServiceHost();
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Alarm");
        TimePicker time = activity.findViewById(R.id.alarmTimePicker);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        // Only hour and minute reach the picker, so the expected time keeps today's date and
        // shifts by two hours.
        time.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(at.get(Calendar.MINUTE));
        ((Spinner) activity.findViewById(R.id.alarmAudioSpinner)).setSelection(0);
        ((CompoundButton) activity.findViewById(R.id.alarmSwitch)).setChecked(true);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The picker has no seconds, so the expected trigger drops them: 14:37:52.123 becomes
        // 14:37:00.000.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());

        alarm.operation.send();
        // deliver runs on every poll, so the service also receives intents started after the alarm
        // has fired.
        StubRule.waitFor(() -> host.deliver().service.isPlaying());
        assertEquals("http://stream.urban96.test/live.mp3", host.service.getOriginalStreamUrl());
        assertEquals(MediaService.StreamType.LIVE_STREAM, host.service.getStreamType());
        // The true default makes this pass only if the alarm left the stored flag as false.
        assertFalse(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("com.quavaren.wallaby.ALARM_ENABLED", true));
    }
}
