package com.litesuits.bluetooth.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

/**
 * Stand-in for the LiteBle library, which no registry serves: logs the services a GATT found.
 */
public class BluetoothUtil {

    private static final String TAG = "BluetoothUtil";

    public static void printServices(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            Log.i(TAG, "service: " + service.getUuid());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.i(TAG, "  characteristic: " + characteristic.getUuid());
            }
        }
    }
}
