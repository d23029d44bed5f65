/*
 * Builds a registration client for the GIGYA api type from its settings JSON. The constructor
 * reads the key, secret, data center and redirect once through Api's setting helpers, and
 * getClient passes those values to a GigyaClient along with the activity, provider and feature.
 */
package com.quavaren.wallaby.api;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quavaren.registration.GigyaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

public class Gigya extends Api implements RegistrationApi {
    private final String _key;
    private final String _secret;
    private final String _dataCenter;
    private final String _redirect;

    public Gigya(JsonObject settings) {
        super(ApiType.GIGYA, settings);
        _key = getSettingString("api_key");
        _secret = getSettingString("api_secret");
        String dataCenter = getSettingString("data_center");
        // TextUtils.isEmpty covers both a missing key (getSettingString returns null) and an empty
        // string, so either one falls back to the fixed default; the other settings stay null when
        // absent.
        if (TextUtils.isEmpty(dataCenter)) {
            dataCenter = "us1";
        }
        _dataCenter = dataCenter;
        _redirect = getSettingString("redirect");
    }

    @Override
    public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature) {
        return new GigyaClient(activity, provider, feature, _key, _secret, _dataCenter, _redirect);
    }
}
