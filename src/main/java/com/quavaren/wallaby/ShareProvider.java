package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.util.ShareUtil;

/**
 * Implemented by activities that can share an item for their fragments.
 */
public interface ShareProvider {
    void shareItem(Shareable item);

    /**
     * Shares with one extra choice, customShareOption, whose selection is handed to the handler.
     */
    void shareItem(Shareable item, String customShareOption, ShareUtil.CustomShareHandler handler);

    String getStoreUrl();
}
