/*
 * Bridges the master device's checked state to Cordova. Gets and sets are queued until the device
 * connects, the state object serializes itself, and only checked-state change notifications reach
 * listeners. Incoming JSON names its state type, and that type builds the concrete value.
 */
package com.oracle.iot.cwservice.cordova;

import android.os.RemoteException;

import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckedStateBridge extends DevicePropertyBridge<CheckedState> {
    public CheckedStateBridge(final MasterDeviceHandler masterDeviceHandler,
                              final DeviceCommandsHandler deviceCommandsHandler) {
        super(masterDeviceHandler, deviceCommandsHandler, "checkedState");
    }

    @Override
    protected CheckedState getValue(final ICWMasterDevice masterDevice) throws RemoteException {
        return masterDevice.getCheckedState();
    }

    @Override
    protected void setValue(final ICWMasterDevice masterDevice,
                            final CheckedState checkedState) throws RemoteException {
        masterDevice.setCheckedState(checkedState);
    }

    @Override
    protected JSONObject valueToJson(final CheckedState checkedState) throws JSONException {
        return checkedState.toJSONObject();
    }

    @Override
    protected CheckedState jsonToValue(final JSONArray params) throws JSONException {
        // Expects the first parameter to be an object whose "state" field names a
        // CheckedState.Type constant; the whole object then goes to that type's create method. An
        // unknown name makes valueOf throw IllegalArgumentException rather than JSONException.
        final JSONObject checkedState = params.getJSONObject(0);
        final CheckedState.Type checkedStateType =
                CheckedState.Type.valueOf(checkedState.getString("state"));
        return checkedStateType.create(checkedState);
    }

    @Override
    protected NotificationConverter<CheckedState> createNotificationConverter() {
        return new NotificationConverter<CheckedState>() {
            @Override
            public void visit(final DeviceNotification.CheckedStateChanged checkedStateNotification) {
                // takes parameter as-is
                capture(checkedStateNotification);
            }
        };
    }
}
