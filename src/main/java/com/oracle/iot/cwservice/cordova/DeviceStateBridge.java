package com.oracle.iot.cwservice.cordova;

import android.os.RemoteException;

import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the calls for the "deviceState" property to the WC service.
 */
public final class DeviceStateBridge extends DevicePropertyBridge<DeviceState> {

    /**
     * Sole constructor.
     *
     * @param masterDeviceHandler  WC service connection manager
     * @param deviceCommandsHandler handler for device commands
     */
    public DeviceStateBridge(MasterDeviceHandler masterDeviceHandler,
                             DeviceCommandsHandler deviceCommandsHandler) {
        // "deviceState" is the property name handed to the base class for this bridge.
        super(masterDeviceHandler, deviceCommandsHandler, "deviceState");
    }

    @Override
    protected DeviceState getValue(ICWMasterDevice masterDevice) throws RemoteException {
        return masterDevice.getDeviceState();
    }

    @Override
    protected JSONObject valueToJson(DeviceState value) throws JSONException {
        // The visitor fills this object in place, so it is returned after accept() rather than
        // being built by the visitor.
        final JSONObject convertedValue = new JSONObject();
        final DeviceStateConverter deviceStateConverter = new DeviceStateConverter(convertedValue);
        // Visitor methods cannot throw the checked JSONException, so they wrap it; unwrapping here
        // restores the checked exception this method declares.
        try {
            value.accept(deviceStateConverter);
        } catch (JsonExceptionWrapper e) {
            throw e.getCause();
        }
        return convertedValue;
    }

    /**
     * Visitor for converting a {@link DeviceState} object to the appropriate JSON encoding.
     */
    private static final class DeviceStateConverter implements DeviceState.Visitor {

        private final JSONObject value;

        /**
         * Constructor which takes the JSON object to store the converted value in.
         *
         * @param value where converted value is stored
         */
        DeviceStateConverter(JSONObject value) {
            this.value = value;
        }

        @Override
        public void visit(DeviceState.Unprovisioned state) {
            try {
                // The "type" key is what tells the states apart in the JSON.
                value.put("type", "unprovisioned");
            } catch (JSONException e) {
                throw new JsonExceptionWrapper(e);
            }
        }

        @Override
        public void visit(DeviceState.Nonactivated state) {
            try {
                value.put("type", "nonactivated");
            } catch (JSONException e) {
                throw new JsonExceptionWrapper(e);
            }
        }

        @Override
        public void visit(DeviceState.Activated state) {
            try {
                // Only the activated state adds server URL and device ID; the other states produce
                // an object holding "type" alone.
                value.put("type", "activated")
                        .put("iotServer", state.getServerUrl())
                        .put("deviceId", state.getDeviceId());
            } catch (JSONException e) {
                throw new JsonExceptionWrapper(e);
            }
        }
    }
}
