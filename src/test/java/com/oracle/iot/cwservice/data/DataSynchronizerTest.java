/*
 * Checks that once a worker is associated with an activated device, the server's tracked locations
 * and hazards are copied into the DataBase and then kept current by polling. The server is built
 * on the JSON objects held in fields, so the test edits them between polls and advances the
 * emulated clock so the next poll comes due. Item timestamps decide which changes a poll picks up.
 * A poll with a wrong password must fail with 401 without stopping later polls.
 */
package com.oracle.iot.cwservice.data;

import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.master.WorkerInfo;
import com.oracle.iot.cwservice.service.WorkerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;

import workerserver.WorkerRestServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataSynchronizerTest {
    private static final Instant OLD = Instant.parse("2024-01-01T00:00:00Z");
    /**
     * org.json accepts single-quoted strings, which keeps these literals readable.
     */
    private final JSONObject worker = new JSONObject("{'id':1234,'userName':'w','password':'p'}");
    private final JSONArray locations = new JSONArray().put(item(10, "PUT", OLD)).put(item(11, "PUT", OLD));
    private final JSONArray hazards = new JSONArray().put(item(20, "PUT", OLD));
    private final JSONObject data = new JSONObject().put("workers", new JSONArray().put(worker))
            .put("trackedLocations", locations).put("trackedHazards", hazards);
    private final WorkerRestServer server = new WorkerRestServer(data);
    private WorkerService service;
    private DataBase dataBase;

    /**
     * Declares Exception because the JSONObject fields are built in initializers that throw the
     * checked JSONException.
     */
    public DataSynchronizerTest() throws Exception {
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
    }

    @Test
    public void synchronizesTrackedLocationsAndHazards() throws Exception {
        service = TestHost.startActivated(server.start(0));
        dataBase = TestHost.dataBase(service);
        Instant before = Instant.now();
        // The credentials match the server's, so the first synchronization succeeds and fetches
        // every item whatever its update time.
        TestHost.masterDevice(service).setAssociatedWorker(new WorkerInfo(1234, "w", "p"));
        assertTrue(TestHost.await(() -> ids(DataBase.TRACKED_LOCATIONS).equals(set(10L, 11L))
                && ids(DataBase.TRACKED_HAZARDS).equals(set(20L)), 10000));
        Instant after = Instant.now();
        // The next poll asks since the snapshot date (between before and after) less 10 s.
        synchronized (data) {
            // Edits are made while holding data's monitor, so code that synchronizes on data sees
            // each edit as one step.
            locations.put(1, item(11, "DELETE", after.minusSeconds(10)));
            // Hazard 21 is dated 10.001 s before before, so it falls earlier than the snapshot
            // date less 10 s and is never fetched. Hazard 22 is dated after less 10 s, which is
            // not earlier than that bound, so it is fetched.
            hazards.put(item(21, "PUT", before.minusMillis(10001))).put(item(22, "PUT", after.minusSeconds(10)));
        }
        // Moves the emulated clock on 10 s so the next poll comes due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(TestHost.await(() -> ids(DataBase.TRACKED_LOCATIONS).equals(set(10L))
                && ids(DataBase.TRACKED_HAZARDS).equals(set(20L, 22L)), 10000));
        // Wrong credentials fail with 401; polling goes on.
        synchronized (data) {
            // Changing the server's copy makes the device's stored credentials wrong.
            worker.put("password", "changed");
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(TestHost.await(() -> TestHost.log(service)
                .matches("(?s).*Data synchronization failed\n.*\nStatus code: 401\n.*"), 10000));
        synchronized (data) {
            worker.put("password", "p");
            // Hazard 23 is stamped now, newer than any since-date the next poll can use, so its
            // arrival shows polling resumed after the 401.
            hazards.put(item(23, "PUT", Instant.now()));
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(TestHost.await(() -> ids(DataBase.TRACKED_HAZARDS).contains(23L), 10000));
    }

    private static JSONObject item(long id, String operation, Instant lastUpdated) {
        try {
            return new JSONObject().put("id", id).put("projectId", 7).put("hazards", new JSONObject())
                    .put("severity", "CRITICAL").put("subject", "s").put("action", "a")
                    .put("lastOperation", operation).put("lastUpdated", lastUpdated.toString());
        } catch (Exception e) {
            // Wraps the checked exception so item can be used inside field initializers.
            throw new IllegalStateException(e);
        }
    }

    private HashSet<Long> ids(DataSet.Id<Long, ?> id) {
        // Copies the keys of the given data set from the current DataBase snapshot, for comparison
        // with set().
        return new HashSet<>(dataBase.read().get(id).keySet());
    }

    private static HashSet<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
