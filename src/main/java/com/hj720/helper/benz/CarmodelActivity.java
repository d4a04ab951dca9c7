/*
 * Drives a Bluetooth LE device that places and sizes a 3D car model, by building short command
 * frames and writing them to one write characteristic through the shared LiteBluetooth instance.
 * Every frame starts with 0x68 and ends with 0x1F. Its length byte counts the bytes from offset 2
 * up to the checksum, which is the XOR of all earlier bytes. The step and scaling handlers share
 * sPosition and the view number from editView, packed into one model byte. Scaling handlers first
 * run getscaling to fill four fields that the frame builder then reads. Writes are throttled
 * through isSendingData; a connection attempt starts only when the adapter reports it turned on.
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
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class CarmodelActivity extends AppCompatActivity {
    private TextView closeText;                          // 返回键
    private TextView xtextView;
    private TextView ytextView;
    private TextView ztextView;
    private Button save3dButton;                        // 保存到设备按钮
    private Button centerPosition;
    private Button position;
    private Button xadd;
    private Button yadd;
    private Button zadd;
    private Button xdec;
    private Button ydec;
    private Button zdec;
    private EditText editView;
    private EditText editUnit;
    private EditText x_car_size_scaling;
    private EditText y_car_size_scaling;
    private EditText z_car_size_scaling;

    /**
     * Only the two position buttons change it, and it must stay a single binary digit because it
     * is pasted into a string parsed with radix 2.
     */
    private String sPosition= "0";                       // 看车位置（0是中央位置）
    private int unit;                                    // 步长高位及方向标志
    private int send_min;
    private Double sdouble;
    private int model;                                  // 位置与视角组合值
    private String smodel;
    /**
     * Filled as "0x.." hex strings by getscaling and read back by save3dscalingcombineByteData, so
     * each scaling click must call getscaling before building its frame.
     */
    private String high_int, low_int, high_min, low_min;        // 缩放参数

    private Activity activity;
    /**
     * Set when a write starts and cleared 200 ms later by resetSendState; any write requested in
     * between is dropped, not queued.
     */
    private boolean isSendingData;

    private ProgressDialog mProgressDlg;
    private String x_scaling,y_scaling,z_scaling;
    /**
     * Obtained from LiteBleHelper in onCreate and used for scanning, callbacks and connectors.
     */
    private static LiteBluetooth liteBluetooth;
    /**
     * Kept so onDestroy can remove the same callback instance that initBle registered.
     */
    private BluetoothGattCallback gattCallback;

    GlobalVar app;

    // 服务的UUID
    public String UUID_SERVICE  = "0003cdd0-0000-1000-8000-00805f9b0131";
    // 特征的UUID
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    /**
     * Device address that scanAndConnect looks for.
     */
    private String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carmodel_layout);
        app = (GlobalVar) getApplication();
        app.setPsw_3d("nopsw");
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;
        // 注册广播接收器，监听蓝牙开关状态
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Views are looked up before handleEvent attaches listeners to them; handleEvent would hit
        // null views otherwise.
        setupViews();
        initBle();
        handleEvent();
    }

    private void setupViews() {
        closeText = findViewById(R.id.closeText);
        xtextView = findViewById(R.id.xtextView);
        ytextView = findViewById(R.id.ytextView);
        ztextView = findViewById(R.id.ztextView);
        save3dButton = findViewById(R.id.save3dButton);
        centerPosition = findViewById(R.id.centerPosition);
        position = findViewById(R.id.position);

        xadd = findViewById(R.id.xadd);
        yadd = findViewById(R.id.yadd);
        zadd = findViewById(R.id.zadd);
        xdec = findViewById(R.id.xdec);
        ydec = findViewById(R.id.ydec);
        zdec = findViewById(R.id.zdec);

        editView = findViewById(R.id.editView);
        editView.setText("0");
        editUnit = findViewById(R.id.editUnit);
        editUnit.setText("5");
        x_car_size_scaling = findViewById(R.id.x_car_size_scaling);
        x_car_size_scaling.setText("0");
        y_car_size_scaling = findViewById(R.id.y_car_size_scaling);
        y_car_size_scaling.setText("0");
        z_car_size_scaling = findViewById(R.id.z_car_size_scaling);
        z_car_size_scaling.setText("0");
    }

    private void handleEvent() {
        // Each step button sends a 10-byte frame (command 0x0C) whose position byte is 1, 2 or 3
        // for x, y or z. Each axis label sends a 12-byte scaling frame with position 4, 5 or 6.
        // The save button sends a fixed 6-byte frame.
        centerPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sPosition = "0";
            }
        });
        position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sPosition = "1";
            }
        });

        xtextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns without sending if either ComUtil check fails, so nothing below parses
                // unchecked text.
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isDecimal(x_car_size_scaling)) return;
                x_scaling = x_car_size_scaling.getText().toString();
                smodel = getView();
                // model packs sPosition as bit 3 above the 3-bit view. Example: sPosition "1" and
                // view 5 give "00001101", which is 13.
                model = Integer.parseInt("0000" + sPosition + smodel, 2);

                // Example: "300.5" leaves high_int 0x1, low_int 0x2c, high_min 0x00, low_min 0x05,
                // which become bytes 6 to 9 of the frame.
                getscaling(x_scaling);
                // Position 4 selects the x scaling value; the y and z labels below use 5 and 6.
                writeDataToCharacteristic(save3dscalingcombineByteData(4,model,high_int,low_int,high_min,low_min));
            }
        });

        ytextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isDecimal(y_car_size_scaling)) return;
                y_scaling = y_car_size_scaling.getText().toString();
                smodel = getView();
                model = Integer.parseInt("0000" + sPosition + smodel, 2);

                getscaling(y_scaling);
                // Same as the x handler but with position 5 and the y field.
                writeDataToCharacteristic(save3dscalingcombineByteData(5,model,high_int,low_int,high_min,low_min));
            }
        });

        ztextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isDecimal(z_car_size_scaling)) return;
                z_scaling = z_car_size_scaling.getText().toString();
                smodel = getView();
                model = Integer.parseInt("0000" + sPosition + smodel, 2);

                getscaling(z_scaling);
                // Same as the x handler but with position 6 and the z field.
                writeDataToCharacteristic(save3dscalingcombineByteData(6,model,high_int,low_int,high_min,low_min));
            }
        });
        xadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isDecimal(editUnit)) return;
                smodel = getView();
                sdouble = Double.parseDouble(editUnit.getText().toString());
                // The step is sent in hundredths, split into a high and a low byte. Bit 7 is
                // always set and bit 6 marks an increase. Example: 5 gives 500, so unit = 1 | 0xC0
                // = 0xC1 and send_min = 500 % 256 = 244. At 16384 hundredths or more the high part
                // reaches the flag bits.
                unit = (((int) (sdouble * 100) / 256) | 0xc0);
                send_min = (int) (sdouble * 100 % 256);
                x_scaling = x_car_size_scaling.getText().toString();
                model = Integer.parseInt("0000" + sPosition + smodel, 2);
                // Example: position 1, model 13, unit 0xC1, send_min 244 gives 68 06 C3 0C 01 0D
                // C1 F4 98 1F.
                writeDataToCharacteristic(combineByteData(1, model, unit, send_min));
            }
        });
        xdec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isDecimal(editUnit)) return;
                smodel = getView();
                sdouble = Double.parseDouble(editUnit.getText().toString());
                // A decrease uses 0x80 alone, leaving bit 6 clear. Example: 2.5 gives 250, so unit
                // 0x80 and send_min 250.
                unit = (((int) (sdouble * 100) / 256) | 0x80);
                send_min = (int) (sdouble * 100 % 256);
                x_scaling = x_car_size_scaling.getText().toString();
                model = Integer.parseInt("0000" + sPosition + smodel, 2);
                writeDataToCharacteristic(combineByteData(1, model, unit, send_min));
            }
        });
        yadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isDecimal(editUnit)) return;
                smodel = getView();
                sdouble = Double.parseDouble(editUnit.getText().toString());
                unit = (((int) (sdouble * 100) / 256) | 0xc0);
                send_min = (int) (sdouble * 100 % 256);
                model = Integer.parseInt("0000" + sPosition + smodel, 2);
                // Position byte 2 selects the y axis.
                writeDataToCharacteristic(combineByteData(2, model, unit, send_min));
            }
        });
        ydec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isDecimal(editUnit)) return;
                smodel = getView();
                sdouble = Double.parseDouble(editUnit.getText().toString());
                unit = (((int) (sdouble * 100) / 256) | 0x80);
                send_min = (int) (sdouble * 100 % 256);
                y_scaling = y_car_size_scaling.getText().toString();
                model = Integer.parseInt("0000" + sPosition + smodel, 2);
                writeDataToCharacteristic(combineByteData(2, model, unit, send_min));
            }
        });
        zadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isDecimal(editUnit)) return;
                z_scaling = z_car_size_scaling.getText().toString();
                smodel = getView();
                model = Integer.parseInt("0000" + sPosition + smodel, 2);
                sdouble = Double.parseDouble(editUnit.getText().toString());
                unit = (((int) (sdouble * 100) / 256) | 0xc0);
                send_min = (int) (sdouble * 100 % 256);
                // Position byte 3 selects the z axis; the decrease handler below differs only in
                // using 0x80.
                writeDataToCharacteristic(combineByteData(3, model, unit, send_min));
            }
        });
        zdec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 7, editView) || !ComUtil.isDecimal(editUnit)) return;
                z_scaling = z_car_size_scaling.getText().toString();
                smodel = getView();
                model = Integer.parseInt("0000" + sPosition + smodel, 2);
                sdouble = Double.parseDouble(editUnit.getText().toString());
                unit = (((int) (sdouble * 100) / 256) | 0x80);
                send_min = (int) (sdouble * 100 % 256);
                writeDataToCharacteristic(combineByteData(3, model, unit, send_min));
            }
        });
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpAdvance();
            }
        });

        save3dButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frame has no payload, so it is the same on every click.
                writeDataToCharacteristic(save3dcombineByteData());     // 保存到设备
            }
        });
    }

    /**
     * Splits a decimal string such as "300.5" into two byte pairs, stored in high_int/low_int and
     * high_min/low_min. The integer 300 is hex "12c", cut at half its length into 0x1 and 0x2c;
     * one or two hex digits give 0x00 and that byte.
     * The fraction digits "5" are read as the integer 5, giving 0x00 and 0x05. Without a dot, both
     * fraction bytes are 0x00. An empty side of the dot counts as 0, so "20." is 20 and ".5" is
     * 0 and 5. A non-digit throws NumberFormatException.
     */
    private void getscaling(String scaling){
        int dot = scaling.indexOf(".");
        if (dot != -1){
            String intPart = scaling.substring(0, dot);
            String minPart = scaling.substring(dot + 1,scaling.length());

            // The "0" prefix lets an empty integer part parse as 0. Integer.toHexString gives
            // lowercase digits, which the radix-16 parse in the frame builder accepts.
            String intHex=Integer.toHexString(Integer.parseInt("0" + intPart));  //整数部分转成十六进制
            int intLen=intHex.length();      //十六进制字符串长度
            if (intLen <= 2){
                high_int = "0x00";
                // For two hex digits this yields e.g. "0x02c"; the extra zero is harmless because
                // the frame builder parses the text as a number.
                low_int ="0x"+"0" + intHex;
            }else {
                // The split point is half the digit count rounded down. Example: "12c" has length
                // 3, so the high part is "1" and the low part is "2c".
                high_int ="0x"+intHex.substring(0,intLen/2);
                low_int ="0x"+intHex.substring(intLen/2, intLen);
            }
            String minHex=Integer.toHexString(Integer.parseInt("0" + minPart));  //小数部分转成十六进制
            int minLen=minHex.length();      //十六进制字符串长度
            if (minLen <= 2){
                high_min = "0x00";
                low_min ="0x"+"0" + minHex;
            }else {
                high_min = "0x"+minHex.substring(0,minLen/2);
                low_min = "0x"+minHex.substring(minLen/2, minLen);
            }

        } else {
            // Unlike the dotted branch there is no "0" prefix here, so an empty string throws
            // NumberFormatException.
            String str=Integer.toHexString(Integer.parseInt(scaling));  //转成十六进制
            int len=str.length();      //十六进制字符串长度
            if (len <= 2){
                high_int = "0x00";
                low_int = "0x" + "0" + str;
                high_min = "0x00";
                low_min = "0x00";
            }else {
                high_int = "0x" + str.substring(0,len/2);
                low_int = "0x" + str.substring(len/2, len);
                high_min = "0x00";
                low_min = "0x00";
            }
        }
    }

    private String getView() {
        // Turns the editView number into binary digits. Example: "5" gives "101", and MOLplus
        // keeps it as "101".
        smodel = Integer.toBinaryString(Integer.parseInt(editView.getText().toString()));
        smodel = MOLplus(smodel);
        return smodel;
    }

    // 将二进制字符串左补0到3位
    private String MOLplus(String dmodel){
        // Reparsing drops any leading zeros before padding. Example: "10" becomes "010" and "0"
        // becomes "000". More than three digits makes substring get a negative end and throw, so
        // only values 0 to 7 work. A negative number gives a 32-digit string and also throws.
        String binary = Integer.toBinaryString(Integer.parseInt(dmodel, 2));
        String zeros="000";
        return zeros.substring(0,3-binary.length())+ binary; 	// 将0与1进行字符串拼接
    }

    // 跳转到高级设置界面
    private void jumpAdvance() {
        // With FLAG_ACTIVITY_CLEAR_TOP, an AdvanceActivity already in the task is brought forward
        // and the activities above it are removed.
        activity.finish();
        Intent intent = new Intent(this, AdvanceActivity.class);
        //清除目标Activity之上的所有Activity
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void initBle() {
        // Registers a GATT listener on the shared LiteBluetooth. It is removed again in onDestroy,
        // so this screen stops reacting after it is destroyed.
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {

            // 当前连接状态的改变时都会回调
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // status为8且已断开时，弹窗退出此界面
                if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // GATT callbacks arrive off the main thread, and dialogs may only be built on
                    // it, hence runOnUiThread.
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
     * Byte 1 is 2 because only C3 and 0D precede the checksum. 0xA4 is the XOR of the five bytes
     * before it: 68^02^C3^0D.
     */
    private byte[] save3dcombineByteData() {
        byte[] sendData = new byte[6];

        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x02;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x0D;
        sendData[4] = (byte) 0xA4;
        sendData[5] = (byte) 0x1F;

        return sendData;
    }


    /**
     * Builds the step frame. position selects the axis, car_model is the packed model byte, and
     * send_method and s_min are the high and low step bytes. Each int is cut to its low 8 bits by
     * the byte casts.
     */
    private byte[] combineByteData(int position, int car_model, int send_method, int s_min) {
        byte[] sendData = new byte[10];

        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x06;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x0C;
        sendData[4] = (byte) position;
        sendData[5] = (byte) car_model;
        sendData[6] = (byte) send_method;
        sendData[7] = (byte) s_min;
        // 0xa1 is 68^06^C3^0C, so the result is the XOR of bytes 0 to 7. In the example above it
        // is 01^A1^C1^0D^F4 = 0x98.
        sendData[8] = (byte) ((byte) position ^ (byte) 0xa1 ^ (byte) send_method ^ (byte) car_model ^ (byte) s_min);
        sendData[9] = (byte) 0x1F;
        return sendData;
    }

    /**
     * Builds the scaling frame from the four hex strings that getscaling produced. The integer
     * bytes come before the fraction bytes, each in high-then-low order.
     */
    private byte[] save3dscalingcombineByteData(int position,int car_model,String scalingInt3,String scalingInt2,String scalingMil3,String scalingMil2) {
        byte[] sendData = new byte[12];
        int send_j3 = 0,send_j2 = 0,send_x3 = 0,send_x2 = 0;
        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x08;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x0C;
        sendData[4] = (byte) position;
        sendData[5] = (byte) car_model;

        // Strips the "0x" prefix and parses the rest as hex. A value above 0xFF, for example when
        // a high part has three digits, keeps only its low byte after the cast.
        send_j3 = Integer.parseInt(scalingInt3.replace("0x", ""), 16);
        sendData[6] = (byte) send_j3;
        send_j2 = Integer.parseInt(scalingInt2.replace("0x", ""), 16);
        sendData[7] = (byte) send_j2;
        send_x3 = Integer.parseInt(scalingMil3.replace("0x",""), 16);
        sendData[8] = (byte) send_x3;
        send_x2 = Integer.parseInt(scalingMil2.replace("0x", ""), 16);
        sendData[9] = (byte) send_x2;

        // 0xAF is 68^08^C3^0C, so this is the XOR of bytes 0 to 9.
        sendData[10] = (byte)((byte)position ^(byte)0xAF ^ (byte)car_model ^ (byte)send_j3 ^ (byte)send_j2 ^ (byte)send_x3 ^ (byte)send_x2);
        sendData[11] = (byte) 0x1F;
        return sendData;
    }

    // 1.扫描设备
    private void scanAndConnect() {
        // 显示进度条，在扫描处于连接状态禁止操作界面
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        // Called from the broadcast receiver on the main thread, so both the dialog and the toast
        // can be shown directly.
        Toast.makeText(activity, "正在连接设备...", Toast.LENGTH_SHORT).show();
        // 开始扫描设备
        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC, false, new LiteBleGattCallback() {

            // 2.连接成功
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // 蓝牙连接成功后去搜索当前设备所有的服务，BLe包内部所有连接和操作使用的都是BluetoothGatt对象
                gatt.discoverServices();

            }

            // 3.服务搜索完毕
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // 打印全部特征值
                BluetoothUtil.printServices(gatt);
                // 连接成功并且服务搜索完毕了再关闭对话框
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "蓝牙连接", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // 4.连接失败，会被调用
            @Override
            public void onConnectFailure(BleException exception) {
                // The dismiss happens before the UI post and the rest runs through runOnUiThread,
                // because this callback is not guaranteed to be on the main thread.
                mProgressDlg.dismiss();
                // 连接失败，弹窗退出此界面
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

    // 弹窗
    private void showAlertAndClose() {
        // Skips the dialog when the activity is already finishing, since Android rejects showing a
        // dialog on a window that is going away.
        if (((activity != null)
                && !activity.isFinishing())) {
            new AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("未找到设备或失去连接，需要重新连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (((activity != null)
                                    & !activity.isFinishing())) {
                                // On confirmation this screen closes and MainActivity is started
                                // as a new activity, not returned to.
                                setResult(RESULT_OK);
                                activity.finish();
                                Intent intent = new Intent();
                                intent.setClass(CarmodelActivity.this, MainActivity.class);
                                Log.e("TAG", "HandMoveActivity: 已经跳转");
                                startActivity(intent);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Writes one frame to the characteristic named by UUID_SERVICE and UUID_CHAR_WRITE. A failure
     * shows the reconnect dialog, and a success does nothing further.
     */
    private void writeDataToCharacteristic(final byte[] sendByte) {
        // 之前的数据未发送完，不执行新的命令
        if (isSendingData) {
            return;
        }
        isSendingData = true;

        // BLe包提供的newBleConnector()对读写操作的封装
        LiteBleConnector connector = liteBluetooth.newBleConnector();
        // The connector waits up to 1000 ms for the write. The send lock is released after 200 ms
        // regardless of whether the write has finished.
        connector.setTimeOutMillis(1000); // 设置超时时间

        connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
        connector.writeCharacteristic(sendByte, new BleCharactCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic c) {
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        // 写失败，就弹框退出
                        showAlertAndClose();
                    }
                });

        // 延时200毫秒后才可以再发
        resetSendState(200);
    }

    /**
     * The Handler is created on the calling thread. The callers here run on the main thread, so
     * the flag is cleared there too.
     */
    private void resetSendState(int delayTime) {
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        isSendingData = false;
                    }
                }, delayTime);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Turning Bluetooth on is the only event
     * that starts a connection attempt.
     */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Any state other than off or on, including the ERROR default, falls through the
                // switch without action.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: // 蓝牙已关闭
                        Toast.makeText(activity, "蓝牙关闭", Toast.LENGTH_SHORT).show();
                        break;
                    case BluetoothAdapter.STATE_ON: // 蓝牙已打开
                        Toast.makeText(activity, "蓝牙打开", Toast.LENGTH_SHORT).show();
                        scanAndConnect();
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // 注销广播接收器
        unregisterReceiver(stateChangeReceiver);
        // Removing the callback keeps the shared LiteBluetooth from calling into this destroyed
        // activity on later GATT events.
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }
}
