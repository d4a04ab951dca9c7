/*
 * Reads, sets and saves four signed decimal values on a Bluetooth LE device whose MAC address is
 * stored under "bindMacAddress". On creation it scans for that address, or first waits for the
 * adapter to turn on. It then connects and enables notifications on the same characteristic it
 * writes to. The set, save and get buttons each build a framed command: 0x68 header, a length
 * byte, 0xC3, a command byte, payload, an XOR checksum and a 0x1F trailer. They send it through
 * writeDataToCharacteristic, and replies arrive in onCharacteristicChanged, where each byte
 * becomes hundredths; after a get button, delay() copies the reply into the text fields three
 * seconds later.
 */
package com.hj720.helper.benz;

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
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hj720.helper.R;
import com.hj720.helper.common.ComUtil;
import com.hj720.helper.common.LiteBleHelper;
import com.hj720.helper.common.SharedPreHelper;
import com.hj720.helper.twogen.NewHandMoveActivity;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.BleCharactCallback;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.scan.PeriodScanCallback;

import java.math.BigDecimal;
import java.util.UUID;

public class SetTileActivity extends AppCompatActivity {
    private EditText input_qian, input_hou, input_zuo, input_you;
    /**
     * Text of the field being set; toSignAndMagnitude parses it, then overwrites it with a hex
     * string and, for negative input, strips the leading minus first.
     */
    private String sinput;
    private double inputdouble;
    /**
     * Sign flag (0 or 128) and magnitude in hundredths from the last toSignAndMagnitude call; both
     * start at 0, and the qian/hou/zuo/you buttons resend whatever values are left here.
     */
    private int data2, data3;
    /**
     * Static and taken from LiteBleHelper, so the GATT callback added in initBle is removed again
     * in onDestroy.
     */
    private static LiteBluetooth liteBluetooth;
    private BluetoothGattCallback gattCallback;
    private Activity activity;
    private boolean isGetBle; // 是否已找到绑定的蓝牙设备
    // 绑定的蓝牙设备
    private BluetoothDevice bleDevice;
    /**
     * Set by writeDataToCharacteristic and cleared 200 ms later by resetSendState; while set, new
     * writes are dropped, not queued.
     */
    private boolean isSendingData;    // 是否正在发送数据
    private TextView closeText;
    private ProgressDialog mProgressDlg; //  扫描、连接及获取数据时的进度弹窗
    /**
     * This service and characteristic are used both for writes and, once onServicesDiscovered
     * enables them, for reply notifications.
     */
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    private TextView qian, hou, zuo, you, setqian, sethou, setzuo, setyou, savetile;
    /**
     * Raw bytes of the latest notification; null until the first one arrives, which delay()
     * reports as a failed read.
     */
    private byte[] getdata;
    private double[] doublegetdata;
    private float[] sfloat;
    /**
     * False while a notification is waiting to be shown; onCharacteristicChanged clears it and
     * delay() sets it before calling gettext.
     */
    private boolean isdata;
    private TextView getqian, gethou, getzuo, getyou, getalltile, qiantext, houtext, youtext, zuotext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settile_layout);
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;
        // Registered before initBle, so when initBle only asks to enable the adapter, the STATE_ON
        // broadcast can start the scan.
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        setupViews();
        initBle();
        handleEvent();
    }

    private void setupViews() {
        closeText = findViewById(R.id.closeText);
        input_qian = findViewById(R.id.input_qian);
        input_hou = findViewById(R.id.input_hou);
        input_zuo = findViewById(R.id.input_zuo);
        input_you = findViewById(R.id.input_you);
        qian = findViewById(R.id.qian);
        hou = findViewById(R.id.hou);
        zuo = findViewById(R.id.zuo);
        you = findViewById(R.id.you);
        setqian = findViewById(R.id.setqian);
        sethou = findViewById(R.id.sethou);
        setzuo = findViewById(R.id.setzuo);
        setyou = findViewById(R.id.setyou);
        savetile = findViewById(R.id.savetile);
        getqian = findViewById(R.id.getqian);
        gethou = findViewById(R.id.gethou);
        getzuo = findViewById(R.id.getzuo);
        getyou = findViewById(R.id.getyou);
        getalltile = findViewById(R.id.getalltile);
        qiantext = findViewById(R.id.qiantext);
        houtext = findViewById(R.id.houtext);
        zuotext = findViewById(R.id.zuotext);
        youtext = findViewById(R.id.youtext);
    }

    // 处理界面上按钮的点击事件
    private void handleEvent() {
        // Opens SetActivity without finishing this activity.
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, SetActivity.class);
                startActivity(intent);
            }
        });
        setqian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sinput is read before the check because toSignAndMagnitude parses it rather than
                // the field.
                sinput = input_qian.getText().toString();
                if (!ComUtil.isDecimal(input_qian)) return;
                // toSignAndMagnitude must run first: it fills data2/data3, which the frame is
                // built from.
                toSignAndMagnitude();
                writeDataToCharacteristic(setTileByteData(0x00, data2, data3));
            }
        });
        sethou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinput = input_hou.getText().toString();
                if (!ComUtil.isDecimal(input_hou)) return;
                toSignAndMagnitude();
                // Same steps as setqian with command byte 0x01; setzuo and setyou use 0x02 and
                // 0x03.
                writeDataToCharacteristic(setTileByteData(0x01, data2, data3));
            }
        });
        setzuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinput = input_zuo.getText().toString();
                if (!ComUtil.isDecimal(input_zuo)) return;
                toSignAndMagnitude();
                writeDataToCharacteristic(setTileByteData(0x02, data2, data3));
            }
        });
        setyou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinput = input_you.getText().toString();
                if (!ComUtil.isDecimal(input_you)) return;
                toSignAndMagnitude();
                writeDataToCharacteristic(setTileByteData(0x03, data2, data3));
            }
        });
        savetile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the fixed save frame; no value from the input fields is part of it.
                writeDataToCharacteristic(saveAllTileByteData());
                //弹窗
                save_dialog("         正在保存，请稍等...\n\n");
                NewHandMoveActivity.save_delay(2000);
            }
        });
        getqian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second byte picks the value to query, 0x00 to 0x03 for one field and 0x04
                // for all four; gettext looks for the same number in reply byte 4.
                writeDataToCharacteristic(getTileByteData(0x01, 0x00));
                // delay() must follow the write: it waits for the reply and then fills the fields
                // from it.
                delay();
            }
        });
        gethou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(getTileByteData(0x01, 0x01));
                delay();
            }
        });
        getzuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(getTileByteData(0x01, 0x02));
                delay();
            }
        });
        getyou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(getTileByteData(0x01, 0x03));
                delay();
            }
        });
        getalltile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(getTileByteData(0x01, 0x04));
                delay();
            }
        });
        qian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commands 0x10 to 0x13 carry the data2/data3 left from the most recent set click,
                // or 0 and 0 if none has run yet.
                writeDataToCharacteristic(setTileByteData(0x10, data2, data3));
            }
        });
        hou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(setTileByteData(0x11, data2, data3));
            }
        });
        zuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(setTileByteData(0x12, data2, data3));
            }
        });
        you.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(setTileByteData(0x13, data2, data3));
            }
        });
    }

    //弹窗
    public void save_dialog(String content_str) {
        View textview = getLayoutInflater().inflate(R.layout.savedelay_layout, null);
        TextView dialog_tv = textview.findViewById(R.id.dialog_tv);
        dialog_tv.setText("" + content_str);
        // The dialog is kept in the static NewHandMoveActivity.dia rather than in a field here;
        // both its buttons have empty labels and no listeners.
        NewHandMoveActivity.dia = new AlertDialog.Builder(this).setTitle("    ").setView(textview).setPositiveButton("", null)
                .setNegativeButton("", null).create();
        NewHandMoveActivity.dia.show();
    }
    // 重置 ProgressBar
    private void resetJumpState() {
        // Fires 4 s later, one second after delay()'s 3 s check, and dismisses whatever dialog
        // mProgressDlg holds at that moment, which may be a newer one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mProgressDlg != null) {
                    mProgressDlg.dismiss();
                }
            }
        }, 4000);
    }
    private void gettext(){
        // Reply byte 4 arrives divided by 100, so values 0 to 4 appear as 0.0 to 0.04 (n / 100.0
        // gives the same double as the literal): 0 to 3 select one field and 0.04 fills all four.
        // Each field is a sign byte, where nonzero means negative, then a magnitude byte; e.g.
        // bytes 4, 7, 8 = 0x01, 0x80, 0x32 give 0.01, 1.28, 0.5, so input_hou and houtext show
        // "-0.5".
        if (doublegetdata[4] == 0.0 || doublegetdata[4] == 0.04) {
            if (doublegetdata[5] == 0) {
                input_qian.setText("" + doublegetdata[6]);
                qiantext.setText("" + doublegetdata[6]);
            } else {
                qiantext.setText("-" + doublegetdata[6]);
                input_qian.setText("-" + doublegetdata[6]);
            }
        }
        if (doublegetdata[4] == 0.01 || doublegetdata[4] == 0.04) {
            if (doublegetdata[7] == 0) {
                input_hou.setText("" + doublegetdata[8]);
                houtext.setText("" + doublegetdata[8]);
            } else {
                input_hou.setText("-" + doublegetdata[8]);
                houtext.setText("-" + doublegetdata[8]);
            }
        }
        if (doublegetdata[4] == 0.02 || doublegetdata[4] == 0.04) {
            if (doublegetdata[9] == 0) {
                input_zuo.setText("" + doublegetdata[10]);
                zuotext.setText("" + doublegetdata[10]);
            } else {
                input_zuo.setText("-" + doublegetdata[10]);
                zuotext.setText("-" + doublegetdata[10]);
            }
        }
        if (doublegetdata[4] == 0.03 || doublegetdata[4] == 0.04) {
            if (doublegetdata[11] == 0) {
                input_you.setText("" + doublegetdata[12]);
                youtext.setText("" + doublegetdata[12]);
            } else {
                input_you.setText("-" + doublegetdata[12]);
                youtext.setText("-" + doublegetdata[12]);
            }
        }
    }

    private void delay() {
        // The dialog is closed by resetJumpState after 4 s, independent of whether a reply came.
        mProgressDlg = ProgressDialog.show(activity, "", "获取数据中...", true);
        resetJumpState();
        // Created on the main thread, so the check runs there and may update views directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The body runs at most once: a null getdata breaks out, otherwise isdata becomes
                // true. If no notification has arrived since the last read, isdata is still true
                // and the fields stay unchanged.
                while (!isdata) {
                    if (getdata == null) {
                        ComUtil.showToast("获取数据失败，通信断开,请重试...");
                        break;
                    } else {
                        isdata = true;
                        gettext();
                    }
                }
            }
        }, 3000);
    }

    private void toSignAndMagnitude() {
        // Example: "1.25" gives 125, then "0x7d" and back to 125, so data2 0 and data3 125. "-0.5"
        // gives -50, so data2 128, the minus is stripped to "0.5" and data3 is 50. "-0.004"
        // becomes 0 in mul and is sent as positive 0.
        inputdouble = Double.parseDouble(sinput);
        int input = mul(inputdouble);
        if (input >= 0) {
            data2 = 0;
            sinput = "0x" + Integer.toHexString(input);
            data3 = Integer.parseInt(sinput.replace("0x", ""), 16);
        } else {
            data2 = 128;
            sinput = sinput.substring(1);
            inputdouble = Double.parseDouble(sinput);
            input = mul(inputdouble);
            sinput = "0x" + Integer.toHexString(input);
            data3 = Integer.parseInt(sinput.replace("0x", ""), 16);
        }
    }

    // 乘以100后取整
    public int mul(double v1) {
        // Going through Double.toString keeps the digits as typed: 0.29 * 100 in double arithmetic
        // is 28.999999999999996, which would truncate to 28, while this BigDecimal product is
        // 29.00. intValue drops any remaining fraction toward zero, so 1.257 gives 125 and -1.257
        // gives -125.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(100));
        return b1.multiply(b2).intValue();
    }

    // 保存所有倾角数据
    private byte[] saveAllTileByteData() {
        // In each frame builder, byte 1 counts the bytes from 0xC3 up to the checksum (2 here, 5
        // for set, 4 for get); the checksum is the XOR of every byte before it, and 0x1F ends the
        // frame.
        byte[] sendData = new byte[6];
        sendData[0] = 0x68;
        sendData[1] = 0x02;
        sendData[2] = (byte) 0xC3;
        sendData[3] = 0x0F;
        sendData[4] = (byte) ((0x68 ^ 0x02 ^ 0xC3) ^ 0x0F);
        sendData[5] = 0x1F;
        return sendData;
    }

    // 设置倾角数据
    private byte[] setTileByteData(int D1, int D2, int D3) {
        // Example: setqian with "-0.5" passes D1 0, D2 128, D3 50, and the XOR chain 0x6D, 0xAE,
        // 0xA0, 0xA0, 0x20, 0x12 gives the frame 68 05 C3 0E 00 80 32 12 1F.
        byte sendData[] = new byte[9];
        sendData[0] = 0x68;
        sendData[1] = 0x05;
        sendData[2] = (byte) 0xC3;
        sendData[3] = 0x0E;
        sendData[4] = (byte) D1;
        // D2 is the sign flag from toSignAndMagnitude, 0 or 128. D3 is the magnitude ×100. Only
        // the low 8 bits of each are sent, so D3 fits magnitudes up to 2.55.
        sendData[5] = (byte) D2;
        sendData[6] = (byte) D3;
        // The byte cast keeps the low 8 bits, which equal the XOR of the bytes actually sent.
        int sendvalue = (((0x68 ^ 0x05 ^ 0xC3) ^ 0x0E ^ D1) ^ D2) ^ D3;
        sendData[7] = (byte) sendvalue;
        sendData[8] = 0x1F;
        return sendData;
    }

    // 获取倾角数据
    private byte[] getTileByteData(int D1, int D2) {
        // Example: getqian passes D1 0x01, D2 0x00; the XOR chain gives 0x2E, so the frame is 68
        // 04 C3 80 01 00 2E 1F.
        byte sendData[] = new byte[8];
        sendData[0] = 0x68;
        sendData[1] = 0x04;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x80;
        sendData[4] = (byte) D1;
        sendData[5] = (byte) D2;
        int sendvalue = (((0x68 ^ 0x04 ^ 0xC3) ^ 0x80 ^ D1) ^ D2);
        sendData[6] = (byte) sendvalue;
        sendData[7] = 0x1F;
        return sendData;
    }

    // 初始化蓝牙连接
    private void initBle() {
        // When the adapter is off this only requests enabling; the scan then starts from
        // stateChangeReceiver on STATE_ON. bleDevice is null in a fresh activity, and initBle runs
        // only from onCreate, so its first pass scans.
        if (!liteBluetooth.getBluetoothAdapter().isEnabled()) {
            liteBluetooth.enableBluetooth();
        } else {
            if (bleDevice == null) {
                scanAndConnect();
            } else {
                connectBle();
            }
        }
        // Added whatever the adapter state was, and removed in onDestroy using the gattCallback
        // field kept here.
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Only status 8 leads to the alert; other disconnect statuses are ignored. GATT
                // callbacks arrive off the main thread, so the dialog is posted to it.
                if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) { // 连接中断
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
                // Keeps both raw and converted bytes and clears isdata, so the next delay() check
                // treats this reply as unread.
                getdata = characteristic.getValue();
                doublegetdata = toHundredths("", getdata);
                isdata = false;
            }
        });
    }
    public static double[] toHundredths(String hint, byte[] b) {
        // The result always has 15 slots; a shorter reply leaves the remaining slots at 0.
        double[] getdata = {0, 0,0, 0, 0, 0, 0, 0, 0, 0,0,0,0,0,0};
        for (int i = 0; i < b.length; i++) {
    //返回字符串表示由此整数值中的一个参数，在基座16中。 例如，传递整数为25 ，这种方法返回字符串 "19"．
            String hex = Integer.toHexString(b[i] & 0xFF);
    //转为10进制浮点型
            int a = Integer.parseInt(hex, 16);
            getdata[i] = (a / 100.0);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
        }
        return getdata;
    }
    // 扫描并连接设备
    private void scanAndConnect() {
        // Reset so a rescan started from STATE_ON can match the device again.
        isGetBle = false;
        mProgressDlg = ProgressDialog.show(this, "", "正在扫描设备...", true);
        // With no address stored, the default "" matches no device and the dialog closes at scan
        // timeout.
        final String bindMacAddress = SharedPreHelper.getInstance().getValue("bindMacAddress", "");
        liteBluetooth.startLeScan(new PeriodScanCallback(2000) {
            @Override
            public void onScanTimeout() {
                if (!isGetBle) {
                    mProgressDlg.dismiss();
                }
            }
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Any scan result closes the dialog, even from another device; a device with no
                // name is skipped even if its address matches.
                mProgressDlg.dismiss();
                if (device.getName() != null && !isGetBle) {
                    if (device.getAddress().equals(bindMacAddress)) {
                        // Set before connecting so repeated reports of the same device during the
                        // scan period do not connect twice.
                        isGetBle = true;
                        bleDevice = device;
                        // connectBle shows a ProgressDialog, so it is posted to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectBle();
                            }
                        });
                    }
                }
            }
        });
    }
    // 连接蓝牙设备
    private void connectBle() {
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        liteBluetooth.connect(bleDevice, false, new LiteBleGattCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // Services must be discovered before onServicesDiscovered can look up the
                // characteristic.
                gatt.discoverServices();
            }
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (gatt != null) {
                    for (BluetoothGattService service : gatt.getServices()) {
                        if (service.getUuid().equals(UUID.fromString(UUID_SERVICE))) {
                            for (BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                                if (gattCharacteristic.getUuid().equals(UUID.fromString(UUID_CHAR_WRITE))) {
                                    // This enables notifications on the write characteristic, here
                                    // and in its client configuration descriptor, so device
                                    // replies reach onCharacteristicChanged.
                                    gatt.setCharacteristicNotification(gattCharacteristic, true);
                                    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    if (descriptor != null) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);
                                    }
                                }
                            }
                        }
                    }
                }
                // The dialog closes whether or not the service and characteristic were found.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDlg.dismiss();
                    }
                });
            }
            @Override
            public void onConnectFailure(BleException exception) {
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    // 蓝牙连接中断后提示用户后关闭当前Activity
    private void showAlertAndClose() {
        // Skipped once the activity is finishing; otherwise OK leaves the screen through
        // onBackPressed.
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle("")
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

    // 向蓝牙设备写入数据
    private void writeDataToCharacteristic(byte[] sendByte) {
        // A send arriving within 200 ms of the previous one is dropped; e.g. a second click 100 ms
        // after the first sends nothing.
        if (isSendingData) return;
        isSendingData = true;
        LiteBleConnector connector = liteBluetooth.newBleConnector();
        // Each send uses a new connector with a 1 s timeout. A failure reported through onFailure
        // closes the screen via showAlertAndClose, while an exception thrown by
        // writeCharacteristic only shows a toast.
        connector.setTimeOutMillis(1000);
        connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
        try {
            connector.writeCharacteristic(sendByte, new BleCharactCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {
                }
                @Override
                public void onFailure(BleException exception) {
                    showAlertAndClose();
                }
            });
        } catch (Exception e) {
            Toast.makeText(activity, "命令发送失败，请稍后或检查设备重新打开应用", Toast.LENGTH_SHORT).show();
        }
        // Cleared after 200 ms whatever the outcome, not when the write completes.
        resetSendState(200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity with RESULT_OK finishes this one as well.
        if (resultCode == Activity.RESULT_OK) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // STATE_ON scans again even when bleDevice is already known; STATE_OFF only shows
                // a toast.
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        Toast.makeText(activity, "蓝牙打开", Toast.LENGTH_SHORT).show();
                        scanAndConnect();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(activity, "蓝牙关闭", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Undoes the receiver registration from onCreate and the callback added in initBle.
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }

    // 重置发送数据状态
    private void resetSendState(int delayTime) {
        // The Handler binds to the calling thread, here the main thread, since writes start from
        // click handlers.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSendingData = false;
            }
        }, delayTime);
    }
}
