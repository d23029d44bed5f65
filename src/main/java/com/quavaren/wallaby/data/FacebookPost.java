/*
 * Parses one Graph API post object into immutable fields, counts and nested comment and story-tag
 * lists, and carries it between components as a Parcelable. The JSON constructor and the Parcel
 * constructor fill the same fields; writeToParcel must write them in exactly the order the Parcel
 * constructor reads them, including the nested Comment and StoryTag lists. Dates pass through
 * parseDate and are parcelled as epoch milliseconds, with Long.MIN_VALUE standing for no date.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A post of a Facebook page, read from its Graph API JSON.
 */
public class FacebookPost implements Parcelable {
    private final String _id;
    private final String _type;
    private final String _userId;
    private final String _userName;
    private final String _message;
    private final String _story;
    private final String _picture;
    private final String _link;
    private final String _name;
    private final String _caption;
    private final String _source;
    private final String _objectId;
    private final Date _date;
    private final int _numLikes;
    private final int _numComments;
    private final int _numShares;
    /**
     * Ids of the likers listed in the likes connection's data page; there may be fewer of them
     * than _numLikes when the summary count is larger.
     */
    private final ArrayList<String> _likerIds = new ArrayList<>();
    private final ArrayList<Comment> _comments = new ArrayList<>();
    private final ArrayList<StoryTag> _storyTags = new ArrayList<>();

    public FacebookPost(JSONObject json) throws JSONException {
        // Only "id" is required at the top level; a missing one throws JSONException and no post
        // is built.
        _id = json.getString("id");
        // optString without a fallback gives "" when absent, so a post with no type answers false
        // to isPhoto, isVideo and isEvent.
        _type = json.optString("type");
        JSONObject from = json.optJSONObject("from");
        // With no "from" object both user fields stay null rather than empty.
        _userId = from != null ? from.optString("id") : null;
        _userName = from != null ? from.optString("name") : null;
        // Fields read with a null fallback are null when absent, unlike _type and _story, which
        // become "".
        _message = json.optString("message", null);
        _story = json.optString("story");
        _picture = json.optString("picture", null);
        _link = json.optString("link", null);
        _name = json.optString("name", null);
        _caption = json.optString("caption", null);
        _source = json.optString("source", null);
        _objectId = json.optString("object_id", null);
        // A missing created_time gives "", which parseDate cannot read, so _date is null.
        _date = parseDate(json.optString("created_time"));
        JSONObject likes = json.optJSONObject("likes");
        _numLikes = count(likes);
        if (likes != null && likes.has("data")) {
            JSONArray data = likes.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                // A like entry that is not an object throws JSONException; one with no id adds "".
                _likerIds.add(data.getJSONObject(i).optString("id"));
            }
        }
        JSONObject comments = json.optJSONObject("comments");
        _numComments = count(comments);
        if (comments != null && comments.has("data")) {
            JSONArray data = comments.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                // Each entry is parsed by Comment, which throws if its "id" is missing and so
                // fails the whole post.
                _comments.add(new Comment(data.getJSONObject(i)));
            }
        }
        JSONObject shares = json.optJSONObject("shares");
        // Shares carry only a count; missing shares or a missing count give 0.
        _numShares = shares != null ? shares.optInt("count") : 0;
        JSONArray tags = json.optJSONArray("story_tags");
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                // getInt throws when a tag lacks offset or length, failing the whole post.
                _storyTags.add(new StoryTag(tag.getInt("offset"), tag.getInt("length")));
            }
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them; changing one without the other corrupts
     * every later field.
     */
    private FacebookPost(Parcel in) {
        _id = in.readString();
        _type = in.readString();
        _userId = in.readString();
        _userName = in.readString();
        _message = in.readString();
        _story = in.readString();
        _picture = in.readString();
        _link = in.readString();
        _name = in.readString();
        _caption = in.readString();
        _source = in.readString();
        _objectId = in.readString();
        long date = in.readLong();
        // Long.MIN_VALUE is the no-date marker written by writeToParcel.
        _date = date != Long.MIN_VALUE ? new Date(date) : null;
        _numLikes = in.readInt();
        _numComments = in.readInt();
        _numShares = in.readInt();
        in.readStringList(_likerIds);
        in.readTypedList(_comments, Comment.CREATOR);
        in.readTypedList(_storyTags, StoryTag.CREATOR);
    }

    /** Graph API times, such as "2014-03-05T15:07:00+0000"; null when missing or unreadable. */
    static Date parseDate(String date) {
        try {
            // A fresh formatter on each call keeps callers from sharing SimpleDateFormat's mutable
            // state. The pattern letter Z reads offsets like "+0000"; an empty string throws
            // ParseException and yields null.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The summary's total count when the Graph API gives one, else the number of items listed. */
    private static int count(JSONObject connection) {
        if (connection == null) {
            return 0;
        }
        // For {"summary":{"total_count":12},"data":[three items]} the result is 12; without the
        // summary it is 3; with neither it is 0. A summary lacking total_count gives 0 even when
        // data is listed.
        JSONObject summary = connection.optJSONObject("summary");
        if (summary != null) {
            return summary.optInt("total_count");
        }
        JSONArray data = connection.optJSONArray("data");
        return data != null ? data.length() : 0;
    }

    public String getId() {
        return _id;
    }

    public String getUserId() {
        return _userId;
    }

    public String getUserName() {
        return _userName;
    }

    public String getMessage() {
        return _message;
    }

    public String getStory() {
        return _story;
    }

    /**
     * Returns the live list; changes made by callers alter this post.
     */
    public List<StoryTag> getStoryTags() {
        return _storyTags;
    }

    public String getPicture() {
        return _picture;
    }

    public String getLink() {
        return _link;
    }

    public String getName() {
        return _name;
    }

    public String getCaption() {
        return _caption;
    }

    public String getSource() {
        return _source;
    }

    public String getObjectId() {
        return _objectId;
    }

    public Date getDate() {
        return _date;
    }

    public int getNumLikes() {
        return _numLikes;
    }

    public int getNumComments() {
        return _numComments;
    }

    public int getNumShares() {
        return _numShares;
    }

    public List<Comment> getComments() {
        return _comments;
    }

    public boolean isLikedByUser(String userId) {
        // False for a null user and for any liker outside the parsed data page.
        return userId != null && _likerIds.contains(userId);
    }

    public boolean isPhoto() {
        return "photo".equals(_type);
    }

    public boolean isVideo() {
        return "video".equals(_type);
    }

    public boolean isEvent() {
        return "event".equals(_type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_type);
        dest.writeString(_userId);
        dest.writeString(_userName);
        dest.writeString(_message);
        dest.writeString(_story);
        dest.writeString(_picture);
        dest.writeString(_link);
        dest.writeString(_name);
        dest.writeString(_caption);
        dest.writeString(_source);
        dest.writeString(_objectId);
        // No date is written as Long.MIN_VALUE, which the Parcel constructors turn back into null.
        dest.writeLong(_date != null ? _date.getTime() : Long.MIN_VALUE);
        dest.writeInt(_numLikes);
        dest.writeInt(_numComments);
        dest.writeInt(_numShares);
        // The two typed lists are written with each element's own writeToParcel and read back
        // through their CREATORs.
        dest.writeStringList(_likerIds);
        dest.writeTypedList(_comments);
        dest.writeTypedList(_storyTags);
    }

    /**
     * Rebuilds posts through the private Parcel constructor; Parcelable looks for this static
     * CREATOR field.
     */
    public static final Parcelable.Creator<FacebookPost> CREATOR = new Parcelable.Creator<FacebookPost>() {
        public FacebookPost createFromParcel(Parcel in) {
            return new FacebookPost(in);
        }

        public FacebookPost[] newArray(int size) {
            return new FacebookPost[size];
        }
    };

    /**
     * A comment on a post.
     */
    public static class Comment implements Parcelable {
        public final String id;
        public final String userId;
        public final String userName;
        public final String message;
        public final Date date;
        public final boolean canRemove;

        public Comment(JSONObject json) throws JSONException {
            // A missing comment id throws JSONException.
            id = json.getString("id");
            JSONObject from = json.optJSONObject("from");
            userId = from != null ? from.optString("id") : null;
            userName = from != null ? from.optString("name") : null;
            // Unlike the post's message, a missing comment message is "" and never null;
            // can_remove defaults to false.
            message = json.optString("message");
            date = parseDate(json.optString("created_time"));
            canRemove = json.optBoolean("can_remove");
        }

        private Comment(Parcel in) {
            id = in.readString();
            userId = in.readString();
            userName = in.readString();
            message = in.readString();
            long time = in.readLong();
            date = time != Long.MIN_VALUE ? new Date(time) : null;
            // The boolean travels as an int, 1 for true, matching writeToParcel.
            canRemove = in.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(userId);
            dest.writeString(userName);
            dest.writeString(message);
            dest.writeLong(date != null ? date.getTime() : Long.MIN_VALUE);
            dest.writeInt(canRemove ? 1 : 0);
        }

        public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
            public Comment createFromParcel(Parcel in) {
                return new Comment(in);
            }

            public Comment[] newArray(int size) {
                return new Comment[size];
            }
        };
    }

    /**
     * The part of a post's story that names a person or page.
     */
    public static class StoryTag implements Parcelable {
        /**
         * Offset and length are taken as given from the tag and are not checked against the story
         * text.
         */
        public final int offset;
        public final int length;

        public StoryTag(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(offset);
            dest.writeInt(length);
        }

        public static final Parcelable.Creator<StoryTag> CREATOR = new Parcelable.Creator<StoryTag>() {
            public StoryTag createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so offset is read before length,
                // matching writeToParcel.
                return new StoryTag(in.readInt(), in.readInt());
            }

            public StoryTag[] newArray(int size) {
                return new StoryTag[size];
            }
        };
    }
}
