/*
 * Configures a schedule feed from its settings and turns the fetched XML into a sorted list of
 * TimeItem. getFeedRequest gathers the configured tags' identifiers into a GenericXmlItemHandler.
 * Once parsing is done, TimeFeedRequest reads each item's values and converts start and stop to
 * Dates through toDate, dropping any item whose dates fail. toDate anchors a start on the item's
 * own date, or for repeating feeds moves it by whole periods relative to a shared "now", and
 * places a stop after its start.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.TimeFeedCurrentFragment;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A schedule feed. With "repeat" set to "daily" the start and stop tags hold times of day, with
 * "weekly" the day tag (or the start tag) also holds the weekday; each such item is placed at its
 * latest start at or before now, so the list, sorted, ends with the item on now.
 */
public class TimeFeed extends Feature {

    private final String _feed;
    private final String _itemTagName;
    /**
     * At most one of _isDaily and _isWeekly is true; a missing or other "repeat" value leaves both
     * false, and toDate then keeps the item's own date.
     */
    private final boolean _isDaily;
    private final boolean _isWeekly;
    private final Feature.DetailDisplayType _contentDisplayType;
    private final boolean _hasShare;
    private final boolean _hasFavorite;
    private final int _imageType;
    private final boolean _isImageScaleFill;
    private final String _defaultImage;

    private final XmlTagSettings _idTag;
    private final XmlTagSettings _titleTag;
    private final XmlTagSettings _subtitleTag;
    private final XmlTagSettings _contentTag;
    private final XmlTagSettings _imageTag;
    private final XmlTagSettings _linkTag;
    private final XmlTagSettings _startTag;
    private final XmlTagSettings _stopTag;
    private final XmlTagSettings _dayTag;

    public TimeFeed(int id, String name, DisplayType displayType, String image, int order,
                    DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.TIME_FEED, displayType, image, order, detailDisplayType, parent, settings);

        _feed = getSettingString("feed");
        _itemTagName = getSettingString("item_name");
        String repeat = getSettingString("repeat");
        _isDaily = "daily".equals(repeat);
        _isWeekly = "weekly".equals(repeat);
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        _imageType = getSettingInt("image_type");
        JsonObject obj = getSettingObject("image_options");
        // True only when an "image_options" object exists and its "scale" is exactly "fill"; any
        // other value, or no object, gives false.
        _isImageScaleFill = obj != null && "fill".equals(getSettingString("scale", obj));
        _defaultImage = getSettingString("default_image");

        _idTag = getTag("id");
        _titleTag = getTag("title");
        _subtitleTag = getTag("subtitle");
        _contentTag = getTag("content");
        _imageTag = getTag("image");
        _linkTag = getTag("link");
        _startTag = getTag("start");
        _stopTag = getTag("stop");
        _dayTag = getTag("day");
    }

    /**
     * Returns null when the key is absent, so any tag field may be null. value() and
     * getFeedRequest skip null tags, but toDate reads _startTag's format directly, and the
     * NullPointerException that follows drops the item.
     */
    private XmlTagSettings getTag(String key) {
        JsonObject obj = getSettingObject(key);
        return obj != null ? new XmlTagSettings(obj) : null;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, TimeFeedCurrentFragment.newInstance(this, false));
        } else {
            Log.e(TimeFeed.class.getSimpleName(), "Time Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        return TimeFeedCurrentFragment.newInstance(this, isInScroller);
    }

    public boolean isDaily() {
        return _isDaily;
    }

    public boolean isWeekly() {
        return _isWeekly;
    }

    public Feature.DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public int getImageType() {
        return _imageType;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getDefaultImage() {
        return _defaultImage;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getImageTag() {
        return _imageTag;
    }

    public XmlTagSettings getStartTag() {
        return _startTag;
    }

    public XmlTagSettings getStopTag() {
        return _stopTag;
    }

    public XmlTagSettings getDayTag() {
        return _dayTag;
    }

    public Request<?> getFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
        // Capacity 9 matches the nine tag fields; contains() drops repeats by ValueIdentifier
        // equality, so an identifier shared by two settings is passed to the handler once.
        List<ValueIdentifier> tags = new ArrayList<ValueIdentifier>(9);
        for (XmlTagSettings tag : new XmlTagSettings[] {_idTag, _titleTag, _subtitleTag, _contentTag, _imageTag, _linkTag, _startTag, _stopTag, _dayTag}) {
            if (tag != null && !tags.contains(tag.identifier)) {
                tags.add(tag.identifier);
            }
        }
        return new TimeFeedRequest(new GenericXmlItemHandler(_itemTagName, tags), listener, errorListener);
    }

    private class TimeFeedRequest extends XmlRequest<List<TimeItem>> {

        public TimeFeedRequest(XmlItemHandler handler, Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
            super(Method.GET, _feed, handler, listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<TimeItem> createFromXmlHandler(XmlItemHandler handler) {
            // One "now" is taken for the whole parse, so every repeating item is placed against
            // the same instant.
            Date now = new Date();
            List<TimeItem> result = new ArrayList<TimeItem>(handler.size());
            for (int i = 0; i < handler.size(); i++) {
                String startText = XmlTagSettings.value(handler, i, _startTag);
                String dayText = XmlTagSettings.value(handler, i, _dayTag);
                String title = XmlTagSettings.value(handler, i, _titleTag);
                try {
                    // Start comes first because the stop is placed relative to it. Null start text
                    // or a null start tag raises NullPointerException, and text that does not
                    // match the format raises ParseException; both are caught below, and only that
                    // item is skipped.
                    Date start = toDate(_startTag, startText, dayText, now, null);
                    Date stop = _stopTag != null ? toDate(_stopTag, XmlTagSettings.value(handler, i, _stopTag), dayText, now, start) : null;
                    // Without an id tag, the id joins the day, start and title text: day "Mon",
                    // start "06:00" and title "News" give "Mon06:00News". A null start or title is
                    // concatenated as "null".
                    String id = _idTag != null ? XmlTagSettings.value(handler, i, _idTag) : (dayText != null ? dayText : "") + startText + title;
                    result.add(new TimeItem(id, title, XmlTagSettings.value(handler, i, _subtitleTag), XmlTagSettings.value(handler, i, _contentTag),
                            XmlTagSettings.value(handler, i, _imageTag), XmlTagSettings.value(handler, i, _linkTag), start, stop));
                } catch (ParseException | NullPointerException e) {
                    Log.w(TimeFeed.class.getSimpleName(), "Skipping item " + i + ": " + e.getMessage());
                }
            }
            Collections.sort(result);
            return result;
        }
    }

    /**
     * A stop time (start given) is put on the start's day, or the next day when it is not after the
     * start.
     */
    private Date toDate(XmlTagSettings tag, String text, String dayText, Date now, Date start) throws ParseException {
        Calendar time = parse(tag.inputFormat, text);
        // Without a day tag or day text the date parts come from the start text itself, so a start
        // holding a full date and time works alone.
        Calendar day = (_dayTag != null && dayText != null) ? parse(_dayTag.inputFormat, dayText) : time;
        Calendar result = Calendar.getInstance();
        if (start != null) {
            result.setTime(start);
        } else if (_isDaily || _isWeekly) {
            result.setTime(now);
        } else {
            // Non-repeating items keep the parsed calendar date; the time of day is set just
            // below.
            result.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        }
        result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        result.set(Calendar.SECOND, time.get(Calendar.SECOND));
        result.set(Calendar.MILLISECOND, 0);
        if (start != null) {
            // Start 23:00 with stop 01:00 gives 01:00 on the start's day, which is not after
            // 23:00, so the stop moves to 01:00 the next day; an equal time also adds a day.
            if (!result.getTime().after(start)) {
                result.add(Calendar.DATE, 1);
            }
        } else if (_isDaily || _isWeekly) {
            if (_isWeekly) {
                // Moves within the current week to the wanted weekday: now on a Wednesday (4) and
                // a Monday day (2) add -2 days. The result may lie before or after now; the loops
                // below correct it by whole periods.
                result.add(Calendar.DATE, day.get(Calendar.DAY_OF_WEEK) - result.get(Calendar.DAY_OF_WEEK));
            }
            int period = _isWeekly ? 7 : 1;
            // Steps back until not after now, one period forward, forward again while not after
            // now, then one period back. Daily 18:00 with now at 09:00: today 18:00 is after now,
            // so the first loop gives yesterday 18:00; adding a day gives today 18:00, already
            // after now; the final step returns yesterday 18:00.
            while (result.getTime().after(now)) {
                result.add(Calendar.DATE, -period);
            }
            result.add(Calendar.DATE, period);
            while (!result.getTime().after(now)) {
                result.add(Calendar.DATE, period);
            }
            result.add(Calendar.DATE, -period);
        }
        return result.getTime();
    }

    private static Calendar parse(String format, String text) throws ParseException {
        Calendar result = Calendar.getInstance();
        // The US locale makes English month and weekday names parse whatever the device language
        // is. Fields missing from the pattern take epoch defaults, e.g. "HH:mm" yields 1 January
        // 1970, which is why repeating feeds take their date from now. trim() drops surrounding
        // whitespace.
        result.setTime(new SimpleDateFormat(format, Locale.US).parse(text.trim()));
        return result;
    }
}
