/*
 * Makes a Volley GET that looks up a cover image link for a song by artist and title. The song is
 * kept, and getSong returns it so a caller can tell which song the answer belongs to.
 */
package com.quavaren.wallaby.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.media.Song;

/**
 * Asks the album art service for a song's cover. The answer's body is the image URL, empty when
 * there is none.
 */
public class AlbumArtLinkRequest extends StringRequest {
    private final Song _song;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // A null artist or title is sent as an empty parameter rather than being left out.
        super(Method.GET, Uri.parse("http://albumart.quavaren.com/lookup").buildUpon()
                .appendQueryParameter("artist", song.getArtistName() == null ? "" : song.getArtistName())
                .appendQueryParameter("title", song.getTitle() == null ? "" : song.getTitle())
                .build().toString(), listener, errorListener);
        _song = song;
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        final Response<String> parsed = super.parseNetworkResponse(response);
        // A successful body is trimmed so a trailing newline does not end up in the URL, and an
        // all-blank body becomes ""; errors pass through unchanged.
        return parsed.isSuccess() ? Response.success(parsed.result.trim(), parsed.cacheEntry) : parsed;
    }
}
