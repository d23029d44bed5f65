package com.quavaren.registration;

import android.support.v4.app.Fragment;

/**
 * Provider for Registration functions.
 */
public interface RegistrationClient {

    /**
     * Start the user session; login screens are shown in the container with the given id.
     */
    void startSession(int containerId);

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
     * Show a welcome message in the container with the given id.
     */
    void showWelcome(int containerId);

    /**
     * Handle a back press.
     *
     * @return True if the back press was handled, false otherwise.
     */
    boolean onBackPressed();
}
