package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * Builds the app's Volley queues. Every URL they open goes through {@link #rewriteUrl}.
 */
public class QuavaRenVolley {
    private static final String SERVER_OVERRIDE = "com.quavaren.wallaby.SERVER_OVERRIDE";

    private static ImageLoader.ImageCache __imageCache;

    /**
     * A started queue with a disk cache in the app's cache folder.
     */
    public static RequestQueue newRequestQueue(Context context) {
        final Context appContext = context.getApplicationContext();
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return QuavaRenVolley.rewriteUrl(appContext, originalUrl);
            }
        });
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(appContext.getCacheDir(), "volley")),
                new BasicNetwork(stack));
        queue.start();
        return queue;
    }

    /**
     * When the "settings" preference SERVER_OVERRIDE is set, "http(s)://HOST/PATH?Q" becomes
     * OVERRIDE + "/HOST/PATH?Q"; otherwise, and for other schemes, the URL is returned as it is.
     */
    public static String rewriteUrl(Context context, String url) {
        String override = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(SERVER_OVERRIDE, null);
        if (TextUtils.isEmpty(override) || url == null) {
            return url;
        }
        String lower = url.toLowerCase();
        int start = lower.startsWith("http://") ? 7 : lower.startsWith("https://") ? 8 : -1;
        return start < 0 ? url : override + "/" + url.substring(start);
    }

    /**
     * One bitmap memory cache shared by every image loader, sized to an eighth of the heap.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (__imageCache == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            __imageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return __imageCache;
    }
}
