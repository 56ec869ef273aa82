package com.google.android.gms.location;

import android.location.LocationManager;

/**
 * Stand-in for Play services' LocationRequest: how often, and from which framework provider, the
 * fused location API asks LocationManager for fixes.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    private int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Fixes come only from this request's own LocationManager updates, never from other apps'
     * requests, so they never arrive faster than the interval and there is nothing to cap.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    String provider() {
        return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
