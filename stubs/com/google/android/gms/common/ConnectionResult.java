/*
 * Stand-in for Google Play services' connection result, part of its location client, which needs
 * Google's own services app; this one hands on to Android's LocationManager and only carries the
 * message of a failed connection.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private final String errorMessage;

    public ConnectionResult(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
