/*
 * Holds one game's teams, scores, state flags and time strings exactly as the ticker supplies
 * them; only the team getters choose between stored values.
 */
package com.quavaren.wallaby.data;

/**
 * One game of a sports ticker feed.
 */
public class SportsScore {
    private final String _sport;
    private final String _homeName;
    private final String _homeAlias;
    private final String _homeScore;
    private final String _awayName;
    private final String _awayAlias;
    private final String _awayScore;
    private final boolean _isFinal;
    private final boolean _isPregame;
    private final String _time;
    private final String _date;

    /**
     * Scores, time and date stay strings, so nothing here parses or checks them.
     */
    public SportsScore(String sport, String homeName, String homeAlias, String homeScore, String awayName,
                       String awayAlias, String awayScore, boolean isFinal, boolean isPregame, String time,
                       String date) {
        _sport = sport;
        _homeName = homeName;
        _homeAlias = homeAlias;
        _homeScore = homeScore;
        _awayName = awayName;
        _awayAlias = awayAlias;
        _awayScore = awayScore;
        _isFinal = isFinal;
        _isPregame = isPregame;
        _time = time;
        _date = date;
    }

    public String getSport() {
        return _sport;
    }

    /** The alias when there is one, else the name. */
    public String getHomeTeam() {
        // For alias "NYY" and name "New York" this gives "NYY"; a null or empty alias gives "New
        // York".
        return _homeAlias != null && _homeAlias.length() > 0 ? _homeAlias : _homeName;
    }

    public String getHomeScore() {
        return _homeScore;
    }

    public String getAwayTeam() {
        // Same rule as the home team: a non-empty alias wins over the name.
        return _awayAlias != null && _awayAlias.length() > 0 ? _awayAlias : _awayName;
    }

    public String getAwayScore() {
        return _awayScore;
    }

    public boolean isFinal() {
        // Nothing here keeps isFinal and isPregame from both being true; each is stored as given.
        return _isFinal;
    }

    public boolean isPregame() {
        return _isPregame;
    }

    public String getTime() {
        return _time;
    }

    public String getDate() {
        return _date;
    }
}
