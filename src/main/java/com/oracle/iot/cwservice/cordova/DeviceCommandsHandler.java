/*
 * Holds device commands until the master device reports a connection, then runs them all against
 * it. The first queued command registers this object as a notification handler under its own id. A
 * Connected notification runs and clears the queue and removes the registration, so the next
 * command registers again. Other notification kinds fall through to the empty visitor methods.
 */
package com.oracle.iot.cwservice.cordova;

import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.utils.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.LOG;

/**
 * Handles queued commands for delayed execution by waiting for a connect event from the
 * {@link MasterDeviceHandler}.
 */
public class DeviceCommandsHandler
        extends DeviceNotification.AbstractVisitor
        implements Consumer<DeviceNotification<?>> {

    private static final String TAG = "cwservice.devicecommandhandler";

    /**
     * Per-instance key under which this object registers and unregisters itself.
     */
    private final String callbackId = UUID.randomUUID().toString();
    private final MasterDeviceHandler masterDeviceHandler;
    private final List<Consumer<ICWMasterDevice>> queuedCommands;

    public DeviceCommandsHandler(final MasterDeviceHandler masterDeviceHandler) {
        this.masterDeviceHandler = masterDeviceHandler;
        this.queuedCommands = new ArrayList<Consumer<ICWMasterDevice>>();
    }

    /**
     * Enqueues a command for delayed execution.
     *
     * @param deviceCommand  The command to be queued.
     */
    public void executeCommand(Consumer<ICWMasterDevice> deviceCommand) {
        synchronized (queuedCommands) {
            queuedCommands.add(deviceCommand);
            // Only the change from empty to one entry registers, so several commands queued before
            // connection add a single handler.
            if (queuedCommands.size() == 1) {
                masterDeviceHandler.addNotificationHandler(callbackId, this);
            }
        }
    }

    @Override
    public void accept(DeviceNotification<?> deviceNotification) {
        deviceNotification.accept(this);
    }

    @Override
    public void visit(DeviceNotification.Connected connectNotification) {
        LOG.d(TAG, "Executing queued device commands");
        final ICWMasterDevice masterDevice = connectNotification.getParam();
        synchronized (queuedCommands) {
            // Commands run in queue order while the lock is held, so other threads enqueuing
            // meanwhile wait until the queue has been cleared.
            for (final Consumer<ICWMasterDevice> queuedCommand : queuedCommands) {
                queuedCommand.accept(masterDevice);
            }
            queuedCommands.clear();
            masterDeviceHandler.removeNotificationHandler(callbackId);
        }
    }
}
