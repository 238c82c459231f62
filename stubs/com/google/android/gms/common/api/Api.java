/*
 * Stand-in for Google Play services' API token, part of its location client, which needs Google's
 * own services app; this one hands on to Android's LocationManager, whose only API is
 * LocationServices.API.
 */
package com.google.android.gms.common.api;

public final class Api {
}
