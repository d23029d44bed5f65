// Stand-in for Play services' GoogleAnalytics: hands out trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics _instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    private boolean _isAppOptOut;

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** While opted out, trackers send nothing. */
    public void setAppOptOut(boolean optOut) {
        _isAppOptOut = optOut;
    }

    boolean getAppOptOut() {
        return _isAppOptOut;
    }
}
