/*
 * Checks that the device screens share one Bluetooth GATT link. A connection made on the full-view
 * screen carries writes from screens opened later. A failed write, a lost link, or a scan that
 * finds nothing raises the reconnect alert. Screens destroyed without finishing stop reacting to
 * adapter broadcasts and link loss. Each test plays the device through BleTest's advertise, accept
 * and broadcastState on Robolectric's Bluetooth shadows.
 */
package com.hj720.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.hj720.helper.benz.CarTypeActivity;
import com.hj720.helper.benz.CarmodelActivity;
import com.hj720.helper.benz.CorrectActivity;
import com.hj720.helper.benz.SetActivity;
import com.hj720.helper.benz.SetTileActivity;
import com.hj720.helper.benz.ShadowActivity;
import com.hj720.helper.benz.ViewActivity;
import com.hj720.helper.benz.newCarmodelActivity;
import com.hj720.helper.onegen.RemoteActivity;
import com.hj720.helper.portal.MainActivity;
import com.hj720.helper.twogen.AdvanceActivity;
import com.hj720.helper.twogen.ContrlTriangleActivity;
import com.hj720.helper.twogen.DriveRecordActivity;
import com.hj720.helper.twogen.FullViewActivity;
import com.hj720.helper.twogen.HandMoveActivity;
import com.hj720.helper.twogen.NewHandMoveActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The BLE link that every device screen shares (jobs 20 and 21), through the LiteBle stand-in.
 */
public class BleLinkTest extends BleTest {

    /**
     * The reconnect alert's message, matched exactly against the shown dialogs.
     */
    private static final String LOST = "未找到设备或失去连接，需要重新连接";

    @Test
    public void fullViewConnectsAndItsFrontViewKeyReachesTheDevice() {
        FullViewActivity fullView = connectedFullView();
        assertEquals("已连接", text(fullView, R.id.connectStateText));
        // The first write after connecting is 01 00, the Bluetooth value that turns on
        // notifications in a client characteristic configuration descriptor.
        assertEquals("notification is switched on in the device", "01 00", written());

        click(fullView, R.id.frontViewImage);
        assertEquals("68 02 D2 02 BA 1F", written());
        // A successful write leaves no reconnect alert showing.
        assertNull(alert());
    }

    @Test
    public void aFailedWriteShowsTheReconnectAlertWhoseButtonReturnsToTheStart() throws Exception {
        FullViewActivity fullView = connectedFullView();
        // A nonzero write result makes the following characteristic writes report failure.
        shadowOf(gatt).setWriteCharacteristicResult(1);

        click(fullView, R.id.powerImage);
        assertEquals(LOST, alert());
        confirm();
        // Confirming the alert opens the start screen and closes the shared gatt.
        follow(fullView, MainActivity.class);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aLostLinkShowsTheReconnectAlertOnTheOpenScreen() throws Exception {
        FullViewActivity fullView = connectedFullView();
        click(fullView, R.id.advanceButton);
        AdvanceActivity advance = follow(fullView, AdvanceActivity.class);

        // New state 0 reports a disconnection with no write involved.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(8, 0);
        assertEquals(LOST, alert());
        confirm();
        // The alert belongs to the advance screen, the one in front, and confirming it finishes
        // that screen.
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
        // There is still only one gatt on the device: the later screen writes over the existing
        // link instead of connecting again.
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

        // Each adapter change is followed by its broadcast, since the screens react to
        // ACTION_STATE_CHANGED.
        adapter.disable();
        broadcastState(BluetoothAdapter.STATE_OFF);
        adapter.enable();
        broadcastState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = device(MAC, "720_G2");
        advertise(device);
        // accept uses the device's newest gatt, so the write below goes over the link made after
        // Bluetooth came back.
        accept(device);
        // No alert, such as one raised while Bluetooth was off, may still be showing once the link
        // is back.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        click(shadow, R.id.upImage);
        assertEquals("68 07 C3 06 00 05 85 01 01 2A 1F", written());
    }

    @Test
    public void aScreenDestroyedWithoutFinishingHearsNeitherTheSwitchNorTheLink() {
        // Each screen runs its full lifecycle up to destroy without calling finish(), with
        // Bluetooth off before each start.
        for (Class<? extends Activity> type : Arrays.asList(FullViewActivity.class, DriveRecordActivity.class,
                AdvanceActivity.class, NewHandMoveActivity.class, HandMoveActivity.class, ContrlTriangleActivity.class,
                SetActivity.class, SetTileActivity.class, CorrectActivity.class, ShadowActivity.class,
                ViewActivity.class, CarmodelActivity.class, newCarmodelActivity.class, CarTypeActivity.class,
                RemoteActivity.class)) {
            adapter.disable();
            Robolectric.buildActivity(type).setup().pause().stop().destroy();
        }
        broadcastState(BluetoothAdapter.STATE_ON);
        // No scan callback means no destroyed screen acted on the STATE_ON broadcast.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        connectedFullView();
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(8, 0);
        // Only alerts with the reconnect message count, so other dialogs from the destroyed
        // screens do not skew the total.
        int alerts = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            alerts += LOST.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())) ? 1 : 0;
        }
        assertEquals("only the open full-view screen answers", 1, alerts);
    }

    @Test
    public void bluetoothTurningOnMakesDriveRecordScanForItsDeviceAndConnect() {
        DriveRecordActivity driveRecord = open(DriveRecordActivity.class);
        adapter.enable();
        broadcastState(BluetoothAdapter.STATE_ON);
        assertEquals("正在连接设备...", text(driveRecord, R.id.connectStateText));

        // The first advertisement comes from another address. accept then reads only the gatts of
        // the MAC device, so it throws if the app never connected there.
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

        // Ten seconds of main-looper time pass with nothing advertised, enough for the connection
        // attempt to end unconnected.
        idle(10000);
        assertEquals("未连接", text(driveRecord, R.id.connectStateText));
        assertEquals(LOST, alert());
    }

    @Test
    public void aWriteWithNoLinkFailsIntoTheAlert() {
        // Bluetooth is on but nothing was connected, and the advance screen is opened directly
        // rather than from full view.
        adapter.enable();
        AdvanceActivity advance = open(AdvanceActivity.class);
        click(advance, R.id.rebootText);
        assertEquals(LOST, alert());
    }
}
