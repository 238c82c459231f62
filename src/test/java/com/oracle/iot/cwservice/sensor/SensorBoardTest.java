/*
 * Checks that a MetaWear board feeds pressure and illuminance into the master device, and that
 * accelerometer samples tracing a drop raise one fall message. It also checks that changes to
 * board preferences, Bluetooth state and connection loss restart or stop the board as expected.
 * setUp stores the board address, enables the light and barometer sensors, provisions the device,
 * starts WorkerService and waits for BtleService to hold a board for that address. A restart is
 * recognised by a new board instance with both readings reset to NaN.
 */
package com.oracle.iot.cwservice.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mbientlab.metawear.MetaWearBoard;
import com.mbientlab.metawear.android.BtleService;
import com.mbientlab.metawear.module.BarometerBosch;
import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.MasterDevice;
import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.sensor.data.Fall;
import com.oracle.iot.cwservice.service.OutputService;
import com.oracle.iot.cwservice.service.WorkerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import oracle.iot.client.device.SentMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SensorBoardTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private static final String MAC2 = "11:22:33:44:55:66";
    private WorkerService service;
    private ICWMasterDevice master;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Clears messages recorded by a previous test, so falls() counts only this test's.
        SentMessages.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        prefs.edit().putString("ble_device_address", MAC).putBoolean("metawear_r_light_sensor_on", true)
                .putBoolean("metawear_r_barometer_sensor_on", true).commit();
        TestHost.provision(TestHost.provisioningFile("https://iot.example:443", "dev1", true, "pw"), "pw");
        service = TestHost.startWorkerService();
        master = (ICWMasterDevice) service.onBind(new Intent(ICWMasterDevice.class.getName()));
        assertTrue(TestHost.await(() -> BtleService.boardFor(MAC) != null, 5000));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Counts sent messages whose format is the fall-detected URN, adding one per matching message.
     */
    private static int falls() {
        int n = 0;
        for (SentMessages.Message m : SentMessages.list()) {
            n += "urn:com:oracle:iot:cw:motion:fall_detected".equals(m.format) ? 1 : 0;
        }
        return n;
    }

    private static void drop(MetaWearBoard board, long millis) throws InterruptedException {
        // Four samples at 1 g (0.6 and 0.8 on y and z: sqrt(0.36 + 0.64) = 1), then four at 0 g.
        // The sleep sets how long the free fall lasts before four 1 g samples along z end it.
        for (float g : new float[] {1, 1, 1, 1, 0, 0, 0, 0}) {
            board.feedAcceleration(0, g * 0.6f, g * 0.8f);
        }
        Thread.sleep(millis);
        for (int i = 0; i < 4; i++) {
            board.feedAcceleration(0, 0, 1);
        }
    }

    /**
     * Waits for a board at mac and requires it to differ from old. It also requires both readings
     * on the master device to be back at NaN, proving the device was rebuilt rather than kept.
     */
    private MetaWearBoard restarted(MetaWearBoard old, String mac) throws Exception {
        assertTrue(TestHost.await(() -> BtleService.boardFor(mac) != null, 5000));
        assertNotSame(old, BtleService.boardFor(mac));
        assertTrue(Float.isNaN(master.getPressure()) && Float.isNaN(master.getIlluminance()));
        return BtleService.boardFor(mac);
    }

    @Test
    public void boardFeedsMasterDeviceAndRaisesFalls() throws Exception {
        MetaWearBoard board = BtleService.boardFor(MAC);
        // Readings pass straight through: the asserts follow without any wait.
        board.feedPressure(101325f);
        board.feedIlluminance(500f);
        assertEquals(101325f, master.getPressure(), 0f);
        assertEquals(500f, master.getIlluminance(), 0f);
        // The first sample, at 0 g, leaves free fall before any entry: no fall.
        board.feedAcceleration(0, 0, 0);
        // An 800 ms free fall yields exactly one fall message, awaited for up to 5 seconds.
        drop(board, 800);
        assertTrue(TestHost.await(() -> falls() == 1, 5000));
        // A drop with no pause between the 0 g and 1 g samples adds no further fall.
        drop(board, 0);
        assertEquals(1, falls());
    }

    @Test
    public void settingsBluetoothAndDisconnectsRestartTheBoard() throws Exception {
        MetaWearBoard board = BtleService.boardFor(MAC);
        board.feedPressure(90000f);
        // A lost connection keeps the same board object but resets pressure to NaN until the next
        // reading arrives.
        board.loseConnection(8);
        assertSame(board, BtleService.boardFor(MAC));
        assertTrue(Float.isNaN(master.getPressure()));
        board.feedPressure(95000f);
        assertEquals(95000f, master.getPressure(), 0f);

        // Changing the device name leaves the board in place; idling the main looper first lets
        // any preference listener run.
        prefs.edit().putString("ble_device_name", "x").commit();
        ShadowLooper.idleMainLooper();
        assertSame(board, BtleService.boardFor(MAC));

        // Turning the light sensor off rebuilds the board; afterwards illuminance samples are
        // ignored while pressure still flows.
        prefs.edit().putBoolean("metawear_r_light_sensor_on", false).commit();
        board = restarted(board, MAC);
        board.feedIlluminance(500f);
        board.feedPressure(96000f);
        assertTrue(Float.isNaN(master.getIlluminance()));
        assertEquals(96000f, master.getPressure(), 0f);

        // Turning the barometer off likewise rebuilds the board, and pressure then stays NaN.
        prefs.edit().putBoolean("metawear_r_barometer_sensor_on", false).commit();
        board = restarted(board, MAC);
        board.feedPressure(97000f);
        assertTrue(Float.isNaN(master.getPressure()));

        // A new address removes the old board at once and starts one at the new address.
        prefs.edit().putString("ble_device_address", MAC2).commit();
        assertNull(BtleService.boardFor(MAC));
        board = restarted(board, MAC2);

        Intent bt = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // STATE_TURNING_OFF stops the board and STATE_ON starts a new one. The same Intent is
        // reused, with its extra overwritten each time.
        TestHost.app().sendBroadcast(bt.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(BtleService.boardFor(MAC2));
        TestHost.app().sendBroadcast(bt.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        board = restarted(board, MAC2);
        // Switched on while a device runs (started with Bluetooth off): that device is replaced.
        TestHost.app().sendBroadcast(bt.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        restarted(board, MAC2);
    }

    @Test
    public void settingsChangedBeforeConnectingOrAfterStop() throws Exception {
        MetaWearBoard board = BtleService.boardFor(MAC);
        // Two keys in one commit: the second restart destroys a device not yet connected.
        prefs.edit().putString("ble_device_address", MAC2).putBoolean("metawear_r_light_sensor_on", false).commit();
        // A single restarted board results at the second address, and pressure still reaches the
        // master device.
        board = restarted(board, MAC2);
        board.feedPressure(96000f);
        assertEquals(96000f, master.getPressure(), 0f);

        // After the service is destroyed, a preference change must start no board. service is
        // nulled so tearDown does not destroy it a second time.
        service.onDestroy();
        service = null;
        prefs.edit().putString("ble_device_address", MAC).commit();
        ShadowLooper.idleMainLooper();
        assertNull(BtleService.boardFor(MAC));
    }

    @Test
    public void boardLackingAModuleStillRunsTheOthers() throws Exception {
        // A board whose getModule returns null for the barometer module and defers to
        // MetaWearBoard for every other module.
        MetaWearBoard noBarometer = new MetaWearBoard() {
            @Override
            public <T extends Module> T getModule(Class<T> moduleClass) {
                return moduleClass == BarometerBosch.class ? null : super.getModule(moduleClass);
            }
        };
        List<Fall> falls = new ArrayList<>();
        // The device is built directly against the service's output and master device, bypassing
        // BtleService, so the test controls which board it receives.
        MetawearDevice device = new MetawearDevice(TestHost.app(),
                (OutputService) service.onBind(new Intent(ICWOutput.class.getName())), (MasterDevice) master,
                MAC2, true, true);
        device.registerListener(falls::add);
        // Connects with a LocalBinder that always returns noBarometer and ignores the
        // BluetoothDevice argument.
        device.onServiceConnected(null, new BtleService().new LocalBinder() {
            @Override
            public MetaWearBoard getMetaWearBoard(BluetoothDevice btDevice) {
                return noBarometer;
            }
        });
        noBarometer.feedIlluminance(300f);
        assertEquals(300f, master.getIlluminance(), 0f);
        drop(noBarometer, 800);
        // No wait is needed: the listener has already run by the time drop returns.
        assertEquals(1, falls.size());
        // Destroyed explicitly, since this device was created outside the service.
        device.destroy();
    }
}
