/*
 * Drives the second-generation screens over a link connected through the full-view screen. Each
 * key is tapped and the frame it writes is compared with written(). Popups are picked to change
 * the camera or point used by later frames, and empty step fields must be refused. Navigation is
 * checked through the next started activity. Two further tests cover the gate that drops a second
 * write within 200 ms, and the first-generation remote, which scans for the bound address.
 */
package com.hj720.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.hj720.helper.benz.SetActivity;
import com.hj720.helper.benz.newCarmodelActivity;
import com.hj720.helper.common.SharedPreHelper;
import com.hj720.helper.onegen.RemoteActivity;
import com.hj720.helper.portal.MainActivity;
import com.hj720.helper.twogen.AdvanceActivity;
import com.hj720.helper.twogen.ContrlTriangleActivity;
import com.hj720.helper.twogen.DriveRecordActivity;
import com.hj720.helper.twogen.FullViewActivity;
import com.hj720.helper.twogen.HandMoveActivity;
import com.hj720.helper.twogen.NewHandMoveActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 6 to 11 and 22: the second-generation screens and the first-generation remote.
 */
public class SecondGenerationTest extends BleTest {

    /**
     * Reaches NewHandMoveActivity from the advance screen through the install key, checking the
     * frame that key writes before following.
     */
    private NewHandMoveActivity newHandMove() throws Exception {
        AdvanceActivity advance = advance();
        click(advance, R.id.installButton);
        assertEquals("68 02 D2 0C B4 1F", written());
        return follow(advance, NewHandMoveActivity.class);
    }

    /**
     * Waits out the 200 ms write gate left by the previous write, so the tap is not dropped.
     */
    private static void tapAfterGate(Activity activity, int id) {
        idle(200);
        click(activity, id);
    }

    @Test
    public void fullViewKeysSendTheirCodesAndDriveRecordOpensItsScreen() throws Exception {
        FullViewActivity fullView = connectedFullView();
        // The first key after connecting is written without any wait.
        click(fullView, R.id.innerMenuText);
        assertEquals("68 02 D2 1B A3 1F", written());

        tapAfterGate(fullView, R.id.driveRecordButton);
        assertEquals("68 02 D2 0B B3 1F", written());
        follow(fullView, DriveRecordActivity.class);
        // Opening the drive-record screen finishes the full-view screen.
        assertTrue(fullView.isFinishing());
    }

    @Test
    public void fullViewWithNoDeviceScansForTheBoundAddress() {
        // The bound address is stored before the screen opens and no device extra is passed, so
        // the screen has to find the device by scanning.
        SharedPreHelper.getInstance().putValue("bindMacAddress", MAC);
        FullViewActivity fullView = open(FullViewActivity.class);
        // The screen itself turned Bluetooth on; the test never called enable.
        assertTrue(adapter.isEnabled());
        broadcastState(BluetoothAdapter.STATE_ON);

        BluetoothDevice device = device(MAC, "720_G2");
        advertise(device);
        accept(device);
        assertEquals("已连接", text(fullView, R.id.connectStateText));

        // After an off-and-on cycle, the same advertisement makes a second gatt, so the screen
        // scans and connects again.
        broadcastState(BluetoothAdapter.STATE_OFF);
        broadcastState(BluetoothAdapter.STATE_ON);
        advertise(device);
        assertEquals("the next scan connects again", 2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void unbindingClearsTheBindingAndReturnsToTheStart() throws Exception {
        // bindType starts at 2 so that its reset to 0 is visible.
        SharedPreHelper.getInstance().putValue("bindType", 2);
        FullViewActivity fullView = connectedFullView();
        click(fullView, R.id.unlockImage);
        assertEquals("确定解绑设备？", alert());
        confirm();

        assertEquals(0, SharedPreHelper.getInstance().getValue("bindType", -1));
        assertEquals("", SharedPreHelper.getInstance().getValue("bindMacAddress", "x"));
        assertTrue(follow(fullView, MainActivity.class).getIntent().getBooleanExtra("isQuitHome", false));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void driveRecordKeysSendTheirCodesAndFullViewReturns() throws Exception {
        FullViewActivity fullView = connectedFullView();
        click(fullView, R.id.driveRecordButton);
        DriveRecordActivity driveRecord = follow(fullView, DriveRecordActivity.class);

        // Every key here waits out the gate, because the full-view key that opened this screen
        // wrote a frame just before.
        tapAfterGate(driveRecord, R.id.okImage);
        assertEquals("68 02 D2 17 AF 1F", written());
        tapAfterGate(driveRecord, R.id.quitButton);
        assertEquals("68 02 D2 18 A0 1F", written());
        tapAfterGate(driveRecord, R.id.fullViewButton);
        assertEquals("68 02 D2 19 A1 1F", written());
        // The full-view key writes its frame and then opens the full-view screen.
        follow(driveRecord, FullViewActivity.class);
    }

    @Test
    public void driveRecordUnbindClearsTheBindingAndReturnsToTheStart() throws Exception {
        FullViewActivity fullView = connectedFullView();
        click(fullView, R.id.driveRecordButton);
        DriveRecordActivity driveRecord = follow(fullView, DriveRecordActivity.class);

        click(driveRecord, R.id.unlockImage);
        // Confirming the unbind alert clears the bound address, returns to the start screen with
        // isQuitHome set and closes the gatt, as on full view.
        confirm();
        assertEquals("", SharedPreHelper.getInstance().getValue("bindMacAddress", "x"));
        assertTrue(follow(driveRecord, MainActivity.class).getIntent().getBooleanExtra("isQuitHome", false));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void advanceKeysSendTheirCodesAndOpenTheSettings() throws Exception {
        AdvanceActivity advance = advance();
        click(advance, R.id.correctButton);
        assertEquals("68 02 D2 71 C9 1F", written());

        click(advance, R.id.set_button);
        follow(advance, SetActivity.class);
        click(advance, R.id.setmodel);
        follow(advance, newCarmodelActivity.class);
        // The close key finishes the advance screen without any next screen being followed here.
        click(advance, R.id.closeText);
        assertTrue(advance.isFinishing());
    }

    @Test
    public void newHandMoveUpSendsTheDefaultMoveAndTheStepLabelFollowsTheField() throws Exception {
        NewHandMoveActivity newHandMove = newHandMove();
        // Up uses the default step, which the label shows as 5.
        tapAfterGate(newHandMove, R.id.upImage);
        assertEquals("68 03 74 52 05 48 1F", written());
        assertEquals("5", text(newHandMove, R.id.centerUnit));
        // The right key needs no wait after the up frame, because enter idles 200 ms before
        // tapping.
        refused(newHandMove, R.id.editUnit, "", R.id.rightImage);
    }

    @Test
    public void newHandMovePopupsSetTheBoxAndCameraBitsOfLaterMoves() throws Exception {
        NewHandMoveActivity newHandMove = newHandMove();
        // The gate left by the install key's write has to pass before the camera pick writes.
        idle(200);
        click(newHandMove, R.id.cameraButton);
        pick(R.id.rightButton);
        assertEquals("68 03 74 0C 00 13 1F", written());
        assertEquals("右摄像头", text(newHandMove, R.id.cameraText));
        // pick already idled 200 ms, so the next keys need no extra wait.
        click(newHandMove, R.id.redsquareButton);
        pick(R.id.squ_right_Button);
        // The point popup's choice is checked only through its label.
        assertEquals("右边红框", text(newHandMove, R.id.pointText));

        // setText alone sets the step; the down key then writes, and the label takes the field's
        // value.
        setText(newHandMove, R.id.editUnit, "12");
        click(newHandMove, R.id.downImage);
        assertEquals("68 03 74 AE 0C BD 1F", written());
        assertEquals("12", text(newHandMove, R.id.centerUnit));
    }

    @Test
    public void newHandMoveSaveAllShowsTheSaveDialogForTwoSeconds() throws Exception {
        NewHandMoveActivity newHandMove = newHandMove();
        // The save dialog is a static field on NewHandMoveActivity, so the saves on the other
        // screens are checked against the same dialog.
        tapAfterGate(newHandMove, R.id.allsaveButton);
        assertEquals("68 02 75 0F 10 1F", written());
        assertTrue(NewHandMoveActivity.dia.isShowing());
        // 2000 ms of looper time is enough to close it.
        idle(2000);
        assertFalse(NewHandMoveActivity.dia.isShowing());
    }

    @Test
    public void newHandMoveOpensItsSiblingScreensAndClosesToAdvance() throws Exception {
        NewHandMoveActivity newHandMove = newHandMove();
        click(newHandMove, R.id.triButton);
        follow(newHandMove, ContrlTriangleActivity.class);
        click(newHandMove, R.id.closeText);
        follow(newHandMove, AdvanceActivity.class);
        assertTrue(newHandMove.isFinishing());

        // An instance opened directly, with no link, still opens HandMoveActivity from its size
        // key.
        NewHandMoveActivity other = open(NewHandMoveActivity.class);
        click(other, R.id.sizeButton);
        follow(other, HandMoveActivity.class);
    }

    @Test
    public void handMoveUpSendsTheDefaultMoveAndItsPopupsChangeLaterFrames() throws Exception {
        NewHandMoveActivity newHandMove = newHandMove();
        click(newHandMove, R.id.sizeButton);
        HandMoveActivity handMove = follow(newHandMove, HandMoveActivity.class);

        click(handMove, R.id.upImage);
        assertEquals("68 03 76 52 05 4A 1F", written());
        // The camera pick writes right after the up frame, so the camera key waits out the gate.
        tapAfterGate(handMove, R.id.cameraButton);
        pick(R.id.behindButton);
        assertEquals("68 03 76 04 00 19 1F", written());
        click(handMove, R.id.redsquareButton);
        pick(R.id.squ_second_Button);
        assertEquals("右下顶点", text(handMove, R.id.pointText));
        // The left key follows a pick, which already idled 200 ms.
        click(handMove, R.id.leftImage);
        assertEquals("68 03 76 95 05 8D 1F", written());
        refused(handMove, R.id.editUnit, "", R.id.downImage);

        // Saving here writes the same frame as NewHandMoveActivity's save-all and shows the same
        // static dialog.
        tapAfterGate(handMove, R.id.saveButton);
        assertEquals("68 02 75 0F 10 1F", written());
        assertTrue(NewHandMoveActivity.dia.isShowing());
        click(handMove, R.id.positionButton);
        follow(handMove, NewHandMoveActivity.class);
    }

    @Test
    public void triangleUpSendsTheDefaultMoveAndItsPopupsChangeLaterFrames() throws Exception {
        NewHandMoveActivity newHandMove = newHandMove();
        click(newHandMove, R.id.triButton);
        ContrlTriangleActivity triangle = follow(newHandMove, ContrlTriangleActivity.class);

        click(triangle, R.id.upImage);
        assertEquals("68 04 72 06 05 05 18 1F", written());
        // As on the move screen, the camera key waits out the gate left by the up frame.
        tapAfterGate(triangle, R.id.cameraButton);
        pick(R.id.leftButton);
        assertEquals("68 04 72 10 00 00 0E 1F", written());
        click(triangle, R.id.triangleeButton);
        pick(R.id.tri_six_Button);
        assertEquals("右顶点3", text(triangle, R.id.pointText));
        click(triangle, R.id.downImage);
        assertEquals("68 04 72 12 82 05 8B 1F", written());
        refused(triangle, R.id.editUnit, "", R.id.leftImage);
    }

    @Test
    public void triangleSavesSendTheirCodesWithTheSaveDialog() throws Exception {
        NewHandMoveActivity newHandMove = newHandMove();
        click(newHandMove, R.id.triButton);
        ContrlTriangleActivity triangle = follow(newHandMove, ContrlTriangleActivity.class);

        // saveCurrent goes straight after following, while saveAll waits out the gate left by
        // saveCurrent.
        click(triangle, R.id.saveCurrentButton);
        assertEquals("68 02 73 03 1A 1F", written());
        assertTrue(NewHandMoveActivity.dia.isShowing());
        tapAfterGate(triangle, R.id.saveAllButton);
        assertEquals("68 02 73 10 09 1F", written());
    }

    @Test
    public void aSecondWriteWithin200MsIsDropped() {
        FullViewActivity fullView = connectedFullView();
        // Low speed is written at once; high speed in the same instant is dropped, so the
        // low-speed frame is still the last one written.
        click(fullView, R.id.lowSpeedImage);
        click(fullView, R.id.highSpeedImage);
        assertEquals("68 02 D2 06 BE 1F", written());
        // At 199 ms the gate still holds. The dropped tap does not restart it: one more
        // millisecond, 200 ms after the low-speed write, lets the next tap through.
        idle(199);
        click(fullView, R.id.highSpeedImage);
        assertEquals("68 02 D2 06 BE 1F", written());
        idle(1);
        click(fullView, R.id.highSpeedImage);
        assertEquals("68 02 D2 08 B0 1F", written());
    }

    @Test
    public void remoteScansForTheBoundAddressConnectsAndItsKeysReachTheConnector() {
        // The remote screen is given Bluetooth on and a stored bound address, and it is opened
        // with an explicit intent carrying no device.
        SharedPreHelper.getInstance().putValue("bindMacAddress", MAC);
        adapter.enable();
        RemoteActivity remote = open(RemoteActivity.class, new Intent(app, RemoteActivity.class));
        assertEquals("正在扫描设备...", text(remote, R.id.connectStateText));

        BluetoothDevice device = device(MAC, "BLE_Remote");
        advertise(device);
        // An advertisement from the bound address moves the screen from scanning to connecting.
        assertEquals("正在连接设备...", text(remote, R.id.connectStateText));
        // The device offers no service: the screen's service UUID is hidden and cannot be parsed.
        accept(device, false);
        idle(2000);
        assertEquals("the scan's end leaves the connecting dialog", "正在连接设备...", alert());

        // Connected, so the write gets past the link check to the hidden UUIDs.
        click(remote, R.id.powerImage);
        // The failure ends in a toast rather than the reconnect alert, and no bytes reach the
        // gatt.
        assertEquals("命令发送失败，请稍后或检查设备重新打开应用", ShadowToast.getTextOfLatestToast());
        assertEquals("正在连接设备...", alert());
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
    }
}
