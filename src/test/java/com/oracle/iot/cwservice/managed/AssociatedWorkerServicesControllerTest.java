/*
 * Checks that the managed services run only while the device is activated and has an associated
 * worker, restart for each new worker, and clear the DataBase when they stop. The server's one
 * tracked location shows whether synchronization ran. Counting the log's start messages per worker
 * shows how often the services started. The sequence changes the worker, clears it, and drops
 * activation, and ends by showing nothing restarts while unprovisioned.
 */
package com.oracle.iot.cwservice.managed;

import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.data.DataBase;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.WorkerInfo;
import com.oracle.iot.cwservice.service.WorkerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import workerserver.WorkerRestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AssociatedWorkerServicesControllerTest {
    /**
     * Worker 1 has a checked state on the server, so seeing it on the device shows the state is
     * applied from the server.
     */
    private final WorkerRestServer server = new WorkerRestServer(new JSONObject("{'workers':["
            + "{'id':1,'userName':'w1','password':'p1','checkedState':{'state':'ON_BREAK_OFF_SITE','projectId':7}},"
            + "{'id':2,'userName':'w2','password':'p2'}],'trackedLocations':[{'id':10,'projectId':7,"
            + "'hazards':{},'lastOperation':'PUT','lastUpdated':'2024-01-01T00:00:00Z'}]}"));
    private final WorkerInfo worker = new WorkerInfo(1, "w1", "p1");
    private WorkerService service;
    private DataBase dataBase;

    public AssociatedWorkerServicesControllerTest() throws Exception {
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
    }

    @Test
    public void managedServicesRunWhileActivatedWithAWorker() throws Exception {
        service = TestHost.startActivated(server.start(0));
        dataBase = TestHost.dataBase(service);
        ICWMasterDevice device = TestHost.masterDevice(service);
        device.setAssociatedWorker(worker);
        // Both services work for that server and worker: the data arrive, the checked state is applied.
        assertTrue(TestHost.await(() -> locations() == 1
                && device.getCheckedState().equals(new CheckedState.OnBreakOffSite(7)), 10000));
        // Exactly one start so far for worker 1.
        assertEquals(1, starts("1"));
        // Changing the worker (one the server refuses) stops them and clears the DataBase.
        device.setAssociatedWorker(new WorkerInfo(2, "w2", "wrong"));
        // The services still start once for worker 2 although the server refuses its password, and
        // the stored data are emptied.
        assertTrue(TestHost.await(() -> starts("2") == 1 && locations() == 0, 10000));
        device.setAssociatedWorker(worker);
        assertTrue(TestHost.await(() -> locations() == 1, 10000));
        device.setAssociatedWorker(null);
        assertTrue(TestHost.await(() -> locations() == 0, 10000));
        device.setAssociatedWorker(worker);
        assertTrue(TestHost.await(() -> locations() == 1, 10000));
        // Leaving Activated (provisioning that can't be opened) does too, and nothing starts until it is back.
        TestHost.provision(TestHost.provisioningFile("http://localhost:" + server.getPort(), "EP1", true, "pw"), "bad");
        assertTrue(TestHost.await(() -> device.getDeviceState() instanceof DeviceState.Unprovisioned
                && locations() == 0, 10000));
        device.setAssociatedWorker(worker);
        // Gives any clock-driven poll or restart the chance to run; none may bring data in within
        // 1.5 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertFalse(TestHost.await(() -> locations() > 0, 1500));
        // Three starts for worker 1: the first, after switching back from worker 2, and after
        // clearing and setting it again; none while unprovisioned.
        assertEquals(3, starts("1"));
    }

    private int locations() {
        return dataBase.read().get(DataBase.TRACKED_LOCATIONS).keySet().size();
    }

    private int starts(String workerId) throws Exception {
        // With limit -1, split keeps the trailing empty piece, so n occurrences give n + 1 pieces:
        // a log with the line twice gives 3 pieces, and the count is 2.
        return TestHost.log(service).split("Started managed services for worker " + workerId + "\n", -1).length - 1;
    }
}
