/*
 * Checks what MainActivity shows for a running WorkerService. It starts the service through
 * startWorkerService and verifies the unprovisioned screen and the colours of the first log rows.
 * It then pushes a position, area states, pressure, illuminance and the Activated state straight
 * into the MasterDevice and checks how each is formatted on screen. Finally it checks that the
 * settings menu item opens SettingsActivity. Values reach the views asynchronously, so the checks
 * wait with TestHost.await.
 */
package com.oracle.iot.cwservice.activity;

import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.master.AreaState;
import com.oracle.iot.cwservice.master.AreaStateMap;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.GeofenceState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.service.WorkerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {
    private WorkerService service;

    @Before
    public void setUp() {
        service = TestHost.startWorkerService();
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    @Test
    public void showsDeviceAndLogAndOpensSettings() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up the activity requests WorkerService with startService; the checks use the
        // instance already built by startWorkerService.
        assertEquals(WorkerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Stub.asInterface gives back the local object for an in-process binder, which lets it be
        // cast to MasterDevice and driven directly.
        final MasterDevice device = (MasterDevice) ICWMasterDevice.Stub.asInterface(
                service.onBind(new Intent(ICWMasterDevice.class.getName())));
        assertTrue(TestHost.await(() -> text(activity, R.id.state).equals("UNPROVISIONED")
                && text(activity, R.id.position).equals("N/A") && text(activity, R.id.pressure).equals("N/A")
                && text(activity, R.id.ambient_light).equals("N/A") && row(activity, "Worker service started") != null, 5000));
        // Info rows use infoMessageColor, and the missing-provisioning row uses errorMessageColor.
        assertEquals(activity.getResources().getColor(R.color.infoMessageColor),
                row(activity, "Worker service started").getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.errorMessageColor),
                row(activity, "Mobile device is not provisioned").getCurrentTextColor());

        Location position = new Location("gps");
        position.setLatitude(37.5);
        position.setLongitude(-122.25);
        AreaStateMap locations = new AreaStateMap();
        locations.put(10L, new AreaState(GeofenceState.ENTERED, GeofenceState.INSIDE));
        locations.put(11L, new AreaState(GeofenceState.OUTSIDE, GeofenceState.OUTSIDE));
        AreaStateMap hazards = new AreaStateMap();
        hazards.put(20L, new AreaState(GeofenceState.INSIDE, GeofenceState.INSIDE));
        // Area 10 is listed and area 11, whose states are both OUTSIDE, is not; the position shows
        // longitude first.
        device.setDeviceLocation(null, position, locations, hazards, new AreaStateMap());
        device.setPressure(101325f);
        device.setIlluminance(250.5f);
        device.setDeviceState(new DeviceState.Activated("http://localhost:1", "D1"));
        assertTrue(TestHost.await(() -> text(activity, R.id.state).equals("ACTIVATED")
                && row(activity, "Setting state to") != null, 5000));
        assertEquals("Lon: -122.25, Lat: 37.5", text(activity, R.id.position));
        assertEquals("[10]", text(activity, R.id.locations));
        assertEquals("[20]", text(activity, R.id.hazards));
        // Pressure and illuminance show three decimals and their units: 101325f becomes
        // "101325.000 Pa" and 250.5f becomes "250.500 Lx".
        assertEquals("101325.000 Pa", text(activity, R.id.pressure));
        assertEquals("250.500 Lx", text(activity, R.id.ambient_light));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only rows the RecyclerView has laid out are searched, which is why the tall h1000dp screen
     * set on the class helps. A row matches when its text starts with the given text, and null is
     * returned when none matches.
     */
    private static TextView row(MainActivity activity, String text) {
        RecyclerView output = (RecyclerView) activity.findViewById(R.id.output);
        for (int i = 0; i < output.getChildCount(); i++) {
            TextView view = (TextView) output.getChildAt(i).findViewById(R.id.message_text);
            if (view.getText().toString().startsWith(text)) {
                return view;
            }
        }
        return null;
    }
}
