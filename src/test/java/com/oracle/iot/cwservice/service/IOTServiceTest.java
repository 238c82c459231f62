/*
 * Robolectric tests that start WorkerService through TestHost, bind its master device and output
 * interfaces, and follow the connection to the IoT server through the output log. Readings and
 * geofence events set on MasterDevice come out as messages collected in the static SentMessages
 * list. That list is cleared before each test and polled by sent(); brief() reduces each message
 * to a short string that the tests compare. start() must run before log() or device use, because
 * both go through the started service. field() reads private state of WorkerService and IOTService
 * by reflection so that tests can watch queues, locks and threads.
 */
package com.oracle.iot.cwservice.service;

import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;

import com.mbientlab.metawear.MetaWearBoard;
import com.mbientlab.metawear.android.BtleService;
import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.data.DataBase;
import com.oracle.iot.cwservice.master.AreaState;
import com.oracle.iot.cwservice.master.AreaStateMap;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.GeofenceState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.output.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import oracle.iot.client.device.SentMessages;

import static com.oracle.iot.cwservice.master.GeofenceState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IOTServiceTest {
    /**
     * Stored under ble_device_address before the service starts; the same address later fetches
     * the board from BtleService so the test can feed it samples.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private WorkerService service;
    private MasterDevice device;

    @Before
    public void clear() {
        // SentMessages is static, so without this an earlier test's messages would count towards
        // the sizes awaited here.
        SentMessages.clear();
    }

    @After
    public void stop() {
        // Null when a test fails before calling start() or startWorkerService().
        if (service != null) {
            service.onDestroy();
        }
    }

    @Test
    public void activatesAndRestartsOnNewProvisioning() throws Exception {
        TestHost.provision(TestHost.provisioningFile("https://iot.test:8443", "CW-1", false, "pw"), "pw");
        start("Connected to IOT Server");
        List<String> log = log();
        assertTrue(log.indexOf("Setting state to NONACTIVATED") >= 0);
        // Checks order as well as presence: NONACTIVATED must be logged before ACTIVATED.
        assertTrue(log.indexOf("Setting state to NONACTIVATED") < log.indexOf(
                "Setting state to ACTIVATED { serverUrl: https://iot.test:8443, deviceId: CW-1 }"));
        assertEquals(new DeviceState.Activated("https://iot.test:8443", "CW-1"), device.getDeviceState());
        Thread.sleep(2);
        TestHost.provision(TestHost.provisioningFile("http://iot2.test:8080", "CW-2", true, "pw2"), "pw2");
        // lastIndexOf exceeds indexOf only once the text is in the log twice, so this waits for
        // the reconnection after the second provisioning.
        assertTrue(TestHost.await(() -> log().lastIndexOf("Connected to IOT Server")
                > log().indexOf("Connected to IOT Server"), 5000));
        assertEquals(new DeviceState.Activated("http://iot2.test:8080", "CW-2"), device.getDeviceState());
        device.setPressure(500);
        // After the restart a reading goes out under the new endpoint CW-2, not CW-1.
        assertEquals("CW-2", sent(1).get(0).endpointId);
    }

    @Test
    public void reportsWhileConnected() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("ble_device_address", MAC).commit();
        TestHost.provision(TestHost.provisioningFile("https://iot.test:8443", "CW-1", true, "pw"), "pw");
        start("Connected to IOT Server");
        assertTrue(TestHost.await(() -> log().contains("Starting accelerometer"), 5000));
        Location p = new Location("gps");
        p.setLatitude(47.5);
        p.setLongitude(19.25);
        p.setAltitude(120);
        p.setAccuracy(5);
        // Triples of area id, first state and second state. Per the expectations below, area 1
        // gives location_entered, 2 location_left and 3 location_approaching, while area 4
        // (INSIDE, ENTERED) gives nothing; hazards 5 and 6 give hazard_approaching and
        // hazard_entered.
        device.setDeviceLocation(new DataBase().read(), p,
                areas(1, ENTERED, UNDEFINED, 2, EXITED, OUTSIDE, 3, OUTSIDE, ENTERED, 4, INSIDE, ENTERED),
                areas(5, OUTSIDE, MATERIALIZED, 6, ENTERED, ENTERED), new AreaStateMap());
        // Six messages: the gps attribute plus five location and hazard events.
        List<SentMessages.Message> sent = sent(6);
        assertEquals("{ora_latitude=47.5, ora_longitude=19.25, ora_altitude=120.0, ora_uncertainty=5.0}",
                sent.get(0).fields.toString());
        // The events carry the position too; brief() strips these ora_ fields, which is why the
        // gps entry shows as {}.
        assertEquals(47.5, sent.get(1).fields.get("ora_latitude"));
        assertEquals(Arrays.asList("attribute gps {}",
                "data location location:location_left {locationId=2}",
                "data location location:location_approaching {locationId=3}",
                "data location location:location_entered {locationId=1}",
                "data location location:hazard_approaching {hazardId=5}",
                "data location location:hazard_entered {hazardId=6}"), brief(sent));
        // Of pressures 1000, 1050 and 1101, only 1000 and 1101 are expected out. Of illuminances
        // 100 and 101, only 101 is expected.
        SentMessages.clear();
        device.setPressure(1000);
        device.setPressure(1050);
        device.setPressure(1101);
        device.setIlluminance(100);
        device.setIlluminance(101);
        device.setCheckedState(new CheckedState.OnDutyOnSite(3));
        // The change to on duty on site sends the latest light and pressure values again, giving
        // the fourth and fifth entries below; waiting for five keeps them ahead of the later
        // change.
        sent(5);
        device.setCheckedState(new CheckedState.OffDutyOffSite());
        device.setPressure(1300);
        assertEquals(Arrays.asList("attribute pressure {Pressure=1000.0}",
                "attribute pressure {Pressure=1101.0}", "attribute ambient_light {AmbientLight=101.0}",
                "attribute ambient_light {AmbientLight=101.0}", "attribute pressure {Pressure=1101.0}",
                "attribute pressure {Pressure=1300.0}"), brief(sent(6)));
        // A reading sent long after setDeviceLocation still carries its longitude.
        assertEquals(19.25, SentMessages.list().get(0).fields.get("ora_longitude"));
        SentMessages.clear();
        MetaWearBoard board = BtleService.boardFor(MAC);
        // Samples pass through only because the accelerometer was started, as awaited earlier. The
        // sequence is one 1 g sample, four 0 g samples, a 700 ms pause, then four 1 g samples;
        // exactly one fall_detected alert is expected.
        board.feedAcceleration(0, 0, 1);
        for (int i = 0; i < 8; i++) {
            if (i == 4) {
                Thread.sleep(700);
            }
            board.feedAcceleration(0, 0, i < 4 ? 0 : 1);
        }
        assertEquals(Arrays.asList("alert motion motion:fall_detected {AccelerometerX=1.0, AccelerometerY=1.0, "
                + "AccelerometerZ=1.0, GyroX=0.0, GyroY=0.0, GyroZ=0.0}"), brief(sent(1)));
    }

    @Test
    public void queuesUntilConnectedAndFailsOnWrongPassword() throws Exception {
        start("Mobile device is not provisioned");
        assertEquals(DeviceState.Type.UNPROVISIONED, device.getDeviceState().getType());
        // Sent while unprovisioned, this reading must wait in the IOTService deviceActions queue.
        device.setPressure(500);
        IOTService iot = (IOTService) field(service, "iotService");
        assertTrue(TestHost.await(() -> ((Queue<?>) field(iot, "deviceActions")).size() == 1, 5000));
        iot.stop();
        iot.start();
        // Restarting logs the unprovisioned state again, making two entries. The queued reading
        // survives the restart, as the pressure 500 at the end shows.
        assertEquals(2, Collections.frequency(log(), "Mobile device is not provisioned"));
        File file = TestHost.provisioningFile("https://iot.test:8443", "CW-1", true, "pw");
        TestHost.provision(file, "bad");
        assertTrue(TestHost.await(() -> log().contains("Failed to connect to IOT Server"), 5000));
        assertTrue(log().contains("Wrong provisioning password"));
        // A wrong password leaves the state UNPROVISIONED, sends nothing and keeps the queue.
        assertEquals(DeviceState.Type.UNPROVISIONED, device.getDeviceState().getType());
        assertEquals(0, SentMessages.list().size());
        Thread.sleep(2);
        TestHost.provision(file, "pw");
        assertTrue(TestHost.await(() -> log().contains("Connected to IOT Server"), 5000));
        // Once connected, the queued reading goes out first, ahead of new ones.
        assertEquals(Arrays.asList("attribute pressure {Pressure=500.0}"), brief(sent(1)));
        device.setIlluminance(300);
        assertEquals(Arrays.asList("attribute pressure {Pressure=500.0}",
                "attribute ambient_light {AmbientLight=300.0}"), brief(sent(2)));
    }

    /**
     * Binding with the ICWMasterDevice action returns the MasterDevice itself. The method then
     * waits up to 5 s for the given log text and fails if it does not appear.
     */
    private void start(String awaited) throws Exception {
        service = TestHost.startWorkerService();
        device = (MasterDevice) service.onBind(new Intent(ICWMasterDevice.class.getName()));
        assertTrue(TestHost.await(() -> log().contains(awaited), 5000));
    }

    private List<String> log() {
        List<String> texts = new ArrayList<>();
        // Long.MAX_VALUE with a count of 1000 asks for the newest 1000 entries, oldest first.
        // OutputServiceTest shows that the history holds no more than that.
        for (Message m : ((OutputService) service.onBind(new Intent(ICWOutput.class.getName())))
                .getMessages(Long.MAX_VALUE, 1000)) {
            texts.add(m.getText());
        }
        return texts;
    }

    @Test
    public void stopsWhileConnecting() throws Exception {
        service = TestHost.startWorkerService();
        IOTService iot = (IOTService) field(service, "iotService");
        Object stateLock = field(iot, "stateLock");
        // While the test holds stateLock, the connecting thread (kept in the state field) blocks
        // on it. stop() is then called from inside the lock, which this thread can re-enter. After
        // the lock is released, the connection must still have been logged.
        synchronized (stateLock) {
            TestHost.provision(TestHost.provisioningFile("https://iot.test:8443", "CW-1", true, "pw"), "pw");
            Thread connecting = (Thread) field(iot, "state");
            // Polls every 10 ms with no time limit until the thread is BLOCKED.
            while (connecting.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            iot.stop();
        }
        assertTrue(TestHost.logged(service, "Connected to IOT Server"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so a
        // field declared higher up throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static List<SentMessages.Message> sent(int count) throws Exception {
        // The result of the wait is ignored: after 5 s the list is returned with whatever has
        // arrived, and the caller's assertions catch a shortfall.
        TestHost.await(() -> SentMessages.list().size() >= count, 5000);
        return SentMessages.list();
    }

    private static List<String> brief(List<SentMessages.Message> sent) {
        List<String> briefs = new ArrayList<>();
        for (SentMessages.Message m : sent) {
            // A TreeMap sorts the fields by key so the string form is stable; ora_ position fields
            // are dropped.
            Map<String, Object> fields = new TreeMap<>(m.fields);
            fields.keySet().removeIf(k -> k.startsWith("ora_"));
            // Cuts the first 22 characters of the model URN and of the format, which gives entries
            // such as "data location location:location_left {locationId=2}"; attributes have no
            // format.
            briefs.add(m.kind + " " + m.deviceModelUrn.substring(22)
                    + (m.format != null ? " " + m.format.substring(22) : "") + " " + fields);
        }
        return briefs;
    }

    private static AreaStateMap areas(Object... v) {
        AreaStateMap map = new AreaStateMap();
        // Reads the arguments as triples. A length that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException, and a non-Integer id throws ClassCastException; the id
        // is widened to a long key.
        for (int i = 0; i < v.length; i += 3) {
            map.put(((Integer) v[i]).longValue(), new AreaState((GeofenceState) v[i + 1], (GeofenceState) v[i + 2]));
        }
        return map;
    }
}
