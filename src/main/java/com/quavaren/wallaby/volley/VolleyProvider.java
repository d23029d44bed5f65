package com.quavaren.wallaby.volley;

import com.android.volley.RequestQueue;
import com.quavaren.volley.CacheImageLoader;

/**
 * Implemented by activities that hold the Volley queue and image loader for their fragments.
 */
public interface VolleyProvider {
    RequestQueue getRequestQueue();

    CacheImageLoader getImageLoader();
}
