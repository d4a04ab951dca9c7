package com.litesuits.bluetooth.conn;

import android.bluetooth.BluetoothGattCharacteristic;

import com.litesuits.bluetooth.exception.BleException;

/**
 * Stand-in for the LiteBle library, which no registry serves: the result of one
 * LiteBleConnector.writeCharacteristic, given once on the main thread.
 */
public abstract class BleCharactCallback {

    public abstract void onSuccess(BluetoothGattCharacteristic characteristic);

    public abstract void onFailure(BleException exception);
}
