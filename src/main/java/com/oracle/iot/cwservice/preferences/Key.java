/*
 * String keys for stored settings: the Bluetooth device name and address, switches for two
 * sensors, and a time limit for a leaving state.
 */
package com.oracle.iot.cwservice.preferences;

/**
 * Key constants.
 */
public final class Key {
    public static final String BLUETOOTH_DEVICE_NAME = "ble_device_name";
    public static final String BLUETOOTH_DEVICE_ADDRESS = "ble_device_address";
    public static final String METAWEAR_R_LIGHT_SENSOR_ON = "metawear_r_light_sensor_on";
    public static final String METAWEAR_R_BAROMETER_SENSOR_ON =
            "metawear_r_barometer_sensor_on";
    public static final String MAX_MINUTES_IN_LEAVING_STATE = "max_minutes_in_leaving_state";

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private Key() {
    }
}
