/*
 * Records microphone audio into timestamped files, counts down the feature's duration on screen,
 * plays back recordings or a sample through MediaService, lists saved recordings and shares the
 * latest one through a send intent. onCreateView injects views and reads the feature,
 * onActivityCreated builds the adapter and starts loader 0, onStart binds the service and
 * registers a stop receiver, and onStop undoes both. The flags _isRecording, _isPlaying and
 * _hasRecorded, along with _lastRecordingPath, are shared by the start and stop methods and drive
 * button states. Each stop of a recording or deletion restarts the loader, which rereads the
 * directory, drops unplayable files and trims the list to the feature's save count.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.apps.iosched.ui.MultiSelectionUtil;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.media.MediaService;
import com.quavaren.wallaby.feature.RecordAudio;
import com.talvetix.view.AlertDialogFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordAudioFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<RecordAudioFragment.RecordAudioFile>>,
        MultiSelectionUtil.MultiChoiceModeListener {
    private static final String TAG = RecordAudioFragment.class.getSimpleName();
    /**
     * Picks MPEG-4/AAC on API 10 and up, and 3GPP/AMR-NB below that; the same flag also chooses
     * the file extension and the MIME type of the send intent, so all three stay consistent.
     */
    private static final boolean USE_AAC = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    /**
     * Each recording's file name is this timestamp, an eight-digit date, an underscore and a
     * six-digit time; the loader parses it back to date the file, and Locale.US keeps the digits
     * ASCII.
     */
    private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Applied to _buttons in record, preview, send order, so only index 0 (record) starts enabled;
     * startRecording later enables preview and send.
     */
    static final ButterKnife.Setter<Button,RecordAudio> BUTTON_SETTER = new ButterKnife.Setter<Button, RecordAudio>() {
        @Override
        public void set(Button button, RecordAudio feature, int i) {
            button.setTextColor(feature.getButtonTextColor());
            setBackground(button, feature.getButtonBackgroundDrawable());
            button.setEnabled(i == 0);
        }
    };

    ListView _listView;
    TextView _status;
    View _divider;
    TextView _directions;
    TextView _playExample;
    TextView _disclaimer;
    View _contextOverlay;
    TextView _title;
    /**
     * Order is record, preview, send, as built in inject; the code addresses these buttons by
     * index 0, 1 and 2.
     */
    List<Button> _buttons;

    /**
     * Attached in onCreateView and finished in onDestroyView.
     */
    private MultiSelectionUtil.Controller _multiSelectionController;
    private RecordAudioFileAdapter _listAdapter;
    private RecordAudio _feature;
    private MediaService _mediaService;
    /**
     * Created lazily by startRecording and reused; released and nulled in onPause or after a
     * failed prepare or stop.
     */
    private MediaRecorder _mediaRecorder;
    private boolean _isRecording = false;
    private boolean _isPlaying = false;
    /**
     * Set only by a successful stop; it gates preview of the last recording and sending.
     */
    private boolean _hasRecorded = false;
    private String _filePath;
    /**
     * Path of the most recently started recording, used by preview and send.
     */
    private String _lastRecordingPath;
    /**
     * Seconds left in the countdown, decremented once per run of _countdownUpdate.
     */
    private int _countdownTime = 0;
    private Handler _handler = new Handler();

    public static RecordAudioFragment newInstance(RecordAudio feature) {
        RecordAudioFragment fragment = new RecordAudioFragment();
        Bundle args = new Bundle(1);
        // This key must match the one read back in onCreateView.
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_audio, container, false);
        // Returning true consumes every touch on the root so none reaches views behind the
        // fragment; ACTION_UP is turned into a click for accessibility.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        // All view fields used below are assigned here, so this must run first.
        RecordAudioFragment.inject(this, view);

        // While action mode shows this overlay, it swallows touches so the content beneath cannot
        // be used.
        _contextOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
        int foregroundColor = _feature.getForegroundColor();
        view.setBackgroundColor(_feature.getBackgroundColor());
        _divider.setBackgroundColor(_feature.getHeaderColor());
        _title.setText(_feature.getName());
        _title.setTextColor(foregroundColor);

        // When there are no directions the layout's own text and color are kept; the disclaimer
        // below works the same way.
        if (!TextUtils.isEmpty(_feature.getDirections())) {
            _directions.setText(_feature.getDirections());
            _directions.setTextColor(foregroundColor);
        }

        _status.setTextColor(foregroundColor);

        if (!TextUtils.isEmpty(_feature.getDisclaimer())) {
            _disclaimer.setText(_feature.getDisclaimer());
            _disclaimer.setTextColor(foregroundColor);
        }

        // With no example URL the button is hidden, so playExample cannot be reached from it.
        if (TextUtils.isEmpty(_feature.getExampleUrl())) {
            _playExample.setVisibility(View.GONE);
        } else {
            _playExample.setTextColor(foregroundColor);
        }

        ButterKnife.apply(_buttons, BUTTON_SETTER, _feature);

        // External app storage is used when mounted, otherwise internal storage; the loader makes
        // the same choice, and both must agree or the list will not show new recordings.
        File filePath = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                getActivity().getExternalFilesDir(null) : getActivity().getFilesDir(), "RecordAudioFiles");
        _filePath = filePath.getPath();

        // The cast requires the hosting activity to be an AppCompatActivity.
        _multiSelectionController = MultiSelectionUtil.attachMultiSelectionController(_listView, (AppCompatActivity)getActivity(), this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in the field initializer because the adapter's text colors read
        // _feature, which onCreateView sets.
        _listAdapter = new RecordAudioFileAdapter();
        _listView.setAdapter(_listAdapter);
        // Loader id 0 is the one restarted after recording and deletion.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service arrives asynchronously; until it does, _mediaService is null and playback
        // calls do nothing.
        bindToMediaService();
        // Lets the fragment clear its playing state when playback ends elsewhere.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_playerReceiver, new IntentFilter("com.quavaren.media.STOPPED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the countdown first so it cannot call stopRecording again after the recorder is
        // released below.
        _handler.removeCallbacks(_countdownUpdate);
        stopPlaying();
        stopRecording();

        // Released on every pause; the next startRecording creates a new recorder.
        if (_mediaRecorder != null) {
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the binding in onStart, whether or not the service was delivered or is still
        // connected.
        getActivity().unbindService(_mediaServiceConnection);
        // Cleared so the playback methods skip service calls until the next bind.
        _mediaService = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_playerReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check keeps a second call from finishing an already finished controller.
        if (_multiSelectionController != null) {
            _multiSelectionController.finish();
            _multiSelectionController = null;
        }
        // Drops references to the destroyed view hierarchy.
        RecordAudioFragment.reset(this);
    }

    @Override
    public Loader<List<RecordAudioFile>> onCreateLoader(int id, Bundle args) {
        // The feature's save count caps how many recordings the loader keeps; older ones are
        // deleted.
        return new RecordAudioFileLoader(getActivity(), _feature.getSaveCount());
    }

    @Override
    public void onLoadFinished(Loader<List<RecordAudioFile>> loader, List<RecordAudioFile> data) {
        _listAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<RecordAudioFile>> loader) {
        _listAdapter.clear();
    }

    /**
     * No per-item reaction is needed; checked positions are read only when an action runs.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
            case R.id.action_record_audio_context_delete:
                // Each checked file is deleted, ignoring the result, and the loader is then
                // restarted so the list reflects the directory again.
                List<RecordAudioFile> checkedFiles = getCheckedFiles();
                for (RecordAudioFile file : checkedFiles) {
                    file.filePath.delete();
                }

                mode.finish();
                getLoaderManager().restartLoader(0, null, this);
                retval = true;
                break;
        }

        return retval;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Shown for the duration of the action mode and hidden in onDestroyActionMode.
        _contextOverlay.setVisibility(View.VISIBLE);

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.record_audio_context, menu);

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        _contextOverlay.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Plays the tapped row's file; the position indexes the adapter's sorted list.
     */
    public void onRecordingClick(int position) {
        RecordAudioFile file = _listAdapter.getItem(position);
        startPlaying(file.filePath.getPath());
    }

    public void playExample() {
        // A URL starting with "http" is parsed as a URI by startPlaying; anything else is treated
        // as a local path.
        startPlaying(_feature.getExampleUrl());
    }

    public void doToggleRecording() {
        if (_isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    public void doTogglePreview() {
        if (_isPlaying) {
            stopPlaying();
        } else {
            startPlaying();
        }
    }

    /**
     * Stopping first ensures the recorder has finished writing the file before it is attached.
     */
    public void doSendRecording() {
        stopRecording();
        stopPlaying();

        if (_hasRecorded) {
            Uri attachmentUri = Uri.fromFile(new File(_lastRecordingPath));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(USE_AAC ? "audio/mp4" : "audio/3gpp");
            if (!TextUtils.isEmpty(_feature.getEmailMessage())) {
                intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
            }

            if (!TextUtils.isEmpty(_feature.getEmailSubject())) {
                intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
            }

            if (!TextUtils.isEmpty(_feature.getEmailAddress())) {
                // The address setting is split on commas into the array that EXTRA_EMAIL expects;
                // two entries separated by one comma give a two-element array, and spaces around
                // the comma are kept.
                intent.putExtra(Intent.EXTRA_EMAIL, _feature.getEmailAddress().split(","));
            }

            intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            // A chooser lets the user pick the app that sends the recording.
            startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void startRecording() {
        // Playback is halted before the microphone starts, and the playing flag is cleared
        // directly.
        MediaService.stop(getActivity());
        _isPlaying = false;

        // A new timestamped path is used for every recording; generateFilePath also creates the
        // directory.
        _lastRecordingPath = generateFilePath(_filePath);
        if (_mediaRecorder == null) {
            _mediaRecorder = new MediaRecorder();
        }
        // MediaRecorder requires this order: the source, then the output format, then the file and
        // encoder, all before prepare.
        _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _mediaRecorder.setOutputFormat(USE_AAC ? MediaRecorder.OutputFormat.MPEG_4 : MediaRecorder.OutputFormat.THREE_GPP);
        _mediaRecorder.setOutputFile(_lastRecordingPath);
        _mediaRecorder.setAudioEncoder(USE_AAC ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AMR_NB);

        // If prepare fails, the recorder is released and an alert is shown; returning early leaves
        // _isRecording false and the buttons unchanged.
        try {
            _mediaRecorder.prepare();
        } catch (Exception e) {
            Log.d(TAG, "Exception while preparing MediaRecorder: " + e.getMessage(), e);
            _mediaRecorder.release();
            _mediaRecorder = null;
            AlertDialogFragment.newInstance(R.string.feature_record_audio_error, false).show(getChildFragmentManager(), "alert");
            return;
        }

        _mediaRecorder.start();
        _isRecording = true;
        // Marks record as active and enables preview and send.
        _buttons.get(0).setSelected(true);
        _buttons.get(1).setEnabled(true);
        _buttons.get(2).setEnabled(true);

        // initialize the countdown
        _countdownTime = _feature.getDuration();
        // The first run shows the full duration at once; with a duration of 3 it shows 3, 2, 1 and
        // 0 a second apart, and the next decrement to -1 stops recording about three seconds in.
        _handler.post(_countdownUpdate);
    }

    /**
     * Callable from any state: it does nothing unless a recording is in progress.
     */
    private void stopRecording() {
        if (_isRecording) {
            _isRecording = false;
            _handler.removeCallbacks(_countdownUpdate);
            try {
                // stop finalizes the file, which is what makes it playable and sendable.
                _mediaRecorder.stop();
                _hasRecorded = true;
            } catch (RuntimeException e) {
                // Stopped before any audio was captured: the file is not valid (the loader below
                // deletes it) and the recorder is unusable, so the next recording makes a new one.
                _mediaRecorder.release();
                _mediaRecorder = null;
            }
            _status.setText("");
            _buttons.get(0).setSelected(false);

            // Reloading shows the new recording; a file the loader cannot play is deleted instead.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private void startPlaying() {
        startPlaying(_lastRecordingPath);
    }

    /**
     * Any recording is stopped first, so preview or list playback always ends the recording.
     */
    private void startPlaying(String filePath) {
        stopRecording();

        // Requires a bound service, and the last recording path plays only once a recording has
        // completed.
        if (_mediaService != null && (!filePath.equals(_lastRecordingPath) || _hasRecorded)) {
            // The "http" prefix also covers https URLs.
            Uri uri = filePath.startsWith("http") ? Uri.parse(filePath) : Uri.fromFile(new File(filePath));
            MediaService.playPodcast(getActivity(), uri, "Recorded Audio");
            _isPlaying = true;
            // Preview shows as selected only when its own recording plays; list items and the
            // example leave it unselected.
            _buttons.get(1).setSelected(filePath.equals(_lastRecordingPath));
        }
    }

    private void stopPlaying() {
        // With no bound service the flags stay as they are and no stop is sent.
        if (_isPlaying && _mediaService != null) {
            MediaService.stop(getActivity());
            _isPlaying = false;
            _buttons.get(1).setSelected(false);
        }
    }

    private List<RecordAudioFile> getCheckedFiles() {
        List<RecordAudioFile> files = new ArrayList<>();
        SparseBooleanArray checkedPositionsBool = _listView.getCheckedItemPositions();
        // The array can hold false entries for unchecked positions, so each value is tested, and
        // keyAt gives the list position.
        for (int i = 0; i < checkedPositionsBool.size(); i++) {
            if (checkedPositionsBool.valueAt(i)) {
                files.add(_listAdapter.getItem(checkedPositionsBool.keyAt(i)));
            }
        }

        return files;
    }

    private void bindToMediaService() {
        Context context = getActivity();
        Intent service = new Intent(context, MediaService.class);
        // BIND_AUTO_CREATE starts the service if needed; onStop unbinds.
        context.bindService(service, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ColorStateList generateListTextColor() {
        // ColorStateList takes the first matching state set, so selected must come before the
        // empty set, which matches everything.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },  // selected
                new int[] {}                            // default
        };
        // Selected rows use the button text color, and all other rows use the foreground color.
        int[] colors = new int[] {
                _feature.getButtonTextColor().getDefaultColor(),
                _feature.getForegroundColor()
        };

        return new ColorStateList(states, colors);
    }

    private StateListDrawable[] generateListBackgroundColors() {
        // Two drawables alternate by row: index 0 (dark) for even positions and 1 (light) for odd
        // ones, and each shows the default button color when selected.
        StateListDrawable[] retval = new StateListDrawable[2];

        StateListDrawable dark = new StateListDrawable();
        dark.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        // WILD_CARD matches any state, so it is added last as the fallback.
        dark.addState(StateSet.WILD_CARD, new ColorDrawable(getResources().getColor(R.color.list_background_dark)));
        retval[0] = dark;

        StateListDrawable light = new StateListDrawable();
        light.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        light.addState(StateSet.WILD_CARD, new ColorDrawable(getResources().getColor(R.color.list_background_light)));
        retval[1] = light;

        return retval;
    }

    private static String generateFilePath(String parentFilePath) {
        File parent = new File(parentFilePath);
        parent.mkdirs();

        // Produces the directory, a separator, a timestamp such as yyyyMMdd_HHmmss, and either
        // .m4a or .3gp.
        return parentFilePath + File.separator + FILE_DATE_FORMAT.format(new Date()) + (USE_AAC ? ".m4a" : ".3gp");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackground(View view, Drawable d) {
        // setBackground exists only from API 16, so older devices use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(d);
        } else {
            view.setBackground(d);
        }
    }

    // Binds the views and click listeners of the fragment layout
    public static void inject(final RecordAudioFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        // The description string only names the binding in the error raised when the view is
        // missing from the layout.
        View listView = finder.findRequiredView(source, R.id.recordAudioList,
                "field '_listView' and method 'onRecordingClick'");
        target._listView = (ListView) listView;
        ((AdapterView<?>) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                target.onRecordingClick(position);
            }
        });
        target._status = (TextView) finder.findRequiredView(source, R.id.recordAudioStatus, "field '_status'");
        target._divider = finder.findRequiredView(source, R.id.recordAudioDivider, "field '_divider'");
        target._directions = (TextView) finder.findRequiredView(source, R.id.recordAudioDirections,
                "field '_directions'");
        View playExampleView = finder.findRequiredView(source, R.id.recordAudioPlayExampleButton,
                "field '_playExample' and method 'playExample'");
        target._playExample = (TextView) playExampleView;
        playExampleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.playExample();
            }
        });
        target._disclaimer = (TextView) finder.findRequiredView(source, R.id.recordAudioDisclaimer,
                "field '_disclaimer'");
        target._contextOverlay = finder.findRequiredView(source, R.id.recordAudioContextOverlay,
                "field '_contextOverlay'");
        target._title = (TextView) finder.findRequiredView(source, R.id.recordAudioTitle, "field '_title'");
        View buttonView = finder.findRequiredView(source, R.id.recordAudioSendButton, "method 'doSendRecording'");
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.doSendRecording();
            }
        });
        buttonView = finder.findRequiredView(source, R.id.recordAudioRecordButton, "method 'doToggleRecording'");
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.doToggleRecording();
            }
        });
        buttonView = finder.findRequiredView(source, R.id.recordAudioPreviewButton, "method 'doTogglePreview'");
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.doTogglePreview();
            }
        });
        // This order sets the indices used elsewhere: 0 is record, 1 is preview and 2 is send.
        target._buttons = ButterKnife.Finder.listOf(new Button[] {
                (Button) finder.findRequiredView(source, R.id.recordAudioRecordButton, "_buttons"),
                (Button) finder.findRequiredView(source, R.id.recordAudioPreviewButton, "_buttons"),
                (Button) finder.findRequiredView(source, R.id.recordAudioSendButton, "_buttons")
        });
    }

    /**
     * Clears only the view fields; the controller, adapter and media state are handled elsewhere.
     */
    public static void reset(RecordAudioFragment target) {
        target._listView = null;
        target._status = null;
        target._divider = null;
        target._directions = null;
        target._playExample = null;
        target._disclaimer = null;
        target._contextOverlay = null;
        target._title = null;
        target._buttons = null;
    }

    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes MediaService returns its LocalBinder, which holds only for an
            // in-process bind.
            _mediaService = ((MediaService.LocalBinder)service).getService();
        }
    };

    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors stopPlaying's state changes without sending another stop to the service.
            _isPlaying = false;
            _buttons.get(1).setSelected(false);
        }
    };

    private Runnable _countdownUpdate = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first keeps at most one countdown scheduled, even if it was
            // posted twice.
            _handler.removeCallbacks(this);
            _status.setText(String.valueOf(_countdownTime));
            _countdownTime--;
            if (_countdownTime < 0) {
                stopRecording();
            } else {
                _handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }

        }
    };

    /**
     * Duration is in whole seconds; date must be non-null, because compareTo dereferences it.
     */
    static class RecordAudioFile implements Comparable<RecordAudioFile> {
        public final File filePath;
        public final int duration;
        public final Date date;

        public RecordAudioFile(File filePath, int duration, Date date) {
            this.filePath = filePath;
            this.duration = duration;
            this.date = date;
        }

        @Override
        public int compareTo(RecordAudioFile another) {
            // Sort file in Descending date order
            return -date.compareTo(another.date);
        }
    }

    /**
     * Runs on a background thread, lists the recording directory, and returns the playable files
     * newest first, trimmed to _fileLimit.
     */
    private static class RecordAudioFileLoader extends CompleteAsyncTaskLoader<List<RecordAudioFile>> {
        private static final String TAG = RecordAudioFileLoader.class.getSimpleName();
        private final Context _context;
        private final int _fileLimit;
        // Its own copy, made on the main thread: the shared format is not thread-safe.
        private final SimpleDateFormat _fileDateFormat = (SimpleDateFormat) FILE_DATE_FORMAT.clone();

        public RecordAudioFileLoader(Context context, int fileLimit) {
            super(context);
            _context = context;
            _fileLimit = fileLimit;
        }

        @Override
        public List<RecordAudioFile> loadInBackground() {
            // Must match the directory chosen in onCreateView.
            File filePath = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                    _context.getExternalFilesDir(null) : _context.getFilesDir(),
                    "RecordAudioFiles");

            // listFiles returns null when the directory is missing, so an empty array stands in
            // and the result is an empty list.
            File[] files = filePath.listFiles();
            if (files == null) {
                files = new File[0];
            }

            List<RecordAudioFile> items = new ArrayList<>(files.length);
            for (File file : files) {
                String name = file.getName();
                // Text from the first dot onward is removed, leaving the timestamp for parsing.
                int index = name.indexOf(".");
                if (index >= 0) {
                    name = name.substring(0, index);
                }

                Date date;
                try {
                    date = _fileDateFormat.parse(name);
                } catch (ParseException e) {
                    Log.w(TAG, "ParseException getting date from file name: " + name, e);

                    // Use the last modification date if we can't parse it from the filename
                    date = new Date(file.lastModified());
                }

                // Files that cannot be opened, or that are under one second, report 0 and are
                // deleted; a 900 ms file gives 900 / 1000 = 0.
                int duration = getAudioFileDuration(file);
                if (duration > 0) {
                    items.add(new RecordAudioFile(file, duration, date));
                } else {
                    file.delete();
                }
            }

            Collections.sort(items);
            // After the newest-first sort, entries from index _fileLimit on are the oldest; with a
            // limit of 5 and 7 files, the two oldest are removed and deleted.
            while (items.size() > _fileLimit) {
                RecordAudioFile file = items.remove(_fileLimit);
                file.filePath.delete();
            }

            return items;
        }

        private int getAudioFileDuration(File file) {
            int retval;
            MediaPlayer mediaPlayer = MediaPlayer.create(_context, Uri.fromFile(file));
            if (mediaPlayer == null) {
                retval = 0;
            } else {
                // Integer division truncates to whole seconds, so 2999 ms gives 2, and the player
                // is released right after.
                retval = mediaPlayer.getDuration() / 1000;
                mediaPlayer.release();
            }

            return retval;
        }
    }

    /**
     * The holder is cached in the row view's tag so recycled rows skip the view lookups and color
     * setup.
     */
    static class SimpleHolder {
        public TextView name;
        public TextView duration;
        public TextView date;

        public static SimpleHolder get(View view, ColorStateList textColor) {
            // A recycled view already tagged with a holder reuses it; otherwise the constructor
            // builds one and tags the view.
            return view.getTag() instanceof SimpleHolder ? (SimpleHolder)view.getTag() : new SimpleHolder(view, textColor);
        }

        private SimpleHolder(View view, ColorStateList textColor) {
            inject(this, view);
            name.setTextColor(textColor);
            duration.setTextColor(textColor);
            date.setTextColor(textColor);
            view.setTag(this);
        }

        public static void inject(SimpleHolder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.date = (TextView) finder.findRequiredView(source, R.id.recordAudioItemDate, "field 'date'");
            target.duration = (TextView) finder.findRequiredView(source, R.id.recordAudioItemDuration, "field 'duration'");
            target.name = (TextView) finder.findRequiredView(source, R.id.recordAudioItemName, "field 'name'");
        }
    }

    /**
     * This inner class reads the fragment's activity and feature, so it must be constructed after
     * onCreateView.
     */
    private class RecordAudioFileAdapter extends ArrayAdapter<RecordAudioFile> {
        private final LayoutInflater _layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private final ColorStateList _textColor = generateListTextColor();
        private final SimpleDateFormat _dateFormat;
        private final String _nameFormat;
        private final String _durationFormat;

        public RecordAudioFileAdapter() {
            super(getActivity(), 0);
            char[] dateFormatOrder = DateFormat.getDateFormatOrder(getActivity());
            // The pattern follows the user's date order, with each letter used once, so numbers
            // are not zero-padded.
            _dateFormat = new SimpleDateFormat(dateFormatOrder[0] + "-" + dateFormatOrder[1] + "-" + dateFormatOrder[2], Locale.getDefault());
            _nameFormat = getString(R.string.feature_record_audio_item_name_format);
            _durationFormat = getString(R.string.feature_record_audio_item_duration_format);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<RecordAudioFile> data) {
            clear();
            if (data != null) {
                // ArrayAdapter.addAll exists only from API 11, so older devices add items one at a
                // time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(data);
                } else {
                    for (RecordAudioFile item : data) {
                        add(item);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _layoutInflater.inflate(R.layout.record_audio_list_item, parent, false);
            }

            // Row backgrounds alternate by position parity: 0 is dark, 1 is light, 2 is dark
            // again.
            StateListDrawable[] backgroundColors = generateListBackgroundColors();
            setBackground(convertView, backgroundColors[position % backgroundColors.length]);

            SimpleHolder holder = SimpleHolder.get(convertView, _textColor);
            RecordAudioFile file = getItem(position);

            // Names use the 1-based row position, so position 0 shows as 1, and labels renumber
            // whenever the list is reloaded.
            holder.name.setText(String.format(Locale.getDefault(), _nameFormat, position + 1));
            // The duration format receives whole seconds from the loader.
            holder.duration.setText(String.format(Locale.getDefault(), _durationFormat, file.duration));
            holder.date.setText(_dateFormat.format(file.date));
            return convertView;
        }
    }
}
