/*
 * Checks that the weather panel of the launcher shows the city, temperature and icon for a
 * position stored in the settings. It also checks that the panel follows a change after its
 * location connection drops and returns. Each test stores its settings, launches MainActivity
 * through MainActivityTest.launch(), then polls with StubRule.waitFor until the expected text
 * appears.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavaren.media.MediaServiceHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {
    /**
     * Returns null when there is no drawable or it is not a BitmapDrawable, so any other
     * placeholder counts as "not loaded yet".
     */
    static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Before each test, the rule writes the stub server's address into the settings.
     */
    @Rule
    public StubRule stub = new StubRule();

    @Before
    public void startMediaService() {
        // Built before each launch, as the other activity tests here do.
        new MediaServiceHost();
    }

    @Test
    public void showsTemperatureCityAndIconForTheSetPosition() {
        // Stored before launch, so the first position the panel asks for is already this one.
        StubRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.STUB_LATITUDE", "25.8")
                .putString("com.quavaren.wallaby.STUB_LONGITUDE", "-80.2").commit();
        MainActivity activity = MainActivityTest.launch();
        TextView temperature = activity.findViewById(R.id.weatherTemperature);
        ImageView icon = activity.findViewById(R.id.weatherImage);

        // Each poll moves the clock 500 ms, so delayed posts run even though waitFor alone only
        // idles without advancing time.
        StubRule.waitFor(() -> {
            // The panel's refresh, the location fix and the loaded icon come after short delays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return temperature.length() > 0 && bitmap(icon) != null;
        });
        // 30 - 0.6 * 25.8 = 14.5 C, 58 F, few clouds, nearest city Miami.
        assertEquals("58°", temperature.getText().toString());
        // The city is expected in capitals.
        assertEquals("MIAMI", ((TextView) activity.findViewById(R.id.weatherStatus)).getText().toString());
        assertEquals("few clouds", icon.getContentDescription());
        // The date's wording is not pinned, only that something is shown.
        assertTrue(((TextView) activity.findViewById(R.id.weatherDate)).length() > 0);
    }

    @Test
    public void turnedOnAndAfterADroppedConnectionTheWeatherComes() {
        SharedPreferences prefs = StubRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Weather is off before launch, so it only starts through the button.
        prefs.edit().putBoolean("com.quavaren.wallaby.WEATHER_ENABLED", false).commit();
        MainActivity activity = MainActivityTest.launch();
        TextView city = activity.findViewById(R.id.weatherStatus);

        // The tap turns weather on, and its own broadcast does so again while the first client connects.
        activity.findViewById(R.id.weatherTurnOnButton).performClick();
        // No position is stored in this test, and the expected city is then Chicago.
        StubRule.waitFor(() -> "CHICAGO".contentEquals(city.getText()));

        // The connection drops and comes back by itself, the device having moved.
        prefs.edit().putString("com.quavaren.wallaby.STUB_LATITUDE", "25.8")
                .putString("com.quavaren.wallaby.STUB_LONGITUDE", "-80.2").commit();
        WeatherFragment weather = (WeatherFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainWeather);
        // Calling both callbacks directly acts out the drop and the reconnect; the cause 1 and the
        // null bundle are all these calls pass.
        weather.onConnectionSuspended(1);
        weather.onConnected(null);
        // The new position was stored before onConnected, so the answer after reconnecting should
        // name Miami.
        StubRule.waitFor(() -> "MIAMI".contentEquals(city.getText()));
    }
}
