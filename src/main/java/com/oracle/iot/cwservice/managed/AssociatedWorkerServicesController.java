/*
 * Keeps a group of managed services running for the current pair of server URL and associated
 * worker. Device-state and worker-association events from the master device all go through
 * updateSyncContext. On any change of the pair, it stops every running service. It then creates
 * and starts one service per factory, but only when both URL and worker are known. Unprovisioned
 * and nonactivated states clear the URL, so services run only while the device is activated. One
 * lock guards all fields, and once stop runs no further services are started.
 */
package com.oracle.iot.cwservice.managed;

import android.location.Location;

import com.oracle.iot.cwservice.master.AreaStateMap;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.ICWMasterDeviceListener;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.master.WorkerInfo;
import com.oracle.iot.cwservice.service.OutputService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public final class AssociatedWorkerServicesController extends ICWMasterDeviceListener.Stub implements DeviceState.Visitor {

    /**
     * Read only when the context changes, so setFactories affects services started after the next
     * change.
     */
    private final List<AssociatedWorkerServiceFactory> factories = new ArrayList<>();

    /**
     * Services in start order; stopServices walks it backwards.
     */
    private final Deque<ManagedService> services = new LinkedList<>();

    private final MasterDevice masterDevice;
    private final OutputService outputService;

    private final Object lock;

    private String serverUrl;
    /**
     * The last applied pair, compared against incoming values to detect a change.
     */
    private WorkerInfo workerInfo;

    /**
     * Once set, updateSyncContext ignores every event, including callbacks that arrive after
     * unregistering.
     */
    private boolean stopped;

    public AssociatedWorkerServicesController(final MasterDevice masterDevice, final OutputService outputService) {

        this.masterDevice = masterDevice;
        this.outputService = outputService;

        lock = new Object();

    }

    public void setFactories(final Collection<? extends AssociatedWorkerServiceFactory> factories) {

        synchronized (lock) {

            this.factories.clear();
            this.factories.addAll(factories);

        }

    }

    public void start() {

        synchronized (lock) {

            // Registration happens inside the lock, so any callback blocks until the initial state
            // below has been applied.
            masterDevice.registerListener(this);

            // Read before the state visit, because the visit methods pass the stored worker; if
            // the device is already activated, the new URL alone counts as a change and services
            // start.
            workerInfo = masterDevice.getAssociatedWorker();

            masterDevice.getDeviceState().accept(this);

        }

    }

    public void stop() {

        synchronized (lock) {

            stopped = true;

            masterDevice.unregisterListener(this);

            stopServices();

        }

    }

    @Override
    public void onLocationChanged(final Location position,
                                  final AreaStateMap locationsState,
                                  final AreaStateMap hazardsState,
                                  final AreaStateMap projectsState) {
    }

    @Override
    public void onPressureChanged(final float pressure) {}

    @Override
    public void onIlluminanceChanged(final float illuminance) {}

    @Override
    public void onDeviceStateChanged(final DeviceState deviceState) {

        synchronized (lock) {

            deviceState.accept(this);

        }

    }

    @Override
    public void onWorkerAssociated(final WorkerInfo workerInfo) {

        synchronized (lock) {

            // Keeps the current URL and replaces the worker; a null worker stops services without
            // starting new ones.
            updateSyncContext(serverUrl, workerInfo);

        }

    }

    @Override
    public void onCheckedStateChanged(final CheckedState checkedState) {}

    @Override
    public void visit(final DeviceState.Unprovisioned state) {

        // Runs under the lock held by start or onDeviceStateChanged; a null URL stops all
        // services.
        updateSyncContext(null, workerInfo);

    }

    @Override
    public void visit(final DeviceState.Nonactivated state) {

        updateSyncContext(null, workerInfo);

    }

    @Override
    public void visit(final DeviceState.Activated state) {

        updateSyncContext(state.getServerUrl(), workerInfo);

    }

    private void updateSyncContext(final String serverUrl, final WorkerInfo workerInfo) {

        // Example: two Activated events with the same URL and worker do nothing the second time; a
        // later Nonactivated event sets the URL to null, stops the services, and starts none.
        if (!stopped && (!Objects.equals(this.serverUrl, serverUrl) || !Objects.equals(this.workerInfo, workerInfo))) {

            this.serverUrl = serverUrl;
            this.workerInfo = workerInfo;

            // Runs, and logs, even when no services are running.
            stopServices();

            if (serverUrl != null && workerInfo != null) {

                for (final AssociatedWorkerServiceFactory factory : factories) {

                    final ManagedService service = factory.create(serverUrl, workerInfo);

                    service.start();

                    services.add(service);

                }

                outputService.logInfo("Started managed services for worker " + workerInfo.getId());

            }

        }

    }

    private void stopServices() {

        // Reverse order: the last service started is stopped first.
        final Iterator<ManagedService> i = services.descendingIterator();

        while (i.hasNext()) {

            final ManagedService service = i.next();

            service.stop();
            // Each service is stopped and then reset before the deque is cleared.
            service.reset();

        }

        services.clear();

        outputService.logInfo("Stopped managed services for worker");

    }

}
