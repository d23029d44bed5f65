/*
 * Holds one time-stamped entry (id, title, subtitle, content, image link, link, start and stop
 * time) and converts it to and from a compact JSON object keyed "id", "t", "s", "c", "i", "l",
 * "dt" and "dp", with times stored as epoch milliseconds. Items sort by start time, then by title,
 * and offer their title as the share text through Shareable.
 */
package com.quavaren.wallaby.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeItem implements Shareable, Comparable<TimeItem> {
    private final String    _id;
    private final String    _title;
    private final String    _subtitle;
    private final String    _content;
    private final String    _imageLink;
    private final String    _link;
    private final Date      _startTime;
    private       Date      _stopTime;


    public TimeItem(String id, String title, String subtitle, String content, String imageLink, String link, Date startTime, Date stopTime) {
        _id              = id;
        _title           = title;
        _subtitle        = subtitle;
        _content         = content;
        _imageLink       = imageLink;
        _link            = link;
        _startTime       = startTime;
        _stopTime        = stopTime;
    }

    /**
     * Only "id" is required, and getString throws JSONException when it is absent. Every other
     * text key falls back to null, and each date stays null unless its key is present, so an
     * object written by toJson reads back with the same null fields.
     */
    public TimeItem(JSONObject json) throws JSONException {
        _id        = json.getString("id");
        _title     = json.optString("t", null);
        _subtitle  = json.optString("s", null);
        _content   = json.optString("c", null);
        _imageLink = json.optString("i", null);
        _link      = json.optString("l", null);
        _startTime = json.has("dt") ? new Date(json.getLong("dt")) : null;
        _stopTime  = json.has("dp") ? new Date(json.getLong("dp")) : null;
    }

    /**
     * putOpt leaves out null text fields, and each date is written only when set, which matches
     * how the JSON constructor reads them back. A failed put makes the method return null instead
     * of a partial object.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id",        _id);
            json.putOpt("t",      _title);
            json.putOpt("s",      _subtitle);
            json.putOpt("c",      _content);
            json.putOpt("i",      _imageLink);
            json.putOpt("l",      _link);
            if (_startTime != null) json.put("dt",      _startTime.getTime());
            if (_stopTime  != null) json.put("dp",      _stopTime.getTime());
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    @Override
    public int compareTo(TimeItem another) {
        // Both start times must be non-null. Titles are compared only when the times are equal,
        // the time is not epoch zero, and both titles are set; otherwise the items count as equal.
        int result = _startTime.compareTo(another._startTime);
        // Example: two items both starting at 1000 ms and titled "B" and "A" tie on time, so the
        // title comparison returns a positive value and "B" sorts after "A".
        if (result == 0 && _startTime.getTime() != 0 && _title != null && another._title != null) {
            result = _title.compareTo(another._title);
        }
        return result;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getImageLink() {
        return _imageLink;
    }

    @Override
    public String getLink() {
        return _link;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public Date getStopTime() {
        return _stopTime;
    }

    /**
     * No subject is offered, and both share messages use the title alone.
     */
    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getShortMessage() {
        return _title;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }
}
