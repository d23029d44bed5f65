/*
 * Keeps one shared manager per feature id, each holding that feature's favourite time items keyed
 * by item id in insertion order. The constructor reads the stored JSON array once. Each add or
 * remove rewrites the whole array under the feature's key, then sends the feature's local
 * broadcast so receivers can reload. The instance map is guarded by the class lock and each
 * manager's items by that manager's lock. Other code can only reach a manager through getInstance,
 * and only after some call has passed create as true.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.quavaren.wallaby.data.TimeItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;

/**
 * The favourite time items of one feature, kept by id in the "settings" preferences. Every change
 * is announced by a local broadcast with the feature's action.
 */
public class FavoriteManager {
    /**
     * One manager per feature id, shared by every caller of getInstance and guarded by its static
     * synchronization.
     */
    private static final SparseArray<FavoriteManager> __instances = new SparseArray<FavoriteManager>();

    private final Context _context;
    private final int _featureId;
    /**
     * Keyed by TimeItem id, so an item is held once. Adding an id that is already present replaces
     * the item but keeps its first position, because re-inserting a key does not change a
     * LinkedHashMap's insertion order.
     */
    private final LinkedHashMap<String, TimeItem> _favorites = new LinkedHashMap<String, TimeItem>();

    /**
     * Returns the manager of the feature, or null when there is none yet and create is false.
     */
    public static synchronized FavoriteManager getInstance(Context context, int featureId, boolean create) {
        FavoriteManager result = __instances.get(featureId);
        if (result == null && create) {
            // The application context is stored because the static map keeps managers for the life
            // of the process.
            result = new FavoriteManager(context.getApplicationContext(), featureId);
            __instances.put(featureId, result);
        }
        return result;
    }

    /**
     * The same action that save broadcasts, so receivers register with it. For example, feature 7
     * gives the action ending in ".7".
     */
    public static String getIntentActionForId(int featureId) {
        return "com.quavaren.wallaby.FAVORITES_CHANGED." + featureId;
    }

    private FavoriteManager(Context context, int featureId) {
        _context = context;
        _featureId = featureId;
        try {
            // A missing key reads as "[]" and gives an empty list. On a JSON error, items read
            // before the bad entry stay and the rest are dropped.
            JSONArray array = new JSONArray(getPreferences().getString(getKey(), "[]"));
            for (int i = 0; i < array.length(); i++) {
                TimeItem item = new TimeItem(array.getJSONObject(i));
                _favorites.put(item.getId(), item);
            }
        } catch (JSONException e) {
            Log.w(FavoriteManager.class.getSimpleName(), "Unreadable favorites: " + e.getMessage());
        }
    }

    public synchronized boolean isFavorite(TimeItem item) {
        // A null item counts as not a favourite instead of failing on getId.
        return item != null && _favorites.containsKey(item.getId());
    }

    public synchronized void addFavorite(TimeItem item) {
        // Every change saves all items and broadcasts, even when the item was already a favourite.
        _favorites.put(item.getId(), item);
        save();
    }

    public synchronized void removeFavorite(TimeItem item) {
        // save runs even when the id was not present, so the broadcast still fires.
        _favorites.remove(item.getId());
        save();
    }

    private void save() {
        JSONArray array = new JSONArray();
        for (TimeItem item : _favorites.values()) {
            array.put(item.toJson());
        }
        // apply writes in the background, so the broadcast on the next line can reach receivers
        // before the write has finished.
        getPreferences().edit().putString(getKey(), array.toString()).apply();
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent(getIntentActionForId(_featureId)));
    }

    private SharedPreferences getPreferences() {
        return _context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private String getKey() {
        return "com.quavaren.wallaby.FAVORITES." + _featureId;
    }
}
