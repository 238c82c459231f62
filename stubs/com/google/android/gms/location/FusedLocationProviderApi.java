/*
 * Stand-in for Google Play services' fused location provider, part of its location client, which
 * needs Google's own services app; this one hands on to the GPS provider of Android's
 * LocationManager. A SecurityException from the LocationManager reaches the caller.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /**
     * The GPS provider's last known location, or null.
     */
    public Location getLastLocation(final GoogleApiClient client) {
        return client.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * The GPS provider's updates at the request's interval, on the main looper, until the client
     * disconnects.
     */
    public void requestLocationUpdates(final GoogleApiClient client,
                                       final LocationRequest request,
                                       final LocationListener listener) {
        final android.location.LocationListener forwarder =
                new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(final Location location) {
                        listener.onLocationChanged(location);
                    }

                    @Override
                    public void onStatusChanged(final String provider, final int status,
                                                final Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(final String provider) {
                    }

                    @Override
                    public void onProviderDisabled(final String provider) {
                    }
                };

        client.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getInterval(), 0, forwarder, Looper.getMainLooper());

        client.addLocationListener(forwarder);
    }
}
