package com.quavaren.wallaby;

import android.content.Context;

import com.quavaren.wallaby.data.XappSettings;

import xappmedia.sdk.XappAdsListener;
import xappmedia.sdk.adserveradapter.XappAdsServerAdapter;

/**
 * Implemented by the Application to share one XappMedia adapter.
 */
public interface XappProvider {
    XappAdsServerAdapter getXappAdapter(Context context, XappSettings settings, XappAdsListener listener);

    void terminateXappAdapter(XappAdsListener listener);
}
