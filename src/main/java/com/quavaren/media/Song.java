package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * A song heard on a stream: artist and title from the stream's metadata or a played-songs feed.
 */
public class Song implements Parcelable {
    private final String _artistName;
    private final String _title;
    private String _imageLink;
    private final String _infoLink;
    private final long _playedAt;

    public Song(String artistName, String title, String imageLink, String infoLink, long playedAt) {
        _artistName = artistName;
        _title = title;
        _imageLink = imageLink;
        _infoLink = infoLink;
        _playedAt = playedAt;
    }

    private Song(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong());
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public long getPlayedAt() {
        return _playedAt;
    }

    /**
     * The format takes the title as %1$s and the artist as %2$s. With only one of them, that one is
     * returned alone.
     */
    public String getByLine(Locale locale, String format) {
        if (TextUtils.isEmpty(_artistName)) {
            return _title;
        } else if (TextUtils.isEmpty(_title)) {
            return _artistName;
        }
        return String.format(locale, format, _title, _artistName);
    }

    /**
     * Songs are the same song when artist and title match, whenever they were played.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        final Song song = (Song) o;
        return TextUtils.equals(_artistName, song._artistName) && TextUtils.equals(_title, song._title);
    }

    @Override
    public int hashCode() {
        return 31 * (_artistName != null ? _artistName.hashCode() : 0) + (_title != null ? _title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_artistName);
        dest.writeString(_title);
        dest.writeString(_imageLink);
        dest.writeString(_infoLink);
        dest.writeLong(_playedAt);
    }

    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
