package com.hj720.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hj720.helper.common.GlobalVar;
import com.hj720.helper.common.LiteBleHelper;
import com.hj720.helper.common.SharedPreHelper;
import com.hj720.helper.twogen.AdvanceActivity;
import com.hj720.helper.twogen.FullViewActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs the app in Robolectric, whose Bluetooth shadows play the camera box.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTest {

    static final UUID SERVICE = UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131");
    static final UUID WRITE = UUID.fromString("0003cdd1-0000-1000-8000-00805f9b0131");
    /** The address the device screens scan for. */
    static final String MAC = "BB:A0:50:0E:10:22";
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String OUT_OF_RANGE = "输入值超出范围,请重新输入";

    protected GlobalVar app;
    protected BluetoothAdapter adapter;
    /** The GATT the device last accepted, and its command characteristic. */
    protected BluetoothGatt gatt;
    protected BluetoothGattCharacteristic characteristic;

    @Before
    public void setUpBluetooth() throws Exception {
        // The app keeps these singletons across Robolectric's fresh applications.
        clearStatic(LiteBleHelper.class, "liteBluetooth");
        clearStatic(SharedPreHelper.class, "instanceNoParam");
        app = (GlobalVar) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = LiteBleHelper.getLiteBle().getBluetoothAdapter();
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected void broadcastState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
    }

    protected BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** Hands the device's advertisement to every scan in progress. */
    protected void advertise(BluetoothDevice device) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
        idle(0);
    }

    /** The device accepts the app's newest GATT: it connects and offers the command service. */
    protected void accept(BluetoothDevice device) {
        accept(device, true);
    }

    protected void accept(BluetoothDevice device, boolean withService) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        if (withService) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle(0);
    }

    /** The device notifies a reply on the command characteristic. */
    protected void reply(String hex) {
        characteristic.setValue(bytes(hex));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** Bluetooth on and the bound 720_G2 device connected through the full-view screen. */
    protected FullViewActivity connectedFullView() {
        adapter.enable();
        BluetoothDevice device = device(MAC, "720_G2");
        FullViewActivity activity = open(FullViewActivity.class,
                new Intent(app, FullViewActivity.class).putExtra("bleDevice", device));
        accept(device);
        return activity;
    }

    /** The advanced screen, opened from a connected full-view screen. */
    protected AdvanceActivity advance() throws Exception {
        FullViewActivity fullView = connectedFullView();
        click(fullView, R.id.advanceButton);
        return follow(fullView, AdvanceActivity.class);
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Opens the screen the activity started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to open, got " + next);
        }
        return open(type, next);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The message of the newest alert, or null when none is showing. */
    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the positive button of the newest alert. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle(0);
    }

    /** Types the text and taps the key, after the 200 ms send gate of the last write. */
    protected static void enter(Activity activity, int field, String text, int key) {
        setText(activity, field, text);
        idle(200);
        click(activity, key);
    }

    /** With the field holding text, the key only toasts that the input is out of range and sends nothing. */
    protected void refused(Activity activity, int field, String text, int key) {
        String before = written();
        enter(activity, field, text, key);
        assertEquals(OUT_OF_RANGE, ShadowToast.getTextOfLatestToast());
        assertEquals(before, written());
        ShadowToast.reset();
    }

    /** Taps the entry of the popup the screen showed last; it closes. */
    protected void pick(int id) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        idle(200);
        if (popup.isShowing()) {
            throw new AssertionError("the popup stayed open");
        }
    }

    /** Runs the main looper's tasks due within the next ms milliseconds. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The bytes the device received last, as hex. */
    protected String written() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        return bytes == null ? null : hex(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    static byte[] bytes(String hex) {
        String[] parts = hex.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
