// Stand-in for the XappMedia SDK's XappAdsListener: service and ad callbacks.
package xappmedia.sdk;

import xappmedia.sdk.model.AdResult;
import xappmedia.sdk.model.Error;

public interface XappAdsListener {
    void onXappAdsStarted() throws InterruptedException;

    void onXappAdsFailed(Error error);

    void onXappAdsTerminated();

    void onAdRequestCompleted(Advertisement advertisement);

    void onAdRequestFailed(AdRequest adRequest, Error error);

    void onAdCompleted(AdResult result);

    void onAdFailed(Error error);

    void onAdStarted(Advertisement advertisement);
}
