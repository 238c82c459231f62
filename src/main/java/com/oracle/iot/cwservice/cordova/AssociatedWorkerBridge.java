/*
 * Exposes the master device's associated worker to Cordova scripts through the generic property
 * bridge. Reads and writes wait in DeviceCommandsHandler until the device is connected, and change
 * notifications are filtered down to worker association events. A worker goes to JavaScript as an
 * object with id, userName and password, and comes from JavaScript as a positional argument list.
 * An extra dispatcher clears the association by setting null.
 */
package com.oracle.iot.cwservice.cordova;

import android.os.RemoteException;

import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.WorkerInfo;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge for the {@link ICWMasterDevice#getAssociatedWorker()}
 * and {@link ICWMasterDevice#setAssociatedWorker(WorkerInfo)} methods.
 */
public final class AssociatedWorkerBridge extends DevicePropertyBridge<WorkerInfo> {
    /**
     * Creates the bridge with specified handlers.
     *
     * @param masterDeviceHandler    Handler for ICWMasterDevice's notification listeners.
     * @param deviceCommandsHandler  Handler for delayed execution of device related commands.
     */
    public AssociatedWorkerBridge(final MasterDeviceHandler masterDeviceHandler,
                                  final DeviceCommandsHandler deviceCommandsHandler) {
        super(masterDeviceHandler, deviceCommandsHandler, "associatedWorker");
    }

    /**
     * Ignores the call's parameters and queues a set with a null worker; the callback succeeds
     * once the device accepts it.
     */
    public JsonCallDispatcher clearValueDispatcher() {
        return new JsonCallDispatcher() {
            @Override
            public boolean dispatch(final String method,
                                    final JSONArray params,
                                    final CallbackContext callbackContext) throws JSONException {
                executeSetValue(null, callbackContext);
                return true;
            }
        };
    }

    @Override
    protected WorkerInfo getValue(final ICWMasterDevice masterDevice) throws RemoteException {
        return masterDevice.getAssociatedWorker();
    }

    @Override
    protected void setValue(final ICWMasterDevice masterDevice,
                            final WorkerInfo associatedWorker) throws RemoteException {
        masterDevice.setAssociatedWorker(associatedWorker);
    }

    @Override
    protected JSONObject valueToJson(final WorkerInfo workerInfo) throws JSONException {
        // Only reached with a non-null worker, because the base class answers a null value with an
        // OK result carrying a null string.
        return new JSONObject()
                .put("id", workerInfo.getId())
                .put("userName", workerInfo.getUserName())
                .put("password", workerInfo.getPassword());
    }

    @Override
    protected WorkerInfo jsonToValue(final JSONArray params) throws JSONException {
        // Expects [id, userName, password], e.g. [42, "u", "p"] yields WorkerInfo(42, "u", "p"); a
        // missing or mistyped entry throws JSONException.
        return new WorkerInfo(params.getLong(0),
                params.getString(1),
                params.getString(2));
    }

    @Override
    protected NotificationConverter<WorkerInfo> createNotificationConverter() {
        // Captures only worker association changes; every other notification leaves the converter
        // uncaptured and is not forwarded.
        return new NotificationConverter<WorkerInfo>() {
            @Override
            public void visit(final DeviceNotification.WorkerAssociationChanged workerAssociationChanged) {
                // takes parameter as-is
                capture(workerAssociationChanged);
            }
        };
    }
}
