/*
 * Robolectric tests of the "Send a Photo" screen, with the device's apps, gallery and media store
 * played by installed intent filters and two small content providers. installApp registers an
 * activity for an action, open() reaches the screen from the main menu, and startCamera drives the
 * record button's source list to the camera and returns the capture request. The tests then hand
 * results back through shadowOf(...).receiveResult and wait for the list to fill. One of them
 * recreates the hosting activity between the request and the result. The @Before step constructs a
 * MediaServiceHost ahead of every test.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.widget.ListView;

import com.quavaren.media.MediaServiceHost;
import com.talvetix.view.ListDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RecordMediaFragmentTest {
    @Rule
    public StubRule stub = new StubRule();

    @Before
    public void startMediaService() {
        new MediaServiceHost();
    }

    /** The device's gallery: its items are photos. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every URI is reported as a JPEG, so whatever the screen reads from this provider is
         * handled as a photo and sent as image/jpeg.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * No query results and no writes: only the type matters to these tests.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** The device's media store: the scan the system runs on a camera's output file. */
    public static class MediaScanner extends Gallery {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable("uri", Uri.parse("content://media/external/images/media/1"));
            return out;
        }
    }

    /** Installs an app that answers the action, as the device's gallery and camera do. */
    static void installApp(String action, String type) throws Exception {
        ShadowPackageManager packageManager = shadowOf(StubRule.context().getPackageManager());
        // The class name comes from the action with dots turned to underscores, so each action
        // gets its own component: android.intent.action.PICK becomes
        // com.example.device.android_intent_action_PICK.
        ComponentName component = new ComponentName("com.example.device", "com.example.device." + action.replace('.', '_'));
        // Because of IfNotPresent, a second install of the same action in one test does not add a
        // duplicate.
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent with startActivity only resolve to filters in the DEFAULT
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With no type added, the filter only matches intents that carry no data type.
        if (type != null) {
            filter.addDataType(type);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }

    static MainActivity open() {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Send a Photo");
        assertTrue(MainActivityTest.content(activity) instanceof RecordMediaFragment);
        return activity;
    }

    @Test
    public void photoChosenFromTheGalleryIsListedAndSent() throws Exception {
        installApp(Intent.ACTION_PICK, "image/*");
        // Registers Gallery under the authority of the photo URI used below, so the screen can
        // resolve that URI's type.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        MainActivity activity = open();
        ListView list = activity.findViewById(R.id.recordMediaList);

        activity.findViewById(R.id.recordMediaRecordButton).performClick();
        // No camera is set up in this test, so the tap is expected to start the pick right away,
        // with no source list.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = Uri.parse("content://gallery.test/photos/7");
        // The result goes through the activity to the screen that asked for it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        StubRule.waitFor(() -> list.getCount() == 1);
        assertEquals("Photo 1", RecordAudioFragmentTest.text(list, R.id.recordAudioItemName));

        activity.findViewById(R.id.recordMediaSendButton).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The type comes from Gallery.getType.
        assertEquals("image/jpeg", send.getType());
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Photo for Urban 96", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Same long-click and Delete path as the recording screen.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        StubRule.waitFor(() -> true);
        RecordAudioFragmentTest.findText(activity.getWindow().getDecorView(), "Delete").performClick();
        StubRule.waitFor(() -> list.getCount() == 0);
    }

    /** Opens the camera from the record button's source list, as a tap does. */
    static ShadowActivity.IntentForResult startCamera(FragmentActivity activity) throws Exception {
        // With a camera present, the record tap is expected to open a list of sources, read below
        // from the dialog.
        shadowOf(StubRule.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        activity.findViewById(R.id.recordMediaRecordButton).performClick();
        StubRule.waitFor(() -> true);
        // The screen is found by type among the activity's fragments, so this works in
        // MainActivity and in FragmentContainerActivity alike; get() throws if the screen is
        // missing.
        Fragment screen = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof RecordMediaFragment).findFirst().get();
        ListDialogFragment sources = (ListDialogFragment) screen.getChildFragmentManager().findFragmentByTag("dialog");
        ListView options = ((AlertDialog) sources.getDialog()).getListView();
        // The second entry, at index 1, is expected to be the camera; the assertion below fails if
        // the click starts anything else.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        return capture;
    }

    @Test
    public void photoTakenWithTheCameraIsDatedToday() throws Exception {
        MainActivity activity = open();
        ListView list = activity.findViewById(R.id.recordMediaList);

        // Sent with a null data intent, so the screen cannot take the photo's URI from the result.
        shadowOf(activity).receiveResult(startCamera(activity).intent, Activity.RESULT_OK, null);
        StubRule.waitFor(() -> list.getCount() == 1);

        // Photo rows show their date where video rows show the length.
        char[] order = DateFormat.getDateFormatOrder(activity);
        // Builds a pattern from the locale's date order, such as d-M-y; one letter each gives day
        // and month unpadded and the full year. The "-" after order[0] makes the + a string join
        // rather than a sum of char codes.
        String today = new SimpleDateFormat(order[0] + "-" + order[1] + "-" + order[2], Locale.getDefault()).format(new Date());
        assertEquals(today, RecordAudioFragmentTest.text(list, R.id.recordAudioItemDuration));
    }

    @Test
    public void photoTakenWhileTheScreenTurnedIsListed() throws Exception {
        // Reuses the arguments MainActivity gave the screen, to host the screen alone in a
        // FragmentContainerActivity.
        Bundle args = MainActivityTest.content(open()).getArguments();
        ActivityController<FragmentContainerActivity> controller = Robolectric.buildActivity(FragmentContainerActivity.class,
                FragmentContainerActivity.createIntent(StubRule.context(), RecordMediaFragment.class.getName(), args)).setup();
        Intent camera = startCamera(controller.get()).intent;

        // recreate() tears the activity down and builds a new one, as a screen turn does; the
        // camera request was made by the old instance.
        controller.recreate();
        // controller.get() now returns the new instance, which receives the result and whose views
        // are looked up afresh below.
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
        ListView list = controller.get().findViewById(R.id.recordMediaList);
        StubRule.waitFor(() -> list.getCount() == 1);
    }
}
