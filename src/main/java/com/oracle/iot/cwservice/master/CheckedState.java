/*
 * Models a worker's duty and site status as a closed set of states, each tagged by a Type
 * constant. Six states carry a project id through ProjectBoundCheckedState; OffDutyOffSite carries
 * none. In a Parcel, the type name comes first, followed by the project id for project-bound
 * states. CREATOR reads the name and lets the matching Type constant build the subclass, and
 * Type.create(JSONObject) does the same from JSON. Visitor has one method per concrete state, and
 * each subclass's accept calls its own overload.
 */
package com.oracle.iot.cwservice.master;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckedState implements Parcelable {

    /**
     * Reads the name that writeToParcel writes first; Type.valueOf throws IllegalArgumentException
     * for an unknown name, and the constant then reads any remaining fields.
     */
    public static final Creator<CheckedState> CREATOR = new Creator<CheckedState>() {
        @Override
        public CheckedState createFromParcel(final Parcel source) {
            final Type checkedStateType = Type.valueOf(source.readString());
            return checkedStateType.create(source);
        }

        @Override
        public CheckedState[] newArray(final int size) {
            return new CheckedState[size];
        }
    };

    public abstract Type getType();

    /**
     * Package-private, so only classes in this package can add states.
     */
    CheckedState() {}

    public JSONObject toJSONObject() throws JSONException {
        // Type does not override toString, so this is the constant name, for example
        // {"state":"OFF_DUTY_OFF_SITE"}.
        return new JSONObject().put("state", getType().toString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The name must come first so CREATOR can choose the Type before reading subclass data.
        dest.writeString(getType().name());
    }

    @Override
    public boolean equals(final Object other) {
        // Requires the same runtime class and type, so any two OffDutyOffSite instances are equal.
        return other == this || other != null && getClass() == other.getClass() && getType().equals(((CheckedState)other).getType());
    }

    @Override
    public int hashCode() {
        return getType().hashCode();
    }

    @Override
    public String toString() {
        return getType().toString();
    }

    public abstract void accept(final Visitor visitor);

    /**
     * One overload per concrete state; a new state needs a new method here and an accept that
     * calls it.
     */
    public interface Visitor {

        void visit(final OnDutyLeaving state);

        void visit(final OnDutyOnSite state);

        void visit(final OnDutyOffSite state);

        void visit(final OnBreakOnSite state);

        void visit(final OnBreakOffSite state);

        void visit(final OffDutyOnSite state);

        void visit(final OffDutyOffSite state);

    }

    public abstract static class ProjectBoundCheckedState extends CheckedState {

        private final long projectId;

        public ProjectBoundCheckedState(final long projectId) {
            this.projectId = projectId;
        }

        public long getProjectId() {
            return projectId;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(projectId);
        }

        @Override
        public boolean equals(final Object other) {
            // super.equals has already checked the class, and && skips the cast otherwise;
            // OnDutyOnSite(5) equals OnDutyOnSite(5) but not OnDutyOnSite(6) or OnDutyOffSite(5).
            return super.equals(other) && projectId == ((ProjectBoundCheckedState)other).projectId;
        }

        @Override
        public int hashCode() {
            // Combines type and project id, matching the fields equals compares.
            return Objects.hash(getType(), projectId);
        }

        @Override
        public JSONObject toJSONObject() throws JSONException {
            // Example: OnBreakOnSite(7) gives {"state":"ON_BREAK_ON_SITE","projectId":7}.
            return super.toJSONObject().put("projectId", getProjectId());
        }

        @Override
        public String toString() {
            // Example: OnDutyOnSite(12) prints as ON_DUTY_ON_SITE[12].
            return String.format("%1$s[%2$d]", getType().toString(), projectId);
        }

    }

    public static final class OnDutyLeaving extends ProjectBoundCheckedState {

        /**
         * Taken from the uptime clock when the object is built. It is neither parcelled nor
         * compared in equals, so an instance rebuilt from a Parcel gets a new timestamp.
         */
        private final long timestamp = SystemClock.uptimeMillis();

        public OnDutyLeaving(final long projectId) {
            super(projectId);
        }

        @Override
        public Type getType() {
            return Type.ON_DUTY_LEAVING;
        }

        public long getTimeStamp() {
            return timestamp;
        }

        @Override
        public void accept(final CheckedState.Visitor visitor) {
            visitor.visit(this);
        }

    }

    public static final class OnDutyOnSite extends ProjectBoundCheckedState {

        public OnDutyOnSite(final long projectId) {
            super(projectId);
        }

        @Override
        public Type getType() {
            return Type.ON_DUTY_ON_SITE;
        }

        @Override
        public void accept(final CheckedState.Visitor visitor) {
            visitor.visit(this);
        }

    }

    public static final class OnDutyOffSite extends ProjectBoundCheckedState {

        public OnDutyOffSite(final long projectId) {
            super(projectId);
        }

        @Override
        public Type getType() {
            return Type.ON_DUTY_OFF_SITE;
        }

        @Override
        public void accept(final CheckedState.Visitor visitor) {
            visitor.visit(this);
        }

    }

    public static final class OnBreakOnSite extends ProjectBoundCheckedState {

        public OnBreakOnSite(final long projectId) {
            super(projectId);
        }

        @Override
        public Type getType() {
            return Type.ON_BREAK_ON_SITE;
        }

        @Override
        public void accept(final CheckedState.Visitor visitor) {
            visitor.visit(this);
        }

    }

    public static final class OnBreakOffSite extends ProjectBoundCheckedState {

        public OnBreakOffSite(final long projectId) {
            super(projectId);
        }

        @Override
        public Type getType() {
            return Type.ON_BREAK_OFF_SITE;
        }

        @Override
        public void accept(final CheckedState.Visitor visitor) {
            visitor.visit(this);
        }

    }

    public static final class OffDutyOnSite extends ProjectBoundCheckedState {

        public OffDutyOnSite(final long projectId) {
            super(projectId);
        }

        @Override
        public Type getType() {
            return Type.OFF_DUTY_ON_SITE;
        }

        @Override
        public void accept(final CheckedState.Visitor visitor) {
            visitor.visit(this);
        }

    }

    public static final class OffDutyOffSite extends CheckedState {

        @Override
        public Type getType() {
            return Type.OFF_DUTY_OFF_SITE;
        }

        @Override
        public void accept(final CheckedState.Visitor visitor) {
            visitor.visit(this);
        }

    }

    public enum Type {

        ON_DUTY_LEAVING {
            @Override
            public CheckedState create(final Parcel source) {
                // Reads the project id that ProjectBoundCheckedState.writeToParcel wrote after the
                // type name.
                return new OnDutyLeaving(source.readLong());
            }

            @Override
            public CheckedState create(final JSONObject json) throws JSONException {
                return new OnDutyLeaving(Type.parseProjectId(json));
            }
        },

        ON_DUTY_ON_SITE {
            @Override
            public CheckedState create(final Parcel source) {
                return new OnDutyOnSite(source.readLong());
            }
            @Override
            public CheckedState create(final JSONObject json) throws JSONException {
                return new OnDutyOnSite(Type.parseProjectId(json));
            }
        },

        ON_DUTY_OFF_SITE {
            @Override
            public CheckedState create(final Parcel source) {
                return new OnDutyOffSite(source.readLong());
            }
            @Override
            public CheckedState create(final JSONObject json) throws JSONException {
                return new OnDutyOffSite(Type.parseProjectId(json));
            }
        },

        ON_BREAK_ON_SITE {
            @Override
            public CheckedState create(final Parcel source) {
                return new OnBreakOnSite(source.readLong());
            }
            @Override
            public CheckedState create(final JSONObject json) throws JSONException {
                return new OnBreakOnSite(Type.parseProjectId(json));
            }
        },

        ON_BREAK_OFF_SITE {
            @Override
            public CheckedState create(final Parcel source) {
                return new OnBreakOffSite(source.readLong());
            }
            @Override
            public CheckedState create(final JSONObject json) throws JSONException {
                return new OnBreakOffSite(Type.parseProjectId(json));
            }
        },

        OFF_DUTY_ON_SITE {
            @Override
            public CheckedState create(final Parcel source) {
                return new OffDutyOnSite(source.readLong());
            }
            @Override
            public CheckedState create(final JSONObject json) throws JSONException {
                return new OffDutyOnSite(Type.parseProjectId(json));
            }
        },

        OFF_DUTY_OFF_SITE {
            @Override
            public CheckedState create(final Parcel source) {
                // Reads nothing more, because OffDutyOffSite writes only its type name.
                return new OffDutyOffSite();
            }
            @Override
            public CheckedState create(final JSONObject json) throws JSONException {
                return new OffDutyOffSite();
            }
        };

        public abstract CheckedState create(final Parcel source);
        public abstract CheckedState create(final JSONObject json) throws JSONException;

        private static long parseProjectId(final JSONObject json) throws JSONException {
            // getLong throws JSONException when "projectId" is missing or not numeric.
            return json.getLong("projectId");
        }

    }

}
