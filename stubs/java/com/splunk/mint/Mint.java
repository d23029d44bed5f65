// Stand-in for the Splunk Mint crash and performance SDK: logs the session it is asked to start.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";

    public static void disableNetworkMonitoring() {
        Log.i(TAG, "network monitoring disabled");
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started " + apiKey);
    }
}
