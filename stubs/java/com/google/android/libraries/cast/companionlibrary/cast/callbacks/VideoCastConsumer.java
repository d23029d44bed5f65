// Stand-in for the Cast Companion Library's VideoCastConsumer callback interface.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public interface VideoCastConsumer {
    /** Called when a cast route appears or goes away. */
    void onCastAvailabilityChanged(boolean castPresent);
}
