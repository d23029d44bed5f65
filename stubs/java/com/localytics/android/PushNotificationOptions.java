// Stand-in for Localytics' PushNotificationOptions and its Builder.
package com.localytics.android;

/**
 * The small icon is the only option this stub's builder keeps.
 */
public class PushNotificationOptions {
    private final int _smallIcon;

    private PushNotificationOptions(int smallIcon) {
        _smallIcon = smallIcon;
    }

    @Override
    public String toString() {
        return "PushNotificationOptions[smallIcon 0x" + Integer.toHexString(_smallIcon) + "]";
    }

    public static class Builder {
        private int _smallIcon;

        public Builder setSmallIcon(int smallIcon) {
            _smallIcon = smallIcon;
            return this;
        }

        public PushNotificationOptions build() {
            return new PushNotificationOptions(_smallIcon);
        }
    }
}
