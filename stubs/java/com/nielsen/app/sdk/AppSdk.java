// Stand-in for the Nielsen App SDK's AppSdk (measurement opt-out). The opt-out page is on the made-up
// host nielsen.urban96.test, which QuavaRenVolley.rewriteUrl points at the stub server when the
// "settings" preference com.quavaren.wallaby.SERVER_OVERRIDE is set. The page answers with a
// "nielsenappsdk://1" (opt out) or "nielsenappsdk://0" (opt back in) link, which userOptOut takes.
package com.nielsen.app.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavaren.volley.QuavaRenVolley;

public class AppSdk {
    private static final String TAG = "NielsenAppSdk";
    static final String OPT_OUT_URL = "http://nielsen.urban96.test/optout.html";

    private static boolean _isValid;
    private static String _lastError;

    private final Context _context;
    private final IAppNotifier _notifier;
    private boolean _isOptedOut;

    private AppSdk(Context context, IAppNotifier notifier) {
        _context = context.getApplicationContext();
        _notifier = notifier;
    }

    /** Returns null, with the reason in getLastError, when the app info is empty. */
    public static AppSdk getInstance(Context context, String appInfo, IAppNotifier notifier) {
        Log.i(TAG, "getInstance " + appInfo);
        _isValid = !TextUtils.isEmpty(appInfo);
        if (!_isValid) {
            _lastError = "Missing app info";
            return null;
        }
        _lastError = null;
        AppSdk sdk = new AppSdk(context, notifier);
        sdk.notify(0, "Started");
        return sdk;
    }

    public static boolean isValid() {
        return _isValid;
    }

    public static String getLastError() {
        return _lastError;
    }

    public String userOptOutURLString() {
        return QuavaRenVolley.rewriteUrl(_context, OPT_OUT_URL);
    }

    /** Takes the opt-out page's answer; returns false for anything it does not understand. */
    public boolean userOptOut(String url) {
        if ("nielsenappsdk://1".equals(url) || "nielsenappsdk://0".equals(url)) {
            _isOptedOut = url.endsWith("1");
            notify(1, _isOptedOut ? "User opted out" : "User opted in");
            return true;
        }
        _lastError = "Unknown opt-out answer " + url;
        return false;
    }

    /** Measurement of the content described by the metadata JSON starts. */
    public void loadMetadata(String metadata) {
        notify(2, "Metadata " + metadata);
    }

    /** Measurement of the current content stops. */
    public void stop() {
        notify(3, "Stopped");
    }

    private void notify(int code, String description) {
        Log.i(TAG, description);
        if (_notifier != null) {
            _notifier.onAppSdkEvent(System.currentTimeMillis(), code, description);
        }
    }
}
