/*
 * Drives a Bluetooth LE device from a control screen. Each arrow tap builds one command byte from
 * 2-bit binary fields for the selected red square and camera, adds the step typed in editUnit, and
 * writes a 7-byte checksummed frame to one GATT characteristic. The popups set the point and icam
 * fields that later arrow taps read, and choosing a camera also sends its own frame at once.
 * writeDataToCharacteristic is the single send path and drops any frame sent within 200 ms of the
 * last. A receiver for adapter on/off starts scanAndConnect when Bluetooth comes on, and a GATT
 * disconnect or a failed write shows a dialog that leads to MainActivity.
 */
package com.hj720.helper.twogen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.hj720.helper.R;
import com.hj720.helper.common.ComUtil;
import com.hj720.helper.common.LiteBleHelper;
import com.hj720.helper.portal.MainActivity;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.BleCharactCallback;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.utils.BluetoothUtil;

public class NewHandMoveActivity extends AppCompatActivity {

    private TextView closeText,pointText,centerUnit,connectStateText,behindButton,beforeButton,cameraText,rightButton;
    private TextView leftButton,squ_left_Button,squ_right_Button;
    private Button cameraButton, redsquareButton,sizeButton,triButton,allsaveButton;
    private ImageView upImage,rightImage, leftImage, downImage;
    private EditText editUnit;

    private ProgressDialog mProgressDlg;

    /**
     * Static, yet reassigned from LiteBleHelper on every onCreate; all writes, the scan and the
     * GATT callback registration go through it.
     */
    private static LiteBluetooth liteBluetooth;
    /**
     * Kept so onDestroy can remove exactly the callback that initBle added.
     */
    private BluetoothGattCallback gattCallback;

    private Activity activity;
    /**
     * Service and characteristic that every frame is written to, through
     * writeDataToCharacteristic.
     */
    public  String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public  String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    /**
     * Address scanAndConnect looks for; no other method reads it.
     */
    private  String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";

    /**
     * Step byte as a hex string such as "0x5"; getUnit replaces it before each arrow write, so
     * this initial value is never sent.
     */
    private String unit = "0x05";
    private PopupWindow mPopupWindow;
    /**
     * point and icam hold 2-bit binary strings: point "01" or "10" for the left or right square,
     * icam "00" to "11" for the front, rear, left and right cameras, as the popups set them.
     * datas, data, munit and sunit are scratch values rewritten on each tap.
     */
    private  String datas,data,munit,icam = "00",point = "01",sunit;
    /**
     * Static so the static save_delay can dismiss it; each save_dialog call overwrites it.
     */
    public static AlertDialog dia;
    /**
     * True during the 200 ms throttle window; it is set and cleared only on the main thread.
     */
    private boolean isSendingData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsquare_layout);
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;
        //broadCastReceiver
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // The receiver registered above runs on the main thread only after onCreate returns, so
        // connectStateText is bound by then. handleEvent must follow setupViews, because it
        // attaches listeners to the views found there.
        setupViews();
        initBle();
        handleEvent();
    }

    //控制界面xml内容处理
    private void setupViews(){
        closeText = findViewById(R.id.closeText);
        upImage = findViewById(R.id.upImage);
        rightImage = findViewById(R.id.rightImage);
        leftImage = findViewById(R.id.leftImage);
        downImage = findViewById(R.id.downImage);
        cameraText = findViewById(R.id.cameraText);
        pointText = findViewById(R.id.pointText);
        cameraButton = findViewById(R.id.cameraButton);
        redsquareButton = findViewById(R.id.redsquareButton);
        triButton = findViewById(R.id.triButton);
        allsaveButton = findViewById(R.id.allsaveButton);
        sizeButton = findViewById(R.id.sizeButton);
        connectStateText = findViewById(R.id.connectStateText);

        //自定义参数调节（输入调节值）
        editUnit = findViewById(R.id.editUnit);
        // Default step; an arrow tap with this value sends a step byte of 0x05.
        editUnit.setText("5");
        centerUnit = findViewById(R.id.centerUnit);
    }
    //触发事件、焦点
    private void handleEvent(){
        editUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editUnit.setCursorVisible(true);
            }
        });

        //关闭此页面跳转
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // jumpAdvance then starts AdvanceActivity with CLEAR_TOP and calls finish as well.
                activity.finish();
                jumpAdvance();
            }
        });

        //操作流程：输入参数/检测摄像头/点击上下左右移动
        upImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                // The command byte is point, a direction code, icam and a second direction code,
                // two bits each. Left square, front camera, up: "01"+"01"+"00"+"10" = 01010010 =
                // 0x52, so with step 5 the frame is 68 03 74 52 05 48 1f.
                datas = point + "01" + icam + "10"; //设置红框（左右）方向：上
                data = str2Hex(datas);
                unit = getUnit();        //调节值
                editUnit.setCursorVisible(false);
                writeDataToCharacteristic(combineByteData(data,unit));
            }
        });

        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                // The arrows differ only in the two direction pairs: up 01/10, right 10/01, down
                // 10/10, left 01/01.
                datas = point + "10" + icam + "01";  //方向：右
                data = str2Hex(datas);
                unit = getUnit();
                editUnit.setCursorVisible(false);
                writeDataToCharacteristic(combineByteData(data,unit));
            }
        });

        downImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                datas = point + "10" + icam + "10";  //方向：下
                data = str2Hex(datas);
                unit = getUnit();
                editUnit.setCursorVisible(false);
                writeDataToCharacteristic(combineByteData(data,unit));
            }
        });

        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                datas = point + "01" + icam + "01";   //方向：左
                data = str2Hex(datas);
                unit = getUnit();
                editUnit.setCursorVisible(false);
                writeDataToCharacteristic(combineByteData(data,unit));
            }
        });

        //选择检测的摄像头
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCameraPopupWindow();
            }
        });
        //选择调节红框
        redsquareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSquarePopWindow();
            }
        });

        //切换此页面
        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
                // Finishes this screen before opening HandMoveActivity.
                Intent intent = new Intent(NewHandMoveActivity.this,HandMoveActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        triButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the size switch, this handler does not call finish.
                Intent intent = new Intent(NewHandMoveActivity.this,ContrlTriangleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        //一键保存
        allsaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the 6-byte save frame 68 02 75 0f 10 1f through the same 200 ms throttle
                // as the arrows; the dialog below is shown whether or not the frame was sent.
                writeDataToCharacteristic(savecombineByteData(15));
                save_dialog("         正在保存，请稍等...\n\n");
                // The dialog closes after 2000 ms on a timer and does not wait for the write's
                // result.
                save_delay(2000);
            }
        });
    }

    //点击调节值进行处理
    private String getUnit(){   //获取值并转换
        sunit = editUnit.getText().toString();
        centerUnit.setText(sunit);
        // An empty or non-numeric entry throws NumberFormatException here, after centerUnit has
        // already shown the text. A negative entry also throws later: toHexString gives
        // "ffffffff", which parseInt base 16 rejects. The arrows call this only for 0 to 255;
        // other text is turned away with a toast first.
        int mInt = Integer.parseInt(sunit);
        // No zero padding: 5 gives "0x5" and 255 gives "0xff"; combineByteData strips the "0x" and
        // parses base 16, so both forms yield the intended byte.
        munit = Integer.toHexString(mInt);
        munit = "0x" + munit;
        return munit;
    }
    //二进制转十六进制
    public static String str2Hex(String str){
// 空格种类
        String separator = "\\s+";
        // datas holds no spaces, so there is one group and the whole 8-bit string becomes one
        // number. A leading space gives an empty first group, which parseInt rejects.
        String[] groups = str.split(separator);
        String result = "";
        for (String s : groups) {
            // Each group is converted on its own and the digits are joined without padding:
            // "01010010" is 82, giving "52".
            String hex = Integer.toString(Integer.parseInt(s, 2), 16);
            result = result + hex;
        }
        result = "0x" + result;
        return result;
    }

    //选择调节红框
    private void showSquarePopWindow(){
        View popupWindow_view = getLayoutInflater().inflate(R.layout.newsquare_popup,null,false);
        // Each call builds a fresh PopupWindow and reassigns mPopupWindow, so the dismiss calls
        // below close the window just shown.
        mPopupWindow = new PopupWindow(popupWindow_view,400,LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setWindowLayoutMode(400,LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(),(Bitmap)null));
        mPopupWindow.showAsDropDown(redsquareButton);

        squ_left_Button = popupWindow_view.findViewById(R.id.squ_left_Button);
        squ_right_Button = popupWindow_view.findViewById(R.id.squ_right_Button);

        squ_left_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only changes the square used by later arrow taps; nothing is sent here.
                point = "01";
                pointText.setText("左边红框");
                mPopupWindow.dismiss();
            }
        });
        squ_right_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                point = "10";
                pointText.setText("右边红框");
                mPopupWindow.dismiss();
            }
        });
    }

    //显示摄像头选择界面
    private void showCameraPopupWindow(){
        View popupWindow_view = getLayoutInflater().inflate(R.layout.camera_popup_win, null);
        mPopupWindow = new PopupWindow(popupWindow_view,400,LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setWindowLayoutMode(400,LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(),(Bitmap)null));
        mPopupWindow.showAsDropDown(cameraButton);

        beforeButton = popupWindow_view.findViewById(R.id.beforeButton);
        behindButton = popupWindow_view.findViewById(R.id.behindButton);
        leftButton = popupWindow_view.findViewById(R.id.leftButton);
        rightButton = popupWindow_view.findViewById(R.id.rightButton);

        beforeButton.setOnClickListener(new View.OnClickListener() {  //前摄像头
            @Override
            public void onClick(View view) {
                icam = "00";
                // Sends a frame whose command byte has only the camera bits set: 0, 4, 8 and 12
                // are 00000000, 00000100, 00001000 and 00001100, the icam pairs of the arrow
                // layout, with step 0. The rear camera gives 68 03 74 04 00 1b 1f.
                writeDataToCharacteristic(combineByteData(0,0));
                cameraText.setText("前摄像头");
                mPopupWindow.dismiss();
            }
        });
        //后摄像头
        behindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                icam = "01";
                writeDataToCharacteristic(combineByteData(4,0));
                cameraText.setText("后摄像头");
                mPopupWindow.dismiss();
            }
        });
        //左摄像头
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                icam = "10";
                writeDataToCharacteristic(combineByteData(8,0));
                cameraText.setText("左摄像头");
                mPopupWindow.dismiss();
            }
        });
        //右摄像头
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                icam = "11";
                writeDataToCharacteristic(combineByteData(12,0));
                cameraText.setText("右摄像头");
                mPopupWindow.dismiss();
            }
        });
    }

    //蓝牙适配处理
    private void initBle() {
        // One listener for the life of the screen: only a disconnect reported with status 8
        // reacts, and characteristic changes go only to the base class.
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Connection lost
                if(status == 8 && newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // GATT callbacks are not delivered on the main thread, so the dialog is posted
                    // to it.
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
     *  方法描述 拼接数据
     */
    private byte[] combineByteData(String data,String data2){
        // Frame: 0x68, 0x03, 0x74, command byte, step byte, checksum, 0x1f. Both strings are hex
        // with or without "0x"; a value above ff keeps only its low byte after the cast.
        byte[] sendData = new byte[7];
        sendData[0] = (byte)0x68;
        sendData[1] = (byte)0x3;
        sendData[2] = (byte)0x74;
        sendData[3] = (byte)Integer.parseInt( data.replace("0x",""), 16);
        sendData[4] = (byte)Integer.parseInt( data2.replace("0x",""), 16);
        // The bytes may be negative after the cast, but the cast back keeps the low 8 bits: 0x52 ^
        // 0x1f ^ 0x05 = 0x48.
        sendData[5] = (byte)(sendData[3] ^ 0x1f ^ sendData[4]);
        sendData[6] = (byte)0x1f;
        return sendData;
    }
    //一键保存
    private byte[] savecombineByteData(int data){
        // Save frame: 0x68, 0x02, 0x75, data, data XOR 0x1f, 0x1f; for 15 the check is 15 ^ 31 =
        // 16, that is 0x10.
        byte[] sendData = new byte[6];
        sendData[0] = (byte)0x68;
        sendData[1] = (byte)0x2;
        sendData[2] = (byte)0x75;
        sendData[3] = (byte)data;
        int check = data ^ 0x1f;
        sendData[4] = (byte)check;
        sendData[5] = (byte)0x1f;
        Log.e("TAG", "异或值：" + check);
        return sendData;
    }

    //拼接发送数据的通用方法
    private byte[] combineByteData(int point,int icam){
        // Same 7-byte layout and checksum as the string overload; the first int becomes the
        // command byte and the second the step byte.
        byte[] data = new byte[]{(byte) 0x68, (byte) 0x03, (byte)0x74, (byte)point, (byte) icam, (byte)(point ^ 0x1f ^ icam),(byte) 0x1f};
        return data;
    }

    //弹窗提示
    public void save_dialog(String content_str){
        View textview = getLayoutInflater().inflate(R.layout.savedelay_layout,null);
        TextView dialog_tv = textview.findViewById(R.id.dialog_tv);
        dialog_tv.setText(""+ content_str);

        dia = new android.app.AlertDialog.Builder(this).setTitle("    ").setView(textview).setPositiveButton("",null)
                .setNegativeButton("",null).create();
        dia.show();
    }
    //延迟关闭保存提示框
    public static void save_delay(long time){
        // new Handler() binds to the calling thread's looper, so the caller needs one, as the save
        // click has; it dismisses whichever dialog dia holds when the delay ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dia.dismiss();
            }
        }, time);
    }


    //点击返回按钮回调跳转
    private void jumpAdvance() {
        Intent intent = new Intent(this, AdvanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();
    }

    //蓝牙连接处理
    private void scanAndConnect() {
        // Reached only from the receiver when the adapter turns on.
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...",true);
        connectStateText.setText("正在连接设备...");
        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC, false, new LiteBleGattCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // The progress dialog stays up until discovery ends, since only
                // onServicesDiscovered or onConnectFailure dismiss it.
                gatt.discoverServices();
            }
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothUtil.printServices(gatt);
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,"蓝牙连接",Toast.LENGTH_SHORT).show();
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
                        Toast.makeText(activity,"蓝牙未连接，请重新连接",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    //弹框提示连接情况
    private void showAlertAndClose() {
        // Skips the dialog once the screen is closing, so a late GATT or write failure does not
        // try to show it.
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        builder.setMessage("未找到设备或失去连接，需要重新连接");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm the screen returns RESULT_OK to its caller, closes and opens
                // MainActivity.
                if (activity != null & !activity.isFinishing()) {
                    setResult(RESULT_OK);
                    activity.finish();
                    Intent intent = new Intent();
                    intent.setClass(NewHandMoveActivity.this, MainActivity.class);
                    Log.e("TAG", "HandMoveActivity: 已经跳转");
                    startActivity(intent);
                }
            }

        });
        builder.show();
    }

    private void writeDataToCharacteristic(final byte[] sendByte) {
        // A frame within 200 ms of the last accepted one is dropped, not queued, so rapid taps
        // send at most one frame per window.
        if (!isSendingData) {
            isSendingData = true;
            LiteBleConnector connector = liteBluetooth.newBleConnector();
            connector.setTimeOutMillis(1000);
            connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
            // Success needs no action; a reported failure shows the reconnect dialog.
            connector.writeCharacteristic(sendByte, new BleCharactCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {
                }
                @Override
                public void onFailure(BleException exception) {
                    showAlertAndClose();
                }
            });
            // The window is timed from the send, not from the write's completion, so a new frame
            // may go out while this one is still pending.
            resetSendState(200);
        }
    }

    /**
     * The Handler uses the calling thread's looper, the main one here, and clears the flag after
     * delayTime ms.
     */
    private void resetSendState(int delayTime) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSendingData = false;
            }
        }, delayTime);
    }
    //蓝牙 broadcastReceiver
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Bluetooth on/off
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // States other than on and off, such as turning on, are ignored, and so is the
                // ERROR default.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        connectStateText.setText("蓝牙打开");
                        scanAndConnect();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        connectStateText.setText("蓝牙关闭");
                        break;
                }
            }
        }
    };
    //取消广播
    @Override
    public void onDestroy() {
        // Removes the receiver and the GATT listener so neither calls back into a destroyed
        // screen.
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }
}
