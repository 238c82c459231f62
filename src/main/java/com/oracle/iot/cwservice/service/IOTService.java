/*
 * Turns master-device and fall events into IoT messages and sends them through per-model virtual
 * devices that all belong to one directly connected device. Each event handler takes a snapshot of
 * the values it needs. It then wraps the sending in an action, and executeDeviceAction puts that
 * action on the shared deviceActions queue. Only the connected state drains that queue, so actions
 * raised while disconnected, connecting or failed wait there until a connection is made. A state
 * machine guarded by stateLock moves from disconnected, through a background connecting thread, to
 * connected or failed. A change of the provisioning timestamp preference stops the machine and
 * starts it again.
 */
package com.oracle.iot.cwservice.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.oracle.iot.client.trust.TrustedAssetsManager;
import com.oracle.iot.cwservice.master.AreaState;
import com.oracle.iot.cwservice.master.AreaStateMap;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.GeofenceState;
import com.oracle.iot.cwservice.master.ICWMasterDeviceListener;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.master.WorkerInfo;
import com.oracle.iot.cwservice.provisioning.ProvisioningInfo;
import com.oracle.iot.cwservice.provisioning.ProvisioningUtils;
import com.oracle.iot.cwservice.sensor.data.Fall;
import com.oracle.iot.cwservice.sensor.data.FallListener;
import com.oracle.iot.cwservice.utils.Consumer;
import com.oracle.iot.cwservice.utils.IOTMessage;
import com.oracle.iot.cwservice.utils.Predicate;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.iot.client.AbstractVirtualDevice;
import oracle.iot.client.DeviceModel;
import oracle.iot.client.device.DirectlyConnectedDevice;
import oracle.iot.client.device.VirtualDevice;

/**
 * Listens to the master device, to fall detection and to shared preference changes; all three feed
 * either the action queue or the state machine.
 */
public final class IOTService extends ICWMasterDeviceListener.Stub implements FallListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String CW_DEVICE_MODEL_NAMESPACE = "urn:com:oracle:iot:cw";
    /**
     * These six device model URNs are passed to activation and turned into virtual devices when
     * connecting; the handlers below look devices up by them.
     */
    private static final String CW_DEVICE_MESSAGE_SINK_URN = "urn:com:oracle:iot:cw:message_sink";
    private static final String CW_DEVICE_GPS_URN = "urn:com:oracle:iot:cw:gps";
    private static final String CW_DEVICE_LOCATION_URN = "urn:com:oracle:iot:cw:location";
    private static final String CW_DEVICE_MOTION_URN = "urn:com:oracle:iot:cw:motion";
    private static final String CW_DEVICE_AMBIENT_LIGHT_URN = "urn:com:oracle:iot:cw:ambient_light";
    private static final String CW_DEVICE_PRESSURE_URN = "urn:com:oracle:iot:cw:pressure";

    /**
     * Message format URNs; area messages go as data messages through the location virtual device,
     * while FALL_DETECTED goes as an alert through the motion device.
     */
    private static final String HAZARD_ENTERED_URN = "urn:com:oracle:iot:cw:location:hazard_entered";
    private static final String HAZARD_EXITED_URN = "urn:com:oracle:iot:cw:location:hazard_left";
    private static final String HAZARD_APPROACHING_URN = "urn:com:oracle:iot:cw:location:hazard_approaching";
    private static final String LOCATION_ENTERED_URN = "urn:com:oracle:iot:cw:location:location_entered";
    private static final String LOCATION_EXITED_URN = "urn:com:oracle:iot:cw:location:location_left";
    private static final String LOCATION_APPROACHING_URN = "urn:com:oracle:iot:cw:location:location_approaching";
    private static final String FALL_DETECTED = "urn:com:oracle:iot:cw:motion:fall_detected";

    /**
     * Names of the field that carries the area id in a hazard or location message.
     */
    private static final String HAZARD_ID_FIELD = "hazardId";
    private static final String LOCATION_ID_FIELD = "locationId";

    /**
     * Receives text that the server delivers to the message sink's onNewMessage callable.
     */
    public interface Listener {
        void onNewMessage(String message);
    }

    /**
     * An area whose crossing state is ENTERED yields one entered message in the current update.
     */
    private static final Predicate<AreaState> ENTERED_FILTER = new Predicate<AreaState>() {
        @Override
        public boolean test(AreaState value) {
            return value.getCrossingState() == GeofenceState.ENTERED;
        }
    };

    private static final Predicate<AreaState> EXITED_FILTER = new Predicate<AreaState>() {
        @Override
        public boolean test(AreaState value) {
            return value.getCrossingState() == GeofenceState.EXITED;
        }
    };

    /**
     * Matches areas being approached but not inside: the approaching state is ENTERED or
     * MATERIALIZED and the crossing state's isInside is false.
     */
    private static final Predicate<AreaState> APPROACHING_FILTER = new Predicate<AreaState>() {
        @Override
        public boolean test(AreaState value) {
            final GeofenceState approaching = value.getApproachingState();
            return (approaching == GeofenceState.ENTERED || approaching == GeofenceState.MATERIALIZED) &&
                    !value.getCrossingState().isInside();
        }
    };

    private final Context applicationContext;
    private final OutputService outputService;
    private final MasterDevice masterDevice;
    /**
     * Pending sends in arrival order; guarded by stateLock and emptied only by
     * ConnectedState.processActions.
     */
    private final Queue<Consumer<CompositeVirtualDevice>> deviceActions;
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while onNewMessage iterates over
     * them.
     */
    private final List<Listener> listeners;
    /**
     * Guards state and deviceActions; ConnectingState.doStop also waits on it.
     */
    private final Object stateLock;
    /**
     * Replaced after construction only through updateState or in onSharedPreferenceChanged, both
     * under stateLock.
     */
    private State state;
    /**
     * Last illuminance and pressure values actually sent; both start at 0, so the first reading
     * more than 100 away from 0 is sent.
     */
    private float lastIlluminance;
    private float lastPressure;

    /**
     * Starts in DisconnectedState with an empty queue; nothing connects until start.
     */
    public IOTService(Context applicationContext, OutputService outputService, MasterDevice masterDevice) {
        this.applicationContext = applicationContext;
        this.outputService = outputService;
        this.masterDevice = masterDevice;
        this.deviceActions = new LinkedList<>();
        this.listeners = new CopyOnWriteArrayList<>();
        this.stateLock = new Object();
        this.state = new DisconnectedState();
    }

    /**
     * Runs the current state's doStart under stateLock, then subscribes to master device events.
     * Calling start again without stop reaches doStart on a state other than DisconnectedState,
     * which throws IllegalStateException.
     */
    public void start() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        prefs.registerOnSharedPreferenceChangeListener(this);
        synchronized (stateLock) {
            state.doStart();
        }
        this.masterDevice.registerListener(this);
    }

    /**
     * Reverses start; every state's doStop ends in DisconnectedState. The action queue is not
     * cleared, so actions left in it are sent after a later reconnect.
     */
    public void stop() {
        this.masterDevice.unregisterListener(this);
        synchronized (stateLock) {
            state.doStop();
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void registerListener(final Listener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(final Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends a fall alert with the six accelerometer and gyroscope readings through the motion
     * virtual device.
     */
    @Override
    public void onFall(final Fall data) {
        // Position is read when the fall is reported, not when the queued action finally runs.
        final Location position = masterDevice.getPosition();
        executeDeviceAction(new Consumer<CompositeVirtualDevice>() {
            @Override
            public void accept(CompositeVirtualDevice compositeVD) {
                IOTMessage.createAlertMessage(
                        compositeVD.getVirtualDevice(CW_DEVICE_MOTION_URN),
                        FALL_DETECTED
                )
                        .setPosition(position)
                        .set("AccelerometerX", data.getAccelX())
                        .set("AccelerometerY", data.getAccelY())
                        .set("AccelerometerZ", data.getAccelZ())
                        .set("GyroX", data.getGyroX())
                        .set("GyroY", data.getGyroY())
                        .set("GyroZ", data.getGyroZ())
                        .send();
            }
        });
    }

    /**
     * Builds all area messages from the current state maps: location exited, approaching and
     * entered, then the same three for hazards. It queues one action that sends them after the GPS
     * position.
     */
    @Override
    public void onLocationChanged(final Location position, final AreaStateMap locationStates,
            final AreaStateMap hazardStates, AreaStateMap projectStates) {
        final List<AreaMessage> areaMessages = new ArrayList<>();
        generateAreaMessages(areaMessages, LOCATION_EXITED_URN, LOCATION_ID_FIELD, locationStates, EXITED_FILTER);
        generateAreaMessages(areaMessages, LOCATION_APPROACHING_URN, LOCATION_ID_FIELD, locationStates, APPROACHING_FILTER);
        generateAreaMessages(areaMessages, LOCATION_ENTERED_URN, LOCATION_ID_FIELD, locationStates, ENTERED_FILTER);

        generateAreaMessages(areaMessages, HAZARD_EXITED_URN, HAZARD_ID_FIELD, hazardStates, EXITED_FILTER);
        generateAreaMessages(areaMessages, HAZARD_APPROACHING_URN, HAZARD_ID_FIELD, hazardStates, APPROACHING_FILTER);
        generateAreaMessages(areaMessages, HAZARD_ENTERED_URN, HAZARD_ID_FIELD, hazardStates, ENTERED_FILTER);
        executeDeviceAction(new LocationChangedAction(position, areaMessages));
    }

    @Override
    public void onPressureChanged(final float pressure) {
        // Sends only when the reading differs from the last sent one by more than 100. With
        // lastPressure at 1000, a reading of 1050 is dropped and lastPressure stays 1000; a
        // reading of 1101 is sent and becomes the new reference.
        if (Math.abs(pressure - lastPressure) > 100) {
            lastPressure = pressure;
            final Location position = masterDevice.getPosition();
            executeDeviceAction(new Consumer<CompositeVirtualDevice>() {
                @Override
                public void accept(CompositeVirtualDevice compositeVD) {
                    IOTMessage.createAttributeMessage(compositeVD.getVirtualDevice(CW_DEVICE_PRESSURE_URN))
                            .setPosition(position)
                            .setPressure(pressure)
                            .send();
                }
            });
        }
    }

    @Override
    public void onIlluminanceChanged(final float illuminance) {
        // Same more-than-100 throttle as pressure, with its own reference value.
        if (Math.abs(illuminance - lastIlluminance) > 100) {
            lastIlluminance = illuminance;
            final Location position = masterDevice.getPosition();
            executeDeviceAction(new Consumer<CompositeVirtualDevice>() {
                @Override
                public void accept(CompositeVirtualDevice compositeVD) {
                    IOTMessage.createAttributeMessage(compositeVD.getVirtualDevice(CW_DEVICE_AMBIENT_LIGHT_URN))
                            .setPosition(position)
                            .setAmbientLight(illuminance)
                            .send();
                }
            });
        }
    }

    @Override
    public void onDeviceStateChanged(DeviceState deviceState) {
        //noop
    }

    @Override
    public void onWorkerAssociated(final WorkerInfo associatedWorker) {
        //noop
    }

    /**
     * For every checked state except OFF_DUTY_OFF_SITE, sends the master device's current
     * illuminance and pressure without the throttle, leaving lastIlluminance and lastPressure
     * unchanged.
     */
    @Override
    public void onCheckedStateChanged(final CheckedState state) {
        if (state.getType() != CheckedState.Type.OFF_DUTY_OFF_SITE) {
            final Location position = masterDevice.getPosition();
            final Float illuminance = masterDevice.getIlluminance();
            final Float pressure = masterDevice.getPressure();
            executeDeviceAction(new Consumer<CompositeVirtualDevice>() {
                @Override
                public void accept(CompositeVirtualDevice compositeVD) {
                    IOTMessage.createAttributeMessage(compositeVD.getVirtualDevice(CW_DEVICE_AMBIENT_LIGHT_URN))
                            .setPosition(position)
                            .setAmbientLight(illuminance)
                            .send();

                    IOTMessage.createAttributeMessage(compositeVD.getVirtualDevice(CW_DEVICE_PRESSURE_URN))
                            .setPosition(position)
                            .setPressure(pressure)
                            .send();
                }
            });
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("provisioning.timestamp".equals(key)) {
            //Provisioning changed, stop & start
            masterDevice.setAssociatedWorker(null);
            // doStop brings the old state down to disconnected, with ConnectingState waiting for
            // its thread. A fresh DisconnectedState then reads the new provisioning info and
            // starts connecting.
            synchronized (stateLock) {
                state.doStop();
                state = new DisconnectedState();
                state.doStart();
            }
        }
    }

    /**
     * Switches state and at once drains the queue if the new state is connected. The connecting
     * thread calls this too; callers that already hold stateLock re-enter it.
     */
    void updateState(final State nextState) {
        synchronized (stateLock) {
            this.state = nextState;
            this.state.processActions();
        }
    }

    /**
     * Tells the master device whether the trusted assets are activated, adding the server URL and
     * endpoint id when they are. Any security, I/O or URI failure is logged and the device is
     * marked Unprovisioned. Try-with-resources closes the trusted assets manager on every path.
     */
    void updateMasterDeviceState(final ProvisioningInfo provisioningInfo) {
        try (final TrustedAssetsManager tam = provisioningInfo.getTrustedAssetsManager()) {
            masterDevice.setDeviceState(tam.isActivated() ?
                    new DeviceState.Activated(getServerUrl(tam), tam.getEndpointId()) :
                    new DeviceState.Nonactivated());
        } catch (GeneralSecurityException | IOException | URISyntaxException e) {
            outputService.logError("Failed to configure master device state");
            outputService.logError(e.getMessage());
            masterDevice.setDeviceState(new DeviceState.Unprovisioned());
        }
    }

    /**
     * Delivers a server message to every registered listener on the calling thread, which here is
     * the one running the message sink callable.
     */
    void onNewMessage(final String message) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onNewMessage(message);
            }
        }
    }

    /**
     * Queues the action, then tries to drain the queue; outside ConnectedState the drain does
     * nothing, so the action waits for the next connection.
     */
    void executeDeviceAction(
            final Consumer<CompositeVirtualDevice> virtualDeviceConsumer) {
        synchronized (stateLock) {
            deviceActions.add(virtualDeviceConsumer);
            state.processActions();
        }
    }

    private static String getServerUrl(final TrustedAssetsManager tam) throws URISyntaxException {
        final URI uri = new URI(tam.getServerScheme(), null, tam.getServerHost(), tam.getServerPort(), null, null, null);
        return uri.toASCIIString();
    }

    /**
     * Appends one AreaMessage per map entry whose state passes the filter, using the entry key as
     * the area id; an empty map adds nothing.
     */
    private static void generateAreaMessages(
            final List<AreaMessage> areaMessages,
            final String messageUrn,
            final String messageAreaIdField,
            final AreaStateMap areaStateMap,
            final Predicate<AreaState> filter) {
        for (Map.Entry<Long, AreaState> areaStateEntry : areaStateMap.entrySet()) {
            if (filter.test(areaStateEntry.getValue())) {
                areaMessages.add(new AreaMessage(messageUrn, messageAreaIdField, areaStateEntry.getKey()));
            }
        }
    }


    /**
     * Each state decides what starting, stopping and draining mean; only ConnectedState sends, and
     * only DisconnectedState accepts doStart.
     */
    private interface State {
        void doStart();

        void doStop();

        void processActions();
    }

    /**
     * Holds one virtual device per device model URN, all for the same endpoint; getVirtualDevice
     * returns null for a URN not in the map.
     */
    private static final class CompositeVirtualDevice {

        private final Map<String, VirtualDevice> virtualDevices;

        CompositeVirtualDevice(final Map<String, VirtualDevice> virtualDevices) {
            this.virtualDevices = virtualDevices;
        }

        /**
         * A failure fetching any model or creating any device propagates, so no partial map is
         * returned.
         */
        static CompositeVirtualDevice createCompositeVirtualDevice(
                final DirectlyConnectedDevice dcd,
                final String[] deviceModelURNs) throws IOException, GeneralSecurityException {
            final Map<String, VirtualDevice> virtualDevices = new HashMap<>();
            for (String urn : deviceModelURNs) {
                final DeviceModel deviceModel = dcd.getDeviceModel(urn);
                VirtualDevice virtualDevice = dcd.createVirtualDevice(dcd.getEndpointId(), deviceModel);
                virtualDevices.put(urn, virtualDevice);
            }
            return new CompositeVirtualDevice(virtualDevices);
        }

        VirtualDevice getVirtualDevice(final String urn) {
            return this.virtualDevices.get(urn);
        }
    }

    /**
     * One location or hazard event, kept until the action runs so the message can be built against
     * the connected virtual device.
     */
    private static final class AreaMessage {

        private final String messageUrn;
        private final String messageAreaIdField;
        private final long areaId;

        AreaMessage(
                final String messageUrn,
                final String messageAreaIdField,
                long areaId) {
            this.messageUrn = messageUrn;
            this.messageAreaIdField = messageAreaIdField;
            this.areaId = areaId;
        }

        /**
         * The area id is cast from long to int before it is set on the message.
         */
        void send(final VirtualDevice virtualDevice, Location position) {
            IOTMessage.createDataMessage(virtualDevice, messageUrn)
                    .setPosition(position)
                    .set(messageAreaIdField, (int) areaId)
                    .send();
        }
    }

    /**
     * Queued action for one location update; the position and message list are fixed when it is
     * created.
     */
    private static final class LocationChangedAction implements Consumer<CompositeVirtualDevice> {

        private final Location position;
        private final List<AreaMessage> areaMessages;

        LocationChangedAction(final Location position, final List<AreaMessage> areaMessages) {
            this.position = position;
            this.areaMessages = areaMessages;
        }

        @Override
        public void accept(CompositeVirtualDevice compositeVD) {
            //GPS Location
            IOTMessage.createAttributeMessage(compositeVD.getVirtualDevice(CW_DEVICE_GPS_URN))
                    .setPosition(position)
                    .send();
            // Every area message goes through the location virtual device, after the GPS attribute
            // message above.
            for (AreaMessage areaMessage : areaMessages) {
                areaMessage.send(
                        compositeVD.getVirtualDevice(CW_DEVICE_LOCATION_URN),
                        position);
            }
        }
    }

    /**
     * Reached when provisioning info is missing or connecting fails. Queued actions stay queued,
     * and start throws until stop has moved back to DisconnectedState.
     */
    private class FailedState implements State {

        @Override
        public void doStart() {
            throw new IllegalStateException();
        }

        @Override
        public void doStop() {
            // Not connected; falling back to DisconnectedState lets a later start() try again.
            updateState(new DisconnectedState());
        }

        @Override
        public void processActions() {
        }
    }

    /**
     * The only state whose doStart does work, so it is both the initial state and the one every
     * doStop returns to.
     */
    private class DisconnectedState implements State {

        @Override
        public void doStart() {
            // Without provisioning info the service logs and moves to FailedState. Otherwise it
            // refreshes the master device state first, then starts the connecting thread and
            // installs it as the current state.
            final ProvisioningInfo provisioningInfo = ProvisioningUtils.getProvisioningInfo(applicationContext);
            if (provisioningInfo != null) {
                updateMasterDeviceState(provisioningInfo);
                final ConnectingState nextState = new ConnectingState(provisioningInfo);
                // Callers of doStart hold stateLock, so a thread that finishes fast cannot install
                // its result before the updateState below runs.
                nextState.start();
                updateState(nextState);
            } else {
                outputService.logError("Mobile device is not provisioned");
                updateState(new FailedState());
            }
        }

        @Override
        public void doStop() {
           //Already disconnected, no-op
        }

        @Override
        public void processActions() {
        }
    }

    /**
     * The state object is also the thread that connects, so doStop can interrupt it and wait for
     * it.
     */
    private class ConnectingState extends Thread implements State {

        private final ProvisioningInfo provisioningInfo;

        ConnectingState(final ProvisioningInfo provisioningInfo) {
            this.provisioningInfo = provisioningInfo;
        }

        @Override
        public void doStart() {
            throw new IllegalStateException();
        }

        @Override
        public void doStop() {
            // Waits for the connect thread to end before falling back to DisconnectedState. The
            // caller holds stateLock, which waiting releases, so the thread can set its last state;
            // that state is then stopped in turn.
            interrupt();
            // wait needs stateLock to be held; an InterruptedException on the waiting thread ends
            // the loop early.
            try {
                while (isAlive()) {
                    stateLock.wait(10);
                }
            } catch (InterruptedException e) {
                //Ignore
            }
            // If run already installed ConnectedState or FailedState, stopping that state closes
            // the device or returns to DisconnectedState.
            if (state != this) {
                state.doStop();
            } else {
                updateState(new DisconnectedState());
            }
        }

        /**
         * Runs off the caller's thread: gets the device, activates it if needed, wires the message
         * sink and builds the composite. It then installs ConnectedState, which drains any queued
         * actions.
         */
        @Override
        public void run() {
            try {
                outputService.logInfo("Connecting to IOT Server");
                final DirectlyConnectedDevice dcd = provisioningInfo.getDirectlyConnectedDevice();
                final String[] deviceModelsURNs = new String[]{
                        CW_DEVICE_MESSAGE_SINK_URN,
                        CW_DEVICE_GPS_URN,
                        CW_DEVICE_LOCATION_URN,
                        CW_DEVICE_MOTION_URN,
                        CW_DEVICE_AMBIENT_LIGHT_URN,
                        CW_DEVICE_PRESSURE_URN,
                };
                try {
                    // Activation registers all six models; the master device state is refreshed
                    // afterwards so it reflects the new activation.
                    if (!dcd.isActivated()) {
                        dcd.activate(deviceModelsURNs);
                        updateMasterDeviceState(provisioningInfo);
                    }
                    final DeviceModel messageSink = dcd.getDeviceModel(CW_DEVICE_MESSAGE_SINK_URN);
                    final VirtualDevice messageSinkVirtualDevice = dcd.createVirtualDevice(dcd.getEndpointId(), messageSink);
                    // Errors reported by the message sink device are only logged.
                    messageSinkVirtualDevice.setOnError(new AbstractVirtualDevice.ErrorCallback<VirtualDevice>() {
                        @Override
                        public void onError(AbstractVirtualDevice.ErrorEvent<VirtualDevice> event) {
                            outputService.logError(event.getMessage());
                        }
                    });
                    // Server calls to the message sink's onNewMessage are forwarded to the
                    // registered listeners.
                    messageSinkVirtualDevice.setCallable("onNewMessage", new VirtualDevice.Callable<String>() {
                        @Override
                        public void call(VirtualDevice virtualDevice, String value) {
                            IOTService.this.onNewMessage(value);
                        }
                    });

                    final CompositeVirtualDevice compositeVirtualDevice =
                            CompositeVirtualDevice.createCompositeVirtualDevice(dcd, deviceModelsURNs);
                    outputService.logInfo("Connected to IOT Server");
                    updateState(new ConnectedState(dcd, compositeVirtualDevice));
                } catch (Exception e) {
                    // Closes the device on any failure after it was obtained, then rethrows so the
                    // outer catch logs and moves to FailedState.
                    dcd.close();
                    throw e;
                }
            } catch (Exception e) {
                outputService.logError("Failed to connect to IOT Server");
                outputService.logError(e.getMessage());
                updateState(new FailedState());
            }
        }

        @Override
        public void processActions() {
        }
    }

    /**
     * The only state that sends; it owns dcd and closes it on stop.
     */
    private class ConnectedState implements State {

        private final DirectlyConnectedDevice dcd;
        private final CompositeVirtualDevice compositeVirtualDevice;

        ConnectedState(final DirectlyConnectedDevice dcd, final CompositeVirtualDevice compositeVirtualDevice) {
            this.dcd = dcd;
            this.compositeVirtualDevice = compositeVirtualDevice;
        }

        @Override
        public void doStart() {
            throw new IllegalStateException();
        }

        /**
         * A close failure is logged, but the state still moves to DisconnectedState.
         */
        @Override
        public synchronized void doStop() {
            try {
                this.dcd.close();
            } catch (IOException e) {
                outputService.logError("Failed to close connection to IOT Server");
                outputService.logError(e.getMessage());
            }
            updateState(new DisconnectedState());
        }

        @Override
        public void processActions() {
            // Drains the queue in order; a RuntimeException from one action is logged, that action
            // is dropped, and the rest still run.
            Consumer<CompositeVirtualDevice> action = deviceActions.poll();
            while (action != null) {
                try {
                    action.accept(compositeVirtualDevice);
                } catch (RuntimeException e) {
                    outputService.logError("Failed to execute device action");
                    outputService.logError(e.getMessage());
                }
                action = deviceActions.poll();
            }
        }
    }
}
