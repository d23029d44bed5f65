/*
 * Opens an SMS app on selection, with the "number" setting as recipient and the "message" setting,
 * when present, as the body. Before starting the activity it checks that some app can handle the
 * intent; if none can, it shows a dialog through the feature support instead.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;
import com.talvetix.view.AlertDialogFragment;

/**
 * A feature that calls an intent to launch the default SMS app with the number pre-filled.
 */
public class SmsPhoneNumber extends EmptyFeature {

    protected String _phoneNumber;
    protected String _message;

    public SmsPhoneNumber(int id, String name, DisplayType displayType, String image, int order,
                          DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SMS_PHONE_NUMBER, displayType, image, order, detailDisplayType, parent, settings);
        _phoneNumber = getSettingString("number");
        _message = getSettingString("message");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("sms:" + _phoneNumber));

        if (_message != null) {
            // "sms_body" is the extra that SMS apps read for pre-filled text. It is skipped when
            // no message is configured.
            smsIntent.putExtra("sms_body", _message);
        }

        // Starting an intent that no app resolves would throw ActivityNotFoundException, so the
        // resolve check comes first.
        if (smsIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(smsIntent);
        } else {
            featureSupport.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(_phoneNumber, context.getString(R.string.feature_sms_phone_number_no_activity), false));
        }
    }
}
