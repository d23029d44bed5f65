package com.quavaren.wallaby;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.Preroll;

import org.json.JSONObject;

/**
 * Asks a stream's preroll server which ad to play and hands the answer to a PrerollListener. The
 * server answers a JSON object whose "type" is "audio", "video" or "video_link"; anything else,
 * or no answer, means no preroll.
 */
public class PrerollManager {
    private static final String TAG = PrerollManager.class.getSimpleName();

    public interface PrerollListener {
        void playNoPreroll();

        void playXappPreroll(String dfpAdUnit);

        void playAudioPreroll(String audioLink, String companionLink, String confirmationLink, boolean isCompanionImage);

        void playVideoPreroll(String videoLink, String confirmationLink);

        void playVideoWithLinkPreroll(String videoLink, String buttonLink, String buttonText, boolean openOutsideApp);
    }

    /**
     * A Xapp preroll needs no server request. The request is tagged so that cancelAll drops it.
     */
    public static void doPreroll(Preroll preroll, RequestQueue requestQueue, final PrerollListener listener) {
        if (preroll.isXapp()) {
            listener.playXappPreroll(preroll.getXappSettings().dfpAdUnit);
        } else if (TextUtils.isEmpty(preroll.getUrl())) {
            listener.playNoPreroll();
        } else {
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, preroll.getUrl(), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    final String type = response.optString("type");
                    if ("audio".equals(type)) {
                        listener.playAudioPreroll(response.optString("audio"), response.optString("companion"), response.optString("confirmation"), response.optBoolean("companion_is_image"));
                    } else if ("video".equals(type)) {
                        listener.playVideoPreroll(response.optString("video"), response.optString("confirmation"));
                    } else if ("video_link".equals(type)) {
                        listener.playVideoWithLinkPreroll(response.optString("video"), response.optString("button_link"), response.optString("button_text"), response.optBoolean("external"));
                    } else {
                        listener.playNoPreroll();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "No preroll: " + error);
                    listener.playNoPreroll();
                }
            });
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * Tells the ad server that a preroll was played. An empty link sends nothing.
     */
    public static void confirm(String confirmationLink, RequestQueue requestQueue) {
        if (!TextUtils.isEmpty(confirmationLink)) {
            requestQueue.add(new StringRequest(Request.Method.GET, confirmationLink, null, null));
        }
    }

    public static void cancelAll(RequestQueue requestQueue) {
        requestQueue.cancelAll(TAG);
    }
}
