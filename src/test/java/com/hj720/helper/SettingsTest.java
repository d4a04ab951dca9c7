/*
 * Drives the settings screens under Robolectric through the BleTest helpers. Each test reaches a
 * screen by clicking through from the advanced screen, types into fields, presses buttons and
 * compares the frame last written to the device, as spaced hex, with the expected bytes. In the
 * command frames expected here, the second byte counts the bytes up to the check byte, and the
 * check byte is the XOR of every byte before it: 68^02^C3^16 gives BF. Replies are fed in with
 * reply, and idle moves the clock, so the three-second reply wait and the two-second save dialog
 * are checked to the millisecond.
 */
package com.hj720.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.hj720.helper.benz.CarTypeActivity;
import com.hj720.helper.benz.CarmodelActivity;
import com.hj720.helper.benz.CorrectActivity;
import com.hj720.helper.benz.SetActivity;
import com.hj720.helper.benz.SetTileActivity;
import com.hj720.helper.benz.ShadowActivity;
import com.hj720.helper.benz.ViewActivity;
import com.hj720.helper.benz.newCarmodelActivity;
import com.hj720.helper.common.SharedPreHelper;
import com.hj720.helper.twogen.AdvanceActivity;
import com.hj720.helper.twogen.NewHandMoveActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;

/**
 * Jobs 12 to 19: the settings screens, reached from the advanced screen.
 */
public class SettingsTest extends BleTest {

    /**
     * The toast the tile and shadow screens raise when no reply has come three seconds after a
     * get. It is compared verbatim, so it must match the screens' text exactly.
     */
    private static final String NO_REPLY = "获取数据失败，通信断开,请重试...";

    /**
     * Reaches the set screen as a user does, through the advanced screen's set button, and returns
     * the screen started from there.
     */
    private SetActivity set() throws Exception {
        AdvanceActivity advance = advance();
        click(advance, R.id.set_button);
        return follow(advance, SetActivity.class);
    }

    private SetTileActivity setTile() throws Exception {
        // The tile screen works with the address stored as bindMacAddress, so that address is
        // stored before the screen opens. The device is then advertised and accepted, so a link
        // exists before any tile button is pressed.
        SharedPreHelper.getInstance().putValue("bindMacAddress", MAC);
        SetActivity set = set();
        click(set, R.id.jump);
        SetTileActivity setTile = follow(set, SetTileActivity.class);
        BluetoothDevice device = device(MAC, "720_G2");
        advertise(device);
        accept(device);
        return setTile;
    }

    private newCarmodelActivity newCarmodel() throws Exception {
        AdvanceActivity advance = advance();
        click(advance, R.id.setmodel);
        return follow(advance, newCarmodelActivity.class);
    }

    /**
     * The save dialog is a static field of NewHandMoveActivity that the saving screens share. It
     * must be showing right after a save and closed once two seconds have passed.
     */
    private static void saveDialogClosesAfterTwoSeconds() {
        assertTrue(NewHandMoveActivity.dia.isShowing());
        idle(2000);
        assertFalse(NewHandMoveActivity.dia.isShowing());
    }

    @Test
    public void setSavesEncodeTheirFieldAsHighAndLowBytes() throws Exception {
        SetActivity set = set();
        enter(set, R.id.input_car_chang, "300", R.id.saveText1);
        // 300 is 0x012C, sent high byte first after the field byte 01.
        assertEquals("68 04 C3 01 01 2C 83 1F", written());
        // An empty field is refused.
        refused(set, R.id.input_car_chang, "", R.id.saveText1);
    }

    @Test
    public void setSavesSendZeroAndOneOrTwoHexDigitsWithAZeroHighByte() throws Exception {
        SetActivity set = set();
        enter(set, R.id.input_car_width, "0", R.id.saveText2);
        // 0 goes out as 00 00 and 100 as 00 64, so a value under 256 still takes two bytes, with a
        // zero high byte.
        assertEquals("68 04 C3 02 00 00 AD 1F", written());
        enter(set, R.id.input_car_hou, "100", R.id.saveText5);
        assertEquals("68 04 C3 04 00 64 CF 1F", written());
    }

    @Test
    public void setQueriesClearTheirFieldAndNextAndSaveSendTheirFrames() throws Exception {
        SetActivity set = set();
        enter(set, R.id.input_car_qian, "900", R.id.car_qian);
        // A query sends only its code, 16 here, whatever was typed, and then empties the field.
        assertEquals("68 02 C3 16 BF 1F", written());
        assertEquals("", text(set, R.id.input_car_qian));

        enter(set, R.id.input_car, "", R.id.next);
        assertEquals("68 01 C1 A8 1F", written());
        enter(set, R.id.input_car, "", R.id.saveButton);
        assertEquals("68 01 C2 AB 1F", written());
        saveDialogClosesAfterTwoSeconds();
    }

    @Test
    public void setOpensItsNeighbours() throws Exception {
        SetActivity set = set();
        click(set, R.id.check);
        follow(set, CorrectActivity.class);
        click(set, R.id.jump);
        follow(set, SetTileActivity.class);
        click(set, R.id.carText);
        follow(set, ShadowActivity.class);
        click(set, R.id.viewText);
        follow(set, ViewActivity.class);
        click(set, R.id.changText);
        // The set tab on the set screen opens nothing and only raises a toast.
        assertEquals("已是当前页面", ShadowToast.getTextOfLatestToast());
        click(set, R.id.closeText);
        follow(set, AdvanceActivity.class);
        assertTrue(set.isFinishing());
    }

    @Test
    public void setTileConnectsToTheBoundDeviceAndSendsSignAndMagnitude() throws Exception {
        SetTileActivity setTile = setTile();
        // Two GATT clients exist for the device by the end of setTile, and the first write after
        // connecting is the standard descriptor value that turns notifications on.
        assertEquals(2, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
        assertEquals("notification is switched on in the device", "01 00", written());

        enter(setTile, R.id.input_qian, "-1.25", R.id.setqian);
        // -1.25 becomes field 00, sign byte 80 for a negative value, and magnitude 0x7D = 125
        // hundredths.
        assertEquals("68 05 C3 0E 00 80 7D 5D 1F", written());
        idle(200);
        click(setTile, R.id.qian);
        // Pressing qian resends the same value with 10 in place of 00 in the first data byte.
        assertEquals("68 05 C3 0E 10 80 7D 4D 1F", written());
        enter(setTile, R.id.input_you, "0.29", R.id.setyou);
        // 0.29 becomes field 03, sign 00 and 0x1D = 29 hundredths.
        assertEquals("68 05 C3 0E 03 00 1D BE 1F", written());
        idle(200);
        click(setTile, R.id.savetile);
        assertEquals("68 02 C3 0F A6 1F", written());
        saveDialogClosesAfterTwoSeconds();
        refused(setTile, R.id.input_zuo, "", R.id.setzuo);
        click(setTile, R.id.closeText);
        follow(setTile, SetActivity.class);
    }

    @Test
    public void setTileGetAllFillsTheFieldsFromTheReplyThreeSecondsLater() throws Exception {
        SetTileActivity setTile = setTile();
        click(setTile, R.id.getalltile);
        // Get-all asks with 04 in its last data byte.
        assertEquals("68 04 C3 80 01 04 2A 1F", written());
        reply("68 0C C3 80 04 00 7D 80 19 00 00 80 64 00 1F");

        // The fields stay empty until exactly 3000 ms after the reply: empty at 2999 ms, filled
        // one millisecond later.
        idle(2999);
        assertEquals("", text(setTile, R.id.input_qian));
        idle(1);
        // Each side is a sign byte and a hundredths byte in the reply: 00 7D gives 1.25, 80 19
        // gives -0.25, 00 00 gives 0.0 and 80 64 gives -1.0.
        assertEquals("1.25", text(setTile, R.id.input_qian));
        assertEquals("-0.25", text(setTile, R.id.houtext));
        assertEquals("0.0", text(setTile, R.id.input_zuo));
        assertEquals("-1.0", text(setTile, R.id.youtext));
    }

    @Test
    public void setTileGetOfOneSideFillsOnlyThatSideAndToastsWhenNoReplyCame() throws Exception {
        SetTileActivity setTile = setTile();
        click(setTile, R.id.gethou);
        // A single-side get asks with 01 where get-all used 04.
        assertEquals("68 04 C3 80 01 01 2F 1F", written());
        idle(3000);
        assertEquals(NO_REPLY, ShadowToast.getTextOfLatestToast());

        idle(1000);
        click(setTile, R.id.gethou);
        // Only the hou field is filled, from the second pair 00 19 = 0.25. The qian field stays
        // empty although the reply's first pair holds 00 7D.
        reply("68 0C C3 80 01 00 7D 00 19 00 00 00 00 00 1F");
        idle(3000);
        assertEquals("0.25", text(setTile, R.id.input_hou));
        assertEquals("", text(setTile, R.id.input_qian));
    }

    @Test
    public void correctSendsSignAndMagnitudeWithTheCheckOfTheWholeFrame() throws Exception {
        SetActivity set = set();
        click(set, R.id.check);
        CorrectActivity correct = follow(set, CorrectActivity.class);

        enter(correct, R.id.input_yqian, "-12", R.id.saveText2);
        // -12 becomes field 01, sign 80 and magnitude 0x0C. 200 becomes field 06, sign 00 and
        // 0xC8. The magnitude takes one byte, which is where the limit of 255 tested next comes
        // from.
        assertEquals("68 05 C3 10 01 80 0C 33 1F", written());
        enter(correct, R.id.input_xyou, "200", R.id.saveText7);
        assertEquals("68 05 C3 10 06 00 C8 70 1F", written());
        enter(correct, R.id.input_xqian, "", R.id.saveButton);
        assertEquals("68 02 C3 11 B8 1F", written());
        saveDialogClosesAfterTwoSeconds();
    }

    @Test
    public void correctRejectsMagnitudesOver255AndSendsNothing() throws Exception {
        SetActivity set = set();
        click(set, R.id.check);
        CorrectActivity correct = follow(set, CorrectActivity.class);
        String before = written();

        enter(correct, R.id.input_xqian, "300", R.id.saveText1);
        // OUT_OF_RANGE comes from BleTest.
        assertEquals(OUT_OF_RANGE, ShadowToast.getTextOfLatestToast());
        // Resetting the toast record makes the next assertion see the toast raised for -256, not
        // the one left over from 300.
        ShadowToast.reset();
        enter(correct, R.id.input_yyou, "-256", R.id.saveText8);
        assertEquals(OUT_OF_RANGE, ShadowToast.getTextOfLatestToast());
        // written still returns the frame captured before, so neither out-of-range entry sent
        // anything.
        assertEquals(before, written());
        refused(correct, R.id.input_xhou, "", R.id.saveText3);
    }

    @Test
    public void shadowShowsItsConnectingStateWhenBluetoothTurnsOn() throws Exception {
        ShadowActivity shadow = open(ShadowActivity.class);
        // Turning the adapter on and broadcasting STATE_ON is enough for a shadow screen opened on
        // its own to show its connecting text.
        adapter.enable();
        broadcastState(BluetoothAdapter.STATE_ON);
        assertEquals("正在连接设备...", text(shadow, R.id.connectStateText));
    }

    @Test
    public void shadowMovesAndSavesAndGetFillsModelAndScalingsFromTheReply() throws Exception {
        SetActivity set = set();
        click(set, R.id.carText);
        ShadowActivity shadow = follow(set, ShadowActivity.class);

        click(shadow, R.id.upImage);
        assertEquals("68 07 C3 06 00 05 85 01 01 2A 1F", written());
        enter(shadow, R.id.car_model, "0", R.id.getscaling);
        // Get sends the typed model, 0, after code 17. The reply bytes 03 07 08 fill the model, x
        // and y fields 3000 ms later.
        assertEquals("68 03 C3 17 00 BF 1F", written());
        reply("68 05 C3 17 03 07 08 A2 1F");
        idle(3000);
        assertEquals("3", text(shadow, R.id.car_model));
        assertEquals("7", text(shadow, R.id.x_car_size_scaling));
        assertEquals("8", text(shadow, R.id.y_car_size_scaling));

        enter(shadow, R.id.editUnit, "12", R.id.leftImage);
        // The move now carries model 03, unit 0x0C = 12 and the scalings 07 08 taken from the
        // reply.
        assertEquals("68 07 C3 06 03 8C 0C 07 08 26 1F", written());
        idle(1000);
        click(shadow, R.id.saveButton);
        assertEquals("68 02 C3 07 AE 1F", written());
        // A unit of 64 is refused, and so is a get with an empty model.
        refused(shadow, R.id.editUnit, "64", R.id.rightImage);
        refused(shadow, R.id.car_model, "", R.id.getscaling);
    }

    @Test
    public void shadowGetToastsWhenNoReplyCame() throws Exception {
        SetActivity set = set();
        click(set, R.id.carText);
        ShadowActivity shadow = follow(set, ShadowActivity.class);
        click(shadow, R.id.getscaling);
        idle(3000);
        assertEquals(NO_REPLY, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shadowTabsAndClose() throws Exception {
        ShadowActivity shadow = open(ShadowActivity.class);
        click(shadow, R.id.changText);
        follow(shadow, SetActivity.class);
        click(shadow, R.id.viewText);
        follow(shadow, ViewActivity.class);
        click(shadow, R.id.carText);
        assertEquals("已是当前页面", ShadowToast.getTextOfLatestToast());
        click(shadow, R.id.closeText);
        follow(shadow, AdvanceActivity.class);
    }

    @Test
    public void viewMovesThePickedPointAndSavesZoomAsIntegerAndHundredths() throws Exception {
        SetActivity set = set();
        click(set, R.id.viewText);
        ViewActivity view = follow(set, ViewActivity.class);

        click(view, R.id.upImage);
        // Picking the right point changes the first data byte from 00 to 08, while the rest of the
        // move stays 05 85.
        assertEquals("68 05 C3 08 00 05 85 26 1F", written());
        click(view, R.id.positionButton);
        pick(R.id.right_Button);
        click(view, R.id.upImage);
        assertEquals("68 05 C3 08 08 05 85 2E 1F", written());

        enter(view, R.id.scaling, "1.5", R.id.saveZoom);
        // 1.5 becomes integer byte 01 and hundredths 0x32 = 50.
        assertEquals("68 05 C3 0A 00 01 32 97 1F", written());
        saveDialogClosesAfterTwoSeconds();
        click(view, R.id.saveButton);
        assertEquals("68 02 C3 09 A0 1F", written());
        idle(200);
        click(view, R.id.savescaleButton);
        assertEquals("68 02 C3 0B A2 1F", written());
        refused(view, R.id.editUnit, "", R.id.downImage);
    }

    @Test
    public void viewZoomReadsTwoDecimalsAsHundredthsAndAWholeNumberWithAToast() throws Exception {
        SetActivity set = set();
        click(set, R.id.viewText);
        ViewActivity view = follow(set, ViewActivity.class);

        enter(view, R.id.scaling, "1.25", R.id.saveZoom);
        // 1.25 gives 01 19 (25 hundredths), and 2 gives 02 00. Only the whole number is followed
        // by the toast checked below.
        assertEquals("68 05 C3 0A 00 01 19 BC 1F", written());
        enter(view, R.id.scaling, "2", R.id.saveZoom);
        assertEquals("68 05 C3 0A 00 02 00 A6 1F", written());
        assertEquals("设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carmodelStepsAndScalingsSendTheirFrames() throws Exception {
        newCarmodelActivity newCarmodel = newCarmodel();
        click(newCarmodel, R.id.jump);
        CarmodelActivity carmodel = follow(newCarmodel, CarmodelActivity.class);

        click(carmodel, R.id.xadd);
        // After position is pressed, the same kind of move sends 08 where it sent 00, and C1
        // becomes 81.
        assertEquals("68 06 C3 0C 01 00 C1 F4 95 1F", written());
        click(carmodel, R.id.position);
        idle(200);
        click(carmodel, R.id.xdec);
        assertEquals("68 06 C3 0C 01 08 81 F4 DD 1F", written());

        enter(carmodel, R.id.x_car_size_scaling, "300.5", R.id.xtextView);
        // 300.5 becomes axis 04, with 08 still set from position, then 01 2C = 300 and 00 05. The
        // digit after the point goes out as 5, not 50.
        assertEquals("68 08 C3 0C 04 08 01 2C 00 05 8B 1F", written());
        // centerPosition puts that byte back to 00. 20.25 then gives 00 14 and 00 19.
        click(carmodel, R.id.centerPosition);
        enter(carmodel, R.id.y_car_size_scaling, "20.25", R.id.ytextView);
        assertEquals("68 08 C3 0C 05 00 00 14 00 19 A7 1F", written());
        enter(carmodel, R.id.z_car_size_scaling, "20", R.id.ztextView);
        // 20 and 20. send the same frame, with 00 00 after the point.
        assertEquals("68 08 C3 0C 06 00 00 14 00 00 BD 1F", written());
        enter(carmodel, R.id.z_car_size_scaling, "20.", R.id.ztextView);
        assertEquals("68 08 C3 0C 06 00 00 14 00 00 BD 1F", written());
        refused(carmodel, R.id.editUnit, "", R.id.ydec);
        idle(200);
        click(carmodel, R.id.save3dButton);
        assertEquals("68 02 C3 0D A4 1F", written());
    }

    @Test
    public void newCarmodelMovesWithScalingsClampedToOneToHundred() throws Exception {
        newCarmodelActivity newCarmodel = newCarmodel();
        click(newCarmodel, R.id.upImage);
        assertEquals("68 07 C3 06 01 00 85 01 01 2E 1F", written());

        // Scalings are clamped to 1 to 100: x 150 goes out as 0x64 = 100 and y 0 as 01, after
        // editView 2 as 02.
        setText(newCarmodel, R.id.editView, "2");
        setText(newCarmodel, R.id.x_car_size_scaling, "150");
        enter(newCarmodel, R.id.y_car_size_scaling, "0", R.id.rightImage);
        assertEquals("68 07 C3 06 02 C5 00 64 01 08 1F", written());
        idle(200);
        click(newCarmodel, R.id.save);
        assertEquals("68 02 C3 07 AE 1F", written());
        // A unit of 64 is refused here as on the shadow screen.
        refused(newCarmodel, R.id.editUnit, "64", R.id.leftImage);
        click(newCarmodel, R.id.closeText);
        follow(newCarmodel, AdvanceActivity.class);
    }

    @Test
    public void carTypeKeepsTheTypeTheDragEndsOnAndSaveOpensSet() throws Exception {
        CarTypeActivity carType = open(CarTypeActivity.class);
        WheelView wheel = (WheelView) carType.findViewById(R.id.cartype_view);
        // One wheel row is taken as 40 dp, turned into pixels with the display density.
        float row = 40 * carType.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        // Dragging from three rows down up to half a row moves the wheel two and a half rows and
        // ends on item 2.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 3 * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 0.5f * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 0.5f * row, 0));
        assertEquals(2, wheel.getCurrentItem());

        click(carType, R.id.save);
        follow(carType, SetActivity.class);
        // Saving toasts the chosen type as 3 for item 2.
        assertEquals("car_type型号3", ShadowToast.getTextOfLatestToast());
    }
}
