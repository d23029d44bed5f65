package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {
    @Rule
    public StubRule stub = new StubRule();

    @Test
    public void showsTemperatureCityAndIconForTheSetPosition() {
        StubRule.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.STUB_LATITUDE", "25.8")
                .putString("com.quavaren.wallaby.STUB_LONGITUDE", "-80.2").commit();
        MainActivity activity = MainActivityTest.launch();
        TextView temperature = activity.findViewById(R.id.weatherTemperature);
        ImageView icon = activity.findViewById(R.id.weatherImage);

        StubRule.waitFor(() -> icon.getDrawable() != null && temperature.length() > 0);

        // 30 - 0.6 * 25.8 = 14.5 C, 58 F, few clouds, nearest city Miami.
        assertEquals("58°", temperature.getText().toString());
        assertEquals("MIAMI", ((TextView) activity.findViewById(R.id.weatherStatus)).getText().toString());
        assertEquals("few clouds", icon.getContentDescription());
        assertNotNull(((TextView) activity.findViewById(R.id.weatherDate)).getText());
    }
}
