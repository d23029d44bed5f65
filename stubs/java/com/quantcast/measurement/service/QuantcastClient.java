// Stand-in for the Quantcast measurement SDK's QuantcastClient: logs the sessions and events it is told.
package com.quantcast.measurement.service;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class QuantcastClient {
    private static final String TAG = "Quantcast";

    private static int _activeActivities;

    /**
     * Only counts active activities and logs; unlike Quantcast, nothing is measured or uploaded.
     */
    public static void activityStart(Activity activity, String apiKey, String userId, String[] labels) {
        _activeActivities++;
        Log.i(TAG, "activityStart " + apiKey + " " + activity.getClass().getSimpleName() + " (" + _activeActivities + " active) " + Arrays.toString(labels));
    }

    public static void activityStop(String[] labels) {
        if (_activeActivities > 0) {
            _activeActivities--;
        }
        Log.i(TAG, "activityStop (" + _activeActivities + " active) " + Arrays.toString(labels));
    }

    public static void logEvent(String eventName, String[] labels) {
        Log.i(TAG, "logEvent " + eventName + " " + Arrays.toString(labels));
    }
}
