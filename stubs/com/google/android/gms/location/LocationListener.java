/*
 * Stand-in for Google Play services' location listener, part of its location client, which needs
 * Google's own services app; this one hands on to Android's LocationManager, whose positions it
 * receives.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
