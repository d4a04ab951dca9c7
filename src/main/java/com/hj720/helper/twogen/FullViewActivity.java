/*
 * Drives a paired BLE device from one screen of image buttons, each sending a 6-byte command
 * frame. onCreate registers a Bluetooth on/off receiver, then either enables the adapter or scans
 * and connects. When the adapter comes on, the receiver restarts the scan. A successful connection
 * discovers services and turns on notifications for the command characteristic. Clicks go through
 * writeDataToCharacteristic, which lets one write through per 200 ms. Connection loss, a failed
 * connect or a failed write all end in showAlertAndClose. Leaving the screen closes the GATT link
 * and returns to MainActivity.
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
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj720.helper.R;
import com.hj720.helper.common.ComUtil;
import com.hj720.helper.common.GlobalCon;
import com.hj720.helper.common.GlobalVar;
import com.hj720.helper.common.LiteBleHelper;
import com.hj720.helper.common.SharedPreHelper;
import com.hj720.helper.onegen.MenuPopupWin;
import com.hj720.helper.portal.MainActivity;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.BleCharactCallback;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.scan.PeriodScanCallback;

import java.util.UUID;

public class FullViewActivity extends AppCompatActivity {

    /**
     * Command-sending controls, bound in setupViews and given listeners in handleEvent, which must
     * run in that order.
     */
    private Button driveRecordButton, advanceButton;
    private ImageView unlockImage, topMenuImage, powerImage,
            doubleSplashImage, frontViewImage, turnRightImage, turnLeftImage,
            backViewImage, midSpeedImage, highSpeedImage, lowSpeedImage, reverseImage;
    private TextView rebootText, innerMenuText, connectStateText;

    private Activity activity;
    GlobalVar app;
    private BluetoothDevice bleDevice;
    /**
     * Static and shared through LiteBleHelper, so callbacks added to it outlive this activity
     * unless onDestroy removes them.
     */
    private static LiteBluetooth liteBluetooth;
    /**
     * Kept so onDestroy can remove the exact instance that initBle registered on the shared
     * LiteBluetooth.
     */
    private BluetoothGattCallback gattCallback;
    /**
     * Reassigned by scanAndConnect and connectBle, so each dismiss() only affects the most
     * recently shown dialog.
     */
    private ProgressDialog mProgressDlg;
    /**
     * Service and characteristic that connectBle searches for and that writeDataToCharacteristic
     * targets; commands are written to UUID_CHAR_WRITE.
     */
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    /**
     * isJumpToDrv is cleared by resetJumpState; isGetBle stops a scan from connecting twice;
     * isSendingData throttles writes.
     */
    private boolean isJumpToDrv, isGetBle, isSendingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_view);

        app = (GlobalVar) getApplication();
        bleDevice = getIntent().getParcelableExtra("bleDevice");
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;

        // Registered before initBle so the STATE_ON broadcast after enableBluetooth() is not
        // missed; that broadcast is what starts scanning in that case.
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        setupViews();
        initBle();
        handleEvent();
    }

    private void setupViews() {
        driveRecordButton = findViewById(R.id.driveRecordButton);
        advanceButton = findViewById(R.id.advanceButton);
        unlockImage = findViewById(R.id.unlockImage);
        topMenuImage = findViewById(R.id.topMenuImage);
        rebootText = findViewById(R.id.rebootText);
        powerImage = findViewById(R.id.powerImage);
        innerMenuText = findViewById(R.id.innerMenuText);
        doubleSplashImage = findViewById(R.id.doubleSplashImage);
        frontViewImage = findViewById(R.id.frontViewImage);
        turnRightImage = findViewById(R.id.turnRightImage);
        turnLeftImage = findViewById(R.id.turnLeftImage);
        backViewImage = findViewById(R.id.backViewImage);
        midSpeedImage = findViewById(R.id.midSpeedImage);
        highSpeedImage = findViewById(R.id.highSpeedImage);
        lowSpeedImage = findViewById(R.id.lowSpeedImage);
        reverseImage = findViewById(R.id.reverseImage);
        connectStateText = findViewById(R.id.connectStateText);
    }

    private void initBle() {
        // When the adapter is off, nothing connects here; the receiver calls scanAndConnect once
        // it reports STATE_ON, even if a device came in the intent.
        if (!liteBluetooth.getBluetoothAdapter().isEnabled()) {
            liteBluetooth.enableBluetooth();
        } else {
            // With no device in the intent, the stored bound MAC address is found by scanning;
            // otherwise the given device is connected directly.
            if (bleDevice == null) {
                scanAndConnect();
            } else {
                connectBle();
            }
        }
        // This listener on the shared instance only watches for link loss; commands are sent
        // through LiteBleConnector, not here.
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // status 8: connection timed out / link lost
                if (status == 8 && newState == BluetoothGatt.STATE_DISCONNECTED) {
                    runOnUiThread(new Runnable() {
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
        });
    }

    private void handleEvent() {
        unlockImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirm, the stored bind type is reset and the bound MAC cleared, so the next
                // scan cannot match the old device. onBackPressed then closes the link and returns
                // to MainActivity.
                new AlertDialog.Builder(activity).setTitle("")
                        .setMessage("确定解绑设备？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreHelper.getInstance().putValue("bindType", GlobalCon.TYPE_GEN_DEF);
                                SharedPreHelper.getInstance().putValue("bindMacAddress", "");
                                onBackPressed();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

        topMenuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuPopupWin.createPopupWin(activity, topMenuImage);
            }
        });

        rebootText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each control sends a fixed button code through combineByteData: 1 to 11 for
                // these, 26 for power and 27 for the inner menu.
                writeDataToCharacteristic(combineByteData(1));
            }
        });

        frontViewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(2));
            }
        });

        backViewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(3));
            }
        });

        turnLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(4));
            }
        });
        turnRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(5));
            }
        });

        lowSpeedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(6));
            }
        });
        midSpeedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(7));
            }
        });
        highSpeedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(8));
            }
        });

        reverseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(9));
            }
        });
        doubleSplashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(10));
            }
        });

        driveRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The write is only queued before this activity finishes; FLAG_ACTIVITY_CLEAR_TOP
                // drops any DriveRecordActivity above an existing instance instead of stacking a
                // new one.
                writeDataToCharacteristic(combineByteData(11));

                Intent intent = new Intent();
                intent.setClass(FullViewActivity.this, DriveRecordActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(26));
            }
        });

        innerMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(27));
            }
        });

        advanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens AdvanceActivity without finishing, so the BLE link stays open and back
                // returns here.
                Intent intent = new Intent();
                intent.setClass(FullViewActivity.this, AdvanceActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * After 1000 ms, if isJumpToDrv is still set, it clears the flag, dismisses the progress
     * dialog and shows a communication error toast. Whatever reset the flag first cancels this.
     */
    private void resetJumpState() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isJumpToDrv) {
                    isJumpToDrv = false;
                    if (mProgressDlg != null) {
                        mProgressDlg.dismiss();
                    }
                    ComUtil.showToast("通信错误，请重试！");
                }
            }
        }, 1000);
    }

    /**
     * The typed text is compared with a fixed string. A match opens AdvanceActivity, otherwise a
     * toast is shown; Cancel only closes the dialog.
     */
    private void showInputAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入密码");

        final EditText input = new EditText(this);
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (input.getText().toString().equals("vtech")) {
                    Intent intent = new Intent(FullViewActivity.this, AdvanceActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(activity, "密码错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Builds the frame 0x68, 0x02, 0xD2, code, check, 0x1F, where check is the code XORed with
     * 0xB8. For code 1 the check is 0xB9; for code 26 (0x1A) it is 0xA2, giving 68 02 D2 1A A2 1F.
     * Codes above 255 would be cut to their low byte.
     */
    private byte[] combineByteData(int btnCode) {
        byte checkByte = (byte) (btnCode ^ 0xB8);
        byte[] sendData = {0x68, 0x02, (byte) 0xD2, (byte) btnCode, checkByte, 0x1F};
        return sendData;
    }

    private void scanAndConnect() {
        // Reset so a new scan, for example after Bluetooth is turned back on, can connect again.
        isGetBle = false;
        mProgressDlg = ProgressDialog.show(this, "", "正在扫描设备...", true);
        final String bindMacAddress = SharedPreHelper.getInstance().getValue("bindMacAddress", "");
        // The argument sets the scan period in milliseconds. If the bound device is not seen in
        // that time, the timeout callback does nothing.
        liteBluetooth.startLeScan(new PeriodScanCallback(2000) {
            @Override
            public void onScanTimeout() {

            }

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The scanning dialog closes on the first result from any device, whether it
                // matches or not.
                mProgressDlg.dismiss();
                // The isGetBle check runs before it is set, so only the first advertisement from
                // the bound address starts connectBle. Later results are ignored even though
                // scanning continues.
                if (device.getName() != null && !isGetBle && device.getAddress().equals(bindMacAddress)) {
                    isGetBle = true;
                    bleDevice = device;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectBle();
                        }
                    });
                }
            }
        });
    }

    private void connectBle() {
        // Overwrites mProgressDlg; the scan dialog was already dismissed in onLeScan, so only this
        // one is still showing.
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        connectStateText.setText("正在连接设备...");
        liteBluetooth.connect(bleDevice, false, new LiteBleGattCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // Services must be discovered before onServicesDiscovered can look up the command
                // characteristic.
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (gatt != null) {
                    for (BluetoothGattService service : gatt.getServices()) {
                        if (service.getUuid().equals(UUID.fromString(UUID_SERVICE))) {
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                if (characteristic.getUuid().equals(UUID.fromString(UUID_CHAR_WRITE))) {
                                    // Notification is enabled on the same characteristic that
                                    // commands are written to, locally and in the device's
                                    // client configuration descriptor.
                                    gatt.setCharacteristicNotification(characteristic, true);//开启设备通知
                                    // 0x2902 is the standard Client Characteristic Configuration
                                    // descriptor. Writing ENABLE_NOTIFICATION_VALUE to it tells
                                    // the device to send notifications, and
                                    // setCharacteristicNotification alone does not.
                                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    if (descriptor != null) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);
                                    }

                                }
                            }
                        }
                    }
                }
                // Runs whether or not the service or characteristic was found, so "connected" only
                // means discovery finished.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectStateText.setText("已连接");
                        mProgressDlg.dismiss();
                    }
                });
            }

            @Override
            public void onConnectFailure(BleException exception) {
                // Called here outside runOnUiThread, unlike the dismiss in onServicesDiscovered.
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertAndClose();
                        connectStateText.setText("未连接");
                    }
                });
            }
        });
    }

    private void showAlertAndClose() {
        // A dialog cannot be attached to a finishing activity, so nothing is shown once the
        // activity is closing, for example after a failure that follows a back press.
        if (activity != null && !activity.isFinishing()) {
            connectStateText.setText("未连接");
            new AlertDialog.Builder(activity).setTitle("")
                    .setMessage("未找到设备或失去连接，需要重新连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity != null & !activity.isFinishing()) {
                                onBackPressed();
                            }
                        }
                    })
                    .show();
        }
    }

    private void writeDataToCharacteristic(byte[] sendByte) {
        // Clicks within 200 ms of an accepted write are dropped without a message; for example, a
        // second tap 100 ms after the first sends nothing.
        if (!isSendingData) {
            isSendingData = true;
            // Each write uses a new connector with a 1000 ms timeout, addressed by the service and
            // characteristic UUID strings. It relies on the GATT connection already held by
            // liteBluetooth.
            LiteBleConnector connector = liteBluetooth.newBleConnector();
            connector.setTimeOutMillis(1000);
            connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
            try {
                connector.writeCharacteristic(sendByte, new BleCharactCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {

                    }

                    @Override
                    public void onFailure(BleException exception) {
                        // A failed or timed-out write is treated as a lost link and leads to the
                        // same close-and-return alert.
                        showAlertAndClose();
                    }
                });
            } catch (Exception e) {
                // An exception thrown while starting the write only shows a toast. The link stays
                // up, and the throttle is still released below.
                Toast.makeText(activity, "命令发送失败，请稍后或检查设备重新打开应用", Toast.LENGTH_SHORT).show();
            }
            // Called after the try/catch so the throttle clears even when the write threw. Without
            // this, every later command would be dropped.
            resetSendState(200);
        }
    }

    private void resetSendState(int delayTime) {
        // The Handler is created on the calling thread; the callers here run on the UI thread, so
        // the flag is cleared there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSendingData = false;
            }
        }, delayTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child activity that returns RESULT_OK makes this screen close the link and return to
        // MainActivity.
        if (resultCode == RESULT_OK) {
            closeConnectAndJumpMain();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the link and starts MainActivity before the default back handling, which only
        // finishes this already-finishing activity.
        closeConnectAndJumpMain();
        super.onBackPressed();
    }

    private void closeConnectAndJumpMain() {
        try {
            // Closing is skipped when nothing is connecting or connected, and exceptions are only
            // logged so navigation still happens.
            if (liteBluetooth.isConnectingOrConnected()) {
                liteBluetooth.closeBluetoothGatt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(activity, MainActivity.class);
        // isQuitHome tells MainActivity that the device screen was left; what it does with it is
        // decided there.
        intent.putExtra("isQuitHome", true);
        startActivity(intent);
        finish();
    }

    /**
     * Updates the status text on adapter changes. Only STATE_ON does more: it restarts scanning by
     * the stored MAC address, even if a device was passed in. Other states are ignored.
     */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        connectStateText.setText("蓝牙关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        connectStateText.setText("蓝牙打开");
                        scanAndConnect();
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Undoes both registrations from onCreate and initBle. Without this, the receiver would
        // leak, and the static LiteBluetooth would keep calling into a destroyed activity.
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }
}
