/*
 * Holds one feed entry built from strings, serves it as Shareable text, and orders entries by
 * date. The date is parsed once in the constructor with a format the caller supplies, and is
 * parcelled as epoch milliseconds with Long.MIN_VALUE for no date, which the Parcel constructor
 * maps back to null.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One item of an RSS or XML feed. Items sort newest first, items without a date last in their order.
 */
public class FeedItem implements Shareable, Parcelable, Comparable<FeedItem> {
    private final String _id;
    private final String _title;
    private final String _link;
    private final Date _date;
    private final String _author;
    private final String _subtitle;
    private final String _content;
    private final String _imageLink;
    private final String _mediaLink;

    public FeedItem(String id, String title, String link, String dateFormat, String date, String author,
                    String subtitle, String content, String imageLink, String mediaLink) {
        _id = id;
        _title = title;
        _link = link;
        _date = parseDate(dateFormat, date);
        _author = author;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _mediaLink = mediaLink;
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    private FeedItem(Parcel in) {
        _id = in.readString();
        _title = in.readString();
        _link = in.readString();
        long date = in.readLong();
        _date = date != Long.MIN_VALUE ? new Date(date) : null;
        _author = in.readString();
        _subtitle = in.readString();
        _content = in.readString();
        _imageLink = in.readString();
        _mediaLink = in.readString();
    }

    private static Date parseDate(String format, String date) {
        // A null format or date gives a null date, as does text that cannot be parsed.
        if (format == null || date == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed first. DateFormat.parse(String) reads from the
            // start and ignores trailing text, and the formatter is lenient, so out-of-range
            // fields roll over rather than fail.
            return new SimpleDateFormat(format, Locale.US).parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public String getTitle() {
        return _title;
    }

    @Override
    public String getLink() {
        return _link;
    }

    public Date getDate() {
        return _date;
    }

    public String getAuthor() {
        return _author;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getMediaLink() {
        return _mediaLink;
    }

    @Override
    public String getSubject() {
        return _title;
    }

    @Override
    public String getShortMessage() {
        return _title;
    }

    @Override
    public String getFullMessage() {
        // With title "Game day" and subtitle "Kickoff at 7" this gives "Game day\nKickoff at 7";
        // with no subtitle it is just the title.
        return _subtitle != null ? _title + "\n" + _subtitle : _title;
    }

    @Override
    public int compareTo(FeedItem another) {
        // Dated items come before undated ones: this dated and another undated gives -1; both
        // undated gives 0.
        if (_date == null || another._date == null) {
            return _date != null ? -1 : another._date != null ? 1 : 0;
        }
        // Reversed operands sort newer first: this on 5 March and another on 4 March make
        // another.compareTo(this) negative, so this comes first.
        return another._date.compareTo(_date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_title);
        dest.writeString(_link);
        dest.writeLong(_date != null ? _date.getTime() : Long.MIN_VALUE);
        dest.writeString(_author);
        dest.writeString(_subtitle);
        dest.writeString(_content);
        dest.writeString(_imageLink);
        dest.writeString(_mediaLink);
    }

    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
