/*
 * Read-only Cordova bridge for the device's position and its location, hazard and project area
 * states. A get queues four remote reads that are combined into one LocationData, and location
 * change notifications are forwarded as they arrive. Each value becomes an object with a position
 * and three arrays of area entries. No setter is provided, so the base class rejects set calls
 * with UnsupportedOperationException.
 */
package com.oracle.iot.cwservice.cordova;

import android.location.Location;
import android.os.RemoteException;

import com.oracle.iot.cwservice.master.AreaState;
import com.oracle.iot.cwservice.master.AreaStateMap;
import com.oracle.iot.cwservice.master.ICWMasterDevice;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge for the location states and current device position exposed by the
 * {@link ICWMasterDevice#getPosition()}, {@link ICWMasterDevice#getLocationStates()},
 * {@link ICWMasterDevice#getHazardStates()} and {@link ICWMasterDevice#getProjectStates()} methods.
 */
public final class DeviceLocationBridge extends DevicePropertyBridge<LocationData> {
    /**
     * Creates the bridge with specified handlers.
     *
     * @param masterDeviceHandler    Handler for ICWMasterDevice's notification listeners.
     * @param deviceCommandsHandler  Handler for delayed execution of device related commands.
     */
    public DeviceLocationBridge(final MasterDeviceHandler masterDeviceHandler,
                                final DeviceCommandsHandler deviceCommandsHandler) {
        super(masterDeviceHandler, deviceCommandsHandler, "deviceLocation");
    }

    @Override
    protected LocationData getValue(final ICWMasterDevice masterDevice) throws RemoteException {
        // The four reads are separate remote calls, so a RemoteException in any of them fails the
        // whole get.
        return new LocationData(masterDevice.getPosition(),
                masterDevice.getLocationStates(),
                masterDevice.getHazardStates(),
                masterDevice.getProjectStates());
    }

    @Override
    protected JSONObject valueToJson(final LocationData value) throws JSONException {
        final Location position = value.getPosition();
        // With no position the value is null, and org.json's put with a null value drops the key,
        // so the result has no "position" field.
        final JSONObject positionJSON = position != null ? new JSONObject()
                .put("latitude", position.getLatitude())
                .put("longitude", position.getLongitude())
                .put("altitude", position.getAltitude())
                .put("accuracy", position.getAccuracy()) : null;
        return new JSONObject()
                .put("position", positionJSON)
                .put("locationStates", areaStateMapToJSONArray(value.getLocationStates()))
                .put("hazardStates", areaStateMapToJSONArray(value.getHazardStates()))
                .put("projectStates", areaStateMapToJSONArray(value.getProjectStates()));
    }

    @Override
    protected NotificationConverter<LocationData> createNotificationConverter() {
        return new NotificationConverter<LocationData>() {
            @Override
            public void visit(final DeviceNotification.LocationChanged locationNotification) {
                // takes parameter as-is
                capture(locationNotification);
            }
        };
    }

    /**
     * Turns each entry into {id, crossing, approaching}, with the two flags taken from whether the
     * crossing and approaching states are inside; e.g. area 5 inside only its crossing state gives
     * {"id":5,"crossing":true,"approaching":false}. An empty map yields an empty array.
     */
    private static JSONArray areaStateMapToJSONArray(AreaStateMap areaStateMap) throws JSONException {
        final JSONArray elements = new JSONArray();
        for (Map.Entry<Long, AreaState> e : areaStateMap.entrySet()) {
            elements.put(new JSONObject()
                    .put("id", e.getKey().longValue())
                    .put("crossing", e.getValue().getCrossingState().isInside())
                    .put("approaching", e.getValue().getApproachingState().isInside())
            );
        }
        return elements;
    }
}
