// Stand-in for the Cast Companion Library's VideoCastConsumerImpl: a consumer that ignores every callback.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public class VideoCastConsumerImpl implements VideoCastConsumer {
    @Override
    public void onCastAvailabilityChanged(boolean castPresent) {
    }
}
