/*
 * Lets the user pick a time and one of the available audio sources, stores the choice in the
 * "settings" preferences and arms a one-shot wake-up alarm through AlarmManager. Every change to
 * the picker, spinner or switch runs updateAlarm, which saves the state and either replaces the
 * pending alarm or cancels it. When the alarm fires, AlarmReceiver clears the enabled flag and
 * starts playback through MediaService, as a stream or as a podcast depending on the intent
 * extras. The fragment and the receiver share the preference keys and extras declared here.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.feature.Alarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Sets a wake-up alarm: a time and the stream or extra audio it plays. The alarm goes off once,
 * through AlarmReceiver, which starts MediaService.
 */
public class AlarmFragment extends Fragment implements TimePicker.OnTimeChangedListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Keys in the "settings" preferences; KEY_AUDIO_URL is also the intent extra that carries the
     * audio URL.
     */
    private static final String KEY_ENABLED = "com.quavaren.wallaby.ALARM_ENABLED";
    private static final String KEY_HOUR = "com.quavaren.wallaby.ALARM_HOUR";
    private static final String KEY_MINUTE = "com.quavaren.wallaby.ALARM_MINUTE";
    private static final String KEY_AUDIO_URL = "com.quavaren.wallaby.ALARM_AUDIO_URL";
    private static final String EXTRA_NAME = "com.quavaren.wallaby.ALARM_AUDIO_NAME";
    private static final String EXTRA_ID = "com.quavaren.wallaby.ALARM_AUDIO_ID";
    private static final String EXTRA_IS_STREAM = "com.quavaren.wallaby.ALARM_AUDIO_IS_STREAM";

    private Alarm _feature;
    /**
     * The choices shown in the spinner, in the same order, so a spinner position indexes this list
     * directly.
     */
    private final ArrayList<AlarmAudio> _audio = new ArrayList<>();
    private SharedPreferences _sharedPreferences;
    private EventTrackerInterface _eventTracker;

    private TimePicker _timePicker;
    private Spinner _audioSpinner;
    private CompoundButton _enabledSwitch;
    private TextView _statusText;

    /**
     * Plays the alarm's audio when it goes off and marks the alarm as done.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the flag first, because the alarm does not repeat; the switch then shows off
            // the next time the screen opens.
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, false).apply();
            final Uri uri = Uri.parse(intent.getStringExtra(KEY_AUDIO_URL));
            final String name = intent.getStringExtra(EXTRA_NAME);
            // Streams are played with their id, which is 0 when the extra is missing; everything
            // else is played as a podcast.
            if (intent.getBooleanExtra(EXTRA_IS_STREAM, false)) {
                new MediaService.PlayStreamCommandBuilder(context, uri, name).setStreamId(intent.getIntExtra(EXTRA_ID, 0)).execute();
            } else {
                MediaService.playPodcast(context, uri, name);
            }
        }
    }

    /**
     * streams are the streams of the app's players; the feature's extra audio follows them. Audio
     * without a URL cannot be chosen.
     */
    public static AlarmFragment newInstance(Alarm feature, ArrayList<AlarmAudio> streams) {
        final AlarmFragment fragment = new AlarmFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putSerializable("com.quavaren.wallaby.STREAMS", streams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        // Copies the passed list so that appending the feature's extra audio leaves the arguments
        // unchanged; _audio is cleared before it is refilled because onAttach can run again for
        // the same fragment.
        final ArrayList<AlarmAudio> all = new ArrayList<>((ArrayList<AlarmAudio>) getArguments().getSerializable("com.quavaren.wallaby.STREAMS"));
        all.addAll(_feature.getAdditionalAudio());
        _audio.clear();
        for (AlarmAudio audio : all) {
            // Drops entries with a null or empty URL, since the URL is what gets played and saved.
            if (audio.url != null && !audio.url.isEmpty()) {
                _audio.add(audio);
            }
        }
        _sharedPreferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        _eventTracker = (EventTrackerInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_alarm, container, false);
        view.setBackgroundColor(_feature.getBackgroundColor());
        _timePicker = (TimePicker) view.findViewById(R.id.alarmTimePicker);
        _audioSpinner = (Spinner) view.findViewById(R.id.alarmAudioSpinner);
        _enabledSwitch = (CompoundButton) view.findViewById(R.id.alarmSwitch);
        _statusText = (TextView) view.findViewById(R.id.alarmStatusText);
        _enabledSwitch.setTextColor(_feature.getForegroundColor());
        _statusText.setTextColor(_feature.getForegroundColor());

        final Calendar now = Calendar.getInstance();
        _timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        // Restores the saved time, or uses the current time on first use.
        _timePicker.setCurrentHour(_sharedPreferences.getInt(KEY_HOUR, now.get(Calendar.HOUR_OF_DAY)));
        _timePicker.setCurrentMinute(_sharedPreferences.getInt(KEY_MINUTE, now.get(Calendar.MINUTE)));

        final ArrayList<String> names = new ArrayList<>(_audio.size());
        int selected = 0;
        final String savedUrl = _sharedPreferences.getString(KEY_AUDIO_URL, null);
        for (int i = 0; i < _audio.size(); i++) {
            names.add(_audio.get(i).name);
            // The saved URL picks the spinner entry; if no entry matches, the first one stays
            // selected.
            if (_audio.get(i).url.equals(savedUrl)) {
                selected = i;
            }
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _audioSpinner.setAdapter(adapter);
        _audioSpinner.setSelection(selected);
        _enabledSwitch.setChecked(_sharedPreferences.getBoolean(KEY_ENABLED, false));
        // With no audio the switch cannot be turned on.
        _enabledSwitch.setEnabled(!_audio.isEmpty());

        // Listeners are attached after the saved values are set, so restoring the time and switch
        // does not call updateAlarm.
        _timePicker.setOnTimeChangedListener(this);
        _audioSpinner.setOnItemSelectedListener(this);
        _enabledSwitch.setOnCheckedChangeListener(this);
        // Re-arms the alarm from the restored state without logging it.
        updateAlarm(false);
        return view;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        updateAlarm(true);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Passes false, so choosing different audio is not logged.
        updateAlarm(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateAlarm(true);
    }

    /**
     * Saves the choices and sets the alarm for the next time the clock shows the chosen time, or
     * cancels it when switched off. A new alarm time is logged as ALARM_SET when logTime is set.
     */
    private void updateAlarm(boolean logTime) {
        final int hour = _timePicker.getCurrentHour();
        final int minute = _timePicker.getCurrentMinute();
        // The alarm counts as off whenever there is no audio, even if the switch was saved as on.
        final boolean enabled = _enabledSwitch.isChecked() && !_audio.isEmpty();
        final AlarmAudio audio = _audio.isEmpty() ? null : _audio.get(_audioSpinner.getSelectedItemPosition());
        _sharedPreferences.edit()
                .putBoolean(KEY_ENABLED, enabled)
                .putInt(KEY_HOUR, hour)
                .putInt(KEY_MINUTE, minute)
                .putString(KEY_AUDIO_URL, audio != null ? audio.url : null)
                .apply();

        final Context context = getActivity();
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, AlarmReceiver.class);
        if (audio != null) {
            intent.putExtra(KEY_AUDIO_URL, audio.url)
                    .putExtra(EXTRA_NAME, audio.name)
                    .putExtra(EXTRA_ID, audio.id)
                    .putExtra(EXTRA_IS_STREAM, audio.isStream);
        }
        // Request code 0 and the same target give the same PendingIntent every time, because
        // extras do not count in that match; FLAG_UPDATE_CURRENT swaps in the new extras, so set
        // replaces the earlier alarm and cancel removes it.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (enabled) {
            final Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            // A time that is not strictly after now moves to the next day: at 07:30, choosing
            // 07:30 sets 07:30 tomorrow, and choosing 07:31 sets 07:31 today.
            if (!time.after(Calendar.getInstance())) {
                time.add(Calendar.DAY_OF_YEAR, 1);
            }
            // RTC_WAKEUP fires at wall-clock time and wakes the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
            if (logTime) {
                // Locale.US keeps ASCII digits, so 7:05 is logged as "07:05".
                _eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET, String.format(Locale.US, "%02d:%02d", hour, minute));
            }
            // audio is non-null here because enabled requires a non-empty list.
            _statusText.setText(getString(R.string.feature_alarm_set_format, DateFormat.getTimeFormat(context).format(time.getTime()), audio.name));
        } else {
            // Cancels through the matching PendingIntent, so an alarm set earlier is removed even
            // when no audio is left.
            alarmManager.cancel(pendingIntent);
            _statusText.setText(R.string.feature_alarm_off);
        }
    }
}
