/*
 * Lets the user switch Bluetooth on or off, scan five seconds for BLE devices, and bind a listed
 * device before opening the screen for its generation. initData builds the list adapter, takes the
 * shared LiteBluetooth and registers a receiver for adapter state changes. That receiver keeps the
 * switch and status texts in step with the adapter, while the switch and layout handlers only
 * request a change. A scan fills the list with named devices not already listed; tapping a known
 * device name stops scanning and, after confirmation, stores bindType and bindMacAddress, starts
 * the next activity and finishes this one.
 */
package com.hj720.helper.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hj720.helper.R;
import com.hj720.helper.common.ComUtil;
import com.hj720.helper.common.GlobalCon;
import com.hj720.helper.common.LiteBleHelper;
import com.hj720.helper.common.SharedPreHelper;
import com.hj720.helper.onegen.MenuPopupWin;
import com.hj720.helper.onegen.RemoteActivity;
import com.hj720.helper.twogen.FullViewActivity;
import com.hj720.helper.vendor.joanzapata.BaseAdapterHelper;
import com.hj720.helper.vendor.joanzapata.QuickAdapter;
import com.hj720.helper.vendor.switcher.SwitchView;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.scan.PeriodScanCallback;

public class MainActivity extends AppCompatActivity {

    private Activity activity;

    /** 顶部菜单 */
    private ImageView topMenuImage;

    /** 打开蓝牙布局 */
    private LinearLayout openBleLayout;
    /** 蓝牙开关 */
    private SwitchView bleSwitch;
    /** 开关状态 */
    private TextView openStateText;
    /** 遥控设备列表 */
    private ListView deviceListView;
    /**
     * Holds the devices found by the current scan; it is emptied when a new scan starts and when
     * Bluetooth turns off.
     */
    private QuickAdapter<BluetoothDevice> deviceAdapter;
    /** 蓝牙状态 */
    private TextView bleStateText;
    /** 搜索设备布局 */
    private LinearLayout searchBleLayout;

    /**
     * True from the tap that starts a scan until its timeout; while set, further taps on the
     * search area only show a toast.
     */
    private boolean isSearching;

    /** Ble操作 */
    private static LiteBluetooth liteBluetooth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // setupViews must run first, because initData and handleEvent use the views it looks up.
        setupViews();
        initData();
        handleEvent();
    }

    private void setupViews() {
        topMenuImage = findViewById(R.id.topMenuImage);
        openBleLayout = findViewById(R.id.openBleLayout);
        bleSwitch = findViewById(R.id.bleSwitch);
        openStateText = findViewById(R.id.openStateText);
        deviceListView = findViewById(R.id.deviceList);
        bleStateText = findViewById(R.id.bleStateText);
        searchBleLayout = findViewById(R.id.searchBleLayout);
    }

    private void initData() {
        // convert fills one device_item row for each BluetoothDevice the adapter holds.
        deviceAdapter = new QuickAdapter<BluetoothDevice>(this, R.layout.device_item) {
            @Override
            protected void convert(BaseAdapterHelper helper, BluetoothDevice bleDevice) {
                String deviceName = bleDevice.getName();
                // Only the text shown in the row changes; the device keeps the name it advertises,
                // so the click handler checks both BLE_Remote and 720_G1.
                if (deviceName.equals("BLE_Remote")) {
                    // 一代设备显示为720_G1
                    deviceName = "720_G1";
                }
                helper.setText(R.id.deviceNameText, deviceName);
            }
        };
        deviceListView.setAdapter(deviceAdapter);
        // Used by the listeners and dialogs below to refer to this screen.
        activity = this;
        isSearching = false;
        // The shared instance from LiteBleHelper; it is kept in a static field, so every
        // MainActivity uses the same object.
        liteBluetooth = LiteBleHelper.getLiteBle();
        // Registered before Bluetooth is enabled below, so the STATE_TURNING_ON and STATE_ON
        // broadcasts caused by that request reach this screen; onDestroy unregisters it.
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // 蓝牙未打开时，isQuitHome为true则不自动打开蓝牙
        if (liteBluetooth.getBluetoothAdapter().isEnabled()) {
            setBleOpenState(true);
        } else {
            setBleOpenState(false);
            // A missing extra counts as false, so a plain launch requests Bluetooth on; the
            // request only starts it, and the receiver turns the switch on once STATE_ON arrives.
            boolean isQuitHome = getIntent().getBooleanExtra("isQuitHome", false);
            if (!isQuitHome) {
                liteBluetooth.enableBluetooth();
            }
        }
    }

    /** 事件处理 */
    private void handleEvent() {

        topMenuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuPopupWin.createPopupWin(activity, topMenuImage);
            }
        });

        // 列表点击监听事件
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice bleDevice = deviceAdapter.getItem(position);
                if (bleDevice != null) {
                    // Generation one devices match BLE_Remote or 720_G1 and generation two devices
                    // match 720_G2; any other name does nothing on tap. Scanning is stopped before
                    // the bind dialog opens.
                    if (bleDevice.getName().equals("BLE_Remote") || bleDevice.getName().equals("720_G1")) {
                        liteBluetooth.stopScan(null);
                        jumpRemote(bleDevice);
                    }
                    if (bleDevice.getName().equals("720_G2")) {
                        liteBluetooth.stopScan(null);
                        jumpFullView(bleDevice);
                    }
                }
            }
        });

        // 开关按钮监听事件
        bleSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View view) {
                liteBluetooth.enableBluetooth();
            }

            @Override
            public void toggleToOff(View view) {
                liteBluetooth.disableBluetooth();
            }
        });

        openBleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSwitchEvent();
            }
        });

        searchBleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap during a scan is refused, so two scans never run at once and the
                // list is not emptied mid-scan.
                if (isSearching) {
                    ComUtil.showToast("正在搜索设备...");
                } else {
                    // Scanning needs the adapter on; otherwise a dialog points the user to the
                    // switch.
                    if (!liteBluetooth.getBluetoothAdapter().isEnabled()) {
                        ComUtil.showConfirmDialog(activity, "请点击左侧开关打开蓝牙!");
                    } else {
                        isSearching = true;
                        // Emptied so the list shows only devices seen by this scan; the
                        // highlighted background and status text stay until searchFinish resets
                        // them.
                        deviceAdapter.clear();
                        searchBleLayout.setBackgroundColor(getResources().getColor(R.color.buttonSelectorColor));
                        bleStateText.setText("搜索设备...");
                        scanDevicesPeriod();
                    }
                }
            }
        });
    }

    // 跳转一代界面
    private void jumpRemote(final BluetoothDevice bleDevice) {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("是否绑定设备？")
                .setPositiveButton("绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both values are committed before the next screen starts.
                        SharedPreHelper.getInstance().putValue("bindType", GlobalCon.TYPE_GEN_ONE);
                        SharedPreHelper.getInstance().putValue("bindMacAddress", bleDevice.getAddress());
                        Intent intent = new Intent(activity, RemoteActivity.class);
                        intent.putExtra("bleDevice", bleDevice);
                        startActivity(intent);
                        // Finished after starting the next screen, so Back from there does not
                        // return to this list.
                        activity.finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    // 跳转二代界面
    private void jumpFullView(final BluetoothDevice bleDevice) {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("是否绑定设备？")
                .setPositiveButton("绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same path as generation one, but stores TYPE_GEN_TWO and opens
                        // FullViewActivity; both keys are committed before it starts.
                        SharedPreHelper.getInstance().putValue("bindType", GlobalCon.TYPE_GEN_TWO);
                        SharedPreHelper.getInstance().putValue("bindMacAddress", bleDevice.getAddress());
                        Intent intent = new Intent(activity, FullViewActivity.class);
                        intent.putExtra("bleDevice", bleDevice);
                        startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    // 开关事件处理
    private void handleSwitchEvent(){
        // Acts on what the switch shows, not on the adapter: shown on requests off, shown off
        // requests on; the receiver then updates the display.
        if (bleSwitch.isOpened()) {
            liteBluetooth.disableBluetooth();
        } else {
            liteBluetooth.enableBluetooth();
        }
    }

    // 设置蓝牙打开状态
    private void setBleOpenState(boolean isOpen){
        // Called only from initData and the state receiver, so the switch and both texts follow
        // the adapter's actual on or off state.
        if (isOpen) {
            bleSwitch.toggleSwitch(true);
            openStateText.setText("蓝牙打开");
            openStateText.setTextColor(getResources().getColor(R.color.goldColor));
            bleStateText.setText("蓝牙打开");
        } else {
            bleSwitch.toggleSwitch(false);
            openStateText.setText("蓝牙关闭");
            openStateText.setTextColor(getResources().getColor(R.color.grayColor));
            bleStateText.setText("蓝牙关闭");
        }
    }

    // 搜索设备（5秒）
    private void scanDevicesPeriod() {
        // PeriodScanCallback is given 5000 ms, so onScanTimeout fires after five seconds and calls
        // searchFinish, which clears isSearching.
        liteBluetooth.startLeScan(new PeriodScanCallback(5000) {
            @Override
            public void onScanTimeout() {
                searchFinish();
            }

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // One device is reported many times during a scan, so a linear check by MAC
                // address drops any already listed; e.g. a third report of a listed address
                // returns here without adding.
                for (int i = 0; i < deviceAdapter.getCount(); i++) {
                    if (deviceAdapter.getItem(i).getAddress().equals(device.getAddress())) {
                        return;
                    }
                }
                // Devices with a null or empty name are skipped, so every listed device has a name
                // for the row text and the click checks.
                if (device.getName() == null || device.getName().length() == 0) {
                    return;
                }
                deviceAdapter.add(device);
            }
        });
    }

    // 搜索结束
    private void searchFinish(){
        // Clearing the flag here is what lets the next tap start a new scan.
        isSearching = false;
        searchBleLayout.setBackgroundColor(getResources().getColor(R.color.transColor));
        bleStateText.setText("搜索结束");
    }

    /** 蓝牙状态变化广播接收器 */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields BluetoothAdapter.ERROR, which matches no case and changes
                // nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: //蓝牙已经关闭
                        setBleOpenState(false);
                        // Turning off empties the found list, since those devices need a new scan
                        // once Bluetooth is back on.
                        if (deviceAdapter != null) {
                            deviceAdapter.clear();
                        }
                        break;
                    // The two transitional states only update the status text and show a toast;
                    // the switch keeps its last position until STATE_ON or STATE_OFF arrives.
                    case BluetoothAdapter.STATE_TURNING_ON: //蓝牙正在开启
                        ComUtil.showToast("蓝牙正在打开...");
                        bleStateText.setText("蓝牙正在打开...");
                        break;
                    case BluetoothAdapter.STATE_ON: //蓝牙完成开启
                        setBleOpenState(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF: //蓝牙正在关闭
                        ComUtil.showToast("蓝牙正在关闭...");
                        bleStateText.setText("蓝牙正在关闭...");
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registration in initData, so the receiver does not outlive this screen.
        unregisterReceiver(stateChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing at once; only the positive button finishes
        // the activity, while the negative one just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage("确认关闭？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
