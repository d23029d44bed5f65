/*
 * Lets a user collect photos or videos for a configured feature, either by picking from a gallery
 * app or by capturing with the camera app, and keeps a capped history of them in a local SQLite
 * table that is shown as a list. The fragment reads its RecordMedia settings from its arguments,
 * styles its views with them, and switches between photo and video mode. Each mode switch restarts
 * a loader that reads only that kind's rows off the main thread. Picks and captures come back
 * through onActivityResult, become a RecordMediaItem and are stored by AddItemTask; the newest
 * item of the current kind can then be previewed or shared through a chooser. Multi-selection in
 * the list opens a contextual action mode whose delete action runs DeleteItemTask, and both tasks
 * restart the loader when they finish so the list matches the table.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.format.DateFormat;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.google.android.apps.iosched.ui.MultiSelectionUtil;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.feature.RecordMedia;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Plays three listener roles at once: loader callbacks that feed the list, the multi-choice
 * listener behind the contextual delete mode, and the listener for the source dialog opened by
 * chooseItem.
 */
public class RecordMediaFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<RecordMediaFragment.RecordMediaItem>>,
        MultiSelectionUtil.MultiChoiceModeListener, ListDialogFragment.ListDialogFragmentListener {
    private static final String TAG = RecordMediaFragment.class.getSimpleName();

    /**
     * Shared by startCapture, which puts a timestamp at the start of each camera photo's file
     * name, and getFileDate, which parses it back, so a captured photo's stored date comes from
     * its file name.
     */
    private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Resolved once when the class loads; startCapture creates the directory on demand before each
     * photo capture.
     */
    private static final File FILE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @InjectView(R.id.recordMediaList)
    ListView _listView;
    @InjectView(R.id.recordMediaTogglePhotoButton)
    Button _togglePhotoButton;
    @InjectView(R.id.recordMediaPlayExampleButton)
    TextView _playExample;
    @InjectView(R.id.recordMediaDirections)
    TextView _directions;
    @InjectView(R.id.recordMediaToggleContainer)
    View _toggleContainer;
    @InjectView(R.id.recordMediaContextOverlay)
    View _contextOverlay;
    @InjectView(R.id.recordMediaDisclaimer)
    TextView _disclaimer;
    @InjectView(R.id.recordMediaDivider)
    View _divider;
    @InjectView(R.id.recordMediaToggleVideoButton)
    Button _toggleVideoButton;
    @InjectView(R.id.recordMediaTitle)
    TextView _title;
    /**
     * Order matters: index 0 is record, 1 is preview and 2 is send. BUTTON_SETTER's index check
     * and toggleMode's get(0), get(1) and get(2) calls rely on this order.
     */
    @InjectViews({R.id.recordMediaRecordButton, R.id.recordMediaPreviewButton, R.id.recordMediaSendButton})
    List<Button> _buttons;

    /**
     * Reads the rows of one kind on a background thread. The mode is fixed when the loader is
     * built, so switching between photos and videos needs restartLoader, which calls
     * onCreateLoader again with the new _isPhotoMode.
     */
    private static class RecordMediaItemLoader extends CompleteAsyncTaskLoader<List<RecordMediaItem>> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final boolean _isPhotoMode;

        public RecordMediaItemLoader(Context context, RecordMediaSqlHelper sqlHelper, boolean isPhotoMode) {
            super(context);
            _sqlHelper = sqlHelper;
            _isPhotoMode = isPhotoMode;
        }

        @Override
        public List<RecordMediaItem> loadInBackground() {
            return (_isPhotoMode) ? _sqlHelper.getPhotos() : _sqlHelper.getVideos();
        }
    }

    /**
     * The feature goes in as a Parcelable under the same key that onCreateView reads back, so the
     * two keys must stay identical.
     */
    public static RecordMediaFragment newInstance(RecordMedia feature) {
        RecordMediaFragment fragment = new RecordMediaFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_media, container, false);
        // Returning true consumes every touch on the fragment's root, so touches on empty areas do
        // not fall through to views drawn beneath this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });
        // Must run before any use of the injected view fields below; until then they are null.
        ButterKnife.inject(this, view);

        // The overlay is shown only while the contextual action mode is active. Consuming its
        // touches keeps the controls under it from reacting during a selection.
        _contextOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        // _feature has to be set here, before toggleMode and before the adapter's field
        // initializers in onActivityCreated, because both read colors and example links from it.
        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
        // Photo mode is the starting mode when photos are allowed, and video mode otherwise. A
        // recreated screen (e.g. turned while the camera app is open) keeps its mode and camera
        // file, so the capture result is handled as it was asked for.
        _isPhotoMode = _feature.savePhotos();
        if (savedInstanceState != null) {
            _isPhotoMode = savedInstanceState.getBoolean(STATE_PHOTO_MODE);
            _cameraFile = (File) savedInstanceState.getSerializable(STATE_CAMERA_FILE);
        }
        int foregroundColor = _feature.getForegroundColor();
        view.setBackgroundColor(_feature.getBackgroundColor());
        _divider.setBackgroundColor(_feature.getHeaderColor());

        _title.setText(_feature.getName());
        _title.setTextColor(foregroundColor);

        // Directions and disclaimer are filled in only when the feature provides non-empty text;
        // otherwise those views keep whatever the layout gives them.
        if ( ! TextUtils.isEmpty(_feature.getDirections())) {
            _directions.setText(_feature.getDirections());
            _directions.setTextColor(foregroundColor);
        }

        if ( ! TextUtils.isEmpty(_feature.getDisclaimer())) {
            _disclaimer.setText(_feature.getDisclaimer());
            _disclaimer.setTextColor(foregroundColor);
        }

        _playExample.setTextColor(foregroundColor);


        // Styles the three buttons in _buttons order and enables only the record button until
        // toggleMode finds a stored item.
        ButterKnife.apply(_buttons, BUTTON_SETTER, _feature);

        // The toggle is shown only when both kinds are allowed. With one kind, the starting mode
        // set above already matches it, so there is nothing to switch.
        if (_feature.savePhotos() && _feature.saveVideos()) {
            _togglePhotoButton.setTextColor(_feature.getInverseColorStateList());
            _togglePhotoButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

            _toggleVideoButton.setTextColor(_feature.getInverseColorStateList());
            _toggleVideoButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        } else {
            _toggleContainer.setVisibility(View.GONE); // Only one option available
        }

        // Called with the current value, so didChange is false and no loader restarts. The button
        // states are set up now, and the list is loaded later by initLoader once _sqlHelper
        // exists.
        toggleMode(_isPhotoMode);

        // The controller links list item checks to the contextual action mode callbacks in this
        // class; onDestroyView finishes it.
        _multiSelectionController = MultiSelectionUtil.attachMultiSelectionController(_listView, (AppCompatActivity) getActivity(), this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper is built with the feature's per-kind caps, which addItem enforces after each
        // insert. It must exist before initLoader, since onCreateLoader passes it to the loader.
        _sqlHelper = new RecordMediaSqlHelper(getActivity(), _feature.getPhotoCount(), _feature.getVideoCount());
        _listAdapter = new RecordMediaItemAdapter();

        _listView.setAdapter(_listAdapter);
        // Loader id 0 is the only id in use. Every later restartLoader call reuses it and replaces
        // this loader instead of adding one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PHOTO_MODE, _isPhotoMode);
        // File is Serializable, so the pending camera file survives recreation; a null value is
        // stored as is and read back as null.
        outState.putSerializable(STATE_CAMERA_FILE, _cameraFile);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because _sqlHelper is only created in onActivityCreated.
        if (_sqlHelper != null) {
            _sqlHelper.close();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends any open selection mode before the injected views are released below.
        if (_multiSelectionController != null) {
            _multiSelectionController.finish();
            _multiSelectionController = null;
        }
        // Clears the injected view references; they stay null until the next onCreateView.
        ButterKnife.reset(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        // Tell parent to handle activity result

        Fragment parentFragment = getParentFragment();
        // startGalleryPick and startCapture route through here. When nested, the parent fragment
        // starts the request, so the result is delivered to the parent's onActivityResult rather
        // than straight to this fragment.
        if (parentFragment != null) {
            parentFragment.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked item must match the current mode. If it is the other kind and the feature
        // allows that kind, the mode switches to it; otherwise an alert is shown and nothing is
        // stored.
        if (requestCode == REQUEST_CODE_PICK) {
            String mimeType = null;

            // With no data intent the MIME checks are skipped and mimeType stays null; the pick
            // handlers then see null data and show an error unless the result was a cancel.
            if (data != null) {
                mimeType = getActivity().getContentResolver().getType(data.getData());

                // Example: in photo mode the user picks "video/mp4" and the feature saves videos,
                // so toggleMode(false) runs and the video is handled below. Had videos been
                // disallowed, or had the type been unknown, the photo alert would show and nothing
                // would be stored.
                if (_isPhotoMode && (mimeType == null || ! mimeType.startsWith("image/"))) {
                    if (mimeType != null && mimeType.startsWith("video/") && _feature.saveVideos()) {
                        toggleMode(false);
                    } else {
                        AlertDialogFragment.newInstance(R.string.feature_record_media_photo_not_chosen, false).show(getChildFragmentManager(), "alert");
                        return;
                    }
                } else if ( ! _isPhotoMode && (mimeType == null || ! mimeType.startsWith("video/"))) {
                    if (mimeType != null && mimeType.startsWith("image/") && _feature.savePhotos()) {
                        toggleMode(true);
                    } else {
                        AlertDialogFragment.newInstance(R.string.feature_record_media_video_not_chosen, false).show(getChildFragmentManager(), "alert");
                        return;
                    }
                }
            }

            // By this point _isPhotoMode matches the picked type, because of the switch above.
            if (_isPhotoMode) {
                handleImagePick(resultCode, data, mimeType);
            } else {
                handleVideoPick(resultCode, data, mimeType);
            }
        } else if (requestCode == REQUEST_CODE_CAPTURE) {
            // Captures use the current mode without checking the result type. The mode is saved
            // across recreation, so it still matches the intent that startCapture sent.
            if (_isPhotoMode) {
                handleImageCapture(resultCode);
            } else {
                handleVideoCapture(resultCode, data);
            }
        }
    }

    @Override
    public Loader<List<RecordMediaItem>> onCreateLoader(int id, Bundle args) {
        // Binds the new loader to the current mode and the shared helper.
        return new RecordMediaItemLoader(getActivity(), _sqlHelper, _isPhotoMode);
    }

    @Override
    public void onLoadFinished(Loader<List<RecordMediaItem>> loader, List<RecordMediaItem> data) {
        // Replaces the adapter's contents with the newest rows, which arrive sorted most recent
        // first.
        _listAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<RecordMediaItem>> loader) {
        _listAdapter.clear();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The checked items are copied into a plain list first, so the background task works on
        // that list and not on the ListView's check state.
        if (item.getItemId() == R.id.action_record_audio_context_delete) {
            List<RecordMediaItem> checkedFiles = getCheckedFiles();
            new DeleteItemTask(_sqlHelper, checkedFiles, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean wasSuccessful) {
                    // Reloads the current kind once the deletes finish, whatever their result.
                    getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                }
            }).execute();
            mode.finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Show the touch-blocking overlay while items are being selected; onDestroyActionMode
        // hides it again.
        _contextOverlay.setVisibility(View.VISIBLE);
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.record_audio_context, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        _contextOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

    }

    @Override
    public void onListItemSelected(ListDialogFragment dialogFragment, int which) {
        dialogFragment.dismiss();
        // Index 0 of the source list is read as the gallery; any other index starts the camera.
        // The order of the photo and video source arrays has to follow that.
        if (which == 0) {
            startGalleryPick();
        } else {
            startCapture();
        }
    }

    @OnItemClick(R.id.recordMediaList)
    public void onItemClick(int position) {
        // Opens a row by its own kind, so photos go to the fullscreen image viewer and videos to
        // the video player.
        RecordMediaItem item = _listAdapter.getItem(position);
        if (item.isPhoto) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getActivity(), item.uri));
        } else {
            Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);
            videoIntent.setData(item.uri);
            startActivity(videoIntent);
        }
    }

    @OnClick({R.id.recordMediaTogglePhotoButton, R.id.recordMediaToggleVideoButton})
    public void toggleMode(Button button) {
        // Both toggle buttons share this handler, and the clicked button's identity picks the
        // mode.
        toggleMode(button == _togglePhotoButton);
    }

    @OnClick(R.id.recordMediaPlayExampleButton)
    public void playExample() {
        if (_isPhotoMode) {
            // toggleMode makes this button invisible when the current mode's example is empty, so
            // an empty example is not normally parsed here.
            startActivity(ImageViewerFragment.createFullscreenIntent(getActivity(), Uri.parse(_feature.getPhotoExample())));
        } else {
            Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);
            videoIntent.setData(Uri.parse(_feature.getVideoExample()));
            startActivity(videoIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @OnClick(R.id.recordMediaRecordButton)
    public void chooseItem() {
        // JELLY_BEAN_MR1 and later can ask for any camera in one check; older versions check the
        // back camera and then the front one. Without a camera the source dialog is skipped and
        // the gallery opens directly.
        PackageManager pm = getActivity().getPackageManager();
        boolean hasCamera;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } else {
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }

        if (hasCamera) {
            // The dialog lists the sources for the current mode and reports the user's choice back
            // through onListItemSelected.
            ListDialogFragment dialog = ListDialogFragment.newInstance(0, getResources().getStringArray((_isPhotoMode) ? R.array.feature_record_media_photo_sources : R.array.feature_record_media_video_sources), true);
            dialog.setListDialogFragmentListener(this);
            dialog.show(getChildFragmentManager(), "dialog");
        } else {
            startGalleryPick();
        }
    }

    @OnClick(R.id.recordMediaPreviewButton)
    public void previewItem() {
        // Previews only the newest item of the current mode; if there is none the click does
        // nothing, and the button is disabled in that case anyway.
        if (_isPhotoMode && _lastPhoto != null) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getActivity(), _lastPhoto.uri));
        } else if ( ! _isPhotoMode && _lastVideo != null) {
            Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);
            videoIntent.setData(_lastVideo.uri);
            startActivity(videoIntent);
        }
    }

    @OnClick(R.id.recordMediaSendButton)
    public void sendItem() {
        // Shares the newest item of the current mode, typed with its stored MIME type, through a
        // chooser.
        RecordMediaItem item = (_isPhotoMode) ? _lastPhoto : _lastVideo;
        if (item != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType(item.type);
            if ( ! TextUtils.isEmpty(_feature.getEmailMessage())) {
                intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
            }
            if ( ! TextUtils.isEmpty(_feature.getEmailSubject())) {
                intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
            }
            if ( ! TextUtils.isEmpty(_feature.getEmailAddress())) {
                // The address setting is split on commas into the EXTRA_EMAIL array, so "x,y"
                // gives two recipients; spaces around the commas are kept.
                intent.putExtra(Intent.EXTRA_EMAIL, _feature.getEmailAddress().split(","));
            }
            // The media itself travels as the stream extra, by its content or file URI.
            intent.putExtra(Intent.EXTRA_STREAM, item.uri);
            startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
        }
    }

    /**
     * One stored photo or video. id is the table row id; it is not final because addItem writes
     * the new row's id into it after the insert.
     */
    public static class RecordMediaItem implements Comparable<RecordMediaItem> {
        public long id;
        public final Uri uri;
        public final String type;
        public final int duration;
        public final Date date;
        public final boolean isPhoto;

        public RecordMediaItem(long id, Uri uri, String type, int duration, Date date, boolean isPhoto) {
            this.id = id;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = isPhoto;
        }

        /** Constructor for video types */
        public RecordMediaItem(Uri uri, String type, int duration, Date date) {
            id = 0;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = false;
        }

        /** Constructor for image types */
        public RecordMediaItem(Uri uri, String type, Date date) {
            id = 0;
            this.uri = uri;
            this.type = type;
            this.duration = 0;
            this.date = date;
            this.isPhoto = true;
        }

        /** Convenience factory method to get duration of media item */
        public static RecordMediaItem newVideoInstance(Context context, Uri uri, String type, Date date) {
            // The duration is in whole seconds, truncated, so 2500 ms becomes 2. If
            // MediaPlayer.create cannot open the URI it returns null and the duration stays 0.
            int duration = 0;
            MediaPlayer mediaPlayer = MediaPlayer.create(context, uri);
            if (mediaPlayer != null) {
                duration = mediaPlayer.getDuration() / 1000;
                mediaPlayer.release();
            }

            return new RecordMediaItem(uri, type, duration, date);
        }

        @Override
        public int compareTo(RecordMediaItem another) {
            // Negating the date comparison puts later dates first, which matches the DESC order
            // that getItems returns.
            return - date.compareTo(another.date); // Sort with most recent first
        }
    }

    /**
     * Provides simple view holder reference for {@link RecordMediaItemAdapter}
     */
    static class SimpleHolder {
        @InjectView(R.id.recordAudioItemName)
        public TextView name;
        @InjectView(R.id.recordAudioItemDate)
        public TextView date;
        @InjectView(R.id.recordAudioItemDuration)
        public TextView duration;

        /**
         * Reuses a holder cached in the view's tag. A new holder is built, and stores itself in
         * the tag, only on first use of a row view.
         */
        public static SimpleHolder get(View v, ColorStateList textColor) {
            return v.getTag() instanceof SimpleHolder ? (SimpleHolder) v.getTag() : new SimpleHolder(v, textColor);
        }

        /**
         * Text colors are applied only when the holder is created; recycled rows keep them.
         */
        private SimpleHolder(View v, ColorStateList textColor) {
            ButterKnife.inject(this, v);
            name.setTextColor(textColor);
            duration.setTextColor(textColor);
            date.setTextColor(textColor);
            v.setTag(this);
        }
    }

    /**
     * List adapter to display all recorded media items
     */
    private class RecordMediaItemAdapter extends ArrayAdapter<RecordMediaItem> {
        /**
         * These initializers run when the adapter is built in onActivityCreated, after
         * onCreateView has set _feature, which generateListTextColor reads.
         */
        private final LayoutInflater _layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private final ColorStateList _textColor = generateListTextColor();
        private final SimpleDateFormat _dateFormat;
        private final String _photoNameFormat;
        private final String _videoNameFormat;
        private final String _durationFormat;

        public RecordMediaItemAdapter() {
            super(getActivity(), 0);

            char[] dateFormatOrder = DateFormat.getDateFormatOrder(getActivity());
            // Joins the device's day, month and year order with hyphens; for example, the order M,
            // d, y gives the pattern "M-d-y".
            _dateFormat = new SimpleDateFormat(dateFormatOrder[0] + "-" + dateFormatOrder[1] + "-" + dateFormatOrder[2], Locale.getDefault());
            _photoNameFormat = getString(R.string.feature_record_media_photo_name_format);
            _videoNameFormat = getString(R.string.feature_record_media_video_name_format);
            _durationFormat = getString(R.string.feature_record_audio_item_duration_format);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<RecordMediaItem> data) {
            clear();
            if (data != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(data);
                } else {
                    for (RecordMediaItem item : data) {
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

            // Rows alternate by position, so positions 0, 2, 4 get the dark background and 1, 3, 5
            // the light one. Both turn to the feature's button color when selected.
            StateListDrawable[] backgroundColors = generateListBackgroundColors();
            setBackground(convertView, backgroundColors[position % backgroundColors.length]);

            SimpleHolder holder = SimpleHolder.get(convertView, _textColor);

            RecordMediaItem item = getItem(position);
            if (item.isPhoto) {
                // Rows are numbered from 1 in list order, and newest comes first, so "1" is always
                // the latest item. Photos show their date in the duration view and leave the date
                // view blank.
                holder.name.setText(String.format(Locale.getDefault(), _photoNameFormat, position + 1));
                holder.duration.setText(_dateFormat.format(item.date));
                holder.date.setText("");
            } else {
                holder.name.setText(String.format(Locale.getDefault(), _videoNameFormat, position + 1));
                // Videos show their duration in seconds through the format string, and their date
                // in the date view.
                holder.duration.setText(String.format(Locale.getDefault(), _durationFormat, item.duration));
                holder.date.setText(_dateFormat.format(item.date));
            }

            return convertView;
        }
    }

    /** Begins an activity to pick an image or video (from Gallery content application) */
    private void startGalleryPick() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        // The pick is limited to the current mode's kind. onActivityResult still checks the
        // returned type, because a gallery app may return another kind.
        pickIntent.setType(_isPhotoMode ? "image/*" : "video/*");
        // startActivityForResult throws when no app can handle the intent, so resolving first lets
        // the fragment show an alert instead.
        if (pickIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(pickIntent, REQUEST_CODE_PICK);
        } else {
            AlertDialogFragment.newInstance((_isPhotoMode) ? R.string.feature_record_media_photo_gallery_unavailable : R.string.feature_record_media_video_gallery_unavailable, false).show(getChildFragmentManager(), "alert");
        }
    }

    /** Begins an activity to capture an image or video using the camera application */
    private void startCapture() {
        Intent captureIntent;

        if (_isPhotoMode) {
            captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure path to image to be saved exists in the External Pictures Directory
            FILE_PATH.mkdirs();

            try {
                // The name starts with the timestamp, followed by "_" and the unique part that
                // createTempFile adds. getFileDate later parses the timestamp back. The path is
                // kept in _cameraFile so the result handler can find the photo.
                File photoFile = File.createTempFile(FILE_DATE_FORMAT.format(new Date()) + "_", ".jpg", FILE_PATH);
                _cameraFile = photoFile;
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } catch (IOException e) {
                Log.e(TAG, "IOException creating temp file for camera photo: " + e.getMessage(), e);
                _cameraFile = null;
                AlertDialogFragment.newInstance(R.string.feature_record_media_photo_file_error, false).show(getChildFragmentManager(), "alert");
                return;
            }
        } else {
            captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // The video camera app is given the feature's duration limit, which this extra
            // measures in seconds.
            captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, _feature.getDuration());
        }

        // If no camera app can take the intent, the empty photo file created above is deleted so
        // it does not stay behind in Pictures.
        if (captureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(captureIntent, REQUEST_CODE_CAPTURE);
        } else {
            if (_cameraFile != null) {
                _cameraFile.delete();
                _cameraFile = null;
            }

            AlertDialogFragment.newInstance(R.string.feature_record_media_camera_unavailable, false).show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * Store the member variables and database for the selected image
     */
    private void handleImagePick(int resultCode, Intent data, String mimeType) {
        // Stores a picked photo. Cancels are silent, and any other non-OK result shows an error
        // alert.
        if (resultCode == Activity.RESULT_OK && data != null) {
            _lastPhoto = new RecordMediaItem(data.getData(), mimeType, new Date());
            // The mode already matches here; the call re-runs the button checks so preview and
            // send turn on now that _lastPhoto is set.
            toggleMode(true);

            // Save to database
            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean wasSuccessful) {
                    // Reloads the list after the insert, whether or not it succeeded.
                    getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                }
            }).execute(_lastPhoto);
        } else if (resultCode != Activity.RESULT_CANCELED) {
            AlertDialogFragment.newInstance(R.string.feature_record_media_photo_pick_error, false).show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * Store the member variables and database for the selected video
     */
    private void handleVideoPick(int resultCode, Intent data, String mimeType) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Building the item opens the video with MediaPlayer to read its duration, and that
            // happens on the main thread.
            _lastVideo = RecordMediaItem.newVideoInstance(getActivity(), data.getData(), mimeType, new Date());
            toggleMode(false);

            // Save to database
            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean wasSuccessful) {
                    getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                }
            }).execute(_lastVideo);
        } else if (resultCode != Activity.RESULT_CANCELED) {
            AlertDialogFragment.newInstance(R.string.feature_record_media_video_pick_error, false).show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * Store the member variables and database for the camera-captured image.
     * The camera file reference is cleared; on failure the file is deleted.
     */
    private void handleImageCapture(int resultCode) {
        // A capture does not need the data intent, since the camera wrote into the file that
        // startCapture passed in EXTRA_OUTPUT.
        if (resultCode == Activity.RESULT_OK) {
            // Relies on _cameraFile being set, either by startCapture or from the saved state
            // after a recreation.
            Uri uri = Uri.fromFile(_cameraFile);
            _lastPhoto = new RecordMediaItem(uri, "image/jpeg", getFileDate(_cameraFile));

            // Cleared once it is used, so a later failed capture cannot delete this photo's file.
            _cameraFile = null;

            toggleMode(true);
            // Asks the media scanner to index the new file so it appears in gallery apps.
            addToGallery(uri);

            // Save to database
            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean wasSuccessful) {
                    getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                }
            }).execute(_lastPhoto);
        } else {
            // On a cancel or a failure the reserved file is deleted. Only non-cancel results show
            // an error.
            if (_cameraFile != null) {
                _cameraFile.delete();
                _cameraFile = null;
            }

            if (resultCode != Activity.RESULT_CANCELED) {
                AlertDialogFragment.newInstance(R.string.feature_record_media_photo_capture_error, false).show(getChildFragmentManager(), "alert");
            }
        }
    }

    /**
     * Store the member variables and database for the camera-captured video
     */
    private void handleVideoCapture(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The camera app returns the video's URI in the data intent, and its MIME type is
            // looked up through the content resolver.
            _lastVideo = RecordMediaItem.newVideoInstance(getActivity(), data.getData(), getActivity().getContentResolver().getType(data.getData()), new Date());
            toggleMode(false);

            // Save to database
            new AddItemTask(_sqlHelper, new TaskCompleteListener() {
                @Override
                public void onTaskComplete(boolean wasSuccessful) {
                    getLoaderManager().restartLoader(0, null, RecordMediaFragment.this);
                }
            }).execute(_lastVideo);
        } else if (resultCode != Activity.RESULT_CANCELED) {
            AlertDialogFragment.newInstance(R.string.feature_record_media_video_capture_error, false).show(getChildFragmentManager(), "alert");
        }
    }

    private void toggleMode(boolean isPhotoMode) {

        // Compared before _isPhotoMode is updated below, so the list reloads only on a real switch
        // between photos and videos.
        final boolean didChange = _isPhotoMode != isPhotoMode;


        if (isPhotoMode) {
            _togglePhotoButton.setSelected(true);
            _toggleVideoButton.setSelected(false);

            _buttons.get(0).setText(R.string.feature_record_media_record_photo);

            _playExample.setVisibility((TextUtils.isEmpty(_feature.getPhotoExample())) ? View.INVISIBLE : View.VISIBLE);

            // Preview and send are enabled only when this mode has a newest item in memory; those
            // items are not part of the saved state.
            if (_lastPhoto == null) {
                _buttons.get(1).setEnabled(false);
                _buttons.get(2).setEnabled(false);
            } else {
                _buttons.get(1).setEnabled(true);
                _buttons.get(2).setEnabled(true);
            }
        } else {
            _togglePhotoButton.setSelected(false);
            _toggleVideoButton.setSelected(true);

            _buttons.get(0).setText(R.string.feature_record_media_record_video);

            _playExample.setVisibility((TextUtils.isEmpty(_feature.getVideoExample())) ? View.INVISIBLE : View.VISIBLE);

            if (_lastVideo == null) {
                _buttons.get(1).setEnabled(false);
                _buttons.get(2).setEnabled(false);
            } else {
                _buttons.get(1).setEnabled(true);
                _buttons.get(2).setEnabled(true);
            }
        }

        // Updated before restartLoader, because onCreateLoader reads _isPhotoMode to decide which
        // rows to load.
        _isPhotoMode = isPhotoMode;
        if (didChange) {
            getLoaderManager().restartLoader(0, null, this); // Retrieve list of videos or photos
        }
    }

    private void addToGallery(Uri uri) {
        // Sends a scan request for one file URI so the media index picks up the new photo.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /** Gets a list of checked files. */
    private List<RecordMediaItem> getCheckedFiles() {
        List<RecordMediaItem> checkedFiles = new ArrayList<>(_listAdapter.getCount());
        // The array can hold positions whose value is false (unchecked after being checked), so
        // only true entries are collected.
        SparseBooleanArray checkedPositionsBool = _listView.getCheckedItemPositions();
        for (int i = 0; i < checkedPositionsBool.size(); i++) {
            if (checkedPositionsBool.valueAt(i)) {
                checkedFiles.add(_listAdapter.getItem(checkedPositionsBool.keyAt(i)));
            }
        }
        return checkedFiles;
    }

    /** Generates a color state list from feature colors */
    private ColorStateList generateListTextColor() {
        // The empty state set matches any state, so it must come after the selected entry, or
        // selected rows would never get the button text color.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected},
                new int[] { }
        };

        int[] colors = new int[]{
                _feature.getButtonTextColor().getDefaultColor(),
                _feature.getForegroundColor()
        };

        return new ColorStateList(states, colors);
    }

    /** Generates two state list drawables with feature colors and a default color */
    private StateListDrawable[] generateListBackgroundColors() {
        StateListDrawable[] retval = new StateListDrawable[2];

        StateListDrawable darkDrawable = new StateListDrawable();
        // Both drawables turn to the feature's button background when selected. Their unselected
        // colors differ, and getView alternates between them.
        darkDrawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        // WILD_CARD matches every state and is added last, so the selected entry is checked first.
        darkDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(getResources().getColor(R.color.list_background_dark)));
        retval[0] = darkDrawable;

        StateListDrawable lightDrawable = new StateListDrawable();
        lightDrawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(_feature.getDefaultButtonBackgroundColor()));
        lightDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(getResources().getColor(R.color.list_background_light)));
        retval[1] = lightDrawable;

        return retval;
    }

    /**
     * Task to delete the given items asynchronously in the background
     */
    private static class DeleteItemTask extends AsyncTask<Void, Void, Boolean> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final TaskCompleteListener _listener;
        private final List<RecordMediaItem> _items;

        public DeleteItemTask(RecordMediaSqlHelper sqlHelper, List<RecordMediaItem> items, TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
            _items = items;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // After the first failed delete, retval is false and short-circuits the condition, so
            // deleteItem is not called for the remaining items and the task reports false.
            boolean retval = true;
            for (RecordMediaItem item : _items) {
                if ( ! retval || ! _sqlHelper.deleteItem(item)) {
                    retval = false;
                }
            }
            return retval;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (_listener != null) {
                _listener.onTaskComplete(result);
            }
        }
    }

    /**
     * Task to add an item asynchronously in the background
     */
    private static class AddItemTask extends AsyncTask<RecordMediaItem, Void, Boolean> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final TaskCompleteListener _listener;

        public AddItemTask(RecordMediaSqlHelper sqlHelper, TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
        }

        @Override
        protected Boolean doInBackground(RecordMediaItem... params) {
            // Only the first item passed to execute is stored; every call site passes exactly one.
            return _sqlHelper.addItem(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (_listener != null) {
                _listener.onTaskComplete(result);
            }
        }
    }

    /**
     * Interface used in conjunction with asynchronous tasks to notify calling thread that task
     * was completed.
     */
    private interface TaskCompleteListener {
        void onTaskComplete(boolean wasSuccessful);
    }

    /**
     * Database helper class to perform SQL operations for {@link RecordMediaFragment}
     */
    private static class RecordMediaSqlHelper extends SQLiteOpenHelper implements BaseColumns {
        private static final String TAG = RecordMediaSqlHelper.class.getName();

        private static final String DATABASE_NAME = "RecordMediaDatabase";
        /**
         * Raising the version triggers onUpgrade, which drops and recreates the table, so every
         * stored row is lost.
         */
        private static final int DATABASE_VERSION = 2;
        private static final String TABLE_NAME = "items";
        private static final String URI_COLUMN = "uri";
        private static final String TYPE_COLUMN = "type";
        private static final String DURATION_COLUMN = "duration";
        private static final String DATE_COLUMN = "date";
        private static final String PHOTO_COLUMN = "photo";
        private static final String ORDER_COLUMN = DATE_COLUMN;

        private final int _maxPhotos;
        private final int _maxVideos;

        public RecordMediaSqlHelper(Context context, int maxPhotos, int maxVideos) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            _maxPhotos = maxPhotos;
            _maxVideos = maxVideos;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order here (_id, uri, type, duration, date, photo) is what getItems'
            // positional reads from SELECT * depend on.
            String sqltext = "CREATE TABLE " + TABLE_NAME + "("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + URI_COLUMN + " TEXT,"
                    + TYPE_COLUMN + " TEXT,"
                    + DURATION_COLUMN + " INTEGER,"
                    + DATE_COLUMN + " INTEGER,"
                    + PHOTO_COLUMN + " INTEGER)";
            db.execSQL(sqltext);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades keep no data: the table is dropped and rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }

        // Synchronized: the loader and the add/delete tasks run on different threads and each call
        // closes the shared database, which would close it under another thread's query.
        public synchronized boolean addItem(RecordMediaItem item) {
            // The date is stored as epoch milliseconds and the photo flag as 1 or 0, which matches
            // how getItems reads them back.
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues(5);
                values.put(URI_COLUMN, item.uri.toString());
                values.put(TYPE_COLUMN, item.type);
                values.put(DURATION_COLUMN, item.duration);
                values.put(DATE_COLUMN, item.date.getTime());
                values.put(PHOTO_COLUMN, item.isPhoto ? 1 : 0);
                // The new row id is written back into the item so deleteItem can remove that row
                // later.
                item.id = db.insert(TABLE_NAME, null, values);
                db.close();
            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception adding item: " + e.getMessage(), e);
                return false;
            }

            // Runs inside this synchronized method; Java's reentrant locks let it call the
            // synchronized getItems and deleteItem on the same thread.
            trimItems(item.isPhoto, (item.isPhoto) ? _maxPhotos : _maxVideos);

            return true;
        }

        public synchronized boolean deleteItem(RecordMediaItem item) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                // Removes the single row whose _id equals the item's id; those ids come from
                // getItems or addItem.
                db.delete(TABLE_NAME, _ID + " = " + item.id, null);
                db.close();
            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception deleting item: " + e.getMessage(), e);
                return false;
            }

            return true;
        }

        /**
         * Not synchronized itself; it goes through the synchronized getItems.
         */
        public List<RecordMediaItem> getPhotos() {
            return getItems(true);
        }

        public List<RecordMediaItem> getVideos() {
            return getItems(false);
        }

        private synchronized List<RecordMediaItem> getItems(boolean photos) {
            List<RecordMediaItem> items = new ArrayList<>(); // Keep list in order

            try {
                // Newest first by stored date. trimItems relies on this order to drop the oldest
                // rows.
                String sqltext = "SELECT * FROM " + TABLE_NAME + " WHERE " + PHOTO_COLUMN + " = " + ((photos) ? "1" : "0") + " ORDER BY " + ORDER_COLUMN + " DESC";
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor c = db.rawQuery(sqltext, null);

                // Columns are read by position in table order: 0 id, 1 uri, 2 type, 3 duration, 4
                // date, 5 photo flag stored as 1 or 0.
                if (c.moveToFirst()) {
                    do {
                        items.add(new RecordMediaItem(
                                c.getLong(0),
                                Uri.parse(c.getString(1)),
                                c.getString(2),
                                c.getInt(3),
                                new Date(c.getLong(4)),
                                c.getInt(5) == 1
                        ));
                    } while (c.moveToNext());
                }

                c.close();
                db.close();
            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception getting items: " + e.getMessage(), e);
            }

            // On an SQLite error the rows read so far are returned, often none, so the loader
            // receives a list and never null.
            return items;
        }

        private void trimItems(boolean photos, int max) {
            // Example: max 3 with 5 rows sorted newest first deletes positions 3 and 4, the two
            // oldest. With max 0 every row of that kind is deleted, including the one just added.
            List<RecordMediaItem> items = getItems(photos);
            if (items.size() > max) {
                for (int i = max; i < items.size(); ++i) {
                    deleteItem(items.get(i));
                }
            }
        }
    }

    /** Applies the feature's text color and background to a button */
    static final ButterKnife.Setter<Button, RecordMedia> BUTTON_SETTER = new ButterKnife.Setter<Button, RecordMedia>() {
        @Override
        public void set(Button button, RecordMedia feature, int index) {
            // Called once per button in _buttons order; index is the button's position in that
            // list.
            button.setTextColor(feature.getButtonTextColor());
            setBackground(button, feature.getButtonBackgroundDrawable());
            // Preview and send start disabled; toggleMode enables them once an item exists for the
            // mode.
            button.setEnabled(index == 0); // Only enable record button
        }
    };

    /** Sets the background of a view using the correct method based on API version */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackground(View view, Drawable drawable) {
        // setBackground exists only from JELLY_BEAN, so older versions use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /** Converts file name to a date. If the file date cannot be determined, the last modify time from the file is used instead. */
    private static Date getFileDate(File file) {
        // Everything from the first "." onward is dropped; for a camera file this leaves the
        // timestamp, "_" and the unique part added by createTempFile.
        String fileName = file.getName();
        int index = fileName.indexOf(".");
        if (index >= 0) {
            fileName = fileName.substring(0, index);
        }

        try {
            // DateFormat.parse(String) may stop before the end of the text, so the trailing "_"
            // and unique part do not stop the timestamp from parsing. Names that do not start with
            // the timestamp fall back to the file's last-modified time.
            return FILE_DATE_FORMAT.parse(fileName);
        } catch (ParseException e) {
            Log.w(TAG, "ParseException get date from file name: " + fileName, e);
            return new Date(file.lastModified());
        }
    }

    /**
     * The two codes let onActivityResult tell pick results from capture results.
     */
    private static final int REQUEST_CODE_CAPTURE = 1984;
    private static final int REQUEST_CODE_PICK = 1943;
    /**
     * Bundle keys for the values that survive recreation; onCreateView reads them and
     * onSaveInstanceState writes them.
     */
    private static final String STATE_PHOTO_MODE = "com.quavaren.wallaby.PHOTO_MODE";
    private static final String STATE_CAMERA_FILE = "com.quavaren.wallaby.CAMERA_FILE";

    /**
     * Set in onCreateView from the arguments; almost every method reads it for colors, texts, caps
     * or limits.
     */
    private RecordMedia _feature;
    /**
     * The current mode. Only toggleMode changes it after onCreateView, and it decides which kind
     * the loader, the buttons and the result handlers use.
     */
    private boolean _isPhotoMode;
    private RecordMediaSqlHelper _sqlHelper;
    private RecordMediaItemAdapter _listAdapter;
    /**
     * The photo file reserved for a pending camera capture. It is set in startCapture and cleared
     * after the result, or deleted when the camera is unavailable or the capture fails.
     */
    private File _cameraFile;
    /**
     * The newest picked or captured item of each kind in this fragment instance, used by preview
     * and send. It is not saved in the instance state.
     */
    private RecordMediaItem _lastVideo;
    private RecordMediaItem _lastPhoto;

    /**
     * Kept so onDestroyView can finish any open selection mode and drop the controller.
     */
    private MultiSelectionUtil.Controller _multiSelectionController;
}
