// Stand-in for the Localytics analytics and push SDK: keeps the session and push state and logs what
// it is told (events, sessions, uploads).
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

public class Localytics {
    private static final String TAG = "Localytics";

    private static String _appKey;
    private static boolean _isSessionOpen;
    private static Activity _inAppMessageActivity;

    /** Integrates with the key in the app's string resource settings_localytics_app_key. */
    public static void integrate(Context context) {
        int id = context.getResources().getIdentifier("settings_localytics_app_key", "string", context.getPackageName());
        integrate(context, id != 0 ? context.getString(id) : null);
    }

    public static void integrate(Context context, String appKey) {
        _appKey = appKey;
        Log.i(TAG, "integrate " + appKey);
    }

    public static void setSessionTimeoutInterval(long seconds) {
        Log.i(TAG, "session timeout " + seconds + "s");
    }

    public static void registerPush(String senderId) {
        Log.i(TAG, "registerPush " + senderId);
    }

    public static void setPushDisabled(boolean disabled) {
        Log.i(TAG, "push " + (disabled ? "disabled" : "enabled"));
    }

    public static void setPushNotificationOptions(PushNotificationOptions options) {
        Log.i(TAG, "setPushNotificationOptions " + options);
    }

    public static void openSession() {
        if (!_isSessionOpen) {
            _isSessionOpen = true;
            Log.i(TAG, "openSession " + _appKey);
        }
    }

    public static void closeSession() {
        if (_isSessionOpen) {
            _isSessionOpen = false;
            Log.i(TAG, "closeSession " + _appKey);
        }
    }

    public static void upload() {
        Log.i(TAG, "upload");
    }

    public static void tagEvent(String event) {
        tagEvent(event, null);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.i(TAG, "tagEvent " + event + (attributes != null ? " " + attributes : ""));
    }

    public static void setInAppMessageDisplayActivity(Activity activity) {
        _inAppMessageActivity = activity;
        Log.d(TAG, "in-app messages shown in " + activity);
    }

    public static void clearInAppMessageDisplayActivity() {
        Log.d(TAG, "in-app messages no longer shown in " + _inAppMessageActivity);
        _inAppMessageActivity = null;
    }

    /** No in-app message is ever shown here, so there is none to dismiss. */
    public static void dismissCurrentInAppMessage() {
    }

    /** No push is ever delivered here, so no launch comes from one. */
    public static void handlePushNotificationOpened(Intent intent) {
        Log.d(TAG, "handlePushNotificationOpened " + intent);
    }

    /** There is no test mode here. */
    public static void handleTestMode(Intent intent) {
    }
}
