/*
 * Turns this screen into a Bluetooth LE remote for a single device, with a fixed MAC, write
 * service and characteristic. Each button click builds a six-byte frame around one key value and
 * writes it through the shared LiteBluetooth connection. A broadcast receiver watches the adapter
 * and starts a scan-and-connect when Bluetooth switches on. Connection loss and write failures
 * both end in a dialog that closes this screen and opens MainActivity. The gatt callback and the
 * receiver are registered in onCreate and released in onDestroy, so the two methods must stay
 * paired.
 */
package com.hj720.helper.twogen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hj720.helper.R;
import com.hj720.helper.common.GlobalCon;
import com.hj720.helper.common.LiteBleHelper;
import com.hj720.helper.common.SharedPreHelper;
import com.hj720.helper.onegen.MenuPopupWin;
import com.hj720.helper.portal.MainActivity;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.BleCharactCallback;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.utils.BluetoothUtil;

/**
 * Holds no connection of its own: every read and write goes through the LiteBluetooth instance
 * fetched in onCreate, and isSendingData throttles how often frames are written.
 */
public class DriveRecordActivity extends AppCompatActivity {
    private ImageView unlockImage;
    private ImageView topMenuImage;
    private ImageView powerImage, okImage;
    private ImageView upImage, rightImage, leftImage, downImage;
    private TextView rebootText, innerMenuText;
    private TextView connectStateText;
    private Button fullViewButton, quitButton;

    /**
     * Static, so it is shared by every instance of this activity and reassigned from LiteBleHelper
     * on each onCreate.
     */
    private static LiteBluetooth liteBluetooth;
    private BluetoothGattCallback gattCallback;
    /**
     * The connector in writeDataToCharacteristic looks up this service and characteristic pair. A
     * device without them cannot receive key frames, and the write reports failure.
     */
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    private ProgressDialog mProgressDlg;
    /**
     * The only address scanAndConnect looks for; the stored bindMacAddress is cleared on unbind
     * but is not read here.
     */
    private String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";
    private BluetoothDevice bleDevice;

    private boolean isGetBle;
    private Activity activity;
    /**
     * Set true when a write starts and cleared 200 ms later by resetSendState, whatever the
     * write's outcome.
     */
    private boolean isSendingData; //是否正在发送数据
    private boolean isJumpToFullView; //是否跳转到FullViewActivity


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_recorder);
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;
        // Registered before any connect attempt so the STATE_ON broadcast can trigger
        // scanAndConnect; unregistered in onDestroy.
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        setupViews();
        // initBle needs liteBluetooth set on the line above, because it adds its callback to that
        // instance.
        initBle();
        handleEvent();
    }


    private void setupViews() {
        unlockImage = findViewById(R.id.unlockImage);
        topMenuImage = findViewById(R.id.topMenuImage);

        powerImage = findViewById(R.id.powerImage);
        okImage = findViewById(R.id.okImage);

        upImage = findViewById(R.id.upImage);
        rightImage = findViewById(R.id.rightImage);
        leftImage = findViewById(R.id.leftImage);
        downImage = findViewById(R.id.downImage);

        rebootText = findViewById(R.id.rebootText);
        innerMenuText = findViewById(R.id.innerMenuText);
        connectStateText = findViewById(R.id.connectStateText);

        fullViewButton = findViewById(R.id.fullViewButton);
        quitButton = findViewById(R.id.quitButton);
    }

    private void initBle() {
        /**
         * 设备连接状态改变的回调
         */
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Only status 8 combined with STATE_DISCONNECTED counts as an unexpected drop.
                // Disconnects with other statuses, including the one caused by closeBluetoothGatt
                // on the back path, raise no dialog.
                if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) { //意外断线
                    runOnUiThread(new Runnable() { //liteBluetooth底层是拿子线程回调数据
                        @Override
                        public void run() {
                            showAlertAndClose();
                        }
                    });
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
            }
        };
        // The callback is added to the shared LiteBluetooth instance each time this activity is
        // created, and removed in onDestroy.
        liteBluetooth.addGattCallback(gattCallback);

    }

    private void handleEvent() {
        //解绑
        unlockImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity).setTitle("").setMessage("确定解绑设备？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unbinding resets the stored bind type to 0 and clears the stored
                                // MAC, then leaves through the back path, which closes the link.
                                SharedPreHelper.getInstance().putValue("bindType", GlobalCon.TYPE_GEN_DEF);
                                SharedPreHelper.getInstance().putValue("bindMacAddress", "");
                                onBackPressed();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });

        //菜单
        topMenuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuPopupWin.createPopupWin(activity, topMenuImage);
            }
        });

        //重启
        rebootText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(1));
            }
        });

        powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(26));
            }
        });

        //内置菜单
        innerMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(18));
            }
        });

        //OK
        okImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(23));
            }
        });

        //上
        upImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(19));
            }
        });

        //右
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(22));
            }
        });

        //下
        downImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(20));
            }
        });

        //左
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(21));
            }
        });

        //全屏
        fullViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The write is asynchronous and only queued here. This path finishes the activity
                // without closing the GATT link, unlike the back path, so the connection stays
                // open for FullViewActivity.
                writeDataToCharacteristic(combineByteData(25));

                Intent intent = new Intent();
                intent.setClass(DriveRecordActivity.this, FullViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        //退出
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(24));
            }
        });
    }


    /**
     * byteArray[3] 表示模拟点击的按键值
     */
    private byte[] combineByteData(int keyCode) {
        // Frame layout: bytes 0 to 2 and 5 are constant, byte 3 is the key value, and byte 4 is
        // derived from it.
        byte[] byteArray = new byte[6];
        byteArray[0] = 0x68;
        byteArray[1] = 0x02;
        byteArray[2] = (byte) 0xD2;
        // The cast keeps only the low eight bits. Every key value used here is below 128, so it
        // fits unchanged.
        byteArray[3] = (byte) keyCode;
        // Example for key value 23 (0x17): 0x17 XOR 0xB8 = 0xAF, so the frame is 68 02 D2 17 AF
        // 1F.
        byteArray[4] = (byte) (keyCode ^ 0xB8);
        byteArray[5] = 0x1F;
        return byteArray;
    }

    /**
     * 扫描并连接设备
     */
    private void scanAndConnect() {
        // The dialog's indeterminate flag is true and its cancelable argument is absent, so it
        // stays up until a success or failure callback dismisses it.
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        connectStateText.setText("正在连接设备...");
        // The false argument is passed through to LiteBluetooth unchanged. The callbacks below
        // come from the library's worker thread, which is why the UI updates are wrapped in
        // runOnUiThread.
        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC, false, new LiteBleGattCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // A connection alone is not reported to the user. The screen shows "已连接" only once
                // service discovery finishes, because writes need the service looked up in
                // writeDataToCharacteristic.
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothUtil.printServices(gatt);
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() { //liteBluetooth底层是拿子线程回调数据
                    @Override
                    public void run() {
                        connectStateText.setText("已连接");
                    }
                });
            }

            @Override
            public void onConnectFailure(BleException exception) {
                // A failed connect closes the screen through the same dialog as an unexpected
                // disconnect.
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() { //liteBluetooth底层是拿子线程回调数据
                    @Override
                    public void run() {
                        showAlertAndClose();
                        connectStateText.setText("未连接");
                    }
                });
            }
        });
    }

    /**
     * 提示失去连接并关闭页面
     */
    private void showAlertAndClose() {
        // Both connection-loss callbacks and write failures can arrive after the screen has
        // started closing. This guard stops a dialog from being built for an activity that is
        // already finishing.
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setTitle("").setMessage("未找到设备或失去连接，需要重新连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked again at click time, because the activity may have begun
                            // finishing while the dialog was open.
                            boolean isExcuteBack = activity != null & (!activity.isFinishing());
                            if (isExcuteBack) {
                                setResult(RESULT_OK);
                                activity.finish();

                                // MainActivity is started without flags here, unlike
                                // closeConnectAndJumpMain, which sets CLEAR_TOP and the isQuitHome
                                // extra.
                                Intent intent = new Intent();
                                intent.setClass(DriveRecordActivity.this, MainActivity.class);
                                startActivity(intent);
                            }
                        }
                    }).show();
        }
    }


    /**
     * 向写特征值写入一组数据
     */
    private void writeDataToCharacteristic(byte[] byte_hex) {
        // Clicks that arrive while the flag is set are dropped silently. Tapping twice within 200
        // ms therefore sends one frame, not two.
        if (!isSendingData) {
            isSendingData = true;
            LiteBleConnector connector = liteBluetooth.newBleConnector();
            // If the write gets no answer within one second, it is reported through onFailure,
            // which closes the screen.
            connector.setTimeOutMillis(1000);//1s
            // A new connector is created for each frame, so no connector state carries over
            // between writes.
            connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);

            connector.writeCharacteristic(byte_hex, new BleCharactCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {
                }

                @Override
                public void onFailure(BleException exception) {
                    showAlertAndClose();
                }
            });
            // Runs right after the write is queued, not from its callbacks. The lock is released
            // after 200 ms even if the write is still pending or has failed.
            resetSendState(200);
        }
    }

    /**
     * 延时重置发送指令的状态
     */
    private void resetSendState(final int delayTime) {
        // new Handler() binds to the calling thread's looper. Every caller here runs from a UI
        // click, so the reset runs on the main thread, where isSendingData is read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSendingData = false;
            }
        }, delayTime);
    }

    /**
     * 返回时关闭连接并进入主页
     */
    @Override
    public void onBackPressed() {
        // The link is closed and MainActivity started before the default back handling runs. This
        // is also how unbinding leaves the screen.
        closeConnectAndJumpMain();
        super.onBackPressed();
    }

    /**
     * 关闭连接并且跳转到主界面
     */
    private void closeConnectAndJumpMain() {
        try {
            // Close is skipped when nothing is connecting or connected. Any exception while
            // closing is only printed, so navigation to the main screen still happens.
            if (liteBluetooth.isConnectingOrConnected()) {
                liteBluetooth.closeBluetoothGatt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // CLEAR_TOP reuses an existing MainActivity in the task and removes the activities above
        // it. The isQuitHome extra is left for MainActivity to read.
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isQuitHome", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations from onCreate. Without removeGattCallback, the shared static
        // LiteBluetooth would keep calling into this destroyed activity.
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }

    /**
     * 打开蓝牙后立即连接设备
     */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only STATE_OFF and STATE_ON change anything. The transitional states and the ERROR
            // default fall through. A connect is attempted only when the adapter switches on while
            // this screen exists.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        connectStateText.setText("蓝牙关闭");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    // scanAndConnect shows a new progress dialog each time the adapter turns on,
                    // so repeated off/on cycles start repeated scans.
                    case BluetoothAdapter.STATE_ON:
                        connectStateText.setText("蓝牙打开");
                        scanAndConnect();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };


}
