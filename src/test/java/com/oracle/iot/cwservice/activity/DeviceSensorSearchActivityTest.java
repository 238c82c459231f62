/*
 * Drives the board search screen through a shadowed Bluetooth adapter by calling the LE scan
 * callback that the activity registered. The first test checks four things: scan results are
 * listed once per address with a fallback name; OK stays disabled until a row is picked; the
 * refresh button clears both list and choice; and confirming saves address and name to default
 * preferences, finishes the activity and leads to a board object for that address. The second test
 * checks the toast and the finish when the device lacks BLE.
 */
package com.oracle.iot.cwservice.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mbientlab.metawear.android.BtleService;
import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.service.WorkerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSensorSearchActivityTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private WorkerService service;

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
    }

    private static String rowText(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter, with no view to reuse, and reads the TextView
        // with the given id.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsScannedBoardsAndSavesTheChosenOne() throws Exception {
        service = TestHost.startWorkerService();
        shadowOf(TestHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        DeviceSensorSearchActivity activity = Robolectric.buildActivity(DeviceSensorSearchActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        View ok = activity.findViewById(R.id.dev_sel_ok);
        // Only the first registered callback is used; results are delivered by calling it
        // directly, not through a real scan.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        BluetoothDevice named = adapter.getRemoteDevice(MAC);
        shadowOf(named).setName("MetaWear");
        callback.onLeScan(named, -50, new byte[0]);
        callback.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), -60, new byte[0]);
        // The third result repeats MAC with another signal strength, yet the list stays at two
        // rows in the order first seen; the nameless second device shows the unknown_device text.
        callback.onLeScan(adapter.getRemoteDevice(MAC), -55, new byte[0]);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("MetaWear", rowText(list, 0, R.id.dev_name));
        assertEquals(MAC, rowText(list, 0, R.id.dev_address));
        assertEquals(activity.getString(R.string.unknown_device), rowText(list, 1, R.id.dev_name));
        assertFalse(ok.isEnabled());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(ok.isEnabled());

        // Advances the main looper clock by seven seconds, running any tasks posted for that span,
        // before the refresh button is pressed.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(ok.isEnabled());
        // The callback captured earlier still feeds the list after the refresh.
        callback.onLeScan(named, -50, new byte[0]);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(ok.isEnabled());
        ok.performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(MAC, prefs.getString("ble_device_address", null));
        assertEquals("MetaWear", prefs.getString("ble_device_name", null));
        assertTrue(activity.isFinishing());
        // Saving the choice must lead, within five seconds of polling, to BtleService holding a
        // board for MAC.
        assertTrue(TestHost.await(() -> BtleService.boardFor(MAC) != null, 5000));
    }

    @Test
    public void withoutBleShowsNotSupportedAndFinishes() {
        shadowOf(TestHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        DeviceSensorSearchActivity activity = Robolectric.buildActivity(DeviceSensorSearchActivity.class).setup().get();
        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
