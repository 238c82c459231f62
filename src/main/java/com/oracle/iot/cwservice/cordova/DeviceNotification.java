/*
 * Typed notifications for device events, delivered through a visitor so each receiver reacts only
 * to the kinds it handles. A notification carries one parameter, and its accept calls visit(this),
 * where the compile-time type of this picks the matching overload. DeviceCommandsHandler reacts
 * only to Connected, while each property bridge's converter captures one change kind.
 */
package com.oracle.iot.cwservice.cordova;

import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.WorkerInfo;

/**
 * Abstract base for notifications delivered to the notification handlers of the
 * {@link MasterDeviceHandler}. Each subclass wraps the parameter of a specific device event,
 * including the {@link ICWMasterDevice} reference on connect.
 */
public abstract class DeviceNotification<T> {
    /**
     * Adding a notification kind means a new overload here, which every direct implementer must
     * then provide.
     */
    public static interface Visitor {
        void visit(Connected connectNotification);

        void visit(LocationChanged locationNotification);

        void visit(DeviceStateChanged deviceStateNotification);

        void visit(CheckedStateChanged checkedStateNotification);

        void visit(WorkerAssociationChanged workerAssociationChanged);
    }

    /**
     * Supplies empty bodies for all five overloads, so subclasses override only the events they
     * handle and ignore the rest.
     */
    public static abstract class AbstractVisitor implements Visitor {
        @Override
        public void visit(Connected connectNotification) {
        }

        @Override
        public void visit(LocationChanged locationNotification) {
        }

        @Override
        public void visit(DeviceStateChanged deviceStateNotification) {
        }

        @Override
        public void visit(CheckedStateChanged checkedStateNotification) {
        }

        @Override
        public void visit(WorkerAssociationChanged workerAssociationChanged) {
        }
    }

    /**
     * Set once in the constructor and never changed.
     */
    private final T param;

    public DeviceNotification(final T param) {
        this.param = param;
    }

    /**
     * Each subclass implements this as visitor.visit(this), giving double dispatch on the
     * notification's concrete class.
     */
    public abstract void accept(Visitor visitor);

    /**
     * Returns the parameter of the original callback.
     *
     * @return  The parameter of the original callback.
     */
    public T getParam() {
        return param;
    }

    /**
     * Its parameter is the connected device itself, which queued commands and listeners use to
     * read values.
     */
    public static final class Connected extends DeviceNotification<ICWMasterDevice> {
        public Connected(final ICWMasterDevice param) {
            super(param);
        }

        @Override
        public void accept(final Visitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * This and the other change classes carry the property's new value, which a converter
     * capturing that kind forwards unchanged.
     */
    public static final class LocationChanged extends DeviceNotification<LocationData> {
        public LocationChanged(final LocationData param) {
            super(param);
        }

        @Override
        public void accept(final Visitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class DeviceStateChanged extends DeviceNotification<DeviceState> {
        public DeviceStateChanged(final DeviceState param) {
            super(param);
        }

        @Override
        public void accept(final Visitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class CheckedStateChanged extends DeviceNotification<CheckedState> {
        public CheckedStateChanged(final CheckedState param) {
            super(param);
        }

        @Override
        public void accept(final Visitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class WorkerAssociationChanged extends DeviceNotification<WorkerInfo> {
        public WorkerAssociationChanged(final WorkerInfo param) {
            super(param);
        }

        @Override
        public void accept(final Visitor visitor) {
            visitor.visit(this);
        }
    }
}
