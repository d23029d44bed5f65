/*
 * Keeps the log-in state of one user for a FragmentActivity in _uid and _displayEmail, which
 * startSession restores from private preferences and logout clears. Email log-in sends the entered
 * credentials through call. Social log-in opens the service's login page in a WebLinkFragment, and
 * onSocialLoginResult turns the redirect URL it returns into a getUserInfo call. An answer with
 * errorCode 0 goes to onUserLoggedIn, which stores the user and tells the current
 * GigyaLoyaltyFragment; other answers and network failures show an alert. startSocialLogin starts
 * its activity from the fragment that getLoyaltyFragment created, so that call must come first.
 */
package com.quavaren.registration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quavaren.wallaby.FragmentContainerActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.WebLinkFragment;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;

import org.json.JSONObject;

/**
 * Registration through the Gigya accounts service: email log-in through its REST API, social
 * log-ins through its web page that ends at the redirect URL.
 */
public class GigyaClient implements RegistrationClient {

    private static final String TAG = GigyaClient.class.getSimpleName();
    private static final String EXTRA_LOGIN_RESULT = "com.quavaren.wallaby.GIGYA_LOGIN_RESULT";
    /**
     * Indexed by startSocialLogin's provider number minus one: 1 gives facebook and 3 gives
     * googleplus.
     */
    private static final String[] PROVIDERS = {"facebook", "twitter", "googleplus"};

    private final FragmentActivity _activity;
    private final RegistrationFeatureProvider _provider;
    private final Registration _feature;
    private final String _key;
    private final String _secret;
    private final String _dataCenter;
    private final String _redirect;
    private final SharedPreferences _sharedPreferences;

    private GigyaLoyaltyFragment _loyaltyFragment;
    private String _uid;
    private String _displayEmail;

    public GigyaClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature,
                       String key, String secret, String dataCenter, String redirect) {
        _activity = activity;
        _provider = provider;
        _feature = feature;
        _key = key;
        _secret = secret;
        _dataCenter = dataCenter;
        _redirect = redirect;
        // Private preferences keep UID and Email across launches, and logout removes both.
        _sharedPreferences = activity.getSharedPreferences("GigyaPrefs", Context.MODE_PRIVATE);
    }

    public Registration getFeature() {
        return _feature;
    }

    public String getDisplayEmail() {
        return _displayEmail;
    }

    public boolean isLoggedIn() {
        return _uid != null;
    }

    @Override
    public void startSession(int containerId) {
        // An empty or missing UID leaves the client logged out, and the stored email is read only
        // together with a UID.
        String uid = _sharedPreferences.getString("UID", "");
        if (!TextUtils.isEmpty(uid)) {
            _uid = uid;
            _displayEmail = _sharedPreferences.getString("Email", "");
        }
        _provider.onSessionStarted(false);
    }

    @Override
    public void endSession() {
        // call tags every request with this client, so this cancels all pending log-in requests,
        // and Volley delivers no callback for them afterwards.
        _provider.getRequestQueue().cancelAll(this);
    }

    @Override
    public Fragment getLoyaltyFragment() {
        // Each call replaces the tracked fragment, so log-in events and results go only to the
        // latest one.
        _loyaltyFragment = new GigyaLoyaltyFragment();
        _loyaltyFragment.setGigyaClient(this);
        return _loyaltyFragment;
    }

    public void onLoyaltyFragmentClosed(GigyaLoyaltyFragment fragment) {
        // Only the tracked fragment clears the reference, so an older fragment closing late does
        // not detach a newer one.
        if (_loyaltyFragment == fragment) {
            _loyaltyFragment = null;
        }
    }

    @Override
    public void showWelcome(int containerId) {
        // Gigya sessions never ask for a welcome (onSessionStarted(false)).
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void showWebsite(String url) {
        _provider.showWebsite(url, R.string.gigya_website_title, -1);
    }

    public void showEmailLogin() {
        final View view = View.inflate(_activity, R.layout.dialog_gigya_login, null);
        new AlertDialog.Builder(_activity)
                .setTitle(R.string.gigya_login_title)
                .setView(view)
                .setPositiveButton(R.string.gigya_login_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = ((TextView) view.findViewById(R.id.gigyaLoginEmail)).getText().toString();
                        String password = ((TextView) view.findViewById(R.id.gigyaLoginPassword)).getText().toString();
                        // The method string carries its own "?" and parameters because call
                        // appends its parameters with "&".
                        call("accounts", "accounts.login?loginID=" + Uri.encode(email)
                                + "&password=" + Uri.encode(password));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Opens the provider's log-in page; its result comes back to the loyalty fragment.
     *
     * @param provider 1 Facebook, 2 Twitter, 3 Google
     */
    public void startSocialLogin(int provider) {
        // Provider 2 selects twitter from PROVIDERS, and a number outside 1 to 3 throws
        // ArrayIndexOutOfBoundsException. response_type=token asks for the token in the redirect
        // URL.
        String url = "https://socialize." + _dataCenter + ".gigya.com/socialize.login?client_id="
                + Uri.encode(_key) + "&x_provider=" + PROVIDERS[provider - 1]
                + "&redirect_uri=" + Uri.encode(_redirect) + "&response_type=token";
        FeatureColors colors = _feature.getColors();
        // The redirect URL and EXTRA_LOGIN_RESULT go to the web fragment, so the URL it reaches
        // comes back under that extra, as onSocialLoginResult expects.
        Bundle args = WebLinkFragment.createArguments(url, colors.getBackground(), colors.getForeground(),
                _redirect, EXTRA_LOGIN_RESULT);
        // Started from _loyaltyFragment, which getLoyaltyFragment must have set, with request code
        // 7474.
        _loyaltyFragment.startActivityForResult(FragmentContainerActivity.createIntent(_activity,
                WebLinkFragment.class.getName(), args), 7474);
    }

    public void onSocialLoginResult(int resultCode, Intent data) {
        // A cancelled or empty result is dropped without an alert.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_LOGIN_RESULT)) {
            Uri uri = Uri.parse(data.getStringExtra(EXTRA_LOGIN_RESULT));
            String token = uri.getQueryParameter("access_token");
            // A redirect without access_token counts as a failure, and a missing error_description
            // falls back to the generic text in onLoginError.
            if (TextUtils.isEmpty(token)) {
                onLoginError(uri.getQueryParameter("error_description"));
            } else {
                call("socialize", "socialize.getUserInfo?oauth_token=" + Uri.encode(token));
            }
        }
    }

    public void logout() {
        _uid = null;
        _displayEmail = null;
        _sharedPreferences.edit().remove("UID").remove("Email").apply();
        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedOut();
        }
    }

    /**
     * Calls a method of the service; a user in its answer is logged in.
     */
    private void call(String service, String method) {
        // For example, call("accounts", "accounts.login?loginID=...") requests the accounts host
        // of _dataCenter with apiKey, secret and format=json appended.
        String url = "https://" + service + "." + _dataCenter + ".gigya.com/" + method
                + "&apiKey=" + Uri.encode(_key) + "&secret=" + Uri.encode(_secret) + "&format=json";
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing errorCode counts as -1 and so as an error. An answer without a
                        // profile object, as read here, takes email from the top level.
                        if (response.optInt("errorCode", -1) != 0) {
                            onLoginError(response.optString("errorMessage"));
                        } else {
                            JSONObject profile = response.optJSONObject("profile");
                            onUserLoggedIn(response.optString("UID"),
                                    profile != null ? profile.optString("email") : response.optString("email"));
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Gigya request failed: " + error);
                        onLoginError(null);
                    }
                });
        // The tag is what lets endSession cancel this request.
        request.setTag(this);
        _provider.getRequestQueue().add(request);
    }

    private void onUserLoggedIn(String uid, String email) {
        _uid = uid;
        _displayEmail = email;
        // apply writes in the background, but the fields are already set, so isLoggedIn is true at
        // once.
        _sharedPreferences.edit().putString("UID", uid).putString("Email", email).apply();
        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedIn(email);
        }
    }

    private void onLoginError(String message) {
        // A null or empty message, from a network failure or an answer without text, becomes the
        // gigya_login_failed string.
        if (TextUtils.isEmpty(message)) {
            message = _activity.getString(R.string.gigya_login_failed);
        }
        AlertDialogFragment.newInstance(message, false).show(_activity.getSupportFragmentManager(), "alert");
    }
}
