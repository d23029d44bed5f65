/*
 * Runs on the loader's background thread and, for each handle in turn, makes two blocking Graph
 * API GET requests through get. The first asks for the page's name and can_post flag and stores
 * them in _handleInfoMap. The second asks for the feed, whose data entries become FacebookPost
 * objects. Posts from all handles are merged into one list, sorted newest first by getDate, and
 * cut to _limit when it is positive. A failed request is logged and returns null, so it only
 * leaves out that handle's info or posts, and getHandleInfoMap shows whatever the loads filled in.
 */
package com.quavaren.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.quavaren.wallaby.data.FacebookPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the posts of the given Facebook pages, newest first, up to the limit (0: no limit), and each
 * page's name and whether the user may post to it.
 */
public class FacebookPostLoader extends CompleteAsyncTaskLoader<ArrayList<FacebookPost>> {
    private static final String TAG = FacebookPostLoader.class.getSimpleName();
    private static final String POST_FIELDS = "id,type,from,message,story,story_tags,picture,link,name,caption,"
            + "source,object_id,created_time,shares,likes.summary(true),comments.summary(true)";

    public static class FacebookHandleInfo {
        public final String name;
        public final boolean canPost;

        FacebookHandleInfo(String name, boolean canPost) {
            this.name = name;
            this.canPost = canPost;
        }
    }

    private final List<String> _handles;
    private final Session _session;
    private final int _limit;
    private final HashMap<String, FacebookHandleInfo> _handleInfoMap = new HashMap<>();

    public FacebookPostLoader(Context context, List<String> handles, Session session, int limit) {
        super(context);
        _handles = handles;
        _session = session;
        _limit = limit;
    }

    public HashMap<String, FacebookHandleInfo> getHandleInfoMap() {
        return _handleInfoMap;
    }

    @Override
    public ArrayList<FacebookPost> loadInBackground() {
        ArrayList<FacebookPost> posts = new ArrayList<>();
        for (String handle : _handles) {
            Bundle params = new Bundle(1);
            params.putString("fields", "name,can_post");
            JSONObject page = get("/" + handle, params);
            if (page != null) {
                // A page answer without a name falls back to the handle itself, and a missing
                // can_post reads as false.
                _handleInfoMap.put(handle, new FacebookHandleInfo(page.optString("name", handle), page.optBoolean("can_post")));
            }

            params = new Bundle(2);
            params.putString("fields", POST_FIELDS);
            // Each feed request gets the same limit, so with 3 handles and limit 10 up to 30 posts
            // are fetched before the final cut.
            if (_limit > 0) {
                params.putString("limit", String.valueOf(_limit));
            }
            JSONObject feed = get("/" + handle + "/feed", params);
            JSONArray data = feed != null ? feed.optJSONArray("data") : null;
            // A single malformed post is logged and skipped rather than failing the whole load.
            for (int i = 0; data != null && i < data.length(); i++) {
                try {
                    posts.add(new FacebookPost(data.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing post of " + handle + ": " + e.getMessage(), e);
                }
            }
        }

        Collections.sort(posts, new Comparator<FacebookPost>() {
            @Override
            public int compare(FacebookPost lhs, FacebookPost rhs) {
                return rhs.getDate().compareTo(lhs.getDate());
            }
        });
        // Trimming after the sort keeps the newest _limit posts across all handles, and the
        // subList view is copied into a new ArrayList.
        if (_limit > 0 && posts.size() > _limit) {
            posts = new ArrayList<>(posts.subList(0, _limit));
        }
        return posts;
    }

    private JSONObject get(String graphPath, Bundle params) {
        // executeAndWait blocks the calling thread, and get is only called from loadInBackground.
        Response response = new Request(_session, graphPath, params, HttpMethod.GET, null).executeAndWait();
        FacebookRequestError error = response.getError();
        if (error != null) {
            Log.e(TAG, "Error loading " + graphPath + ": " + error.getErrorMessage());
            return null;
        }
        return response.getGraphObject().getInnerJSONObject();
    }
}
