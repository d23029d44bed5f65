package com.quavaren.wallaby.feature;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list fragment that, inside a scroller, hands its adapter to the host once its items are
 * loaded; the host passes clicks on those items back through onListItemClick.
 */
public interface ListFeatureInterface {
    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    void onListItemClick(ListView l, View v, int position, long id);

    interface OnListFeatureReadyListener {
        void onListFeatureReady(Fragment fragment, Feature feature, ListAdapter adapter);
    }
}
