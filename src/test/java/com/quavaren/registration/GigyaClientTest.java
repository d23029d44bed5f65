/*
 * Runs MainActivity against a stub server that serves a copy of the sample station with its config
 * swapped for the Gigya variant, then checks the club screen's log-in paths. setUp copies the
 * station, replaces the config, points the app at the server through the settings override, clears
 * the stored Gigya state and waits for the club title. Each test logs in, either through the email
 * dialog or through social buttons, and assertLoggedIn waits for the email to appear. For a social
 * log-in, browse plays the part of the web page and follows the stub server to its redirect.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.quavaren.media.MediaServiceHost;
import com.quavaren.stub.StubServer;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.StubRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** The Gigya variant of the station: its club screen is the home screen. */
@RunWith(RobolectricTestRunner.class)
public class GigyaClientTest {
    private StubServer _server;
    private MainActivity _main;
    private View _club;

    @Before
    public void setUp() throws Exception {
        // The sample station with its Gigya variant as the config.
        Path from = StubServer.defaultStation().toPath();
        // A fresh temporary copy for each test, so replacing the config never changes the shared
        // sample station.
        Path station = Files.createTempDirectory("gigya-station");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so each target directory exists
            // before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string keeps the target on the temporary
                // directory's own file system.
                Path to = station.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to);
                }
            }
        }
        // The Gigya config is copied over the regular config file name, which REPLACE_EXISTING
        // allows.
        Files.copy(from.resolve("config.quavaren.test/urban96-gigya.json"),
                station.resolve("config.quavaren.test/urban96.json"), StandardCopyOption.REPLACE_EXISTING);
        // Built only for its side effects: it makes the media service reachable by binding and
        // gives the MediaPlayer a fixed length for any source.
        new MediaServiceHost();
        _server = new StubServer(0, station.toFile());
        Context context = StubRule.context();
        // Written before the activity is built, so the app's first requests already go to the stub
        // server.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.SERVER_OVERRIDE", _server.getBaseUrl()).commit();
        // Clearing the stored Gigya state means no log-in carries over from an earlier test.
        context.getSharedPreferences("GigyaPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The club screen appears only once the station has loaded; every later lookup through
        // _club depends on this wait.
        StubRule.waitFor(() -> _main.findViewById(R.id.gigyaLoyaltyTitle) != null);
        _club = _main.findViewById(R.id.mainContent);
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void emailLogInShowsTheEmailAndLogsOut() {
        _club.findViewById(R.id.gigyaLoyaltyLoginEmailButton).performClick();
        // The email button opens a dialog, and the most recent dialog is taken to be that one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.gigyaLoginEmail)).setText("listener@urban96.test");
        ((TextView) dialog.findViewById(R.id.gigyaLoginPassword)).setText("urban96");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertLoggedIn();

        // After log-out the email button is shown again and the email line is hidden.
        _club.findViewById(R.id.gigyaLoyaltyLogOutButton).performClick();
        assertTrue(_club.findViewById(R.id.gigyaLoyaltyLoginEmailButton).isShown());
        assertFalse(_club.findViewById(R.id.gigyaLoyaltyEmail).isShown());
    }

    @Test
    public void socialLogInsShowTheEmail() throws Exception {
        int[] buttons = {R.id.gigyaLoyaltyLoginFacebookButton, R.id.gigyaLoyaltyLoginTwitterButton,
                R.id.gigyaLoyaltyLoginGoogleButton};
        for (int button : buttons) {
            _club.findViewById(button).performClick();
            // Each button starts a web activity for a result; the test answers it by hand with the
            // redirect URL under the extra the app reads.
            Intent web = shadowOf(_main).getNextStartedActivityForResult().intent;
            Intent result = new Intent().putExtra("com.quavaren.wallaby.GIGYA_LOGIN_RESULT", browse(web));
            shadowOf(_main).receiveResult(web, Activity.RESULT_OK, result);
            assertLoggedIn();
            // Logging out before the next button makes each pass start from the logged-out screen.
            _club.findViewById(R.id.gigyaLoyaltyLogOutButton).performClick();
        }
    }

    /** What the web page does: follows the log-in page to the redirect URL the app waits for. */
    private String browse(Intent web) throws Exception {
        String url = web.getBundleExtra("com.quavaren.wallaby.fragmentArgs").getString("com.quavaren.wallaby.URL");
        // The URL passes through rewriteUrl with the activity before it is opened, so the request
        // goes to the address the app would use.
        HttpURLConnection connection = (HttpURLConnection) new URL(QuavaRenVolley.rewriteUrl(_main, url)).openConnection();
        // With redirects not followed, the 302 and its Location header can be read instead of
        // being fetched.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        // The failure message is the location itself, which shows where the redirect went instead.
        assertTrue(location, location.startsWith("http://www.urban96.test/gigya?"));
        return location;
    }

    private void assertLoggedIn() {
        // The email appears only after the log-in has finished, so wait for it before reading it.
        StubRule.waitFor(() -> _club.findViewById(R.id.gigyaLoyaltyEmail).isShown());
        assertEquals("listener@urban96.test", ((TextView) _club.findViewById(R.id.gigyaLoyaltyEmail)).getText().toString());
        assertFalse(_club.findViewById(R.id.gigyaLoyaltyLoginEmailButton).isShown());
    }
}
