/*
 * Describes a sports score ticker fed by an XML document. The constructor reads the feed URL,
 * colors, status markers, a sport-name map and one optional tag setting per score field.
 * getFeedRequest builds a Volley GET request whose XML handler collects only the configured fields
 * of each item element. createFromXmlHandler then turns every parsed item into a SportsScore,
 * uppercasing names, mapping sport names, reformatting dates and deriving final and pregame flags.
 * Selection shows SportsTickerFragment unless the detail display is external, where only an error
 * is logged.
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
import com.quavaren.wallaby.SportsTickerFragment;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A sports ticker feature.
 */
public class SportsTicker extends Feature {

    private int _sportColor;
    private int _winnerColor;
    /**
     * Supplies the number appended as a query to the feed URL when "random_number" is set.
     */
    private Random _random = new Random();

    private String _feed;
    private boolean _useRandomNumber;

    /**
     * Status markers compared against each item's game status: the final marker as a prefix, the
     * pregame marker as an exact match.
     */
    private String _statusFinal;
    private String _statusPregame;
    /**
     * Optional JSON object mapping uppercased sport values from the feed to the names that are
     * displayed.
     */
    private JsonObject _sportNameMap;
    /**
     * Name of the XML element that delimits one score item; it is passed to the item handler.
     */
    private String _itemTagName;

    /**
     * Each tag setting locates one field inside an item. A null setting means the field is left
     * out of the item handler.
     */
    private XmlTagSettings _sportTag;
    private XmlTagSettings _homeNameTag;
    private XmlTagSettings _homeAliasTag;
    private XmlTagSettings _homeScoreTag;
    private XmlTagSettings _awayNameTag;
    private XmlTagSettings _awayAliasTag;
    private XmlTagSettings _awayScoreTag;
    private XmlTagSettings _statusTag;
    private XmlTagSettings _timeTag;
    private XmlTagSettings _dateTag;

    public SportsTicker(int id, String name, DisplayType displayType, String image, int order,
                        DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SPORTS_TICKER, displayType, image, order, detailDisplayType, parent, settings);

        _feed = getSettingString("feed");
        _useRandomNumber = getSettingBoolean("random_number");

        // Both colors fall back to the feature's foreground color when they are not configured.
        int defaultColor = getColors().getForeground();
        _sportColor = getSettingColor("sport_color", defaultColor);
        _winnerColor = getSettingColor("winner_color", defaultColor);

        _statusFinal = getSettingString("status_match_final");
        _statusPregame = getSettingString("status_match_pregame");
        _sportNameMap = getSettingObject("sport_name_map");
        _itemTagName = getSettingString("item_name");

        // One local is reused for every lookup. A missing settings object leaves the matching tag
        // null, so createXmlItemHandler skips that field.
        JsonObject setting = getSettingObject("sport");
        _sportTag = (setting != null) ? new XmlTagSettings(setting) : null;
        setting = getSettingObject("home_name");
        _homeNameTag = (setting != null) ? new XmlTagSettings(setting) : null;
        setting = getSettingObject("home_alias");
        _homeAliasTag = (setting != null) ? new XmlTagSettings(setting) : null;
        setting = getSettingObject("home_score");
        _homeScoreTag = (setting != null) ? new XmlTagSettings(setting) : null;
        setting = getSettingObject("away_name");
        _awayNameTag = (setting != null) ? new XmlTagSettings(setting) : null;
        setting = getSettingObject("away_alias");
        _awayAliasTag = (setting != null) ? new XmlTagSettings(setting) : null;
        setting = getSettingObject("away_score");
        _awayScoreTag = (setting != null) ? new XmlTagSettings(setting) : null;
        setting = getSettingObject("game_status");
        _statusTag = (setting != null) ? new XmlTagSettings(setting) : null;
        setting = getSettingObject("game_time");
        _timeTag = (setting != null) ? new XmlTagSettings(setting) : null;
        setting = getSettingObject("game_date");
        _dateTag = (setting != null) ? new XmlTagSettings(setting) : null;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, SportsTickerFragment.newInstance(this));
        } else {
            Log.e(SportsTicker.class.getSimpleName(),
                    "Sports Ticker Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        // The same fragment is used whether or not the ticker sits in a scroller; the scroller
        // flag is ignored.
        return SportsTickerFragment.newInstance(this);
    }

    public int getSportColor() {
        return _sportColor;
    }

    public int getWinnerColor() {
        return _winnerColor;
    }

    /**
     * Creates a new request on each call. With random_number set, a number from 0 to 9999 is
     * appended as a query, so a feed value F might be fetched as F + "?4821", and repeated fetches
     * use differing URLs.
     */
    public Request<?> getFeedRequest(Response.Listener<List<SportsScore>> responseListener,
                                     Response.ErrorListener errorListener) {
        return (_useRandomNumber) ?
                new SportsTickerRequest(_feed + "?" + _random.nextInt(10000), responseListener, errorListener) :
                new SportsTickerRequest(_feed, responseListener, errorListener);
    }

    /**
     * An inner, non-static class, so that it can read the outer feature's tag settings, status
     * markers and sport map while building its handler and its results.
     */
    private class SportsTickerRequest extends XmlRequest<List<SportsScore>> {


        public SportsTickerRequest(String url, Response.Listener<List<SportsScore>> listener,
                                   Response.ErrorListener errorListener) {
            // Each request gets its own item handler built from the configured tags, and it
            // retries according to QuavaRenRetryPolicy instead of Volley's default policy.
            super(Request.Method.GET, url, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<SportsScore> createFromXmlHandler(XmlItemHandler handler) {
            // A tag setting that is not configured reads as null. Formats are built per response
            // with the device locale.
            final SimpleDateFormat inputDate = _dateTag != null ? new SimpleDateFormat(_dateTag.inputFormat, Locale.getDefault()) : null;
            final SimpleDateFormat outputDate = _dateTag != null ? new SimpleDateFormat(_dateTag.outputFormat, Locale.getDefault()) : null;

            // One SportsScore is produced per parsed item, in handler order. An empty feed gives
            // an empty list.
            int size = handler.size();
            List<SportsScore> items = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                String gameDate = XmlTagSettings.value(handler, i, _dateTag);
                // The status is read once and used for both flags below. The final check is a
                // prefix match, so a final marker "Final" also matches "Final OT", while pregame
                // needs an exact match. A missing status or a missing marker gives false.
                final String gameStatus = XmlTagSettings.value(handler, i, _statusTag);
                try {
                    // The raw date is kept unless it parses with the input pattern. For example,
                    // an input pattern yyyyMMdd and an output pattern MMM d turn a compact numeric
                    // date into a short month and day.
                    if (gameDate != null) gameDate = outputDate.format(inputDate.parse(gameDate));
                } catch (ParseException e) {
                    // don't format the date if we can't parse it. We've already copied it.
                }

                // Sport, team names and aliases are uppercased before use, so the sport-name map
                // must use uppercase keys. Scores and time pass through unchanged.
                SportsScore score = new SportsScore(mapSportName(upperCase(XmlTagSettings.value(handler, i, _sportTag))),
                        upperCase(XmlTagSettings.value(handler, i, _homeNameTag)),
                        upperCase(XmlTagSettings.value(handler, i, _homeAliasTag)),
                        XmlTagSettings.value(handler, i, _homeScoreTag),
                        upperCase(XmlTagSettings.value(handler, i, _awayNameTag)),
                        upperCase(XmlTagSettings.value(handler, i, _awayAliasTag)),
                        XmlTagSettings.value(handler, i, _awayScoreTag),
                        _statusFinal != null && gameStatus != null && gameStatus.startsWith(_statusFinal),
                        _statusPregame != null && _statusPregame.equals(gameStatus),
                        XmlTagSettings.value(handler, i, _timeTag),
                        gameDate);
                items.add(score);
            }

            return items;
        }
    }

    /**
     * Returns the mapped display name when the map has an entry for the value. Otherwise it
     * returns the value itself, including null.
     */
    private String mapSportName(String sport) {
        if (sport != null && _sportNameMap != null && _sportNameMap.has(sport)) {
            sport = _sportNameMap.get(sport).getAsString();
        }

        return sport;
    }

    /**
     * Requests only the configured tags, in a fixed order from sport to date, so the list holds at
     * most ten identifiers.
     */
    private XmlItemHandler createXmlItemHandler() {
        List<ValueIdentifier> fields = new ArrayList<>(10);
        if (_sportTag != null) {
            fields.add(_sportTag.identifier);
        }
        if (_homeNameTag != null) {
            fields.add(_homeNameTag.identifier);
        }
        if (_homeAliasTag != null) {
            fields.add(_homeAliasTag.identifier);
        }
        if (_homeScoreTag != null) {
            fields.add(_homeScoreTag.identifier);
        }
        if (_awayNameTag != null) {
            fields.add(_awayNameTag.identifier);
        }
        if (_awayAliasTag != null) {
            fields.add(_awayAliasTag.identifier);
        }
        if (_awayScoreTag != null) {
            fields.add(_awayScoreTag.identifier);
        }
        if (_statusTag != null) {
            fields.add(_statusTag.identifier);
        }
        if (_timeTag != null) {
            fields.add(_timeTag.identifier);
        }
        if (_dateTag != null) {
            fields.add(_dateTag.identifier);
        }

        return new GenericXmlItemHandler(_itemTagName, fields);
    }

    /**
     * Locale.US keeps uppercasing independent of the device language; the Turkish locale, for
     * example, would turn "i" into a dotted capital I. Null passes through unchanged.
     */
    private static String upperCase(String string) {
        return string != null ? string.toUpperCase(Locale.US) : null;
    }
}
