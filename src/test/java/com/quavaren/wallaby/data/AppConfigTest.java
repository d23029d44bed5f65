/*
 * Tests how the station's configuration loads and parses. It is fetched once through a real Volley
 * queue against the stub server. It is also parsed directly from the sample file with extra
 * features and an api added, to check ordering, the dropping of OpenX banners, unknown types and a
 * Parcel round trip. The last test checks how TimeItem compares when one title is null.
 */
package com.quavaren.wallaby.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.StubRule;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.UnknownApi;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.UnknownFeature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * The host and file name match the sample file read from stubs/station in the second test.
     */
    private static final String CONFIG_URL = "http://config.quavaren.test/urban96.json";

    @Rule
    public StubRule stub = new StubRule();

    @Test
    public void stationConfigLoadsThroughTheQueue() {
        RequestQueue queue = QuavaRenVolley.newRequestQueue(StubRule.context());
        AtomicReference<AppConfig> config = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();

        // The listeners only store what arrives. waitFor stops on either one, so a failure ends
        // the wait as quickly as a success.
        queue.add(new AppConfig.AppConfigRequest(CONFIG_URL, null, config::set, error::set));
        StubRule.waitFor(() -> config.get() != null || error.get() != null);

        // Checked first, so a load error fails here rather than as a null dereference on the next
        // line.
        assertNull(error.get());
        assertEquals("Home", config.get().getHomeFeature().getName());
        assertNotNull(config.get().getRegistrationApi());
    }

    @Test
    public void parsedConfigIsSortedWithoutOpenXAndParcelsBack() throws Exception {
        // The path is relative to the working directory, which under Maven is the project root.
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/station/config.quavaren.test/urban96.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // An OpenX banner (provider 2). The assertions expect it gone both by id and from the
        // BANNER_AD list.
        json.getAsJsonArray("_features").add(JsonParser.parseString("{\"feature_id\": 900, \"name\": \"OpenX\","
                + " \"feature_type\": 4, \"display_type\": 3, \"display_order\": 0, \"detail_display_type\": 1,"
                + " \"settings\": {\"provider\": 2}}"));
        // An unknown feature type with order -5. The test expects it at index 0 of the top-level
        // list, ahead of the sample's own entries.
        json.getAsJsonArray("_features").add(JsonParser.parseString("{\"feature_id\": 901, \"name\": \"Future\","
                + " \"feature_type\": 99, \"display_type\": 2, \"display_order\": -5, \"detail_display_type\": 1}"));
        // Unknown values for every type field; parsing must still succeed.
        json.getAsJsonArray("_features").add(JsonParser.parseString("{\"feature_id\": 902, \"name\": \"Later\","
                + " \"feature_type\": 99, \"display_type\": 99, \"display_order\": 50, \"detail_display_type\": 99}"));
        // An api of type 7. The assertion below expects the SOUND_CLOUD lookup to yield an
        // UnknownApi.
        json.getAsJsonArray("_apis").add(JsonParser.parseString("{\"type\": 7}"));

        // parseNetworkResponse is called directly with no queue, so the null listeners are never
        // used.
        AppConfig config = new AppConfig.AppConfigRequest(CONFIG_URL, null, null, null)
                .parseNetworkResponse(new NetworkResponse(json.toString().getBytes(StandardCharsets.UTF_8))).result;

        ArrayList<Feature> features = config.getFeaturesWithParent(0);
        assertTrue(features.get(0) instanceof UnknownFeature);
        assertNull(config.getFeature(900));
        for (Feature f : config.getFeaturesOfType(Feature.FeatureType.BANNER_AD)) {
            assertFalse(((BannerAd) f).getAdProvider() == BannerAd.AdProvider.OPEN_X);
        }
        assertTrue(config.getApiOfType(Api.ApiType.SOUND_CLOUD) instanceof UnknownApi);

        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it must be reset to 0 before reading back.
        parcel.setDataPosition(0);
        AppConfig copy = AppConfig.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The copy must equal the original, including its menu items, while an empty AppConfig
        // must not.
        assertEquals(config, copy);
        assertEquals(config.getMenuItems(), copy.getMenuItems());
        assertFalse(config.equals(new AppConfig()));
    }

    @Test
    public void titledItemComparesWithUntitledOne() {
        // The two items share the date 5000 and differ in whether they have a title; comparing
        // them is expected to give 0.
        assertEquals(0, new TimeItem("1", "Drive Time", null, null, null, null, new Date(5000), null)
                .compareTo(new TimeItem("2", null, null, null, null, null, new Date(5000), null)));
    }
}
