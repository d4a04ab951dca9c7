package com.litesuits.bluetooth.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.exception.BleException;

import java.util.UUID;

/**
 * Stand-in for the LiteBle library, which no registry serves: writes one characteristic over the
 * connected GATT of a LiteBluetooth and reports the result once, later, on the main thread.
 */
public class LiteBleConnector {

    private final LiteBluetooth liteBluetooth;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int timeOutMillis = 10000;
    private String serviceUUID;
    private String characteristicUUID;
    private String descriptorUUID;

    public LiteBleConnector(LiteBluetooth liteBluetooth) {
        this.liteBluetooth = liteBluetooth;
    }

    public LiteBleConnector setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    /** A null descriptor names none. */
    public LiteBleConnector withUUIDString(String serviceUUID, String characteristicUUID, String descriptorUUID) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.descriptorUUID = descriptorUUID;
        return this;
    }

    public void writeCharacteristic(byte[] data, BleCharactCallback callback) {
        BluetoothGatt gatt = liteBluetooth.getConnectedGatt();
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUUID));
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(UUID.fromString(characteristicUUID));
        PendingWrite write = new PendingWrite(characteristic, callback);
        if (gatt == null) {
            write.finish(new BleException("no connected GATT"));
        } else if (characteristic == null) {
            write.finish(new BleException("characteristic " + characteristicUUID + " not found"));
        } else {
            liteBluetooth.addGattCallback(write);
            handler.postDelayed(write, timeOutMillis);
            characteristic.setValue(data);
            if (!gatt.writeCharacteristic(characteristic)) {
                write.finish(new BleException("write not started"));
            }
        }
    }

    /** Waits for the write's answer; run() is its timeout. */
    private class PendingWrite extends BluetoothGattCallback implements Runnable {
        private final BluetoothGattCharacteristic characteristic;
        private final BleCharactCallback callback;
        private boolean done;

        PendingWrite(BluetoothGattCharacteristic characteristic, BleCharactCallback callback) {
            this.characteristic = characteristic;
            this.callback = callback;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
            if (written.getUuid().equals(characteristic.getUuid())) {
                finish(status == BluetoothGatt.GATT_SUCCESS ? null : new BleException("write failed, status " + status));
            }
        }

        @Override
        public void run() {
            finish(new BleException("no answer within " + timeOutMillis + " ms"));
        }

        synchronized void finish(final BleException exception) {
            if (done) {
                return;
            }
            done = true;
            liteBluetooth.removeGattCallback(this);
            handler.removeCallbacks(this);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (exception == null) {
                        callback.onSuccess(characteristic);
                    } else {
                        callback.onFailure(exception);
                    }
                }
            });
        }
    }
}
