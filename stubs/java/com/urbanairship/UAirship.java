// Stand-in for Urban Airship's UAirship: takes off at once with the given options and then calls back
// every waiting and later OnReadyCallback on the calling thread.
package com.urbanairship;

import android.app.Application;
import android.util.Log;

import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;

public class UAirship {
    private static UAirship _shared;
    private static final List<OnReadyCallback> _waiting = new ArrayList<>();

    private final PushManager _pushManager;

    private UAirship(Application application) {
        _pushManager = new PushManager(application);
    }

    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        Log.i("UAirship", "takeOff " + options.appKey);
        _shared = new UAirship(application);
        if (callback != null) {
            callback.onAirshipReady(_shared);
        }
        for (OnReadyCallback waiting : new ArrayList<>(_waiting)) {
            waiting.onAirshipReady(_shared);
        }
        _waiting.clear();
    }

    /** Calls back now when Airship has taken off, otherwise once it does. */
    public static void shared(OnReadyCallback callback) {
        if (_shared != null) {
            callback.onAirshipReady(_shared);
        } else {
            _waiting.add(callback);
        }
    }

    public PushManager getPushManager() {
        return _pushManager;
    }

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }
}
