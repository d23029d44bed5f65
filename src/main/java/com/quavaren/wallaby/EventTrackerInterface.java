/*
 * Defines a one-method contract for recording an event, tagged with one of a fixed set of event
 * kinds plus any number of string details.
 */
package com.quavaren.wallaby;

public interface EventTrackerInterface {
    /**
     * Callers may pass no params at all; implementations then receive an empty array.
     */
    void logEvent(EventType type, String... params);
    enum EventType {
        ALARM_SET,
        AD_CLICK,
        BUTTON_CLICK,
        DOWNLOAD_CLICK,
        PANEL_CLICK,
        IMAGE_CLICK,
        STREAM_START,
        STREAM_STOP,
        STREAM_RESTART,
        MENU_CLICK,
        REGISTRATION_LOG_IN_EMAIL,
        REGISTRATION_LOG_IN_FACEBOOK,
        REGISTRATION_LOG_IN_TWITTER,
        REGISTRATION_LOG_IN_GOOGLE,
        REGISTRATION_REMIND,
        REGISTRATION_SKIP,
        PLAYER_INFO_BUTTON
    }
}
