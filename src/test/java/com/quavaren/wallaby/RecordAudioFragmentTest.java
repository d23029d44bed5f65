/*
 * Robolectric tests of the "Talk to Us" recording screen. They run with DeviceRecorder in place of
 * MediaRecorder, so stopping a recording either leaves a file at the output path or fails. The
 * first test records once and follows that file through the list, preview, send and delete. The
 * second makes the first stop fail and checks that the failed take is dropped while the next is
 * kept. findText and text are shared with RecordMediaFragmentTest, which reads its rows through
 * the same view ids.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.MediaServiceHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordAudioFragmentTest.DeviceRecorder.class)
public class RecordAudioFragmentTest {
    @Rule
    public StubRule stub = new StubRule();

    /** The device's part: a recorder that leaves a file behind when it stops, or fails if no audio came yet. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static, so every recorder sees it; a test that sets it must clear it again, or later
         * stops in the run would fail too.
         */
        static boolean noAudioYet;

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            if (noAudioYet) {
                throw new RuntimeException("stop failed.");
            }
            // Writes 1024 zero bytes, so the screen finds a real, non-empty file where it asked
            // the recorder to write.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[1024]);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Finds the visible view showing the text, as a tap would. */
    static View findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too; hidden
        // views are skipped, so a hidden copy of the label is not returned.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search goes depth first, in child order; the first match wins, and null means no
        // visible view shows the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void recordingIsListedPreviewedSentAndDeleted() {
        new MediaServiceHost();
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Talk to Us");
        ListView list = activity.findViewById(R.id.recordAudioList);
        View record = activity.findViewById(R.id.recordAudioRecordButton);
        View preview = activity.findViewById(R.id.recordAudioPreviewButton);
        // Preview stays disabled until something is recorded.
        assertFalse(preview.isEnabled());

        // The first click starts recording and marks the button selected; the second stops it, and
        // DeviceRecorder's stop writes the file that the list then shows.
        record.performClick();
        assertTrue(record.isSelected());
        record.performClick();
        StubRule.waitFor(() -> list.getCount() == 1);
        File file = new File(((RecordAudioFragment.RecordAudioFile) list.getItemAtPosition(0)).filePath.getPath());
        assertTrue(file.getName().endsWith(".m4a"));
        assertEquals("2 sec", RecordAudioFragmentTest.text(list, R.id.recordAudioItemDuration));

        preview.performClick();
        assertTrue(preview.isSelected());
        java.util.List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
        // Preview hands the file to a service, so the most recently started service intent carries
        // the file's URI as its data.
        assertEquals(Uri.fromFile(file), started.get(started.size() - 1).getData());

        activity.findViewById(R.id.recordAudioSendButton).performClick();
        // The started activity wraps the send intent in EXTRA_INTENT, the way a chooser intent
        // does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp4", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[] {"studio@urban96.test"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Voice message", send.getStringExtra(Intent.EXTRA_SUBJECT));

        View row = list.getAdapter().getView(0, null, list);
        // The long-click listener is called directly with a freshly built row; it should raise the
        // context overlay, whose Delete entry is then found by its text.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        StubRule.waitFor(() -> true);
        assertTrue(activity.findViewById(R.id.recordAudioContextOverlay).isShown());
        findText(activity.getWindow().getDecorView(), "Delete").performClick();
        StubRule.waitFor(() -> list.getCount() == 0);
        // Deleting removes the file from disk as well as the row.
        assertFalse(file.exists());
    }

    @Test
    public void recordingStoppedAtOnceIsDroppedAndTheNextOneKept() {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Talk to Us");
        ListView list = activity.findViewById(R.id.recordAudioList);
        View record = activity.findViewById(R.id.recordAudioRecordButton);

        // With no audio yet, the stop click throws inside DeviceRecorder; the finally block clears
        // the flag even if a click fails the test.
        DeviceRecorder.noAudioYet = true;
        try {
            record.performClick();
            record.performClick();
        } finally {
            DeviceRecorder.noAudioYet = false;
        }
        // After the failed stop the button is no longer selected, and a count of one after the
        // next take shows that the failed take was dropped.
        assertFalse(record.isSelected());
        record.performClick();
        record.performClick();
        StubRule.waitFor(() -> list.getCount() == 1);
    }

    static String text(ListView list, int id) {
        // Reads from the first row only, built afresh on each call.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }
}
