/*
 * Stand-in for the MetaWear board API (a device): the service that hands out one board per
 * Bluetooth device. Boards are kept by MAC address, so a test can reach the app's board with
 * boardFor.
 */
package com.mbientlab.metawear.android;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mbientlab.metawear.MetaWearBoard;

import java.util.HashMap;
import java.util.Map;

public class BtleService extends Service {

    private static final Map<String, MetaWearBoard> boards = new HashMap<>();

    /**
     * The board handed out for the MAC address, or null while there is none.
     */
    public static synchronized MetaWearBoard boardFor(String macAddress) {
        // The MetaWear API's BtleService offers no such static lookup of boards.
        return boards.get(macAddress);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {

        /**
         * The same board for the same device until it is removed.
         */
        public MetaWearBoard getMetaWearBoard(BluetoothDevice device) {
            synchronized (BtleService.class) {
                MetaWearBoard board = boards.get(device.getAddress());
                if (board == null) {
                    board = new MetaWearBoard();
                    boards.put(device.getAddress(), board);
                }
                return board;
            }
        }

        public void removeMetaWearBoard(BluetoothDevice device) {
            synchronized (BtleService.class) {
                boards.remove(device.getAddress());
            }
        }
    }
}
