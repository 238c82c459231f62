package com.oracle.iot.cwservice.master;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Track the state of a specific geofence for geofence in/out transitions.
 *
 */
public enum GeofenceState implements Parcelable {
    /** Geofence not known at startup; geofence not in system. */
    UNDEFINED(false) {
        @Override
        public GeofenceState nextStateInside() {
            // A first inside report gives MATERIALIZED rather than ENTERED, because no earlier
            // outside state is known. A first outside report gives OUTSIDE with no EXITED step.
            return MATERIALIZED;
        }

        @Override
        protected GeofenceState nextStateOutside() {
            return OUTSIDE;
        }

        @Override
        protected GeofenceState nextStateRemoved() {
            // Removal from an outside state resets to UNDEFINED. Removal from an inside state
            // gives DISAPPEARED instead.
            return UNDEFINED;
        }
    },
    /** Geofence is active; device is inside geofence. */
    INSIDE(true) {
        @Override
        public GeofenceState nextStateInside() {
            return INSIDE;
        }

        @Override
        protected GeofenceState nextStateOutside() {
            return EXITED;
        }

        @Override
        protected GeofenceState nextStateRemoved() {
            return DISAPPEARED;
        }
    },
    /** Geofence is active; device is outside geofence. */
    OUTSIDE(false) {
        @Override
        public GeofenceState nextStateInside() {
            return ENTERED;
        }

        @Override
        protected GeofenceState nextStateOutside() {
            return OUTSIDE;
        }

        @Override
        protected GeofenceState nextStateRemoved() {
            return UNDEFINED;
        }
    },
    /** Device has entered the geofence. */
    ENTERED(true) {
        // ENTERED and EXITED last one step, and the next report in the same direction settles to
        // INSIDE or OUTSIDE. For example, starting at UNDEFINED, the reports in, in, out, out give
        // MATERIALIZED, INSIDE, EXITED, OUTSIDE.
        @Override
        public GeofenceState nextStateInside() {
            return INSIDE;
        }

        @Override
        protected GeofenceState nextStateOutside() {
            return EXITED;
        }

        @Override
        protected GeofenceState nextStateRemoved() {
            return DISAPPEARED;
        }
    },
    /** Device has exited the geofence. */
    EXITED(false) {
        @Override
        public GeofenceState nextStateInside() {
            return ENTERED;
        }

        @Override
        protected GeofenceState nextStateOutside() {
            return OUTSIDE;
        }

        @Override
        protected GeofenceState nextStateRemoved() {
            return UNDEFINED;
        }
    },
    /** Geofence has been added to system. */
    MATERIALIZED(true) {
        @Override
        public GeofenceState nextStateInside() {
            return INSIDE;
        }

        @Override
        protected GeofenceState nextStateOutside() {
            return EXITED;
        }

        @Override
        protected GeofenceState nextStateRemoved() {
            return DISAPPEARED;
        }
    },
    /** Geofence has disappeared. */
    DISAPPEARED(false) {
        @Override
        public GeofenceState nextStateInside() {
            // After DISAPPEARED, an inside report gives ENTERED rather than MATERIALIZED, unlike
            // the same report from UNDEFINED.
            return ENTERED;
        }

        @Override
        protected GeofenceState nextStateOutside() {
            return OUTSIDE;
        }

        @Override
        protected GeofenceState nextStateRemoved() {
            return UNDEFINED;
        }
    };

    /**
     * Fixed per constant: true for INSIDE, ENTERED and MATERIALIZED, false for the rest.
     */
    private final boolean inside;

    GeofenceState(boolean inside) {
        this.inside = inside;
    }

    /**
     * Is the state of this geofence inside.
     *
     * @return inside state
     */
    public final boolean isInside() {
        return inside;
    }

    /**
     * Method for geofence transition inside.
     *
     * @return next geofence state
     */
    protected abstract GeofenceState nextStateInside();

    /**
     * Method for geofence transition outside.
     *
     * @return next geofence state
     */
    protected abstract GeofenceState nextStateOutside();

    /**
     * Method for geofence transition removed.
     *
     * @return next geofence state
     */
    protected abstract GeofenceState nextStateRemoved();

    /**
     * Get the next geofence state based on a geofence in/out transition.
     *
     * @param inside whether the device is now inside the geofence
     * @return next geofence state
     */
    public final GeofenceState nextStateInOut(boolean inside) {
        // Only in/out reports go through here; removal uses nextStateRemoved.
        return inside ? nextStateInside() : nextStateOutside();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Only the constant name is written, so a parcel holding a name that no longer exists
        // makes valueOf in CREATOR throw IllegalArgumentException.
        dest.writeString(name());
    }

    public static final Creator<GeofenceState> CREATOR = new Creator<GeofenceState>() {
        @Override
        public GeofenceState createFromParcel(final Parcel source) {
            return GeofenceState.valueOf(source.readString());
        }

        @Override
        public GeofenceState[] newArray(final int size) {
            return new GeofenceState[size];
        }
    };
}
