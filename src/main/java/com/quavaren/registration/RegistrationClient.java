package com.quavaren.registration;

import android.support.v4.app.Fragment;

/**
 * Provider for Registration functions.
 */
public interface RegistrationClient {

    /**
     * Start the user session for the given sign in type.
     */
    void startSession(int signInType);

    /**
     * End the user session.
     */
    void endSession();

    /**
     * Get the loyalty fragment.
     *
     * @return The loyalty fragment
     */
    Fragment getLoyaltyFragment();

    /**
     * Show a welcome message for the given signInType.
     */
    void showWelcome(int signInType);

    /**
     * Handle a back press.
     *
     * @return True if the back press was handled, false otherwise.
     */
    boolean onBackPressed();
}
