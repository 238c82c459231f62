/*
 * Pairs two geofence states, crossing and approaching, for one area and sends them across
 * processes as a Parcelable. UNDEFINED holds the undefined state in both slots. Equality compares
 * the two states by reference.
 */
package com.oracle.iot.cwservice.master;

import android.os.Parcel;
import android.os.Parcelable;

public final class AreaState implements Parcelable {

    public static final AreaState UNDEFINED = new AreaState(GeofenceState.UNDEFINED, GeofenceState.UNDEFINED);

    /**
     * Reads the states in the order writeToParcel writes them, crossing first; AreaState's class
     * loader is used to find the GeofenceState creator.
     */
    public static final Creator<AreaState> CREATOR = new Creator<AreaState>() {
        @Override
        public AreaState createFromParcel(final Parcel source) {
            final ClassLoader classLoader = AreaState.class.getClassLoader();
            return new AreaState(
                source.<GeofenceState>readParcelable(classLoader),
                source.<GeofenceState>readParcelable(classLoader));
        }

        @Override
        public AreaState[] newArray(final int size) {
            return new AreaState[size];
        }
    };

    private final GeofenceState crossingState;
    private final GeofenceState approachingState;

    public AreaState(final GeofenceState crossingState, final GeofenceState approachingState) {
        this.crossingState = crossingState;
        this.approachingState = approachingState;
    }

    public GeofenceState getCrossingState() {
        return crossingState;
    }

    public GeofenceState getApproachingState() {
        return approachingState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(crossingState, flags);
        dest.writeParcelable(approachingState, flags);
    }

    @Override
    public boolean equals(final Object other) {

        final boolean result;

        if (this != other) {

            if (other instanceof AreaState) {

                final AreaState otherAreaState = (AreaState)other;

                // Uses ==, so two instances are equal only when they hold the same GeofenceState
                // objects.
                result = crossingState == otherAreaState.crossingState && approachingState == otherAreaState.approachingState;

            } else {

                result = false;

            }

        } else {

            result = true;

        }

        return result;

    }

    @Override
    public int hashCode() {

        // Both states must be non-null; the hash is 31 times the crossing hash plus the
        // approaching hash.
        return crossingState.hashCode() * 31 + approachingState.hashCode();

    }

}
