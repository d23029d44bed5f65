/*
 * Builds a registration client for the TRITON_LOYALTY api type. The constructor reads partner
 * name, secret and site id from settings (each null when absent), and getClient hands them to a
 * TritonClient.
 */
package com.quavaren.wallaby.api;

import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.registration.TritonClient;
import com.quavaren.wallaby.feature.Registration;

public class TritonLoyalty extends Api implements RegistrationApi {
    private final String _partnerName;
    private final String _secret;
    private final String _siteId;

    public TritonLoyalty(JsonObject settings) {
        super(ApiType.TRITON_LOYALTY, settings);
        _partnerName = getSettingString("partner_name");
        _secret = getSettingString("secret");
        _siteId = getSettingString("site_id");
    }

    @Override
    public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature) {
        // TritonClient takes the site id before the secret, which is the reverse of the field
        // order here, so keep this argument order when changing either.
        return new TritonClient(activity, provider, feature, _partnerName, _siteId, _secret);
    }
}
