/*
 * Drives the Triton loyalty club through MainActivity and the stub rule. A launch with cleared
 * TritonPrefs shows the welcome screen in the mainLogin slot. The tests then follow sign-up,
 * log-in, log-out, password recovery, the club site link, reminders and a recreated activity, and
 * check what lands in those preferences and on the club screen. The helpers build a fresh activity
 * and wait for its registration client or welcome screen, tap and type into fragment views, and
 * read back the login fragment, the club screen, the shown email and any alert message.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.MediaServiceHost;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.StubRule;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The Triton loyalty club of the sample station, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class TritonClientTest {
    @Rule
    public StubRule stub = new StubRule();

    /**
     * The club's stored state; the tests read the MemberID, Password and RemindMe keys.
     */
    private SharedPreferences _prefs;
    private MainActivity _main;

    @Before
    public void setUp() {
        _prefs = StubRule.context().getSharedPreferences("TritonPrefs", Context.MODE_PRIVATE);
        // Cleared before each test, so no member is logged in and no reminder is pending;
        // launchToWelcome relies on this to find the welcome screen.
        _prefs.edit().clear().commit();
        new MediaServiceHost();
    }

    @Test
    public void newMemberSignsUpWithEmail() {
        TritonLoginFragment login = launchToWelcome();
        click(login, R.id.tritonWelcomeEmailButton);
        type(login, R.id.tritonLoginEmail, "new.member@urban96.test");
        click(login, R.id.tritonLoginCreateButton);
        type(login, R.id.tritonSignupPassword, "s3cret");
        click(login, R.id.tritonSignupFemale);
        type(login, R.id.tritonSignupZip, "62701");
        type(login, R.id.tritonSignupBirthday, "1990-04-12");
        click(login, R.id.tritonSignupCreateButton);
        // Sign-up counts as finished once the login fragment has left its slot.
        StubRule.waitFor(() -> login() == null);

        // The member id given by the server is all digits, and no password is kept after sign-up.
        assertTrue(_prefs.getString("MemberID", "").matches("\\d+"));
        assertFalse(_prefs.contains("Password"));
        assertEquals("new.member@urban96.test", clubEmail());
    }

    @Test
    public void facebookUserSignsUpAsNewMember() {
        click(launchToWelcome(), R.id.tritonWelcomeFacebookButton);
        // The Facebook path has no form to fill, so the test waits for a stored member id instead.
        StubRule.waitFor(() -> !_prefs.getString("MemberID", "").isEmpty());

        // A Facebook id the club does not know yet creates a member (with the postal code of
        // the Facebook location) rather than logging in an empty member id.
        assertTrue(_prefs.getString("MemberID", "").matches("\\d+"));
        assertEquals("sam.tester@urban96.test (Facebook)", clubEmail());
    }

    @Test
    public void memberLogsInWithEmailAndLogsOut() {
        logIn("listener@urban96.test", "urban96");
        StubRule.waitFor(() -> login() == null);
        assertEquals("listener@urban96.test", clubEmail());

        View club = _main.findViewById(R.id.mainContent);
        club.findViewById(R.id.tritonLoyaltyLogOutButton).performClick();
        // A condition that is always true only lets the log-out's pending work settle before the
        // checks.
        StubRule.waitFor(() -> true);
        // The null default separates the two cases: log-out leaves the key holding an empty string
        // rather than removing it.
        assertEquals("", _prefs.getString("MemberID", null));
        assertTrue(club.findViewById(R.id.tritonLoyaltyLoginEmailButton).isShown());
        assertFalse(club.findViewById(R.id.tritonLoyaltyLogOutButton).isShown());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheMessage() {
        logIn("listener@urban96.test", "wrong");
        StubRule.waitFor(() -> alert() != null);

        // The alert shows the server's refusal text word for word, and the login screen stays up.
        assertEquals("The email or password you entered is incorrect.", alert());
        assertNotNull(login());
        assertEquals("", _prefs.getString("MemberID", ""));
    }

    @Test
    public void passwordRecoveryIsSent() {
        TritonLoginFragment login = launchToWelcome();
        click(login, R.id.tritonWelcomeEmailButton);
        type(login, R.id.tritonLoginEmail, "listener@urban96.test");
        click(login, R.id.tritonLoginRecoverButton);
        // The recover button first asks for confirmation in a dialog, and OK sends the request.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubRule.waitFor(() -> alert() != null);

        assertEquals(_main.getString(R.string.triton_recover_sent_message), alert());
    }

    @Test
    public void clubSiteOpensWithTheLoginToken() {
        logIn("listener@urban96.test", "urban96");
        StubRule.waitFor(() -> login() == null);
        openClub().findViewById(R.id.tritonLoyaltyLinkButton).performClick();
        StubRule.waitFor(() -> shadowOf(_main).peekNextStartedActivity() != null);

        Intent web = shadowOf(_main).getNextStartedActivity();
        String url = web.getBundleExtra("com.quavaren.wallaby.fragmentArgs").getString("com.quavaren.wallaby.URL");
        // The link carries the member key and a 32-hex-digit token, and the return address is
        // URL-encoded.
        assertTrue(url, url.matches("http://club\\.urban96\\.test/sso\\?key=\\d+&token=[0-9a-f]{32}"
                + "&returnUrl=http%3A%2F%2Fclub\\.urban96\\.test%2Fclubhouse"));
    }

    @Test
    public void remindLaterAndSkipAreRemembered() {
        // Each pair is a welcome button and the number of days until the stored reminder.
        int[][] choices = {{R.id.tritonWelcomeRemindButton, 30}, {R.id.tritonWelcomeSkipButton, 60}};
        for (int[] choice : choices) {
            // Cleared on each pass, so the second pass launches to the welcome screen despite the
            // reminder the first pass stored.
            _prefs.edit().clear().commit();
            click(launchToWelcome(), choice[0]);
            StubRule.waitFor(() -> login() == null);

            // The expected reminder is local noon that many days ahead; a Remind tap at 09:15 on
            // day D gives 12:00:00.000 on day D+30, and Skip gives D+60.
            Calendar expected = Calendar.getInstance();
            expected.set(Calendar.HOUR_OF_DAY, 12);
            expected.set(Calendar.MINUTE, 0);
            expected.set(Calendar.SECOND, 0);
            expected.set(Calendar.MILLISECOND, 0);
            expected.add(Calendar.DATE, choice[1]);
            assertEquals(expected.getTimeInMillis(), _prefs.getLong("RemindMe", 0));

            // With the reminder in the future, a relaunch shows no login screen; the loaded site
            // name marks the client as ready before the check.
            launch();
            StubRule.waitFor(() -> ((TritonClient) _main.getRegistrationClient()).getSiteName() != null);
            assertNull(login());
        }
    }

    @Test
    public void emailLogInOpensFromTheClubScreenShownAgain() {
        click(launchToWelcome(), R.id.tritonWelcomeRemindButton);
        openClub();
        ((ListView) _main.findViewById(R.id.mainMenu)).performItemClick(null, 0, 0);
        StubRule.waitFor(() -> _main.findViewById(R.id.tritonLoyaltyTitle) == null);
        openClub().findViewById(R.id.tritonLoyaltyLoginEmailButton).performClick();
        StubRule.waitFor(() -> true);

        // Opened from the club screen, the login appears as the email form and not as the welcome
        // screen.
        assertFalse(login().isWelcomeInstance());
        assertTrue(login().getView().findViewById(R.id.tritonLoginEmail).isShown());
    }

    @Test
    public void clubScreensWithoutTheirClientTakeTapsSafely() {
        launch();
        // Each club screen is put straight into mainContent rather than opened from the menu; a
        // tap on its log-in button must leave the button on screen.
        Fragment[] clubs = {new TritonLoyaltyFragment(), new GigyaLoyaltyFragment()};
        int[] buttons = {R.id.tritonLoyaltyLoginEmailButton, R.id.gigyaLoyaltyLoginEmailButton};
        for (int i = 0; i < clubs.length; i++) {
            // commitNow attaches the fragment at once, so its button can be found on the next
            // line.
            _main.getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, clubs[i]).commitNow();
            _main.findViewById(buttons[i]).performClick();
            assertTrue(_main.findViewById(buttons[i]).isShown());
        }
    }

    @Test
    public void welcomeAndClubWorkAfterTheScreenTurns() {
        // The controller is kept so the same activity can later be recreated as on a rotation.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        _main = controller.get();
        StubRule.waitFor(() -> login() != null && login().getView() != null);
        openClub();
        // After recreation both the welcome screen and the club screen must come back before
        // Remind is tapped.
        _main = controller.recreate().get();
        StubRule.waitFor(() -> login() != null && login().getView() != null);
        click(login(), R.id.tritonWelcomeRemindButton);
        StubRule.waitFor(() -> login() == null);

        // This is the club screen restored by the recreation, still in mainContent after the
        // welcome screen goes away.
        _main.findViewById(R.id.tritonLoyaltyLoginEmailButton).performClick();
        StubRule.waitFor(() -> login() != null);
        assertTrue(login().getView().findViewById(R.id.tritonLoginEmail).isShown());
    }

    private void launch() {
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The registration client is ready only after the station has loaded, so every test waits
        // for it.
        StubRule.waitFor(() -> _main.getRegistrationClient() != null);
    }

    private TritonLoginFragment launchToWelcome() {
        launch();
        // The fragment's view is needed as well, because click and type look up their views
        // through it.
        StubRule.waitFor(() -> login() != null && login().getView() != null);
        assertTrue(login().isWelcomeInstance());
        return login();
    }

    private void logIn(String email, String password) {
        TritonLoginFragment login = launchToWelcome();
        click(login, R.id.tritonWelcomeEmailButton);
        type(login, R.id.tritonLoginEmail, email);
        type(login, R.id.tritonLoginPassword, password);
        click(login, R.id.tritonLoginButton);
    }

    private TritonLoginFragment login() {
        // Null once the login fragment has been removed from its slot.
        return (TritonLoginFragment) _main.getSupportFragmentManager().findFragmentById(R.id.mainLogin);
    }

    private View openClub() {
        ListView menu = _main.findViewById(R.id.mainMenu);
        // Clicks each menu item named Club 96, then waits until the club title is shown.
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Club 96".equals(((Feature) menu.getItemAtPosition(i)).getName())) {
                menu.performItemClick(null, i, i);
            }
        }
        StubRule.waitFor(() -> _main.findViewById(R.id.tritonLoyaltyTitle) != null);
        return _main.findViewById(R.id.mainContent);
    }

    /** The email the club screen shows as logged in. */
    private String clubEmail() {
        // Asserts the email line is shown, so the test fails here when no one is logged in.
        TextView email = openClub().findViewById(R.id.tritonLoyaltyEmail);
        assertTrue(email.isShown());
        return email.getText().toString();
    }

    /** The message of the alert shown, or null. */
    private String alert() {
        Fragment alert = _main.getSupportFragmentManager().findFragmentByTag("alert");
        // Null both before the alert fragment is added and while its dialog has not been created
        // yet.
        if (alert == null || ((DialogFragment) alert).getDialog() == null) {
            return null;
        }
        TextView message = ((DialogFragment) alert).getDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        // Lets the work started by the tap run before the next step.
        StubRule.waitFor(() -> true);
    }

    private static void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }
}
