/*
 * Configures a feed feature from JSON settings and fetches its XML over Volley, turning each item
 * into a FeedItem. The static factory picks a plain, video or audio subclass by content type. The
 * constructor reads the item element name and an optional tag setting per FeedItem field;
 * createXmlItemHandler turns these into the identifier list a GenericXmlItemHandler extracts.
 * RssFeedRequest builds the items, sorts them, trims them to a limit and stores them in a static
 * LRU cache. Every feed type shares that cache, keyed by feature id and paired with a map of
 * insertion times, and both are guarded by the cache object's lock. Lists older than three minutes
 * are discarded on a read that asks for an age limit.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RssFeed extends Feature {
    /**
     * The capacity is counted in feed items, not lists, through FeedItemLruCache.sizeOf.
     */
    private static final FeedItemLruCache __cache = new FeedItemLruCache();
    /**
     * Holds the time of the last put for each feature id, in milliseconds. It is read and written
     * only while holding the __cache lock, so the two maps stay in step.
     */
    private static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<Integer, Long>();

    /**
     * Uses the static getSettingInt overload because no instance exists yet. A content_type of 3
     * builds an AudioRssFeed, 2 builds a VideoRssFeed, and any other value, such as 0 or 1, builds
     * a plain RssFeed.
     */
    public static RssFeed newRssFeed(int aId, String aName, DisplayType aDisplayType, String aImageUrl,
                                     int aOrder, DetailDisplayType aDefaultDetailDisplayType, int aParentId,
                                     JsonObject aSettings) {
        RssFeed result;

        int contentType = RssFeed.getSettingInt("content_type", aSettings);

        if (contentType == 3) {
            result = new AudioRssFeed(aId, aName, aDisplayType, aImageUrl, aOrder,
                    aDefaultDetailDisplayType, aParentId, aSettings);
        } else if (contentType == 2) {
            result = new VideoRssFeed(aId, aName, aDisplayType, aImageUrl, aOrder,
                    aDefaultDetailDisplayType, aParentId, aSettings);
        } else {
            result = new RssFeed(aId, aName, aDisplayType, aImageUrl, aOrder,
                    aDefaultDetailDisplayType, aParentId, aSettings);
        }

        return result;
    }

    /**
     * Starts at 0 so it stays 0 when media_options is absent, alongside a 0 display type and a
     * null watch name.
     */
    protected int _mediaType = 0;
    protected String _feed;
    protected int _contentType;
    protected Feature.DetailDisplayType _contentDisplayType;
    protected boolean _hasShare;
    protected boolean _hasFavorite;
    protected boolean _hasDownload;
    protected int _limit;
    protected int _imageType;
    protected boolean _isImageSquare;
    protected boolean _isImageScaleFill;
    protected String _defaultImage;
    protected String _nextName;
    protected int _mediaDisplayType;
    protected String _mediaWatchName;
    protected String _itemTagName;
    protected XmlTagSettings _idTag;
    protected XmlTagSettings _titleTag;
    protected XmlTagSettings _linkTag;
    protected XmlTagSettings _dateTag;
    protected XmlTagSettings _authorTag;
    protected XmlTagSettings _subtitleTag;
    protected XmlTagSettings _contentTag;
    protected XmlTagSettings _imageTag;
    protected XmlTagSettings _mediaTag;
    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;

    protected RssFeed(int aId, String aName, DisplayType aDisplayType, String aImageUrl,
                                     int aOrder, DetailDisplayType aDefaultDetailDisplayType, int aParentId,
                                     JsonObject aSettings) {
        super(aId, aName, FeatureType.RSS_FEED, aDisplayType, aImageUrl, aOrder,
                aDefaultDetailDisplayType, aParentId, aSettings);

        _feed = getSettingString("feed");
        _contentType = getSettingInt("content_type");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        _hasDownload = getSettingBoolean("download");
        _limit = getSettingInt("limit");
        _imageType = getSettingInt("image_type");

        // The image options are optional; when the object is absent, both flags stay false. The
        // comparisons are exact and case-sensitive, so a ratio of Square leaves _isImageSquare
        // false.
        JsonObject obj = getSettingObject("image_options");
        if (obj != null) {
            _isImageSquare = "square".equals(getSettingString("ratio", obj));
            _isImageScaleFill = "fill".equals(getSettingString("scale", obj));
        }

        _defaultImage = getSettingString("default_image");

        _nextName = getSettingString("next_name");

        obj = getSettingObject("media_options");
        if (obj != null) {
            _mediaType = getSettingInt("media_type", obj);
            _mediaDisplayType = getSettingInt("display_type", obj);
            _mediaWatchName = getSettingString("watch_name", obj);
        }

        // The name of the XML element that wraps each feed item, passed to GenericXmlItemHandler.
        _itemTagName = getSettingString("item_name");

        // Each tag setting is optional. A null tag is never requested from the XML handler, and
        // the matching FeedItem field is passed as null.
        obj = getSettingObject("id");
        _idTag = obj != null ? new XmlTagSettings(obj) : null;

        obj = getSettingObject("title");
        _titleTag = obj != null ? new XmlTagSettings(obj) : null;

        obj = getSettingObject("link");
        _linkTag = obj != null ? new XmlTagSettings(obj) : null;

        obj = getSettingObject("date");
        _dateTag = obj != null ? new XmlTagSettings(obj) : null;

        obj = getSettingObject("author");
        _authorTag = obj != null ? new XmlTagSettings(obj) : null;

        obj = getSettingObject("subtitle");
        _subtitleTag = obj != null ? new XmlTagSettings(obj) : null;

        obj = getSettingObject("content");
        _contentTag = obj != null ? new XmlTagSettings(obj) : null;

        obj = getSettingObject("image");
        _imageTag = obj != null ? new XmlTagSettings(obj) : null;

        obj = getSettingObject("media");
        _mediaTag = obj != null ? new XmlTagSettings(obj) : null;

        _headerColor = getSettingColor("section_header", 0xff000000);
        _foregroundColor = getSettingColor("section_text", 0xff000000);
        _backgroundColor = getSettingColor("section_color", 0xffffffff);
    }

    public void onSelected(Context aContext, FeatureSupportInterface aSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            // Passes false for isInScroller because a selected feature fills its own screen rather
            // than sitting in a scroller.
            aSupport.showFeatureFragment(this,
                    createContentFragment(false));
        } else {
            Log.e(RssFeed.class.getSimpleName(),
                    "RSS Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context aContext, FeatureSupportInterface aSupport,
                                         boolean isInScroller) {
        // Display goes through createContentFragment, so a subclass can change the fragment for
        // both this path and onSelected.
        return createContentFragment(isInScroller);
    }

    public Feature.DetailDisplayType getContentDisplayType() { return _contentDisplayType; }

    public boolean hasShare() { return _hasShare; }

    public boolean hasFavorite() { return _hasFavorite; }

    public boolean hasDownload() { return _hasDownload; }

    public int getLimit() { return _limit; }

    public int getImageType() { return _imageType; }

    public boolean isImageSquare() { return _isImageSquare; }

    public boolean isImageScaleFill() { return _isImageScaleFill; }

    public String getDefaultImage() {
        return _defaultImage;
    }

    public String getNextName() {
        return _nextName;
    }

    public int getMediaType() {
        return _mediaType;
    }

    public int getMediaDisplayType() {
        return _mediaDisplayType;
    }

    public String getMediaWatchName() {
        return _mediaWatchName;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public XmlTagSettings getDateTag() {
        return _dateTag;
    }

    public XmlTagSettings getAuthorTag() {
        return _authorTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getContentTag() {
        return _contentTag;
    }

    public XmlTagSettings getImageTag() {
        return _imageTag;
    }

    public int getHeaderColor() { return _headerColor; }

    public int getForegroundColor() { return _foregroundColor; }

    public int getBackgroundColor() { return _backgroundColor; }
    
    public int getPressedButtonBackgroundColor() {
        // Pressed and selected colors are read on each call; the defaults are mid grey and white.
        return getSettingColor("button_pressed", 0xff888888);
    }
    
    public int getSelectedButtonBackgroundColor() {
        return getSettingColor("button_selected", 0xffffffff);
    }

    /**
     * The first matching state spec wins, so the empty default row must stay last. Selected or
     * pressed views get the section background color, and all other views get the foreground
     * color.
     */
    public ColorStateList getInverseColorStateList() {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },  // selected
                new int[] { android.R.attr.state_pressed },  // pressed
                new int[] {}  // default
        };
        int[] colors = new int[] {
                _backgroundColor,
                _backgroundColor,
                _foregroundColor
        };
        return new ColorStateList(states, colors);
    }

    public List<FeedItem> getCachedList(boolean ageLimit) {
        // Looks up this feature's own id in the shared static cache.
        return getCachedList(_id, ageLimit);
    }

    public Request<?> getFeedRequest(int aLimit,
                                     Response.Listener<List<FeedItem>> listener,
                                     Response.ErrorListener errorListener) {
        // This only builds the request. It runs once added to a Volley request queue, and the
        // listener then gets the sorted, trimmed list, which has also been cached.
        return new RssFeedRequest(aLimit, listener, errorListener);
    }

    protected Fragment createContentFragment(boolean isInScroller) {
        return RssFeedFragment.newInstance(this, isInScroller);
    }

    /**
     * An inner, non-static class, so it reads the enclosing feature's URL and tag fields. Its own
     * _limit hides the feature's configured limit.
     */
    private class RssFeedRequest extends XmlRequest<List<FeedItem>> {
        private final int _limit;

        public RssFeedRequest(int aLimit,
                              Response.Listener<List<FeedItem>> listener,
                              Response.ErrorListener errorListener) {
            // createXmlItemHandler runs here, before any parsing, and may replace the outer
            // _idTag. createFromXmlHandler relies on that replacement to read the id through the
            // shared identifier.
            super(Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            // The limit comes from the caller's argument, not from the feature's limit setting.
            _limit = aLimit;
        }

        @Override
        protected List<FeedItem> createFromXmlHandler(XmlItemHandler aHandler) {
            // Item i takes its value for each configured tag from position i in the handler.
            List<FeedItem> result = new ArrayList<FeedItem>(aHandler.size());

            for (int i = 0 ; i < aHandler.size() ; i++) {
                // Spaces in the link, image and media values become %20 so they can be used as
                // URLs; for example, a b.jpg becomes a%20b.jpg. The date tag also supplies its
                // inputFormat so FeedItem can parse the date string.
                FeedItem item = new FeedItem(
                        _idTag != null ?
                                aHandler.getValueForIndex(i, _idTag.identifier) : null,
                        _titleTag != null ?
                                aHandler.getValueForIndex(i, _titleTag.identifier) : null,
                        _linkTag != null ?
                                aHandler.getValueForIndex(i, _linkTag.identifier)
                                        .replace(" ", "%20") : null,
                        _dateTag != null ? _dateTag.inputFormat : null,
                        _dateTag != null ?
                                aHandler.getValueForIndex(i, _dateTag.identifier) : null,
                        _authorTag != null ?
                                aHandler.getValueForIndex(i, _authorTag.identifier) : null,
                        _subtitleTag != null ?
                                aHandler.getValueForIndex(i, _subtitleTag.identifier) : null,
                        _contentTag != null ?
                                aHandler.getValueForIndex(i, _contentTag.identifier) : null,
                        _imageTag != null ?
                                aHandler.getValueForIndex(i, _imageTag.identifier)
                                        .replace(" ", "%20") : null,
                        _mediaTag != null ?
                                aHandler.getValueForIndex(i, _mediaTag.identifier)
                                        .replace(" ", "%20") : null);
                result.add(item);
            }

            // Sorting uses FeedItem's natural ordering and happens before trimming, so the limit
            // keeps the first items in sorted order.
            Collections.sort(result);

            // A limit of 0 or less means no trimming. With 25 items and a limit of 10, subList(10,
            // 25) is cleared, leaving 10 items.
            if (_limit > 0 && result.size() > _limit) {
                result.subList(_limit, result.size()).clear();
            }

            // Caches the trimmed list under the enclosing feature's id and restarts its age.
            putCachedList(_id, result);

            return result;
        }
    }

    private XmlItemHandler createXmlItemHandler() {
        // The capacity of 9 covers the eight content tags plus the id tag.
        List<ValueIdentifier> tags = new ArrayList<ValueIdentifier>(9);
        boolean fixedId = false;
        if (_titleTag != null) {
            tags.add(_titleTag.identifier);

            // If the id tag names the same value as an earlier tag, _idTag is replaced by a clone
            // that carries that tag's identifier object. The id then reads the same extracted
            // value, and its identifier is not added a second time. fixedId makes only the first
            // match count. For example, with both id and link set to the same element, the list
            // holds only the link's identifier, and _idTag now uses that same identifier.
            if (_idTag != null && _titleTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_titleTag.identifier);
                fixedId = true;
            }
        }
        if (_linkTag != null) {
            tags.add(_linkTag.identifier);

            if (!fixedId && _idTag != null && _linkTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_linkTag.identifier);
                fixedId = true;
            }
        }
        if (_dateTag != null) {
            tags.add(_dateTag.identifier);

            if (!fixedId && _idTag != null && _dateTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_dateTag.identifier);
                fixedId = true;
            }
        }
        if (_authorTag != null) {
            tags.add(_authorTag.identifier);

            if (!fixedId && _idTag != null && _authorTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_authorTag.identifier);
                fixedId = true;
            }
        }
        if (_subtitleTag != null) {
            tags.add(_subtitleTag.identifier);

            if (!fixedId && _idTag != null && _subtitleTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_subtitleTag.identifier);
                fixedId = true;
            }
        }
        if (_contentTag != null) {
            tags.add(_contentTag.identifier);

            if (!fixedId && _idTag != null && _contentTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_contentTag.identifier);
                fixedId = true;
            }
        }
        if (_imageTag != null) {
            tags.add(_imageTag.identifier);

            if (!fixedId && _idTag != null && _imageTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
                fixedId = true;
            }
        }
        if (_mediaTag != null) {
            tags.add(_mediaTag.identifier);

            if (!fixedId && _idTag != null && _mediaTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_mediaTag.identifier);
                fixedId = true;
            }
        }
        // The id tag gets its own entry, placed last, only when it matched none of the other tags.
        if (!fixedId && _idTag != null) {
            tags.add(_idTag.identifier);
        }

        return new GenericXmlItemHandler(_itemTagName, tags);
    }

    // Access methods for cache shared for RssFeeds of all types
    static List<FeedItem> getCachedList(int anId, boolean ageLimit) {
        // Returns null when nothing is cached. With ageLimit set, it also returns null when the
        // entry is older than 3*60*1000 = 180000 ms, and removes that stale entry from both maps.
        // Without ageLimit, any cached list is returned whatever its age.
        List<FeedItem> result = null;
        synchronized (__cache) {
            if (ageLimit) {
                Long age = __cacheAge.get(anId);
                // A missing timestamp means the id was never cached or its entry was already
                // dropped.
                if (age == null) {
                    return result;
                }
                if (System.currentTimeMillis() - age > 3*60*1000) {
                    __cacheAge.remove(anId);
                    __cache.remove(anId);
                    return result;
                }
            }
            result = __cache.get(anId);
            // The LRU cache may have evicted this list while its timestamp remained, so the
            // orphaned timestamp is cleared.
            if (result == null) {
                __cacheAge.remove(anId);
            }
        }
        return result;
    }

    /**
     * Replaces any earlier list for the id and restarts its age. Taking the same lock as the
     * reader keeps the list and its timestamp from being seen out of step.
     */
    static void putCachedList(int anId, List<FeedItem> data) {
        synchronized (__cache) {
            __cache.put(anId, data);
            __cacheAge.put(anId, System.currentTimeMillis());
        }
    }

    /**
     * Because sizeOf counts items, all cached feeds together hold at most 1000 FeedItems. For
     * example, lists of 600 and 500 items cannot both stay, so the less recently used one is
     * evicted.
     */
    private static class FeedItemLruCache extends LruCache<Integer, List<FeedItem>> {
        public FeedItemLruCache() {
            super(1000);
        }

        @Override
        protected int sizeOf(Integer anInteger, List<FeedItem> feedItems) {
            // A null list counts as zero items toward the capacity.
            return feedItems != null ? feedItems.size() : 0;
        }
    }
}
