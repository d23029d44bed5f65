// Stand-in for the Nielsen App SDK's IAppNotifier: receives the SDK's events.
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
