/*
 * Keeps favourite songs as a JSON array in one string preference. Each check, add or remove reads
 * the whole list, changes it and writes it back. Membership relies on Song's equals, through
 * ArrayList.contains and remove.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavaren.media.Song;

import java.util.ArrayList;

/**
 * The user's favourite songs, kept as JSON in the "settings" preferences.
 */
public class SongManager {
    private static final String KEY_FAVORITES = "com.quavaren.wallaby.FAVORITE_SONGS";

    private final SharedPreferences _sharedPreferences;
    private final Gson _gson = new Gson();

    /**
     * Every manager reads and writes the same preference, so managers of several screens agree.
     */
    public static SongManager getInstance(Context context) {
        // Every call returns a new manager; no instance is cached.
        return new SongManager(context);
    }

    private SongManager(Context context) {
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean isFavorite(Song song) {
        return getFavorites().contains(song);
    }

    public void addFavorite(Song song) {
        final ArrayList<Song> favorites = getFavorites();
        // Adding a song that is already a favourite changes nothing and writes nothing.
        if (!favorites.contains(song)) {
            favorites.add(song);
            save(favorites);
        }
    }

    public void removeFavorite(Song song) {
        final ArrayList<Song> favorites = getFavorites();
        // remove returns false when the song was absent, so nothing is written in that case.
        if (favorites.remove(song)) {
            save(favorites);
        }
    }

    private ArrayList<Song> getFavorites() {
        // When nothing has been stored, the default "[]" parses to an empty list, so callers get a
        // list rather than null.
        return _gson.fromJson(_sharedPreferences.getString(KEY_FAVORITES, "[]"), new TypeToken<ArrayList<Song>>() {}.getType());
    }

    private void save(ArrayList<Song> favorites) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next getFavorites already sees the new list.
        _sharedPreferences.edit().putString(KEY_FAVORITES, _gson.toJson(favorites)).apply();
    }
}
