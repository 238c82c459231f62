package com.oracle.iot.cwservice.cordova;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;

import com.oracle.iot.cwservice.master.AreaStateMap;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.ICWMasterDeviceListener;
import com.oracle.iot.cwservice.master.WorkerInfo;
import com.oracle.iot.cwservice.utils.Consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.LOG;

/**
 * Manages connection to the external WC service.
 */
public final class MasterDeviceHandler implements ServiceConnection {

    private static final String TAG = "cwservice.masterdevicehandler";
    /**
     * Guards masterDeviceHandlerImpl and every state transition, since Cordova calls and service
     * connection callbacks both reach it.
     */
    private final Object lock = new Object();

    private Context applicationContext;
    /**
     * Starts disconnected; this initial state creates the handler map that every later state
     * shares.
     */
    private MasterDeviceHandlerImpl masterDeviceHandlerImpl = new DisconnectedMasterDeviceHandler();

    /**
     * Initializes the service connection manager with the specified Android {@link Context}
     * and attempts to connect to the WC service.
     *
     * @param applicationContext used to connect to the service
     */
    public void initialize(Context applicationContext) {
        this.applicationContext = applicationContext;
        // The action is the interface name and the package is limited to this app, so only a
        // service in the same package is bound.
        Intent serviceIntent = new Intent(ICWMasterDevice.class.getName());
        serviceIntent.setPackage(applicationContext.getPackageName());
        // The connection completes asynchronously in onServiceConnected(), so handlers added
        // before then wait in the disconnected state.
        applicationContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Notifies the service connection manager and all its internal objects that the plugin
     * services is being destroyed.  Additionally, disconnects from the WC service.
     */
    public void onDestroy() {
        synchronized (lock) {
            masterDeviceHandlerImpl.onDestroy();
        }
        // The state is torn down first so the listener is unregistered while the service is still
        // bound.
        applicationContext.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LOG.i(TAG, "Connected to external service");
        synchronized (lock) {
            masterDeviceHandlerImpl.onServiceConnected(ICWMasterDevice.Stub.asInterface(service));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LOG.i(TAG, "Disconnected from external service");
        synchronized (lock) {
            masterDeviceHandlerImpl.onServiceDisconnected();
        }
    }

    /**
     * Adds the specified notification handler.
     *
     * @param callbackId          ID of the handler to invoke
     * @param notificationHandler handler to invoke notification callbacks upon
     */
    public void addNotificationHandler(
            String callbackId,
            Consumer<DeviceNotification<?>> notificationHandler) {
        synchronized (lock) {
            masterDeviceHandlerImpl.addNotificationHandler(callbackId, notificationHandler);
        }
    }

    /**
     * Removes the specified notification handler.
     *
     * @param callbackId ID of the callback to remove
     * @return removed callback, {@code null} if none was found
     */
    public Consumer<DeviceNotification<?>> removeNotificationHandler(String callbackId) {
        synchronized (lock) {
            return masterDeviceHandlerImpl.removeNotificationHandler(callbackId);
        }
    }

    /**
     * Called by state objects from methods already running under the lock, which works because
     * Java monitors are reentrant.
     */
    void updateMasterDeviceHandlerImpl(MasterDeviceHandlerImpl masterDeviceHandlerImpl) {
        synchronized (lock) {
            this.masterDeviceHandlerImpl = masterDeviceHandlerImpl;
        }
    }

    /**
     * Abstract base class for the states of the service connection.  Each state shares the map
     * of notification handlers with the state it replaces.
     */
    private abstract class MasterDeviceHandlerImpl {

        /**
         * The same map instance passes from state to state. It is a ConcurrentHashMap, so the
         * forwarder can iterate it while handlers are added or removed.
         */
        final Map<String, Consumer<DeviceNotification<?>>> notificationHandlers;

        /**
         * Protected constructor which takes the map used for notifications.
         *
         * @param notificationHandlers map for storing notifications forwarders
         */
        MasterDeviceHandlerImpl(Map<String, Consumer<DeviceNotification<?>>> notificationHandlers) {
            this.notificationHandlers = notificationHandlers;
        }

        MasterDeviceHandlerImpl(MasterDeviceHandlerImpl previousState) {
            this(previousState.notificationHandlers);
        }

        abstract void onServiceConnected(ICWMasterDevice masterDevice);

        abstract void onServiceDisconnected();

        abstract void onDestroy();

        void addNotificationHandler(
                String callbackId,
                Consumer<DeviceNotification<?>> notificationHandler) {
            // Adding with an existing ID replaces the earlier handler.
            notificationHandlers.put(callbackId, notificationHandler);
        }

        Consumer<DeviceNotification<?>> removeNotificationHandler(String callbackId) {
            return notificationHandlers.remove(callbackId);
        }
    }

    /**
     * Private implementation class for when the service is disconnected.
     */
    private final class DisconnectedMasterDeviceHandler extends MasterDeviceHandlerImpl {

        /**
         * Constructor which takes over the notification handlers of the previous state.
         *
         * @param previousState state of the master device handler before disconnection
         */
        DisconnectedMasterDeviceHandler(MasterDeviceHandlerImpl previousState) {
            super(previousState);
        }

        DisconnectedMasterDeviceHandler() {
            super(new ConcurrentHashMap<String, Consumer<DeviceNotification<?>>>());
        }

        @Override
        void onServiceConnected(ICWMasterDevice masterDevice) {
            ConnectedMasterDeviceHandler connectedMasterDeviceHandler =
                    new ConnectedMasterDeviceHandler(this, masterDevice);
            // The forwarder is registered and waiting handlers are told of the connection before
            // the new state becomes current.
            connectedMasterDeviceHandler.initialize();
            updateMasterDeviceHandlerImpl(connectedMasterDeviceHandler);
        }

        @Override
        void onServiceDisconnected() {
            // A disconnect while already disconnected is only logged.
            LOG.e(TAG, "Unpaired service disconnect notification");
        }

        @Override
        void onDestroy() {
            // Nothing to do.
        }
    }

    /**
     * Private implementation class for when the service is connected.
     */
    private final class ConnectedMasterDeviceHandler extends MasterDeviceHandlerImpl {

        private final ICWMasterDevice masterDevice;
        private NotificationForwarder notificationForwarder;

        /**
         * Protected constructor which takes the map used for notifications.
         *
         * @param previousState  state of the master device handler before connection
         * @param masterDevice on which notifications will be registered
         */
        ConnectedMasterDeviceHandler(
                MasterDeviceHandlerImpl previousState,
                ICWMasterDevice masterDevice) {
            super(previousState);
            this.masterDevice = masterDevice;
        }

        /**
         * Final initialization hook after a new service instance is obtained.
         */
        void initialize() {
            // A listener is registered only when someone is listening. Handlers added while
            // disconnected get their Connected notification here.
            if (!notificationHandlers.isEmpty()) {
                activateNotificationForwarder();
                // Told of the connection even when registering the forwarder failed.
                new NotificationForwarder(notificationHandlers).onDeviceConnected(masterDevice);
            }
        }

        @Override
        void onServiceConnected(ICWMasterDevice masterDevice) {
            LOG.e(TAG, "Extra service connect notification");
        }

        @Override
        void onServiceDisconnected() {
            // The handlers are kept for the next connection, and they get no disconnect
            // notification.
            updateMasterDeviceHandlerImpl(new DisconnectedMasterDeviceHandler(this));
        }

        @Override
        void onDestroy() {
            deactivateNotificationForwarder();
            updateMasterDeviceHandlerImpl(new DisconnectedMasterDeviceHandler(this));
        }

        @Override
        void addNotificationHandler(
                String callbackId,
                Consumer<DeviceNotification<?>> notificationHandler) {
            super.addNotificationHandler(callbackId, notificationHandler);
            // Does nothing after the first handler, because activation is idempotent.
            activateNotificationForwarder();

            // Notify the newly added listener that we've connected.
            notificationHandler.accept(new DeviceNotification.Connected(masterDevice));
        }

        @Override
        Consumer<DeviceNotification<?>> removeNotificationHandler(String callbackId) {
            Consumer<DeviceNotification<?>> notificationCallback =
                    super.removeNotificationHandler(callbackId);
            // The listener is unregistered once the last handler leaves, and re-registered on the
            // next add.
            if (notificationHandlers.isEmpty()) {
                deactivateNotificationForwarder();
            }

            return notificationCallback;
        }

        private void activateNotificationForwarder() {
            // Creating the forwarder only when none exists keeps activation idempotent.
            if (notificationForwarder == null) {
                notificationForwarder = new NotificationForwarder(notificationHandlers);
                try {
                    masterDevice.registerListener(notificationForwarder);
                } catch (Exception e) {
                    LOG.e(TAG, "Failed to register notification forwarder", e);
                    // Cleared, so the next activation registers a fresh forwarder.
                    notificationForwarder = null;
                    return;
                }
                LOG.i(TAG, "Registered notification forwarder");
            }
        }

        private void deactivateNotificationForwarder() {
            if (notificationForwarder != null) {
                try {
                    masterDevice.unregisterListener(notificationForwarder);
                    LOG.i(TAG, "Unregistered notification forwarder");
                } catch (Exception e) {
                    LOG.e(TAG, "Failed to unregister notification forwarder", e);
                }
                // Cleared even if unregistering failed, so a later activation creates and
                // registers a fresh forwarder.
                notificationForwarder = null;
            }
        }
    }

    /**
     * Private implementation class for forwarding device notifications to all listeners.
     */
    private static final class NotificationForwarder extends ICWMasterDeviceListener.Stub {

        private final Map<String, Consumer<DeviceNotification<?>>> notificationHandlers;

        /**
         * Constructor which takes the map of notification handlers to forward to.
         *
         * @param notificationHandlers map of notification handlers
         */
        NotificationForwarder(Map<String, Consumer<DeviceNotification<?>>> notificationHandlers) {
            this.notificationHandlers = notificationHandlers;
        }

        /**
         * This is not a listener callback; it is called locally to fan out a Connected
         * notification.
         */
        public void onDeviceConnected(ICWMasterDevice masterDevice) {
            forwardNotification(new DeviceNotification.Connected(masterDevice));
        }

        @Override
        public void onLocationChanged(
                Location position,
                AreaStateMap locationStates,
                AreaStateMap hazardStates,
                AreaStateMap projectStates) {
            forwardNotification(new DeviceNotification.LocationChanged(new LocationData(position,
                    locationStates,
                    hazardStates,
                    projectStates)));
        }

        @Override
        public void onPressureChanged(final float pressure) {
            // NOTE: Nothing to do through Cordova.
        }

        @Override
        public void onIlluminanceChanged(float illuminance) {
            // NOTE: Nothing to do through Cordova.
        }

        @Override
        public void onDeviceStateChanged(DeviceState deviceState) {
            forwardNotification(new DeviceNotification.DeviceStateChanged(deviceState));
        }

        @Override
        public void onCheckedStateChanged(CheckedState checkedState) {
            forwardNotification(new DeviceNotification.CheckedStateChanged(checkedState));
        }

        @Override
        public void onWorkerAssociated(WorkerInfo associatedWorker) {
            forwardNotification(new DeviceNotification.WorkerAssociationChanged(associatedWorker));
        }

        private void forwardNotification(DeviceNotification<?> notification) {
            // Iteration over the concurrent map does not throw if handlers are added or removed
            // while a notification is being delivered.
            for (Consumer<DeviceNotification<?>> notificationHandler : notificationHandlers
                    .values()) {
                notificationHandler.accept(notification);
            }
        }
    }
}
