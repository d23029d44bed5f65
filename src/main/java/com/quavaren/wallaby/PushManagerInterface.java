package com.quavaren.wallaby;

/**
 * Implemented by the Application when it can receive push messages.
 */
public interface PushManagerInterface {
    PushProvider getPushMessagingProvider();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean isEnabled);

    enum PushProvider {
        NONE,
        URBAN_AIRSHIP
    }
}
