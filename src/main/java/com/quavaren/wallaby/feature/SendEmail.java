/*
 * Opens an email compose chooser on selection. The chooser is addressed from the "email" setting
 * and pre-filled with the subject and message settings read once in the constructor, when they are
 * present.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

/**
 * A feature that calls an email intent when selected.
 */
public class SendEmail extends EmptyFeature {

    protected String _address;
    protected String _subject;
    protected String _message;

    public SendEmail(int id, String name, DisplayType displayType, String image, int order,
                     DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SEND_EMAIL, displayType, image, order, detailDisplayType, parent, settings);
        _address = getSettingString("email");
        _subject = getSettingString("subject");
        _message = getSettingString("message");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // ACTION_SENDTO with a mailto URI restricts the matching apps to email handlers.
        Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _address));
        // The subject and body extras are added only when the matching setting produced a value.
        if (_subject != null) {
            sendEmail.putExtra(Intent.EXTRA_SUBJECT, _subject);
        }
        if (_message != null) {
            sendEmail.putExtra(Intent.EXTRA_TEXT, _message);
        }

        // The chooser asks the user to pick an email app each time and uses a string resource as
        // its title.
        context.startActivity(Intent.createChooser(sendEmail, context.getString(R.string.feature_send_email_choose)));
    }
}
