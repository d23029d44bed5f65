package com.quavaren.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * The retry policy for feed requests: a longer timeout than Volley's default and one retry.
 */
public class QuavaRenRetryPolicy extends DefaultRetryPolicy {
    public QuavaRenRetryPolicy() {
        super(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }
}
