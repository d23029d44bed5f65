package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Implemented by the Application to hold the device's advertising id.
 */
public interface AdvertisingIdInterface {
    void setAdvertisingIdInfo(AdvertisingIdClient.Info info);

    /**
     * Returns null when no id is known, or when respectUserPreferences is set and the user limits
     * ad tracking.
     */
    String getAdvertisingId(boolean respectUserPreferences);
}
