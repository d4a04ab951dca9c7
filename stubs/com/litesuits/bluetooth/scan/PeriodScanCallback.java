package com.litesuits.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;

/**
 * Stand-in for the LiteBle library, which no registry serves: an LE scan callback whose scan
 * LiteBluetooth.startLeScan ends after periodMillis, then calling onScanTimeout on the main thread.
 */
public abstract class PeriodScanCallback implements BluetoothAdapter.LeScanCallback {

    private final long periodMillis;

    public PeriodScanCallback(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    public long getPeriodMillis() {
        return periodMillis;
    }

    public abstract void onScanTimeout();
}
