package com.quavaren.wallaby.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;

/**
 * Keeps the active Facebook session for an activity, which forwards its lifecycle here. The session
 * lives for the process, so creating, saving, stopping and destroying the activity need nothing more.
 */
public class FacebookLifecycleHelper {
    private final Activity _activity;
    private final Session.StatusCallback _callback;
    private String _applicationId;
    private FacebookDialog.PendingCall _pendingCall;

    public FacebookLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        _activity = activity;
        _callback = callback;
    }

    /**
     * True when the active session is open with a user's token. App tokens have the form "id|secret".
     */
    public static boolean isUserAccessToken() {
        Session session = Session.getActiveSession();
        return session != null && session.isOpened() && !session.getAccessToken().contains("|");
    }

    public void setApplicationId(String applicationId) {
        _applicationId = applicationId;
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            startNewSession();
        }
    }

    /**
     * Makes a new, unopened session for the application the active one.
     */
    public Session startNewSession() {
        Session session = new Session.Builder(_activity).setApplicationId(_applicationId).build();
        Session.setActiveSession(session);
        return session;
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        _pendingCall = pendingCall;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().addCallback(_callback);
        }
    }

    public void onPause() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(_callback);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        _pendingCall = null;
    }
}
