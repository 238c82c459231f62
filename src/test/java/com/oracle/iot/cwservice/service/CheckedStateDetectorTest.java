/*
 * Runs WorkerService against a local WorkerRestServer whose data holds worker 1234 and one tracked
 * location for project 7 with a square geofence. It checks how simulated GPS fixes move the
 * worker's checked state. move places fixes inside or outside the square, expect waits until the
 * device (and, if sent, the server) holds a given state, and serverState reads the server's copy
 * under the data lock. setUp sets the leaving timeout to 2 minutes, and the tests advance time
 * with ShadowSystemClock.
 */
package com.oracle.iot.cwservice.service;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.WorkerInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import workerserver.WorkerRestServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckedStateDetectorTest {
    /**
     * IN places a fix at 0.005 degrees on both axes, the centre of the 0 to 0.01 square; OUT, at 1
     * degree, is far outside it.
     */
    private static final double IN = 0.005;
    private static final double OUT = 1;
    private final JSONObject worker = new JSONObject("{'id':1234,'userName':'w','password':'p'}");
    /**
     * One tracked location whose geofence polygon is the square with corners (0,0) and
     * (0.01,0.01), closed by repeating the first point.
     */
    private final JSONObject data = new JSONObject("{'trackedLocations':[{'id':10,'projectId':7,'hazards':{},"
            + "'lastOperation':'PUT','lastUpdated':'2024-01-01T00:00:00Z','geofence':{'type':'Feature','geometry':"
            + "{'type':'Polygon','coordinates':[[[0,0],[0.01,0],[0.01,0.01],[0,0.01],[0,0]]]}}}]}")
            .put("workers", new JSONArray().put(worker));
    private final WorkerRestServer server = new WorkerRestServer(data);
    private WorkerService service;
    private ICWMasterDevice device;
    private long time;

    /**
     * Declared because the field initializers can throw checked exceptions such as JSONException.
     */
    public CheckedStateDetectorTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The leaving state lasts at most 2 minutes before the worker is taken off duty.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("max_minutes_in_leaving_state", "2").commit();
        service = TestHost.startActivated(server.start(0));
        device = TestHost.masterDevice(service);
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
    }

    @Test
    public void followsTheWorkerOnAndOffTheProjectSite() throws Exception {
        // Set before any worker is associated; the next expectation shows the server's state wins.
        device.setCheckedState(new CheckedState.OnBreakOffSite(7));
        device.setAssociatedWorker(new WorkerInfo(1234, "w", "p"));
        // At start the server's checked state (off duty) replaces the device's.
        expect(new CheckedState.OffDutyOffSite(), true);
        move(IN);
        expect(new CheckedState.OnDutyOnSite(7), true);
        move(OUT);
        expect(new CheckedState.OnDutyLeaving(7), false);
        // Leaving is not sent.
        assertFalse(TestHost.await(() -> !new CheckedState.OnDutyOnSite(7).equals(serverState()), 1000));
        // One minute into leaving, well short of the 2-minute limit, returning on site restores on
        // duty.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        move(IN);
        expect(new CheckedState.OnDutyOnSite(7), true);
        // Back in time. The first leaving's timeout passes while on site: no effect.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        move(OUT);
        expect(new CheckedState.OnDutyLeaving(7), false);
        // After max_minutes_in_leaving_state outside: off duty, sent.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        expect(new CheckedState.OffDutyOffSite(), true);
    }

    @Test
    public void onBreakAndOffDutyOnSiteFollowTheSite() throws Exception {
        // Edited under the data lock, the same lock serverState reads under.
        synchronized (data) {
            worker.put("checkedState", new JSONObject("{'state':'ON_BREAK_OFF_SITE','projectId':7}"));
        }
        device.setAssociatedWorker(new WorkerInfo(1234, "w", "p"));
        expect(new CheckedState.OnBreakOffSite(7), true);
        move(IN);
        expect(new CheckedState.OnBreakOnSite(7), true);
        move(OUT);
        expect(new CheckedState.OnBreakOffSite(7), true);
        move(IN);
        expect(new CheckedState.OnBreakOnSite(7), true);
        // A checked state set on the device is sent to the server, then follows the site just as
        // on break does.
        device.setCheckedState(new CheckedState.OffDutyOnSite(7));
        expect(new CheckedState.OffDutyOnSite(7), true);
        move(OUT);
        expect(new CheckedState.OffDutyOffSite(), true);
    }

    @Test
    public void unknownServerStateIsLogged() throws Exception {
        synchronized (data) {
            // ON_LEAVE is a state name the device does not accept, so processing the response
            // fails and is logged.
            worker.put("checkedState", new JSONObject("{'state':'ON_LEAVE'}"));
        }
        device.setAssociatedWorker(new WorkerInfo(1234, "w", "p"));
        assertTrue(TestHost.await(() -> TestHost.logged(service, "Failed to process CheckedState from response"),
                10000));
    }

    /** Awaits the state on the device and, if sent, on the server. */
    private void expect(CheckedState state, boolean sent) throws Exception {
        // The expected state serves as the failure message, so a timeout names it; with sent
        // false, only the device is checked.
        assertTrue(state.toString(), TestHost.await(() -> state.equals(device.getCheckedState())
                && (!sent || state.equals(serverState())), 10000));
    }

    private CheckedState serverState() throws Exception {
        synchronized (data) {
            JSONObject state = worker.optJSONObject("checkedState");
            // An absent checkedState gives null. Otherwise the state name picks the
            // CheckedState.Type, which builds the state from the same object: for example,
            // ON_BREAK_OFF_SITE with projectId 7 gives OnBreakOffSite(7).
            return state == null ? null : CheckedState.Type.valueOf(state.getString("state")).create(state);
        }
    }

    /**
     * Each fix is stamped 20 seconds after the previous one, with elapsed realtime in nanoseconds
     * derived from the same millisecond count (20000 ms gives 20000000000 ns), so every fix is
     * newer than the last.
     */
    private void move(double degrees) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(degrees);
        location.setLongitude(degrees);
        location.setTime(time += 20000);
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf((LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }
}
