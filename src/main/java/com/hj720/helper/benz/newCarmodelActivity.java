/*
 * Android screen that sends fixed-format byte frames to one Bluetooth LE device through a single
 * write characteristic. A broadcast receiver watches the Bluetooth adapter, and each time the
 * adapter turns on it scans for and connects to the configured address. The four arrow images
 * check the edit fields and turn their values into a model byte, a direction-coded unit byte and
 * two clamped scaling values. These are packed into an 11-byte frame with an XOR checksum and
 * written through writeDataToCharacteristic, which drops writes that arrive within 200 ms of the
 * last one. A connection timeout, a failed connect or a failed write shows a dialog that closes
 * this screen and opens MainActivity.
 */
package com.hj720.helper.benz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj720.helper.R;
import com.hj720.helper.common.ComUtil;
import com.hj720.helper.common.GlobalVar;
import com.hj720.helper.common.LiteBleHelper;
import com.hj720.helper.portal.MainActivity;
import com.hj720.helper.twogen.AdvanceActivity;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.BleCharactCallback;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.utils.BluetoothUtil;

public class newCarmodelActivity extends AppCompatActivity {
    GlobalVar app;
    private Button jump;
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView upImage;
    private ImageView downImage;
    private EditText editView;
    private Button save;
    private EditText editUnit;
    private EditText x_car_size_scaling;
    private EditText y_car_size_scaling;
    private String smodel;
    private String sunit;
    private int model;
    private int unit;
    private int xScaling;
    private int yScaling;
    private TextView centerUnit;
    private TextView closeText;
    private Activity activity;
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    /**
     * Static, so every instance of this screen shares it; onCreate replaces it with the helper's
     * instance before any other method here uses it.
     */
    private static LiteBluetooth liteBluetooth;
    private BluetoothGattCallback gattCallback;
    private ProgressDialog mProgressDlg;
    /**
     * Throttle flag for writeDataToCharacteristic: true from the moment a write starts until
     * resetSendState clears it, and any write requested meanwhile is dropped rather than queued.
     */
    private boolean isSendingData;

    private String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";

    /**
     * Listens for adapter on/off changes; only STATE_ON starts a connection attempt, and
     * intermediate states such as turning on or off are ignored.
     */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(activity, "蓝牙关闭", Toast.LENGTH_SHORT).show();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Toast.makeText(activity, "蓝牙打开", Toast.LENGTH_SHORT).show();
                        scanAndConnect();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in order: the layout must be set before setupViews looks up views, and
        // activity must be assigned before the receiver is registered because the receiver shows
        // toasts with it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newcarmodel_layout);
        app = (GlobalVar) getApplication();
        app.setPsw_3d("nopsw");
        liteBluetooth = LiteBleHelper.getLiteBle();

        activity = this;
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)); // 监听蓝牙开关状态
        setupViews();
        initBle();
        handleEvent();
    }

    private void setupViews() {

        closeText = findViewById(R.id.closeText);
        centerUnit = findViewById(R.id.centerUnit);
        upImage = findViewById(R.id.upImage);
        rightImage = findViewById(R.id.rightImage);
        leftImage = findViewById(R.id.leftImage);
        downImage = findViewById(R.id.downImage);
        jump = findViewById(R.id.jump);
        save = findViewById(R.id.save);
        editView = findViewById(R.id.editView);
        // Default field values: model 1, unit 5 and both scalings 1, so an arrow press with no
        // edits sends a valid frame.
        editView.setText("1");
        editUnit = findViewById(R.id.editUnit);
        editUnit.setText("5");
        x_car_size_scaling = findViewById(R.id.x_car_size_scaling);
        x_car_size_scaling.setText("1");
        y_car_size_scaling = findViewById(R.id.y_car_size_scaling);
        y_car_size_scaling.setText("1");

    }

    private void handleEvent() {
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpAdvance();
            }
        });
        upImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Model must be 0..7 and unit 0..63 so their binary forms fit the 3- and 6-digit
                // padding in getView and getUnit. If any field is rejected, nothing is sent.
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isInRange(0, 63, editUnit)
                        || !ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, x_car_size_scaling, y_car_size_scaling)) return;
                model = getView();
                // The two-bit prefix goes in front of the six unit bits to make an 8-bit value; up
                // and left use "10", down and right use "11". For example, unit 5 becomes
                // "000101", then "10000101" = 133 (0x85).
                unit = Integer.parseInt("10" + getUnit(), 2);
                yScaling = Integer.parseInt(y_car_size_scaling.getText().toString());
                xScaling = Integer.parseInt(x_car_size_scaling.getText().toString());
                limit();
                // Up and down put the unit byte in the third data slot and leave the second at 0;
                // left and right do the reverse.
                writeDataToCharacteristic(save2dcombineByteData(model, 0, unit, xScaling, yScaling));
            }
        });
        downImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isInRange(0, 63, editUnit)
                        || !ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, x_car_size_scaling, y_car_size_scaling)) return;
                model = getView();
                // With prefix "11", unit 5 gives "11000101" = 197 (0xC5).
                unit = Integer.parseInt("11" + getUnit(), 2);
                xScaling = Integer.parseInt(x_car_size_scaling.getText().toString());
                yScaling = Integer.parseInt(y_car_size_scaling.getText().toString());
                limit();
                writeDataToCharacteristic(save2dcombineByteData(model, 0, unit, xScaling, yScaling));
            }
        });
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isInRange(0, 63, editUnit)
                        || !ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, x_car_size_scaling, y_car_size_scaling)) return;
                model = getView();
                unit = Integer.parseInt("10" + getUnit(), 2);
                xScaling = Integer.parseInt(x_car_size_scaling.getText().toString());
                yScaling = Integer.parseInt(y_car_size_scaling.getText().toString());
                limit();
                // Unit goes in the second data slot here, so the device receives the same encoded
                // value in the other position.
                writeDataToCharacteristic(save2dcombineByteData(model, unit, 0, xScaling, yScaling));
            }
        });
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isInRange(0, 63, editUnit)
                        || !ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, x_car_size_scaling, y_car_size_scaling)) return;
                model = getView();
                unit = Integer.parseInt("11" + getUnit(), 2);
                xScaling = Integer.parseInt(x_car_size_scaling.getText().toString());
                yScaling = Integer.parseInt(y_car_size_scaling.getText().toString());
                limit();
                writeDataToCharacteristic(save2dcombineByteData(model, unit, 0, xScaling, yScaling));
            }
        });
        jump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(newCarmodelActivity.this, CarmodelActivity.class);
                // CLEAR_TOP means that if CarmodelActivity is already in the back stack, the
                // activities above it are removed instead of a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a constant 6-byte frame; it ignores every edit field and is subject to the
                // same 200 ms throttle as the arrows.
                writeDataToCharacteristic(curSavecombineByteData());
            }
        });
    }

    /**
     * Clamps both scaling values to 1..100 in place, so each fits a single byte. For example, 0 or
     * -7 becomes 1 and 250 becomes 100.
     */
    private void limit() {
        if (xScaling <= 0) {
            xScaling = 1;
        } else if (xScaling > 100) {
            xScaling = 100;
        }
        if (yScaling <= 0) {
            yScaling = 1;
        } else if (yScaling > 100) {
            yScaling = 100;
        }
    }

    /**
     * Has a side effect: the centre label shows the raw decimal text before it is converted to six
     * binary digits.
     */
    private String getUnit() {
        sunit = editUnit.getText().toString();
        centerUnit.setText(sunit);
        sunit = UNITplus(sunit);
        return sunit;
    }

    /**
     * Left-pads the binary form of a decimal string to six digits; for example, "5" gives "101"
     * and then "000101". A value above 63 or below 0 gives more than six digits, which makes the
     * substring end index negative and throws.
     */
    private String UNITplus(String unit) {
        String binary = Integer.toBinaryString(Integer.parseInt(unit));
        String zeros = "000000";
        return zeros.substring(0, zeros.length() - binary.length()) + binary;
    }

    /**
     * Parsing the decimal, converting it to binary and back and padding it leaves the number
     * unchanged for 0..7. For example, "5" gives "101", then "00000101", which is 5 again.
     */
    private int getView() {
        smodel = Integer.toBinaryString(Integer.parseInt(editView.getText().toString()));
        smodel = MOLplus(smodel);
        model = Integer.parseInt("00000" + smodel, 2);
        return model;
    }

    /**
     * Takes a binary string, not a decimal one, and left-pads it to three digits; input longer
     * than three digits would throw, just as in UNITplus.
     */
    private String MOLplus(String unit) {
        String binary = Integer.toBinaryString(Integer.parseInt(unit, 2));
        String zeros = "000";
        return zeros.substring(0, zeros.length() - binary.length()) + binary;
    }

    /**
     * Finishes this screen before starting AdvanceActivity, so back navigation does not return
     * here.
     */
    private void jumpAdvance() {
        activity.finish();
        Intent intent = new Intent(this, AdvanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Keeps a reference to the callback in gattCallback so onDestroy can remove the same object
     * from the shared LiteBluetooth instance.
     */
    private void initBle() {
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // status 8: connection timed out
                if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // GATT callbacks may arrive off the main thread, and the alert dialog must be
                    // built on the UI thread.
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

    /**
     * Builds the 11-byte frame: four fixed leading bytes, the five data bytes, a checksum that
     * XORs all five with 0xaa, and a trailing 0x1F. For example, data 1, 0, 0x85, 1, 1 gives
     * 0x01^0xAA=0xAB, then ^0x85=0x2E, then ^1^1=0x2E.
     */
    private byte[] save2dcombineByteData(int D1, int D2, int D3, int D4, int D5) {
        byte sendData[] = new byte[]{(byte) 0x68, (byte) 0x07, (byte) 0xc3, (byte) 0x06, (byte) D1, (byte) D2, (byte) D3, (byte) D4, (byte) D5, (byte) (D1 ^ 0xaa ^ D2 ^ D3 ^ D4 ^ D5), (byte) 0x1F};
        return sendData;
    }

    /**
     * Fixed frame with no variable data, so no checksum is computed here.
     */
    private byte[] curSavecombineByteData() {

        byte[] sendData = new byte[6];
        sendData[0] = 0x68;
        sendData[1] = 0x02;
        sendData[2] = (byte) 0xC3;
        sendData[3] = 0x07;
        sendData[4] = (byte) 0xAE;
        sendData[5] = 0x1F;
        return sendData;
    }

    /**
     * Only the receiver calls this, when the adapter switches on. The progress dialog opened here
     * is dismissed either when services are found or when the connect fails.
     */
    private void scanAndConnect() {
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        Toast.makeText(activity, "正在连接设备...", Toast.LENGTH_SHORT).show();
        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC, false, new LiteBleGattCallback() {

            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // Service discovery must finish before the write characteristic can be reached by
                // UUID.
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Only this callback marks the connection as ready; a successful connect alone
                // leaves the progress dialog showing.
                BluetoothUtil.printServices(gatt);
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "蓝牙连接", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onConnectFailure(BleException exception) {
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertAndClose();
                        Toast.makeText(activity, "蓝牙未连接，请重新连接", Toast.LENGTH_SHORT).show();
                    }
                });


            }
        });
    }


    private void showAlertAndClose() {
        // Skips the dialog once the screen is finishing, because showing a dialog on a finishing
        // activity is not allowed.
        if (activity != null && (!activity.isFinishing())) {
            new AlertDialog.Builder(activity).setTitle("")
                    .setMessage("未找到设备或失去连接，需要重新连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (activity != null & !activity.isFinishing()) {
                                // Sets RESULT_OK for any caller that started this screen for a
                                // result, then closes it and opens MainActivity.
                                setResult(Activity.RESULT_OK);
                                activity.finish();
                                Intent intent = new Intent();
                                intent.setClass(newCarmodelActivity.this, MainActivity.class);
                                startActivity(intent);
                            }
                        }
                    })
                    .show();
        }
    }


    private void writeDataToCharacteristic(byte[] sendByte) {

        if (!isSendingData) {
            isSendingData = true;// 设置状态正在发送数据，0.2秒的时间
            // A new connector is created for each write and pointed at the fixed service and
            // characteristic UUIDs; the third UUID argument is left null.
            LiteBleConnector connector = liteBluetooth.newBleConnector();
            // A write that gets no reply within 1000 ms is reported through onFailure, which shows
            // the reconnect dialog.
            connector.setTimeOutMillis(1000);
            connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
            connector.writeCharacteristic(sendByte, new BleCharactCallback() {

                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {

                }

                @Override
                public void onFailure(BleException exception) {

                    showAlertAndClose();

                }
            });

            // The reset is scheduled whether or not the write succeeds, so a failed write still
            // unblocks the next one after 200 ms.
            resetSendState(200);//延迟0.2秒后可以跟发送数据;
        }
    }

    private void resetSendState(int delayTime) {
        // The Handler is tied to the calling thread's looper; every caller here runs on the UI
        // thread, so the flag is cleared there.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                isSendingData = false;
            }
        }, delayTime);
    }

    @Override
    public void onDestroy() {

        // Undoes the registration made in onCreate; the GATT callback must also be removed,
        // because the static LiteBluetooth outlives this activity and would otherwise keep calling
        // into it.
        unregisterReceiver(stateChangeReceiver);// 取消监听蓝牙开关状态

        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }
}
