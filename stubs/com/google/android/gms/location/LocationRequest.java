/*
 * Stand-in for Google Play services' location request, part of its location client, which needs
 * Google's own services app; this one hands on to Android's LocationManager. Only the interval is
 * passed on: the GPS provider is always of high accuracy, and LocationManager takes one interval.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60 * 60 * 1000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(final int priority) {
        return this;
    }

    public LocationRequest setInterval(final long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(final long millis) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
