/*
 * Connects to one MetaWear board over Bluetooth LE and runs its sensor modules. Binding
 * BtleService calls back onServiceConnected, which uses the binder to find the board by MAC
 * address and starts an asynchronous connect that retries on failure. Once connected, it registers
 * a handler that reconnects after an unexpected disconnect, resets pressure and illuminance on the
 * master device to NaN, and builds and starts the chosen modules. The volatile stopped flag, set
 * by destroy, is read by every connection callback and ends retries and reconnects. The fall
 * listener is read only when modules are built, so registerListener must come before the
 * connection completes.
 */
package com.oracle.iot.cwservice.sensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import bolts.Task;

import com.mbientlab.metawear.MetaWearBoard;
import com.mbientlab.metawear.android.BtleService;
import com.mbientlab.metawear.android.BtleService.LocalBinder;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.sensor.data.FallListener;
import com.oracle.iot.cwservice.sensor.module.AccelerometerSensorModule;
import com.oracle.iot.cwservice.sensor.module.BarometerSensorModule;
import com.oracle.iot.cwservice.sensor.module.LightSensorModule;
import com.oracle.iot.cwservice.sensor.module.SensorModule;
import com.oracle.iot.cwservice.service.OutputService;

import java.util.ArrayList;
import java.util.List;

public class MetawearDevice implements ServiceConnection {

    private final OutputService outputService;
    private final Context applicationContext;
    private final String macAddress;
    BluetoothManager btManager;
    BluetoothDevice btDevice;
    private MetaWearBoard mwBoard;
    /**
     * Rebuilt on every successful connection, so stopSensors only ever sees the modules from the
     * latest connection.
     */
    private List<SensorModule> sensors;
    private LocalBinder serviceBinder;
    private final MasterDevice masterDevice;
    // activate or deactivate listening for a fall
    private FallListener listener;
    private final boolean lightSensor;
    private final boolean barometerSensor;
    /**
     * Volatile so that the write in destroy is seen by Bolts continuations and disconnect
     * handlers, which may run on other threads.
     */
    private volatile boolean stopped = false;

    public MetawearDevice(final Context applicationContext,
                          final OutputService outputService,
                          final MasterDevice masterDevice,
                          final String macAddress,
                          final boolean lightSensor,
                          final boolean barometerSensor) {
        this.outputService = outputService;
        this.applicationContext = applicationContext;
        this.masterDevice = masterDevice;
        this.macAddress = macAddress;
        this.lightSensor = lightSensor;
        this.barometerSensor = barometerSensor;
        sensors = new ArrayList<>();
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        outputService.logInfo("BtleService connected");
        // The cast holds because the only service bound here is BtleService, whose binder is a
        // LocalBinder.
        serviceBinder = (LocalBinder) service;
        connect(serviceBinder);
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        outputService.logInfo("Bluetooth service disconnected");
    }

    public void bindBluetoothService() {
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected arrives
        // later and asynchronously, and only then does connecting begin.
        applicationContext.bindService(new Intent(applicationContext, BtleService.class),
                this, Context.BIND_AUTO_CREATE);
    }

    public void unbindBluetoothService() {
        applicationContext.unbindService(this);
    }

    /**
     * mwBoard and btDevice stay null until this runs; destroy before then has no board to stop.
     */
    private void connect(LocalBinder binder) {
        outputService.logInfo("Connecting. Using sensor MAC: " + macAddress);
        btManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // getRemoteDevice throws IllegalArgumentException for a malformed address, so the stored
        // MAC must be in colon-separated form.
        btDevice = btManager.getAdapter().getRemoteDevice(macAddress);
        mwBoard = binder.getMetaWearBoard(btDevice);
        outputService.logInfo("Trying to connect to metawear board" + mwBoard);
        connect();
    }

    /**
     * Each faulted attempt immediately starts another connectAsync through recursion. The returned
     * task ends in success, or stays faulted only once stopped is set.
     */
    private Task<Void> reconnect(final MetaWearBoard board) {
        return board.connectAsync().continueWithTask(task -> {
            if (!task.isFaulted()) {
                return task;
            }
            // Keep retrying while the device has not been stopped
            if (!stopped) {
                outputService.logError("Unable to connect to Metawear. Trying to reconnect." + board);
                return reconnect(board);
            }
            return task;
        });
    }

    private Task<Void> connect() {
        outputService.logInfo("Connecting to BLE device.");
        Task<Void> task = mwBoard.connectAsync().continueWithTask(attemptTask -> {
            // For example, a first attempt that faults while not stopped goes to reconnect. A
            // cancelled or successful attempt, or any attempt after destroy, is passed through
            // unchanged.
            if (attemptTask.isCancelled() || !attemptTask.isFaulted() || stopped) {
                return attemptTask;
            }
            return reconnect(mwBoard);
        });

        // continueWith runs whatever the outcome, so sensors are set up only when the chain was
        // not cancelled and destroy has not run.
        return task.continueWith(connectTask -> {
            if (!connectTask.isCancelled() && !stopped) {
                outputService.logInfo("Connected. Setting sensors.");
                // Replaces the handler from any previous connection. destroy swaps in a handler
                // that only logs, so its own disconnect does not start a reconnect.
                mwBoard.onUnexpectedDisconnect(status -> {
                    if (!stopped) {
                        outputService.logError("Unexpected disconnect. Status " + status);
                        // A full connect, which on success registers this handler again and
                        // rebuilds the sensor modules.
                        connect();
                    }
                });

                // Clears values from any earlier connection before the modules start; a sensor
                // disabled at construction never writes, so its value stays NaN.
                masterDevice.setPressure(Float.NaN);
                masterDevice.setIlluminance(Float.NaN);
                startSensors();
            }
            return null;
        });
    }

    private void startSensors() {
        // Clear old sensor list for a reconnection
        sensors.clear();

        if (this.lightSensor) {
            sensors.add(new LightSensorModule(outputService, masterDevice, mwBoard));
        }

        if (this.barometerSensor) {
            sensors.add(new BarometerSensorModule(outputService, masterDevice, mwBoard));
        }

        // Added on every connection regardless of the two flags, and it captures whatever listener
        // is set at this moment.
        sensors.add(new AccelerometerSensorModule(outputService, mwBoard, listener));

        // A module that the board lacks is neither configured nor started.
        for (SensorModule sensor : sensors) {
            if (sensor.isAvailable()) {
                sensor.configure();
                sensor.start();
            }
        }
    }

    /**
     * Stops only the modules present on the board; the module list itself is left as is.
     */
    private void stopSensors() {
        outputService.logInfo("Stopping sensor");
        for (SensorModule sensor : sensors) {
            if (sensor.isAvailable()) {
                sensor.stop();
            }
        }
        outputService.logInfo("Disconnected from Metawear");
    }

    public void destroy() {
        // Set first so that connection callbacks already running do not reconnect or start sensors
        // during teardown.
        stopped = true;
        // Still null if the service never connected, and then there is no board, sensor or binder
        // entry to release.
        if (mwBoard == null) {
            return;
        }
        mwBoard.onUnexpectedDisconnect(status ->
                outputService.logInfo("Unexpected disconnect. Not reconnecting. In destroy phase."));

        stopSensors();
        mwBoard.tearDown();
        mwBoard.disconnectAsync();
        // serviceBinder is set before mwBoard in the connect path, so it is non-null whenever this
        // line is reached.
        serviceBinder.removeMetaWearBoard(btDevice);
    }

    public void registerListener(final FallListener listener) {
        // Takes effect at the next connection, when startSensors passes it to the accelerometer
        // module.
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }
}
