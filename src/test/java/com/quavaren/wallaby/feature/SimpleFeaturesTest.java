/*
 * Each Connect test launches MainActivity, chooses "Connect" and clicks a row of its button list:
 * 0 calls, 1 texts, 2 emails. It then checks the started intent or, when no app can take it, the
 * message in the latest dialog. Handlers are added to Robolectric's package manager only in the
 * tests that expect an intent to start.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.MainActivityTest;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.StubRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Connect container's actions: call, text and email the studio; the Quit menu entry; button text colours.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleFeaturesTest {
    @Rule
    public StubRule stub = new StubRule();

    /**
     * waitFor(() -> true) ends at once, but still idles the main looper so the click's posted work
     * runs.
     */
    private static MainActivity tapConnectButton(int position) {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Connect");
        AbsListView list = MainActivityTest.content(activity).getView().findViewById(R.id.buttonContainerList);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        StubRule.waitFor(() -> true);
        return activity;
    }

    /**
     * Implicit startActivity only matches filters with CATEGORY_DEFAULT, hence the category.
     * Without such a filter nothing resolves the intent.
     */
    private static void installHandler(String action, String scheme) {
        ComponentName component = new ComponentName("com.example.handler", "com.example.handler.Handler");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(StubRule.context().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(StubRule.context().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static String dialogMessage() {
        // android.R.id.message is the message view of an AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void callDialsTheNumber() throws Exception {
        installHandler(Intent.ACTION_DIAL, "tel");
        Intent intent = shadowOf(tapConnectButton(0)).getNextStartedActivity();

        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // The dialed number comes from the sample station's configuration.
        assertEquals("tel:+15550196096", intent.getDataString());
    }

    @Test
    public void callWithoutDialerShowsMessage() {
        // No dialer is installed, so the tap is expected to show a dialog instead.
        MainActivity activity = tapConnectButton(0);

        assertEquals(activity.getString(R.string.feature_call_phone_number_no_dial), dialogMessage());
    }

    @Test
    public void smsOpensMessagingWithBody() throws Exception {
        installHandler(Intent.ACTION_VIEW, "sms");
        Intent intent = shadowOf(tapConnectButton(1)).getNextStartedActivity();

        assertEquals("sms:96096", intent.getDataString());
        // The body keeps its trailing space.
        assertEquals("URBAN96 ", intent.getStringExtra("sms_body"));
    }

    @Test
    public void smsWithoutMessagingShowsMessage() {
        MainActivity activity = tapConnectButton(1);

        assertEquals(activity.getString(R.string.feature_sms_phone_number_no_activity), dialogMessage());
    }

    @Test
    public void emailOpensChooser() {
        // No email handler is installed, yet a chooser is expected to start, wrapping the email
        // intent as its EXTRA_INTENT.
        Intent chooser = shadowOf(tapConnectButton(2)).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:studio@urban96.test", email.getDataString());
        assertEquals("Hello Urban 96", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void quitFinishes() {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Quit");

        assertTrue(activity.isFinishing());
    }

    @Test
    public void halfBlackButtonTextKeepsEveryState() {
        // "80000000" has eight hex digits, so its first byte is alpha: 0x80000000 is
        // half-transparent black. "ff0000" has six, and becomes opaque 0xffff0000.
        JsonObject settings = JsonParser.parseString("{\"button_text_normal\": \"80000000\", \"button_text_pressed\": \"ff0000\"}").getAsJsonObject();
        // FeatureColors and RecordAudio are expected to build the same list from the same
        // settings.
        for (ColorStateList list : new ColorStateList[]{new FeatureColors(settings).getButtonText(),
                new RecordAudio(1, "Talk", Feature.DisplayType.MENU_ITEM, null, 1, Feature.DetailDisplayType.NORMAL, 0, settings).getButtonTextColor()}) {
            assertEquals(0x80000000, list.getDefaultColor());
            // Asks for the pressed state; 0 would only come back if no state matched.
            assertEquals(0xffff0000, list.getColorForState(new int[]{android.R.attr.state_pressed}, 0));
        }
    }
}
