package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A network error delivered with the response parsed from the stale cache entry; the original
 * error is the cause.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {
    public final Object response;

    public VolleyErrorWithCachedResponse(Object response, VolleyError cause) {
        super(cause);
        this.response = response;
    }
}
