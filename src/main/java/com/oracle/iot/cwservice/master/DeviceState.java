/*
 * Models the device's provisioning state as three immutable subclasses that can be sent through
 * Android Parcels. Writing puts the Type name first, and Activated then appends its server URL and
 * device ID. CREATOR reads the name back and picks the Type constant, whose create reads any
 * remaining fields in the same order. Callers branch on the concrete state through accept and a
 * Visitor instead of casting. Equality and hashing start from the Type, so any two Unprovisioned
 * or any two Nonactivated instances are equal.
 */
package com.oracle.iot.cwservice.master;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.MessageFormat;

/**
 * Represents the device state.
 */
public abstract class DeviceState implements Parcelable {

    /**
     * A package-private constructor means only classes in this package can extend DeviceState.
     */
    DeviceState() {}

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name must come first because CREATOR reads it first to choose the Type, so
        // subclasses call this before writing their own fields.
        dest.writeString(getType().name());
    }

    public abstract Type getType();

    public abstract void accept(Visitor visitor);

    @Override
    public boolean equals(Object other) {
        // Only the Type is compared here, which is all the state the two field-less subclasses
        // have.
        return other == this || ((other instanceof DeviceState) && getType().equals(((DeviceState) other).getType()));
    }

    @Override
    public int hashCode() {
        return getType().hashCode();
    }

    @Override
    public String toString() {
        return getType().toString();
    }

    public enum Type {
        /**
         * Device is unprovisioned.
         */
        UNPROVISIONED {
            @Override
            public DeviceState create(Parcel source) {
                return new Unprovisioned();
            }
        },
        /**
         * Device requires activation.
         */
        NONACTIVATED {
            @Override
            public DeviceState create(Parcel source) {
                return new Nonactivated();
            }
        },
        /**
         * Device has been activated.
         */
        ACTIVATED {
            @Override
            public DeviceState create(Parcel source) {
                // Reads the server URL and then the device ID, matching the write order in
                // Activated.writeToParcel; swapping either side would exchange the two values.
                return new Activated(source.readString(), source.readString());
            }
        };

        public abstract DeviceState create(Parcel source);
    }

    /**
     * Visitor pattern for processing DeviceState.
     */
    public interface Visitor {
        void visit(Unprovisioned unprovisioned);
        void visit(Nonactivated nonactivated);
        void visit(Activated activated);
    }

    public static final Creator<com.oracle.iot.cwservice.master.DeviceState> CREATOR = new Creator<DeviceState>() {
        @Override
        public DeviceState createFromParcel(final Parcel source) {
            // Type.valueOf throws IllegalArgumentException if the parcel holds a name that is not
            // one of the three constants.
            return Type.valueOf(source.readString()).create(source);
        }

        @Override
        public DeviceState[] newArray(final int size) {
            return new DeviceState[size];
        }
    };

    public static final class Activated extends DeviceState {
        private final String serverUrl;
        private final String deviceId;

        public Activated(final String serverUrl, final String deviceId) {
            this.serverUrl = serverUrl;
            this.deviceId = deviceId;
        }

        @Override
        public Type getType() {
            return Type.ACTIVATED;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void accept(Visitor visitor) {
            visitor.visit(this);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(serverUrl);
            dest.writeString(deviceId);
        }

        @Override
        public boolean equals(final Object other) {
            // The cast runs only after super.equals has confirmed a matching Type, and in these
            // classes only Activated reports ACTIVATED.
            return (this == other) || ((super.equals(other)) && this.serverUrl.equals(((Activated) other).serverUrl) && this.deviceId.equals(((Activated) other).deviceId));
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Each field folds into the running hash with the usual multiplier 31, so swapping the
            // URL and ID values gives a different hash.
            result = 31 * result + serverUrl.hashCode();
            result = 31 * result + deviceId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // The quoted braces are literal in MessageFormat, giving output like "ACTIVATED {
            // serverUrl: u, deviceId: d }".
            return MessageFormat.format("{0} '{' serverUrl: {1}, deviceId: {2} '}'",
                    super.toString(),
                    serverUrl,
                    deviceId);
        }
    }

    public static final class Nonactivated extends DeviceState {

        @Override
        public Type getType() {
            return Type.NONACTIVATED;
        }

        @Override
        public void accept(Visitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Unprovisioned extends DeviceState {

        @Override
        public Type getType() {
            return Type.UNPROVISIONED;
        }

        @Override
        public void accept(Visitor visitor) {
            visitor.visit(this);
        }
    }
}
