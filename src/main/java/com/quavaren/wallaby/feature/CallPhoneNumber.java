/*
 * Dials a configured phone number. The constructor reads the "number" setting once, and selection
 * builds a tel: URI for the system dialer through ACTION_DIAL. If no app can handle that intent,
 * it shows an alert dialog with the number instead.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;
import com.talvetix.view.AlertDialogFragment;

/**
 * Feature for dialing a phone number.
 */
public class CallPhoneNumber extends EmptyFeature {
    protected String _phoneNumber;

    public CallPhoneNumber(int featureId, String title, DisplayType displayType, String icon,
                           int sortOrder, DetailDisplayType detailDisplayType, int parentId,
                           JsonObject settings) {
        super(featureId, title, FeatureType.CALL_PHONE_NUMBER, displayType, icon, sortOrder,
                detailDisplayType, parentId, settings);
        _phoneNumber = getSettingString("number");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        Uri tel = Uri.parse("tel:" + _phoneNumber);
        Intent intent = new Intent(Intent.ACTION_DIAL, tel);
        // resolveActivity returns null when no installed activity handles the intent, for example
        // on a device without telephony. Checking first keeps startActivity from throwing
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            String message = context.getString(R.string.feature_call_phone_number_no_dial);
            featureSupport.showFeatureDialogFragment(this,
                    AlertDialogFragment.newInstance(_phoneNumber, message, false));
        }
    }
}
