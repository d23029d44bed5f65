/*
 * Exposes a registration (loyalty) screen whose fragment comes from the RegistrationClient
 * supplied by the support interface, not from this class. The constructor reads an API type and
 * the first legal button's text and link from the settings. Both display paths return or show
 * nothing and log an error when no client is configured; onSelected also refuses EXTERNAL display.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;

public class Registration extends Feature {
    private Api.ApiType _apiType;
    private String _legalButtonText;
    private String _legalButtonLink;

    public Registration(int aId, String aName, DisplayType aDisplayType, String aImageUrl,
                        int aOrder, DetailDisplayType aDefaultDetailDisplayType, int aParentId,
                        JsonObject aSettings) {
        super(aId, aName, FeatureType.REGISTRATION, aDisplayType, aImageUrl, aOrder,
                aDefaultDetailDisplayType, aParentId, aSettings);
        // The integer api_type setting is mapped to an enum through Api.ApiType.getForValue.
        _apiType = Api.ApiType.getForValue(getSettingInt("api_type"));
        // Only the first legal entry, the keys ending in _1, is read.
        _legalButtonText = getSettingString("legal_name_1");
        _legalButtonLink = getSettingString("legal_url_1");
    }

    @Override
    public void onSelected(Context aContext, FeatureSupportInterface aSupport) {
        RegistrationClient client = aSupport.getRegistrationClient();
        // Both conditions must hold, so one log message covers either failure.
        if (client != null &&
                _detailDisplayType != DetailDisplayType.EXTERNAL) {
            // The support interface shows the fragment from client.getLoyaltyFragment().
            aSupport.showFeatureFragment(this, client.getLoyaltyFragment());
        } else {
            Log.e(Registration.class.getSimpleName(),
                    "Registration Feature cannot be used with external detail display type or " +
                    "without a configured RegistrationClient.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context aContext, FeatureSupportInterface aSupport,
                                         boolean isInScroller) {
        // Stays null when there is no client, so callers of this method must handle a null
        // fragment.
        Fragment result = null;
        RegistrationClient client = aSupport.getRegistrationClient();
        if (client != null) {
            // Unlike onSelected, this path does not check for an EXTERNAL detail display type.
            result = client.getLoyaltyFragment();
        } else {
            Log.e(Registration.class.getSimpleName(),
                    "Registration Feature cannot be used without a configured RegistrationClient.");
        }
        return result;
    }

    public String getLegalButtonText() {
        return _legalButtonText;
    }

    public String getLegalButtonLink() {
        return _legalButtonLink;
    }
}
