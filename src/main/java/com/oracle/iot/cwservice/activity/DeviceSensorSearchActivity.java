/*
 * Lets the user scan for Bluetooth LE devices and pick one, whose address and name are saved in
 * the default shared preferences. onCreate closes the screen on hardware without BLE; otherwise it
 * wires up the list, the OK button and the rescan button, then starts a first scan. Each scan runs
 * for SCAN_PERIOD (7000 ms) and is ended by a delayed handler task. Scan results arrive off the UI
 * thread and are posted to the list adapter, which drops duplicates. The selected row index
 * mSelectedViewIdx is shared by the click handler, the row highlighting and the OK handler; each
 * scan resets it to -1 and disables OK until a row is clicked.
 */
package com.oracle.iot.cwservice.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.preferences.Key;

import java.util.ArrayList;

/**
 *  Device type scan and selection activity.
 *  
 */
public class DeviceSensorSearchActivity extends AppCompatActivity {
    
    /** BLE scan operation period, in millisecond. */
    private static final long SCAN_PERIOD = 7000;
    
    /** Acitivity request id for enabling bluetooth. */
    private static final int REQUEST_ENABLE_BT = 1;

    /** Adapter for holding devices found through scanning. */
    private LeDeviceListAdapter mArrayAdapter;
    
    /** Bluetooth adapter. */
    private BluetoothAdapter mBluetoothAdapter;
    
    /** Scan state. */
    private boolean mScanning;
    
    /** Handler. */
    private Handler mHandler;
    
    /** ListView element for device lists. */
    private ListView mDevicesListView;
    
    /** Selected view index from the list view. */
    private int mSelectedViewIdx;
    
    /** Layout element containing the OK button. */
    private FloatingActionButton mOKButton;

    /** Callback for BLE scan events. */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // The Bluetooth stack may report the same device many times during one scan, so duplicates
        // are filtered in addDevice.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            /* This call is not invoked from the UI thread, need to post the result. */
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter list is changed and notified only on the UI thread, as the
                    // ListView reading it requires.
                    mArrayAdapter.addDevice(device);
                    mArrayAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sensor_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Is BLE supported?
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            // The return keeps the rest of onCreate from running after finish() when BLE is
            // missing.
            return;
        }

        mHandler = new Handler();
        // -1 means nothing is selected, so no row matches in getView and every row gets the
        // unselected color.
        mSelectedViewIdx = -1;

        // Initialize list.
        mDevicesListView = (ListView) findViewById(R.id.list);
        mArrayAdapter = new LeDeviceListAdapter();
        mDevicesListView.setAdapter(mArrayAdapter);

        // Install item click handler.
        mDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Fades the tapped row from 30% to full opacity over 500 ms as visual feedback.
                Animation anim = new AlphaAnimation(0.3f, 1.0f);
                anim.setDuration(500);
                view.startAnimation(anim);
                view.setSelected(true);
                // OK is enabled only after a row has been chosen, so the OK handler reads a real
                // index instead of -1.
                mOKButton.setEnabled(true);
                mSelectedViewIdx = position;
                // Redraws the rows so getView highlights the new selection and clears the old one.
                mArrayAdapter.notifyDataSetChanged();
            }
        });

        // Install OK button.
        mOKButton = (FloatingActionButton) findViewById(R.id.dev_sel_ok);
        mOKButton.setEnabled(false);
        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save preference 'ble_device_name' and 'ble_device_address'
                SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(DeviceSensorSearchActivity.this);
                SharedPreferences.Editor prefMgrEditor = prefMgr.edit();
                // Stores the address and name of the selected device under the Key constants; the
                // name may be null if the device reported none.
                prefMgrEditor.putString(Key.BLUETOOTH_DEVICE_ADDRESS,
                                        mArrayAdapter.getDevice(mSelectedViewIdx).getAddress());
                prefMgrEditor.putString(Key.BLUETOOTH_DEVICE_NAME,
                                        mArrayAdapter.getDevice(mSelectedViewIdx).getName());
                // commit() writes synchronously, so the values are stored before the screen
                // finishes.
                prefMgrEditor.commit();
                // With readAgain set to true, defaults from pref_sensordevs are applied only to
                // keys that have no value yet; existing values are not overwritten.
                PreferenceManager.setDefaultValues(DeviceSensorSearchActivity.this, R.xml.pref_sensordevs, true);
                finish();
            }
        });

        // Install rescan button.
        FloatingActionButton rescanButton = (FloatingActionButton) findViewById(R.id.fab);
        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scan();
            }
        });

        // Initial scan.
        scan();
    }

    /**
     * Checks if BT adapter is available.
     */
    private void checkBluetoothAvailable() {
        // The adapter is null on hardware without Bluetooth; in that case, or when Bluetooth is
        // off, the system is asked to show its enable-Bluetooth prompt.
        if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
            // Ask user to turn on Bluetooth.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Requests BT scan of devices.
     */
    public void scan() {
        // The list is cleared when the scan starts, so any old selection index would point at the
        // wrong device or past the end.
        mSelectedViewIdx = -1;
        mOKButton.setEnabled(false);
        scanLeDevice(true);
    }

    /**
     * Scans available BLE devices.
     */
    private void scanLeDevice(final boolean enable) {
        final FloatingActionButton rescanButton = (FloatingActionButton) findViewById(R.id.fab);

        // A new dialog is created on every call; the delayed stop task dismisses the dialog
        // captured here.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setMessage(getString(R.string.scan_in_progress));

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        checkBluetoothAvailable();

        // A new scan starts only when one is requested and none is running; any other call takes
        // the else branch and stops scanning.
        if (enable && !mScanning) {
            // The scan stops itself after SCAN_PERIOD; stopLeScan must receive the same callback
            // instance that was passed to startLeScan.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    pd.dismiss();
                    rescanButton.setEnabled(true);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // This runs on the UI thread, and results are queued to that thread, so clearing here
            // cannot remove devices found by the new scan.
            mArrayAdapter.clear();
            mArrayAdapter.notifyDataSetChanged();
            // Rescan stays disabled while a scan runs, which keeps scans from overlapping until
            // the delayed stop enables it again.
            rescanButton.setEnabled(false);
            pd.show();
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            rescanButton.setEnabled(true);
            pd.dismiss();
        }
    }

    /**
     * Adapter for holding devices found through scanning.
     */
    private final class LeDeviceListAdapter extends BaseAdapter {
        /** List of BLE devices found. */
        private ArrayList<BluetoothDevice> mLeDevices;
        
        /** Layout inflator. */
        private LayoutInflater mInflator;

        /** LeDeviceListAdapter constructor. */
        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
            mInflator = DeviceSensorSearchActivity.this.getLayoutInflater();
        }

        /**
         * Adds a device to the list.
         * @param device Device to add
         */
        public void addDevice(BluetoothDevice device) {
            // contains relies on BluetoothDevice equality, so each device appears only once per
            // scan, however often it is reported.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
        }

        /**
         * Returns a device in the list.
         * @param position Index of the device
         * @return The device for position
         */
        public BluetoothDevice getDevice(int position) {
            // An index of -1 or one past the end throws IndexOutOfBoundsException, which the OK
            // button's enabled state guards against.
            return mLeDevices.get(position);
        }

        /**
         * Clears all devices.
         */
        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the item id, so ids are not stable across a clear and
            // rescan.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            
            // General ListView optimization code.
            if (view == null) {
                // A row is inflated only when no recycled view is available; the holder stored in
                // the tag saves the findViewById lookups on reuse.
                view = mInflator.inflate(R.layout.device_listview_item, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.dev_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.dev_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mLeDevices.get(i);
            String deviceName = device.getName();

            // Set background color if the device is selected.
            if (i == mSelectedViewIdx) {
                // Both branches set both backgrounds, because a recycled row may still carry the
                // highlight from a previous position.
                viewHolder.deviceName.setBackgroundColor(ContextCompat.
                        getColor(DeviceSensorSearchActivity.this, R.color.deviceViewSelectedColor));
                viewHolder.deviceAddress.setBackgroundColor(ContextCompat.
                        getColor(DeviceSensorSearchActivity.this, R.color.deviceViewSelectedColor));
            } else {
                viewHolder.deviceName.setBackgroundColor(ContextCompat.
                        getColor(DeviceSensorSearchActivity.this, R.color.deviceViewUnselectedColor));
                viewHolder.deviceAddress.setBackgroundColor(ContextCompat.
                        getColor(DeviceSensorSearchActivity.this, R.color.deviceViewUnselectedColor));
            }
            // A null or empty device name is shown as the unknown-device placeholder text.
            viewHolder.deviceName.setText((deviceName != null && deviceName.length() > 0) ? deviceName : getString(R.string.unknown_device));
            viewHolder.deviceAddress.setText(device.getAddress());

            return view;
        }
    }

    /**
     * View holder for device list item.
     */
    private static class ViewHolder {
        /** Device name. */
        public TextView deviceName;
        /** Device address. */
        public TextView deviceAddress;
    }
}
