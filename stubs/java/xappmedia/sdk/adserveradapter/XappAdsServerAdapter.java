// Stand-in for the XappMedia SDK's XappAdsServerAdapter: the ad service starts, and every ad request
// fails with "no ad", reported on the main thread.
package xappmedia.sdk.adserveradapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import xappmedia.sdk.AdRequest;
import xappmedia.sdk.AdView;
import xappmedia.sdk.Advertisement;
import xappmedia.sdk.XappAdsListener;
import xappmedia.sdk.model.Error;

public class XappAdsServerAdapter {
    private static final String TAG = "XappAds";

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private XappAdsListener _listener;

    public void setProdServer() {
        Log.d(TAG, "production server");
    }

    /**
     * No server is contacted: only the API and app keys are logged, and the user id, zip code and
     * context are ignored.
     */
    public void start(String apiKey, String appKey, String userId, String zipCode, Context context, final XappAdsListener listener) {
        Log.i(TAG, "start " + apiKey + " " + appKey);
        _listener = listener;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onXappAdsStarted();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    public void setUpDfpAdapter(String dfpNetwork) {
        Log.d(TAG, "DFP network " + dfpNetwork);
    }

    public void requestAd(String adUnit) {
        Log.i(TAG, "requestAd " + adUnit + ": no ad");
        final AdRequest request = new AdRequest(adUnit);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onAdRequestFailed(request, new Error("no ad"));
                }
            }
        });
    }

    /** Never reached here: no request ever completes with an advertisement. */
    public void playAsInTuner(AdView adView, Advertisement advertisement) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onAdFailed(new Error("no ad"));
                }
            }
        });
    }

    /**
     * Empty here, since no ad ever plays.
     */
    public void cancelAd() {
    }
}
