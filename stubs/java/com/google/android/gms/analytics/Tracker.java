// Stand-in for Play services' analytics Tracker: logs each hit it is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final GoogleAnalytics _analytics;
    private final String _trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        _analytics = analytics;
        _trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        if (_analytics.getAppOptOut()) {
            return;
        }
        Log.i("GoogleAnalytics", _trackingId + " hit " + hit);
    }
}
