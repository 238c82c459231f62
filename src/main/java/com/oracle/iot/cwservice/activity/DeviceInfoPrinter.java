package com.oracle.iot.cwservice.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.master.AreaState;
import com.oracle.iot.cwservice.master.AreaStateMap;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.ICWMasterDeviceListener;
import com.oracle.iot.cwservice.master.WorkerInfo;
import com.oracle.iot.cwservice.service.WorkerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Prints the device information.
 */
public final class DeviceInfoPrinter extends ICWMasterDeviceListener.Stub
                              implements ServiceConnection {
    
    /**
     * Application context.
     */
    private final Context applicationContext;
    
    /**
     * View into which device info is printed.
     */
    private final View deviceInfoView;
    
    /**
     * Reference to the master device.
     */
    private ICWMasterDevice masterDevice;
    
    /**
     * Creates a new instance.
     * 
     * @param applicationContext application context
     * @param deviceInfoView view into which device information is printed
     */

    public DeviceInfoPrinter(Context applicationContext, View deviceInfoView) {
        this.applicationContext = applicationContext;
        this.deviceInfoView = deviceInfoView;
    }
    
    /**
     * Starts the printer.
     */
    public void start() {
        Intent serviceIntent = new Intent(applicationContext, WorkerService.class);
        // The action carries the ICWMasterDevice interface name; the binder handed to
        // onServiceConnected is cast to that interface.
        serviceIntent.setAction(ICWMasterDevice.class.getName());
        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later,
        // in onServiceConnected, so masterDevice is still null when this returns.
        applicationContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops the printer.
     */
    public void stop() {
        // masterDevice is null if the connection never arrived or the service died, and then only
        // the unbind is done.
        if (masterDevice != null) {
            try {
                // Unregister before unbinding so the service stops calling into this view. A
                // RemoteException here means the remote side is already gone.
                masterDevice.unregisterListener(this);
            } catch (RemoteException rex) {
                // ignore
            }
            masterDevice = null;
        }
        // This must follow start(): unbinding a connection that was never bound throws
        // IllegalArgumentException.
        applicationContext.unbindService(this);
    }

    /**
     * Prints the location-related parameter changes.
     * 
     * @param position new position
     * @param locationStates updated location entry-exit states
     * @param hazardStates updated hazard entry-exit states
     * @param projectStates unused
     */
    @Override
    public void onLocationChanged(final Location position, final AreaStateMap locationStates,
                                  final AreaStateMap hazardStates, final AreaStateMap projectStates) {
        // Listener calls can arrive off the UI thread, so every view update is posted to the
        // view's thread.
        deviceInfoView.post(new Runnable() {
            @Override
            public void run() {
                displayPosition(position);
                displayAreas(R.id.locations, locationStates);
                displayAreas(R.id.hazards, hazardStates);
            }
        });
    }

    /**
     * Prints the pressure.
     * 
     * @param pressure pressure
     */
    @Override
    public void onPressureChanged(final float pressure) {
        deviceInfoView.post(new Runnable() {
            @Override
            public void run() {
                // displayPressure shows NaN as "N/A", and any other value with three decimals in
                // the default locale.
                displayPressure(pressure);
            }
        });
    }

    /**
     * Prints the illuminance.
     * 
     * @param illuminance illuminance
     */
    @Override
    public void onIlluminanceChanged(final float illuminance) {
        deviceInfoView.post(new Runnable() {
            @Override
            public void run() {
                displayIlluminance(illuminance);
            }
        });
    }

    /**
     * Prints the device state.
     * 
     * @param deviceState updated device state
     */
    @Override
    public void onDeviceStateChanged(final DeviceState deviceState) {
        deviceInfoView.post(new Runnable() {
            @Override
            public void run() {
                displayDeviceState(deviceState);
            }
        });
    }
    
    /**
     * Empty listener method.
     * 
     * @param workerInfo unused
     */
    @Override
    public void onWorkerAssociated(WorkerInfo workerInfo) {}

    /**
     * Empty listener method.
     *
     * @param state unused
     */
    @Override
    public void onCheckedStateChanged(final CheckedState state) {}

    /**
     * Initializes the reference to the service and registers the listener.
     * 
     * @param name name of the component that implements the service
     * @param service service
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface returns the local object when the service runs in this process, and a proxy
        // otherwise.
        masterDevice = ICWMasterDevice.Stub.asInterface(service);
        try {
            // Register first, then read the current values, so a change made after a read is still
            // delivered. The reads here touch views directly because onServiceConnected runs on
            // the main thread.
            masterDevice.registerListener(this);
            displayPosition(masterDevice.getPosition());
            displayDeviceState(masterDevice.getDeviceState());
            displayAreas(R.id.locations, masterDevice.getLocationStates());
            displayAreas(R.id.hazards, masterDevice.getHazardStates());
            displayPressure(masterDevice.getPressure());
            displayIlluminance(masterDevice.getIlluminance());
        } catch (RemoteException rex) {
            // ignore
        }
    }

    /**
     * Clears the reference to the service.
     * 
     * @param name name of the component that implements the service
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The binding stays in place after the service dies, and onServiceConnected runs again
        // when the service restarts, which registers the listener anew.
        masterDevice = null;
    }

    /**
     * Displays the position.
     * 
     * @param position position
     */
    void displayPosition(Location position) {
        ((TextView) deviceInfoView.findViewById(R.id.position))
            .setText((position != null) ? format(position) : "N/A");
    }
    
    /**
     * Displays the id of the areas the device is inside.
     * 
     * @param viewId id of the view to which to print the id's
     * @param areaStates states of the areas
     */
    void displayAreas(int viewId, AreaStateMap areaStates) {
        List<Long> inAreas = new ArrayList<Long>();
        // areaStates must not be null. The view shows the ids of the areas the device is inside,
        // e.g. "[3, 7]", or "[]" when there are none.
        for (Map.Entry<Long, AreaState> entry : areaStates.entrySet()) {
            if (entry.getValue().getCrossingState().isInside()) {
                inAreas.add(entry.getKey());
            }
        }
        ((TextView) deviceInfoView.findViewById(viewId)).setText(inAreas.toString());
    }

    /**
     * Displays the device state.
     * 
     * @param deviceState device state
     */
    void displayDeviceState(DeviceState deviceState) {
        ((TextView) deviceInfoView.findViewById(R.id.state)).setText(deviceState.getType().toString());
    }

    /**
     * Displays the pressure.
     * 
     * @param pressure pressure
     */
    void displayPressure(float pressure) {
        ((TextView) deviceInfoView.findViewById(R.id.pressure))
            .setText(Float.isNaN(pressure) ? "N/A" : String.format("%1$.3f Pa", pressure));
    }
    
    /**
     * Displays the light illuminance.
     * 
     * @param illuminance illuminance
     */
    void displayIlluminance(float illuminance) {
        ((TextView) deviceInfoView.findViewById(R.id.ambient_light))
            .setText(Float.isNaN(illuminance) ? "N/A" : String.format("%1$.3f Lx", illuminance));
    }

    /**
     * Formats a location into a string suitable for printing.
     * 
     * @param location location to format
     * @return point string representation
     */
    private static String format(Location location) {
        // Shown in decimal degrees, longitude before latitude.
        return "Lon: " + Location.convert(location.getLongitude(), Location.FORMAT_DEGREES)
            + ", Lat: " + Location.convert(location.getLatitude(), Location.FORMAT_DEGREES);
    }
}
