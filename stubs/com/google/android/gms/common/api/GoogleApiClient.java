/*
 * Stand-in for Google Play services' API client, part of its location client, which needs Google's
 * own services app; this one hands on to Android's LocationManager. It connects to the
 * LocationManager and keeps the location listeners registered through it, so that disconnect
 * removes them.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;

        private ConnectionCallbacks connectionCallbacks;

        private OnConnectionFailedListener connectionFailedListener;

        public Builder(final Context context) {
            this.context = context;
        }

        /**
         * The only API is LocationServices.API, which every client gets.
         */
        public Builder addApi(final Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(final ConnectionCallbacks connectionCallbacks) {
            this.connectionCallbacks = connectionCallbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(
                final OnConnectionFailedListener connectionFailedListener) {
            this.connectionFailedListener = connectionFailedListener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;

    private final ConnectionCallbacks connectionCallbacks;

    private final OnConnectionFailedListener connectionFailedListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<android.location.LocationListener> locationListeners = new ArrayList<>();

    private LocationManager locationManager;

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            final LocationManager manager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            if (manager == null) {
                connectionFailedListener.onConnectionFailed(
                        new ConnectionResult("Location service not available"));
            } else {
                locationManager = manager;
                connectionCallbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(final Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = builder.connectionCallbacks;
        this.connectionFailedListener = builder.connectionFailedListener;
    }

    /**
     * Reports the outcome later, on the main looper.
     */
    public void connect() {
        mainHandler.post(connectTask);
    }

    /**
     * Drops a connection still pending and removes the location listeners.
     */
    public void disconnect() {
        mainHandler.removeCallbacks(connectTask);

        for (final android.location.LocationListener listener : locationListeners) {
            locationManager.removeUpdates(listener);
        }

        locationListeners.clear();
        locationManager = null;
    }

    /**
     * Not in the original: the LocationManager, null while not connected.
     */
    public LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Not in the original: keeps a listener registered on the LocationManager for disconnect.
     */
    public void addLocationListener(final android.location.LocationListener listener) {
        locationListeners.add(listener);
    }
}
