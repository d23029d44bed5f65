// Stand-in for Play services' LocationRequest: how often and how many fixes a listener gets.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int _priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long _interval = 3600000;
    private long _fastestInterval = 600000;
    private int _numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        _priority = priority;
        return this;
    }

    /**
     * No setter here checks its argument; Play services throws IllegalArgumentException for a
     * negative interval or non-positive update count.
     */
    public LocationRequest setInterval(long millis) {
        _interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        _fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        _numUpdates = numUpdates;
        return this;
    }

    long getInterval() {
        return _interval;
    }

    int getNumUpdates() {
        return _numUpdates;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority " + _priority + ", interval " + _interval + "ms, fastest " + _fastestInterval + "ms, updates " + _numUpdates + "]";
    }
}
