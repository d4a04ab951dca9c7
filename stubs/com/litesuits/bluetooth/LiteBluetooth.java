package com.litesuits.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.scan.PeriodScanCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the LiteBle library (com.litesuits.bluetooth), which no registry serves, written
 * from the app's calls. It does the real work through android.bluetooth: LE scans that end after
 * their period, and one GATT link whose events reach its connect callbacks and every callback
 * added with addGattCallback.
 */
public class LiteBluetooth {

    /** How long scanAndConnect looks for its device before it reports a failure. */
    private static final long CONNECT_SCAN_MILLIS = 10000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattCallback> gattCallbacks = new CopyOnWriteArrayList<BluetoothGattCallback>();
    private BluetoothGatt bluetoothGatt;
    private final List<LiteBleGattCallback> connectCallbacks = new CopyOnWriteArrayList<LiteBleGattCallback>();
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private PeriodScanCallback periodScanCallback;

    public LiteBluetooth(Context context) {
        this.context = context.getApplicationContext();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean enableBluetooth() {
        return getBluetoothAdapter().enable();
    }

    public boolean disableBluetooth() {
        return getBluetoothAdapter().disable();
    }

    /**
     * Hands each advertisement to the callback until its period ends; then the scan stops and
     * onScanTimeout runs on the main thread, also when stopScan ended the scan earlier.
     */
    public boolean startLeScan(final PeriodScanCallback callback) {
        periodScanCallback = callback;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getBluetoothAdapter().stopLeScan(callback);
                if (periodScanCallback == callback) {
                    periodScanCallback = null;
                }
                callback.onScanTimeout();
            }
        }, callback.getPeriodMillis());
        return getBluetoothAdapter().startLeScan(callback);
    }

    /** Stops the given scan, or with null the one in progress. */
    public void stopScan(BluetoothAdapter.LeScanCallback callback) {
        if (callback == null) {
            callback = periodScanCallback;
        }
        if (callback != null) {
            getBluetoothAdapter().stopLeScan(callback);
        }
    }

    /** Scans until the device with this address advertises, then connects to it. */
    public void scanAndConnect(final String mac, final boolean autoConnect, final LiteBleGattCallback callback) {
        startLeScan(new PeriodScanCallback(CONNECT_SCAN_MILLIS) {
            private boolean found;

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (!found && mac.equalsIgnoreCase(device.getAddress())) {
                    found = true;
                    stopScan(this);
                    connect(device, autoConnect, callback);
                }
            }

            @Override
            public void onScanTimeout() {
                if (!found) {
                    callback.onConnectFailure(new BleException("device " + mac + " not found"));
                }
            }
        });
    }

    /**
     * Closes any earlier link and connects to the device; the new GATT is kept for writes. The
     * callbacks still waiting on a link that was connecting hear the outcome of the new one.
     */
    public synchronized BluetoothGatt connect(BluetoothDevice device, boolean autoConnect, LiteBleGattCallback callback) {
        List<LiteBleGattCallback> waiting = new ArrayList<LiteBleGattCallback>();
        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            waiting.addAll(connectCallbacks);
        }
        closeBluetoothGatt();
        connectCallbacks.addAll(waiting);
        connectCallbacks.add(callback);
        connectionState = BluetoothProfile.STATE_CONNECTING;
        bluetoothGatt = device.connectGatt(context, autoConnect, coreGattCallback);
        return bluetoothGatt;
    }

    public boolean isConnectingOrConnected() {
        return connectionState != BluetoothProfile.STATE_DISCONNECTED;
    }

    /** The GATT of the link, or null while it is not connected. */
    public BluetoothGatt getConnectedGatt() {
        return connectionState == BluetoothProfile.STATE_CONNECTED ? bluetoothGatt : null;
    }

    public synchronized void closeBluetoothGatt() {
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        connectCallbacks.clear();
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void addGattCallback(BluetoothGattCallback callback) {
        gattCallbacks.add(callback);
    }

    public void removeGattCallback(BluetoothGattCallback callback) {
        gattCallbacks.remove(callback);
    }

    public LiteBleConnector newBleConnector() {
        return new LiteBleConnector(this);
    }

    /** The connect callbacks first, then every added callback. */
    private List<BluetoothGattCallback> callbacks() {
        List<BluetoothGattCallback> list = new ArrayList<BluetoothGattCallback>(connectCallbacks);
        list.addAll(gattCallbacks);
        return list;
    }

    private final BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != bluetoothGatt) {
                return; // a link closed before
            }
            boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            boolean wasConnecting = connectionState == BluetoothProfile.STATE_CONNECTING;
            connectionState = connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
            for (LiteBleGattCallback callback : connectCallbacks) {
                if (connected) {
                    callback.onConnectSuccess(gatt, status);
                } else if (wasConnecting) {
                    callback.onConnectFailure(new BleException("connect failed, status " + status));
                }
            }
            for (BluetoothGattCallback c : gattCallbacks) {
                c.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattCallback c : callbacks()) {
                c.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BluetoothGattCallback c : callbacks()) {
                c.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (BluetoothGattCallback c : callbacks()) {
                c.onCharacteristicChanged(gatt, characteristic);
            }
        }
    };
}
