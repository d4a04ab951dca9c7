/*
 * Checks the start screen under Robolectric: the Bluetooth switch and the broadcasts that update
 * its labels, the timed device search and its list, binding a found device, the back prompt and
 * the top menu. Most tests open MainActivity through openMain, which keeps it in main so that list
 * and row can read its device list. alert and confirm read and accept the dialog a step raises. A
 * bind is stored in the devin_vteck preferences, and the device type chosen there decides which
 * screen opens next.
 */
package com.hj720.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hj720.helper.onegen.RemoteActivity;
import com.hj720.helper.portal.MainActivity;
import com.hj720.helper.twogen.FullViewActivity;
import com.hj720.helper.vendor.switcher.SwitchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1 to 5: the start screen.
 */
public class StartScreenTest extends BleTest {

    /**
     * Set by openMain; list and row read it, so openMain must run first in any test that uses
     * them.
     */
    private MainActivity main;

    private MainActivity openMain() {
        // isQuitHome keeps the screen from turning Bluetooth on by itself.
        main = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("isQuitHome", true));
        return main;
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.deviceList);
    }

    /**
     * Has the adapter build the row at that position afresh, with no view to reuse, and returns
     * its device name text.
     */
    private String row(int position) {
        return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(R.id.deviceNameText)).getText().toString();
    }

    @Test
    public void switchAndRowTurnBluetoothOnAndOffAndTheBroadcastUpdatesTheScreen() {
        openMain();
        SwitchView bleSwitch = (SwitchView) main.findViewById(R.id.bleSwitch);
        // The screen starts with the adapter off.
        assertEquals("蓝牙关闭", text(main, R.id.openStateText));

        // Clicking the row turns the adapter on, but the labels and the switch change only when
        // the state broadcasts follow.
        main.findViewById(R.id.openBleLayout).performClick();
        assertTrue(adapter.isEnabled());
        broadcastState(BluetoothAdapter.STATE_TURNING_ON);
        assertEquals("蓝牙正在打开...", ShadowToast.getTextOfLatestToast());
        broadcastState(BluetoothAdapter.STATE_ON);
        assertTrue(bleSwitch.isOpened());
        assertEquals("蓝牙打开", text(main, R.id.openStateText));
        assertEquals("蓝牙打开", text(main, R.id.bleStateText));

        // The switch turns the adapter off, and again the labels wait for the broadcasts.
        bleSwitch.performClick();
        assertFalse(adapter.isEnabled());
        broadcastState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals("蓝牙正在关闭...", ShadowToast.getTextOfLatestToast());
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertFalse(bleSwitch.isOpened());
        assertEquals("蓝牙关闭", text(main, R.id.bleStateText));
    }

    @Test
    public void startingWithBluetoothOffTurnsItOn() {
        // Without isQuitHome the screen enables Bluetooth as it opens.
        open(MainActivity.class);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void searchListsEachNamedDeviceOnceAndEndsAfterFiveSeconds() {
        openMain();
        main.findViewById(R.id.searchBleLayout).performClick();
        // With the adapter off, search only raises an alert, which is dismissed before the adapter
        // is enabled.
        assertEquals("请点击左侧开关打开蓝牙!", alert());
        confirm();

        adapter.enable();
        main.findViewById(R.id.searchBleLayout).performClick();
        assertEquals("搜索设备...", text(main, R.id.bleStateText));
        // The same address advertised twice is listed once and the unnamed device not at all,
        // which leaves two rows. The BLE_Remote device shows as 720_G1.
        advertise(device("11:22:33:44:55:01", "BLE_Remote"));
        advertise(device("11:22:33:44:55:01", "BLE_Remote"));
        advertise(device("11:22:33:44:55:02", null));
        advertise(device("11:22:33:44:55:03", "720_G2"));
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("720_G1", row(0));
        assertEquals("720_G2", row(1));

        // A second search while one is running only raises a toast.
        main.findViewById(R.id.searchBleLayout).performClick();
        assertEquals("正在搜索设备...", ShadowToast.getTextOfLatestToast());

        // Five seconds on the search ends: the label changes and no LE scan callback is left
        // registered.
        idle(5000);
        assertEquals("搜索结束", text(main, R.id.bleStateText));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /**
     * Picking the only listed row stops the scan before the bind question appears, and confirm
     * accepts it.
     */
    private void searchAndBind(BluetoothDevice device) {
        adapter.enable();
        openMain();
        main.findViewById(R.id.searchBleLayout).performClick();
        advertise(device);
        shadowOf(list()).performItemClick(0);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals("是否绑定设备？", alert());
        confirm();
    }

    @Test
    public void bindingA720G2StoresItAndOpensTheFullViewScreen() throws Exception {
        BluetoothDevice device = device("11:22:33:44:55:66", "720_G2");
        searchAndBind(device);

        // A 720_G2 is stored as bindType 2, with its address.
        SharedPreferences prefs = app.getSharedPreferences("devin_vteck", 0);
        assertEquals(2, prefs.getInt("bindType", 0));
        assertEquals("11:22:33:44:55:66", prefs.getString("bindMacAddress", ""));
        // The full view screen receives the bound device as its bleDevice extra, and the start
        // screen finishes.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FullViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(device, next.getParcelableExtra("bleDevice"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void bindingABleRemoteStoresTypeOneAndOpensTheRemoteScreen() {
        searchAndBind(device("11:22:33:44:55:77", "BLE_Remote"));

        // A BLE_Remote is stored as bindType 1 and opens the remote screen instead.
        assertEquals(1, app.getSharedPreferences("devin_vteck", 0).getInt("bindType", 0));
        assertEquals(RemoteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeClosing() {
        openMain();
        // Back only asks; the screen finishes once the question is confirmed.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("确认关闭？", alert());
        confirm();
        assertTrue(main.isFinishing());
    }

    @Test
    public void topMenuShowsTheAppNameAndVersion() {
        openMain();
        main.findViewById(R.id.topMenuImage).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertNotNull(menu);
        assertTrue(menu.isShowing());

        // Clicking the menu's content closes it and shows the app name and version in an alert.
        menu.getContentView().performClick();
        assertFalse(menu.isShowing());
        assertEquals("720助手 1.0", alert());
    }
}
