package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageLoader on a queue and a bitmap cache that several loaders may share.
 */
public class CacheImageLoader extends ImageLoader {
    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
