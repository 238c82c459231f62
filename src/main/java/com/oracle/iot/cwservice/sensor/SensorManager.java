/*
 * Keeps at most one MetawearDevice, built from the default shared preferences: the MAC address and
 * the light and barometer checkboxes. start registers a preference listener and a Bluetooth state
 * receiver and then starts the device. A change to any of the three keys, or Bluetooth turning on,
 * tears the device down and builds a new one; Bluetooth turning off only tears it down. Fall
 * alerts from the device are passed on to every listener registered here. stop must follow start,
 * because unregistering a receiver that was never registered throws IllegalArgumentException.
 */
package com.oracle.iot.cwservice.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.sensor.data.FallListener;
import com.oracle.iot.cwservice.service.OutputService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

public final class SensorManager {

    /**
     * These keys must match the keys the preferences store; changes to any other key are ignored
     * by the listener.
     */
    private static final String KEY_BT_DEVICE_ADDRESS = "ble_device_address";
    private static final String KEY_BAROMETER_SENSOR_ON = "metawear_r_barometer_sensor_on";
    private static final String KEY_LIGHT_SENSOR_ON = "metawear_r_light_sensor_on";

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private final Context applicationContext;
    private final OutputService outputService;
    private final MasterDevice masterDevice;
    /**
     * Copy-on-write, so listeners can be added or removed while an alert is being delivered; each
     * delivery iterates over a snapshot.
     */
    private final List<FallListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null when no address is stored or after teardown.
     */
    private MetawearDevice sensor;

    public SensorManager(final Context applicationContext,
                         final OutputService outputService,
                         final MasterDevice masterDevice) {
        this.applicationContext = applicationContext;
        this.outputService = outputService;
        this.masterDevice = masterDevice;

        preferenceListener = (sharedPreferences, key) -> {
            String message = null;
            boolean restart = false;

            switch (key) {
                case KEY_BT_DEVICE_ADDRESS:
                    message = "Bluetooth address changed";
                    restart = true;
                    break;
                case KEY_BAROMETER_SENSOR_ON:
                    message = "Barometer sensor settings changed";
                    restart = true;
                    break;
                case KEY_LIGHT_SENSOR_ON:
                    message = "Ambient Light sensor settings changed";
                    restart = true;
                    break;
            }

            // A change leads to a restart only while an address is stored; without one,
            // startSensor would create nothing.
            if (restart && getBluetoothMacFromPreferences() != null) {
                outputService.logInfo("Restarting Metawear sensor: " + message);
                restartSensor();
            }
        };
    }

    public void start() {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(applicationContext);
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        applicationContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        startSensor();
    }

    /**
     * The receiver and the preference listener are unregistered first, so neither a Bluetooth ON
     * broadcast nor a preference change can start a new device during or after teardown.
     */
    public void stop() {
        applicationContext.unregisterReceiver(mReceiver);
        getDefaultSharedPreferences(applicationContext)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
        tearDownSensor();
    }

    private String getBluetoothMacFromPreferences() {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(applicationContext);
        // Null when no address has been saved, which makes startSensor do nothing.
        return sharedPreferences.getString(KEY_BT_DEVICE_ADDRESS, null);
    }

    private boolean getCheckboxPreference(String key) {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(applicationContext);
        // Defaults to false, so each optional sensor stays off until its checkbox has been saved
        // as checked.
        return sharedPreferences.getBoolean(key, false);
    }

    private void startSensor() {
        String macAddress = getBluetoothMacFromPreferences();
        if (macAddress != null) {
            this.outputService.logInfo("SensorManager starts Metawear.");
            // The checkbox values are read once here, so a later change takes effect only through
            // a restart, which the preference listener triggers.
            sensor = new MetawearDevice(this.applicationContext,
                    this.outputService, this.masterDevice, macAddress,
                    this.getCheckboxPreference(KEY_LIGHT_SENSOR_ON),
                    this.getCheckboxPreference(KEY_BAROMETER_SENSOR_ON));
            // Registered before binding, so the fan-out listener is in place when modules are
            // built on connection.
            sensor.registerListener(alert -> {
                        for (FallListener listener : listeners) {
                            listener.onFall(alert);
                        }
                    }
            );
            sensor.bindBluetoothService();
        }
    }

    /**
     * The null check makes repeated teardown a no-op. For example, Bluetooth turning off followed
     * by stop destroys the device only once.
     */
    private void tearDownSensor() {
        if (sensor != null) {
            // The board is stopped and released before the service it depends on is unbound.
            sensor.destroy();
            sensor.removeListener();
            sensor.unbindBluetoothService();
            sensor = null;
        }
    }

    private void restartSensor() {
        tearDownSensor();
        startSensor();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives -1, which matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // No action is needed, because the device was already torn down at
                        // STATE_TURNING_OFF.
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        outputService.logInfo("Switching sensor off. Bluetooth turning off.");
                        // Always ensure the connection to metawear device is closed
                        tearDownSensor();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        outputService.logInfo("Bluetooth was switched on.");
                        // Replaces a device started while Bluetooth was off.
                        restartSensor();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    public void unregisterListener(final FallListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        listeners.remove(listener);
    }

    public void registerListener(final FallListener listener) {
        listeners.add(listener);
    }
}
