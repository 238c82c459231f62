/*
 * Exercises the master-device binder interface of a running WorkerService, both in-process and
 * through a forwarding Binder that forces every call through Parcels. Each test starts a fresh
 * service in setUp and destroys it in tearDown. The shared listener appends worker and
 * checked-state callbacks to heard, and heard(...) waits until that list matches an exact ordered
 * sequence. restored() builds a second MasterDevice to show which worker survived a start and
 * stop, that is, what the running device persisted.
 */
package com.oracle.iot.cwservice.master;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.service.OutputService;
import com.oracle.iot.cwservice.service.WorkerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MasterDeviceTest {
    private WorkerService service;
    private IBinder binder;
    /**
     * Copy-on-write list, so the await predicate can read it while callbacks append to it. Only
     * worker and checked-state events are recorded, so the expected sequences contain nothing
     * else.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private final ICWMasterDeviceListener.Stub listener = new ICWMasterDeviceListener.Stub() {
        public void onLocationChanged(Location p, AreaStateMap l, AreaStateMap h, AreaStateMap s) { }
        public void onPressureChanged(float pressure) { }
        public void onIlluminanceChanged(float illuminance) { }
        public void onDeviceStateChanged(DeviceState deviceState) { }
        // A null worker is recorded as the string "none", which the tests pass to heard(...) as
        // the dissociation event.
        public void onWorkerAssociated(WorkerInfo worker) { heard.add(worker == null ? "none" : worker); }
        public void onCheckedStateChanged(CheckedState state) { heard.add(state); }
    };

    @Before
    public void setUp() {
        service = TestHost.startWorkerService();
        binder = service.onBind(new Intent(ICWMasterDevice.class.getName()));
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /**
     * Starts and stops a fresh MasterDevice on the app context and reads its worker. The result
     * therefore reflects only what the service's device stored: the worker after
     * setAssociatedWorker(worker), and null after setAssociatedWorker(null).
     */
    private static WorkerInfo restored() {
        MasterDevice device = new MasterDevice(TestHost.app(), new OutputService());
        device.start();
        device.stop();
        return device.getAssociatedWorker();
    }

    /**
     * True once heard equals the events in order and length within 10 seconds; an extra or
     * reordered callback keeps it false.
     */
    private boolean heard(final Object... events) throws Exception {
        return TestHost.await(() -> heard.equals(Arrays.asList(events)), 10000);
    }

    @Test
    public void workerAndCheckedState() throws Exception {
        ICWMasterDevice device = ICWMasterDevice.Stub.asInterface(binder);
        device.registerListener(listener);
        WorkerInfo worker = new WorkerInfo(7, "ann", "pw");
        device.setAssociatedWorker(worker);
        Account account = new Account(TestHost.app().getString(R.string.user_account_name),
                TestHost.app().getString(R.string.user_account_type));
        // Associating a worker adds an account whose name and type come from the string resources;
        // clearing the worker later removes it again.
        assertTrue(Arrays.asList(AccountManager.get(TestHost.app()).getAccounts()).contains(account));
        assertEquals(worker, restored());
        CheckedState state = new CheckedState.OnDutyOnSite(5);
        device.setCheckedState(state);
        assertEquals(state, device.getCheckedState());
        device.setAssociatedWorker(null);
        // Three callbacks in this order: the worker, the checked state, then the null worker.
        assertTrue(heard(worker, state, "none"));
        assertFalse(Arrays.asList(AccountManager.get(TestHost.app()).getAccounts()).contains(account));
        assertNull(restored());
    }

    /** As a client in another process calls: through the Proxy and each side's onTransact. */
    @Test
    public void parcelsAcrossProcesses() throws Exception {
        // remote(binder) hides the service's local interface, so asInterface returns a Proxy
        // rather than the MasterDevice itself, as asserted next.
        ICWMasterDevice device = ICWMasterDevice.Stub.asInterface(remote(binder));
        assertFalse(device instanceof MasterDevice);
        // The listener is wrapped the same way, so callbacks to it are marshalled too.
        device.registerListener(ICWMasterDeviceListener.Stub.asInterface(remote(listener)));
        WorkerInfo worker = new WorkerInfo(8, "bob", "pw2");
        device.setAssociatedWorker(worker);
        assertEquals(worker, device.getAssociatedWorker());
        CheckedState state = new CheckedState.OnDutyOffSite(3);
        device.setCheckedState(state);
        assertEquals(state, device.getCheckedState());
        // With no provisioning done, the device reports Unprovisioned, and with no sensor readings
        // its pressure is NaN.
        assertEquals(new DeviceState.Unprovisioned(), device.getDeviceState());
        assertTrue(Float.isNaN(device.getPressure()));
        device.setAssociatedWorker(null);
        assertNull(device.getAssociatedWorker());
        assertTrue(heard(worker, state, "none"));
    }

    /**
     * Returns a plain Binder whose onTransact forwards each transaction to local.transact. Nothing
     * is attached to it with attachInterface, so queryLocalInterface returns null and callers must
     * go through the Proxy. As a result, arguments and replies are written to and read from
     * Parcels on both sides.
     */
    private static IBinder remote(final IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }
}
