/*
 * Holds one location update: a position plus the location, hazard and project area-state maps.
 * MasterDeviceHandler's forwarder builds one from each onLocationChanged call and wraps it in a
 * notification. All fields are final and stored as given, without copying.
 */
package com.oracle.iot.cwservice.cordova;

import android.location.Location;

import com.oracle.iot.cwservice.master.AreaStateMap;

/**
 * Data class for containing the location and area states.
 */
public final class LocationData {

    private final Location position;
    private final AreaStateMap locationStates;
    private final AreaStateMap hazardStates;
    private final AreaStateMap projectStates;

    /**
     * Arguments are stored without any null check.
     */
    public LocationData(
            final Location position,
            final AreaStateMap locationStates,
            final AreaStateMap hazardStates,
            final AreaStateMap projectStates) {
        this.position = position;
        this.locationStates = locationStates;
        this.hazardStates = hazardStates;
        this.projectStates = projectStates;
    }

    public Location getPosition() {
        return position;
    }

    public AreaStateMap getLocationStates() {
        return locationStates;
    }

    public AreaStateMap getHazardStates() {
        return hazardStates;
    }

    public AreaStateMap getProjectStates() {
        return projectStates;
    }
}
