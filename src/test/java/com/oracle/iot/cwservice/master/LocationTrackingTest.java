/*
 * Checks the location states reported to ICWMasterDevice listeners. One test covers the service
 * following the location manager. Others feed positions straight to a LocationTracker and cover
 * crossing and approaching hysteresis, horizontally and in altitude, then parent locations, SAFE
 * hazard overrides, projects, and a re-report when tracked data change. Recorder queues each
 * report from the listener callback. at feeds one position and takes the next report; nextAt waits
 * for a report at a given latitude; Update.is checks the state pair of each id. startTracker
 * builds the device, then a DataBase already holding the items, then the tracker, so the tracker
 * sees the data from its first position.
 */
package com.oracle.iot.cwservice.master;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.data.DataBase;
import com.oracle.iot.cwservice.service.OutputService;
import com.oracle.iot.cwservice.service.WorkerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.oracle.iot.cwservice.TestHost.trackedLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private static final String HAZARD = TestHost.trackedHazard(20);
    private final Recorder recorder = new Recorder();
    private WorkerService service;
    private MasterDevice device;
    private LocationTracker tracker;
    private DataBase dataBase;

    @After
    public void tearDown() {
        // A test that destroys the service itself sets it to null, so it is not destroyed twice.
        if (service != null) {
            service.onDestroy();
        }
        // Only tests using startTracker set tracker and device.
        if (tracker != null) {
            tracker.stop();
            device.stop();
        }
    }

    @Test
    public void serviceTracksPositionsFromLocationManager() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) TestHost.app()
                .getSystemService(Context.LOCATION_SERVICE));
        // The last known position, 13 m south of the area, gives the service something to report
        // before any simulated update.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, TestHost.fix(south(13), 0));
        service = TestHost.startWorkerService();
        ((ICWMasterDevice) service.onBind(new Intent(ICWMasterDevice.class.getName())))
                .registerListener(recorder);
        TestHost.putTracked(TestHost.dataBase(service),
                trackedLocation(10, 7, -1, 37.53, 37.54, null, "{\"20\":\"UNSAFE\"}"), HAZARD);
        // At 13 m south everything is outside both the area and its approach margin, so all states
        // start OUTSIDE (see hysteresis).
        nextAt(south(13)).is("OUTSIDE OUTSIDE", 10L, 20L, 7L);
        // The service asked for updates because permission was granted before it started.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        locations.simulateLocation(TestHost.fix(37.535, 0));
        // Areas already reported outside now show ENTERED, not the MATERIALIZED of a first report.
        nextAt(37.535).is("ENTERED ENTERED", 10L, 20L, 7L);
        // NotificationSender, on the same thread, posts for hazard 20: let it finish before stopping.
        assertTrue(TestHost.await(() -> shadowOf((NotificationManager) TestHost.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1, 5000));
        // Destroying the service must remove its location listener.
        service.onDestroy();
        service = null;
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noPermissionRequestsNoUpdates() throws Exception {
        service = TestHost.startWorkerService();
        // Without ACCESS_FINE_LOCATION the service only logs the missing permission and registers
        // no listener.
        assertTrue(TestHost.await(() -> TestHost.logged(service, "Missing permission to access location"), 5000));
        assertTrue(shadowOf((LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
        assertFalse(TestHost.logged(service, "Registered for location updates"));
    }

    @Test
    public void hysteresis() throws Exception {
        // Location 1 spans latitudes 37.53 to 37.54, and south() gives positions in meters beyond
        // its southern edge. Crossing leaves between 1.5 and 3 m outside and comes back somewhere
        // between 0.5 m outside and about 11 m inside (37.5301). Approaching leaves between 13 and
        // 15 m outside and comes back between 13 and 11 m.
        startTracker(trackedLocation(1, 7, -1, 37.53, 37.54, null, "{}"));
        // The first report of an area that contains the position says MATERIALIZED for both
        // states.
        at(37.535, 0).is("MATERIALIZED MATERIALIZED", 1L);
        at(37.536, 0).is("INSIDE INSIDE", 1L);
        at(south(1.5), 0).is("INSIDE INSIDE", 1L);
        at(south(3), 0).is("EXITED INSIDE", 1L);
        at(south(13), 0).is("OUTSIDE INSIDE", 1L);
        at(south(15), 0).is("OUTSIDE EXITED", 1L);
        at(south(13), 0).is("OUTSIDE OUTSIDE", 1L);
        at(south(11), 0).is("OUTSIDE ENTERED", 1L);
        at(south(0.5), 0).is("OUTSIDE INSIDE", 1L);
        at(37.5301, 0).is("ENTERED INSIDE", 1L);
    }

    @Test
    public void altitudeRange() throws Exception {
        // The altitude range 0 to 50 m shows the same kind of margins vertically. Approaching
        // enters at 61 m but not 63, crossing leaves between 51.5 and 52.5 m, and approaching
        // leaves by 65 m.
        startTracker(trackedLocation(1, 7, -1, 37.53, 37.54, "[0,50]", "{}"));
        at(37.535, 63).is("OUTSIDE OUTSIDE", 1L);
        at(37.535, 61).is("OUTSIDE ENTERED", 1L);
        at(37.535, 50).is("ENTERED INSIDE", 1L);
        at(37.535, 51.5).is("INSIDE INSIDE", 1L);
        at(37.535, 52.5).is("EXITED INSIDE", 1L);
        at(37.535, 65).is("OUTSIDE EXITED", 1L);
    }

    @Test
    public void parentsSafeHazardsProjectsAndDataChanges() throws Exception {
        // Locations 2 and 3 name location 1 where the others give -1, and location 1's own range
        // is a far-off point, so 1 is inside exactly when 2 or 3 is. Hazard 20 is UNSAFE for
        // location 1 but SAFE for 2.
        startTracker(trackedLocation(1, 7, -1, 0, 0, null, "{\"20\":\"UNSAFE\"}"),
                trackedLocation(2, 7, 1, 37.53, 37.54, null, "{\"20\":\"SAFE\"}"),
                trackedLocation(3, 7, 1, 37.55, 37.56, null, "{}"),
                trackedLocation(4, 8, -1, 37.57, 37.58, null, "{}"), HAZARD);
        Update update = at(37.535, 0);
        update.is("MATERIALIZED MATERIALIZED", 1L, 2L);
        update.is("OUTSIDE OUTSIDE", 3L, 4L);
        // Inside location 2, which marks hazard 20 SAFE, the hazard stays outside although
        // location 1 marks it UNSAFE.
        assertEquals("OUTSIDE OUTSIDE", state(update.hazards, 20L));
        assertEquals("MATERIALIZED MATERIALIZED", state(update.projects, 7L));
        assertEquals("OUTSIDE OUTSIDE", state(update.projects, 8L));
        update = at(37.555, 0);
        update.is("INSIDE INSIDE", 1L, 7L);
        update.is("EXITED EXITED", 2L);
        // Location 3 has no override, so hazard 20 applies there through location 1.
        update.is("ENTERED ENTERED", 3L, 20L);
        update = at(37.575, 0);
        // Leaving project 7's locations takes location 1, the project and the hazard with them.
        update.is("EXITED EXITED", 1L, 7L, 20L);
        update.is("ENTERED ENTERED", 4L, 8L);
        // Adding data without moving makes the tracker report again at the last position. Location
        // 5 marks hazard 20 UNSAFE, so the hazard is entered there and areas already entered
        // become INSIDE.
        TestHost.putTracked(dataBase, trackedLocation(5, 8, -1, 37.57, 37.58, null, "{\"20\":\"UNSAFE\"}"));
        update = recorder.next();
        assertEquals(37.575, update.position.getLatitude(), 1e-9);
        update.is("MATERIALIZED MATERIALIZED", 5L);
        update.is("INSIDE INSIDE", 4L, 8L);
        update.is("ENTERED ENTERED", 20L);
    }

    private void startTracker(String... items) throws Exception {
        OutputService output = new OutputService();
        device = new MasterDevice(TestHost.app(), output);
        device.start();
        device.registerListener(recorder);
        dataBase = new DataBase();
        TestHost.putTracked(dataBase, items);
        tracker = new LocationTracker(TestHost.app(), output, device, dataBase);
        tracker.start();
    }

    /** The service may report before the data is in: waits for the report of location 10 there. */
    private Update nextAt(double latitude) throws Exception {
        Update update;
        // Skips reports at other positions and those made before location 10 was in the DataBase.
        do {
            update = recorder.next();
        } while (update.position.getLatitude() != latitude || !update.locations.containsKey(10L));
        return update;
    }

    private Update at(double latitude, double altitude) throws Exception {
        // Calls the tracker's listener method directly, with no location manager involved.
        tracker.onLocationChanged(TestHost.fix(latitude, altitude));
        return recorder.next();
    }

    private static double south(double meters) {
        // Converts meters south of the southern edge to latitude at 111195 m per degree: south(13)
        // is about 37.529883.
        return 37.53 - meters / 111195.0;
    }

    private static String state(AreaStateMap states, long id) {
        AreaState state = states.get(id);
        // null when the id has no state, which the assertion then reports as a mismatch.
        return state == null ? null : state.getCrossingState() + " " + state.getApproachingState();
    }

    private static final class Update {
        Location position;
        AreaStateMap locations;
        AreaStateMap hazards;
        AreaStateMap projects;

        /** Checks the state of each id among the locations, or else the hazards, or else the projects. */
        void is(String crossingAndApproaching, Long... ids) {
            for (Long id : ids) {
                // The map is chosen by membership, so an id missing from all three is looked up in
                // projects and fails there; ids must stay distinct across the three kinds.
                AreaStateMap states = locations.containsKey(id) ? locations
                        : hazards.containsKey(id) ? hazards : projects;
                assertEquals("area " + id, crossingAndApproaching, state(states, id));
            }
        }
    }

    private static final class Recorder extends ICWMasterDeviceListener.Stub {
        /**
         * Filled on the listener callback and drained by next on the test thread.
         */
        private final LinkedBlockingQueue<Update> updates = new LinkedBlockingQueue<>();

        Update next() throws Exception {
            Update[] next = new Update[1];
            // Polls in 10 ms steps for up to 5 s; the array lets the lambda hand out the report it
            // took.
            TestHost.await(() -> (next[0] = updates.poll(10, TimeUnit.MILLISECONDS)) != null, 5000);
            assertNotNull("no location update", next[0]);
            return next[0];
        }

        @Override
        public void onLocationChanged(Location position, AreaStateMap locationStates,
                                      AreaStateMap hazardStates, AreaStateMap projectStates) {
            Update update = new Update();
            update.position = position;
            update.locations = locationStates;
            update.hazards = hazardStates;
            update.projects = projectStates;
            updates.add(update);
        }

        /**
         * Only location reports matter here; the other callbacks do nothing.
         */
        @Override
        public void onPressureChanged(float pressure) {
        }

        @Override
        public void onIlluminanceChanged(float illuminance) {
        }

        @Override
        public void onDeviceStateChanged(DeviceState deviceState) {
        }

        @Override
        public void onWorkerAssociated(WorkerInfo associatedWorker) {
        }

        @Override
        public void onCheckedStateChanged(CheckedState checkedState) {
        }
    }
}
