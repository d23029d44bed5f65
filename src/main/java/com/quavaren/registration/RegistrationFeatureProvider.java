package com.quavaren.registration;

import com.android.volley.RequestQueue;

/**
 * Shared functions for any Activity hosting the Registration feature.
 */
public interface RegistrationFeatureProvider {

    /**
     * Show a website.
     *
     * @param url the website to show
     * @param titleResId the string resource to use as the title for the webView
     * @param requestCode the request code that will be passed to onActivityResult if an activity
     *                    is returned
     */
    void showWebsite(String url, int titleResId, int requestCode);

    /**
     * Retrieve the shared RequestQueue
     */
    RequestQueue getRequestQueue();

    /**
     * The login process has started
     */
    void loginStarted();

    /**
     * The login process is finished.
     *
     * @param success Whether the login succeeded
     */
    void loginFinished(boolean success);

    /**
     * The user's session is active.
     *
     * @param showWelcome true if a welcome should be shown, false otherwise.
     */
    void onSessionStarted(boolean showWelcome);

    /**
     * The user's session could not be started.
     *
     * @param errorMessage The error message to display to the end user.
     */
    void onSessionError(String errorMessage);
}
