package com.hj720.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.hj720.helper.benz.SetActivity;
import com.hj720.helper.benz.ShadowActivity;
import com.hj720.helper.portal.MainActivity;
import com.hj720.helper.twogen.AdvanceActivity;
import com.hj720.helper.twogen.DriveRecordActivity;
import com.hj720.helper.twogen.FullViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The BLE link that every device screen shares (jobs 20 and 21), through the LiteBle stand-in.
 */
public class BleLinkTest extends BleTest {

    private static final String LOST = "未找到设备或失去连接，需要重新连接";

    @Test
    public void fullViewConnectsAndItsFrontViewKeyReachesTheDevice() {
        FullViewActivity fullView = connectedFullView();
        assertEquals("已连接", text(fullView, R.id.connectStateText));

        click(fullView, R.id.frontViewImage);
        assertEquals("68 02 D2 02 BA 1F", written());
        assertNull(alert());
    }

    @Test
    public void aFailedWriteShowsTheReconnectAlertWhoseButtonReturnsToTheStart() throws Exception {
        FullViewActivity fullView = connectedFullView();
        shadowOf(gatt).setWriteCharacteristicResult(1);

        click(fullView, R.id.powerImage);
        assertEquals(LOST, alert());
        confirm();
        follow(fullView, MainActivity.class);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aLostLinkShowsTheReconnectAlertOnTheOpenScreen() throws Exception {
        FullViewActivity fullView = connectedFullView();
        click(fullView, R.id.advanceButton);
        AdvanceActivity advance = follow(fullView, AdvanceActivity.class);

        shadowOf(gatt.getDevice()).simulateGattConnectionChange(8, 0);
        assertEquals(LOST, alert());
        confirm();
        assertTrue(advance.isFinishing());
        follow(advance, MainActivity.class);
    }

    @Test
    public void aScreenOpenedLaterWritesOverTheSameLink() throws Exception {
        FullViewActivity fullView = connectedFullView();
        click(fullView, R.id.advanceButton);
        AdvanceActivity advance = follow(fullView, AdvanceActivity.class);

        click(advance, R.id.upImage);
        assertEquals("68 02 D2 0E B6 1F", written());
        assertEquals(1, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void afterBluetoothTurnsOffAndOnEveryOpenScreenHearsTheOneLinkThatConnects() throws Exception {
        FullViewActivity fullView = connectedFullView();
        click(fullView, R.id.advanceButton);
        AdvanceActivity advance = follow(fullView, AdvanceActivity.class);
        click(advance, R.id.set_button);
        SetActivity set = follow(advance, SetActivity.class);
        click(set, R.id.carText);
        ShadowActivity shadow = follow(set, ShadowActivity.class);

        adapter.disable();
        broadcastState(BluetoothAdapter.STATE_OFF);
        adapter.enable();
        broadcastState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = device(MAC, "720_G2");
        advertise(device);
        accept(device);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        click(shadow, R.id.upImage);
        assertEquals("68 07 C3 06 00 05 85 01 01 2A 1F", written());
    }

    @Test
    public void bluetoothTurningOnMakesDriveRecordScanForItsDeviceAndConnect() {
        DriveRecordActivity driveRecord = open(DriveRecordActivity.class);
        adapter.enable();
        broadcastState(BluetoothAdapter.STATE_ON);
        assertEquals("正在连接设备...", text(driveRecord, R.id.connectStateText));

        advertise(device("11:22:33:44:55:66", "720_G2"));
        BluetoothDevice device = device(MAC, "720_G2");
        advertise(device);
        accept(device);
        assertEquals("已连接", text(driveRecord, R.id.connectStateText));
        click(driveRecord, R.id.okImage);
        assertEquals("68 02 D2 17 AF 1F", written());
    }

    @Test
    public void aDeviceThatNeverAdvertisesEndsInTheReconnectAlert() {
        DriveRecordActivity driveRecord = open(DriveRecordActivity.class);
        adapter.enable();
        broadcastState(BluetoothAdapter.STATE_ON);

        idle(10000);
        assertEquals("未连接", text(driveRecord, R.id.connectStateText));
        assertEquals(LOST, alert());
    }

    @Test
    public void aWriteWithNoLinkFailsIntoTheAlert() {
        adapter.enable();
        AdvanceActivity advance = open(AdvanceActivity.class);
        click(advance, R.id.rebootText);
        assertEquals(LOST, alert());
    }
}
