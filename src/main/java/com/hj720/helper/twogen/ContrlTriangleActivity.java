/*
 * Drives a BLE-connected motion mechanism from a screen of four arrow images, a camera picker and
 * a six-vertex triangle point picker. Each pick updates the icam or point bit string. Each arrow
 * press packs icam, point, a direction pair and the step typed in editUnit into an 8-byte
 * 0x68…0x1f frame with an XOR check byte. writeDataToCharacteristic sends that frame to a fixed
 * service and characteristic through the LiteBluetooth instance shared via LiteBleHelper. GATT and
 * adapter-state callbacks registered in onCreate report lost connections with an alert that leads
 * back to MainActivity. onDestroy unregisters both of them.
 */
package com.hj720.helper.twogen;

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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class ContrlTriangleActivity extends AppCompatActivity {

    private Activity activity;
    private TextView pointText;
    private TextView closeText;
    private TextView cameraText;
    private TextView centerUnit;
    private EditText editUnit;
    private ImageView upImage;
    private ImageView rightImage;
    private ImageView leftImage;
    private ImageView downImage;
    private Button cameraButton;
    private Button triangleeButton;
    private Button saveCurrentButton;
    private Button saveAllButton;
    private TextView beforeButton;
    private TextView behindButton;
    private TextView leftButton;
    private TextView rightButton;

    private String pointData;
    private PopupWindow mPopupWindow;



    private String munit;

    /**
     * Static, yet reassigned from LiteBleHelper on every onCreate, so it always points at the
     * shared instance and not at one this activity owns.
     */
    private static LiteBluetooth liteBluetooth;
    /**
     * Kept in a field only so that onDestroy can pass the same object to removeGattCallback.
     */
    private BluetoothGattCallback gattCallback;

    // 蓝牙服务和写特征的UUID
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    /**
     * Read only by scanAndConnect, which runs only after the adapter reports STATE_ON.
     */
    private String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";// 蓝牙的Mac地址
    private ProgressDialog mProgressDlg;// 加载状态显示对话框
    private TextView connectStateText;// 蓝牙状态文本

    /**
     * Starts at 5 to match the "5" written into editUnit in setupViews; each arrow press
     * overwrites it from getUnit.
     */
    private int unit=5;    // 移动机构单位
    /**
     * Four-bit one-hot camera code that the arrow handlers insert into bits 5–2 of data1; the
     * camera popup replaces it.
     */
    private String icam="0001"; // 默认相机是前方
    /**
     * Six-bit one-hot vertex code that the arrow handlers place in bits 7–2 of data2; "000001" is
     * the code the first popup entry also sets.
     */
    private String point="000001"; // 默认第一个点
    private TextView tri_first_Button;
    private TextView tri_second_Button;
    private TextView tri_third_Button;
    private TextView tri_forth_Button;
    private TextView tri_five_Button;
    private TextView tri_six_Button;

    /**
     * Set by writeDataToCharacteristic and cleared 200 ms later; while true, further frames are
     * dropped rather than queued.
     */
    private boolean isSendingData = false;  // 防抖标记

    /**
     * data, data2 and cameraData are scratch values rebuilt on each arrow press; nothing reads
     * them between presses.
     */
    private String data;
    private String data2;
    private String cameraData;

    // 蓝牙状态广播接收器
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_STATE_CHANGED is registered for this receiver, so this check always
            // passes; other adapter states such as turning on or off fall through the switch
            // unchanged.
            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:
                        connectStateText.setText("蓝牙关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        connectStateText.setText("蓝牙打开");
                        // 蓝牙开启后重新扫描连接
                        scanAndConnect();
                        break;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move_triangle_layout);
        // 从 LiteBleHelper 获取共享的 LiteBluetooth 实例
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;

        // 注册广播接收器
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // setupViews must run before handleEvent, because the listeners are attached to the fields
        // it fills; initBle needs liteBluetooth, which is assigned above.
        setupViews();
        initBle();      // 注册GATT回调
        handleEvent();
    }

    private void setupViews() {
        closeText = findViewById(R.id.closeText);
        cameraText = findViewById(R.id.cameraText);
        pointText = findViewById(R.id.pointText);
        centerUnit = findViewById(R.id.centerUnit);
        editUnit = findViewById(R.id.editUnit);
        // Keeps the typed step in line with the default unit field so the first arrow press sends
        // 5.
        editUnit.setText("5");
        upImage = findViewById(R.id.upImage);
        rightImage = findViewById(R.id.rightImage);
        leftImage = findViewById(R.id.leftImage);
        downImage = findViewById(R.id.downImage);
        cameraButton = findViewById(R.id.cameraButton);
        triangleeButton = findViewById(R.id.triangleeButton);
        saveCurrentButton = findViewById(R.id.saveCurrentButton);
        saveAllButton = findViewById(R.id.saveAllButton);
        connectStateText = findViewById(R.id.connectStateText);
    }

    private void handleEvent() {
        // Arrow handlers hide the cursor after each send; tapping the field shows it again for
        // editing.
        editUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editUnit.setCursorVisible(true);
            }
        });
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is finished here and again inside jumpAdvance; the second call has
                // no further effect.
                activity.finish();
                jumpAdvance();
            }
        });
        upImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejects out-of-range text before getUnit runs, since getUnit parses the text and
                // would throw on input it cannot read.
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                // With the default icam "0001" this gives "00000110", so data becomes "0x6"; with
                // point "000001", pointData is "00000101", so data2 becomes "0x5". With unit 5 the
                // frame is 68 04 72 06 05 05 18 1F.
                cameraData = "00" + icam +"10";
                data = str2Hex(cameraData);
                pointData = point + "01";
                data2 = str2Hex(pointData);
                unit = getUnit();  // 获取单位
                editUnit.setCursorVisible(false);
                Log.e("TAG","danwei "+unit);
                writeDataToCharacteristic(tricombineByteData(data,data2,unit));
            }
        });
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                // Right uses low bits 01 in data1 and 10 in data2, the reverse of up, which uses
                // 10 and 01.
                cameraData = "00" + icam +"01";
                data = str2Hex(cameraData);
                pointData = point + "10";
                data2 = str2Hex(pointData);
                unit = getUnit();  // 获取单位
                editUnit.setCursorVisible(false);
                Log.e("TAG","danwei "+unit);
                writeDataToCharacteristic(tricombineByteData(data,data2,unit));
            }
        });
        downImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                // Down sets the low bits of both bytes to 10; left, below, sets both to 01.
                cameraData ="00" + icam +"10";
                data = str2Hex(cameraData);
                pointData = point + "10";
                data2 = str2Hex(pointData);
                unit = getUnit();  // 获取单位
                editUnit.setCursorVisible(false);
                Log.e("TAG","danwei "+unit);
                writeDataToCharacteristic(tricombineByteData(data,data2,unit));
            }
        });
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                cameraData ="00" + icam + "01";
                data = str2Hex(cameraData);
                pointData = point + "01";
                data2 = str2Hex(pointData);
                unit = getUnit();  // 获取单位
                editUnit.setCursorVisible(false);
                Log.e("TAG","danwei "+unit);
                writeDataToCharacteristic(tricombineByteData(data,data2,unit));
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTrianglePopupWindow();
            }
        });
        triangleeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTrianglePointPopWindow();
            }
        });
        saveCurrentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Frame 68 02 73 03 1A 1F, since the check byte is 3 ^ 0x19 = 0x1a.
                writeDataToCharacteristic(savecombineByteData(3));   // 3 保存当前位置
                save_dialog("         正在保存，请稍等...\n\n");
                // The dialog just built is stored in NewHandMoveActivity.dia, the static field
                // this helper on the same class can reach.
                NewHandMoveActivity.save_delay(2000L);
            }
        });
        saveAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Frame 68 02 73 10 09 1F; the check byte is 0x10 ^ 0x19 = 0x09.
                writeDataToCharacteristic(savecombineByteData(16));   // 16 保存全部位置
                save_dialog("         正在保存，请稍等...\n\n");
                NewHandMoveActivity.save_delay(2000L);
            }
        });
    }

    /**
     * The decimal text goes to hex and back, so the return value equals the typed number: "12"
     * becomes "0xc" and then 12. Empty or non-numeric text makes parseInt throw
     * NumberFormatException. centerUnit is set before parsing, so it shows the raw text even then.
     * The arrows call this only for 0 to 255; other text is turned away with a toast first.
     */
    private int getUnit() {
        String sunit = editUnit.getText().toString();
        centerUnit.setText(sunit);
        munit =  Integer.toHexString(Integer.parseInt(sunit));
        munit = "0x" + munit;
        int unit = Integer.parseInt(munit.replace("0x",""),16);
        return unit;
    }


    private void jumpAdvance(){
        Intent intent = new Intent(this,AdvanceActivity.class);
        // If AdvanceActivity is already in the task, the activities above it are cleared and it is
        // brought forward instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();
    }

    /**
     * 把以空白分隔的二进制串转换为以0x开头的十六进制串
     * @param str 二进制串
     * @return 十六进制串
     */
    public static String str2Hex(String str)
    {
        // The callers pass strings without spaces, so this yields a single token; "00000110"
        // parses as binary 6 and comes back as "0x6".
        String[] strs = str.split("\\s+");

        String result  = "";
        for (String s : strs) {
            // Each token's hex digits are appended without zero padding, so "0000 1111" gives "0f"
            // but "0001 0000" gives "10". Any character other than 0 or 1 makes parseInt throw
            // NumberFormatException.
            String hex = Integer.toString(Integer.parseInt(s,2),16);
            result += hex ;
        }
        return "0x"+result;
    }

    private void showTrianglePointPopWindow() {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.triangle_point_popup, null, false);
        // A new PopupWindow is made on every open and replaces mPopupWindow; the item listeners
        // dismiss whichever window the field holds at click time.
        mPopupWindow = new PopupWindow(popupWindow_view, 400,  ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setWindowLayoutMode(400,  ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Gives the popup a non-null, empty background drawable; together with setOutsideTouchable
        // it lets touches outside close the window.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(triangleeButton);

        tri_first_Button = popupWindow_view.findViewById(R.id.tri_first_Button);
        tri_second_Button = popupWindow_view.findViewById(R.id.tri_second_Button);
        tri_third_Button = popupWindow_view.findViewById(R.id.tri_third_Button);
        tri_forth_Button = popupWindow_view.findViewById(R.id.tri_forth_Button);
        tri_five_Button = popupWindow_view.findViewById(R.id.tri_five_Button);
        tri_six_Button = popupWindow_view.findViewById(R.id.tri_six_Button);

        tri_first_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The six entries set one-hot codes from bit 0 to bit 5; after the arrow handlers
                // append two bits, these become bits 2–7 of data2.
                point = "000001";
                pointText.setText("左顶点1");
                mPopupWindow.dismiss();
            }
        });
        tri_second_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                point = "000010";
                pointText.setText("左顶点2");
                mPopupWindow.dismiss();
            }
        });
        tri_third_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                point = "000100";
                pointText.setText("左顶点3");
                mPopupWindow.dismiss();
            }
        });
        tri_forth_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                point = "001000";
                pointText.setText("右顶点1");
                mPopupWindow.dismiss();
            }
        });
        tri_five_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                point = "010000";
                pointText.setText("右顶点2");
                mPopupWindow.dismiss();
            }
        });
        tri_six_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                point = "100000";
                pointText.setText("右顶点3");
                mPopupWindow.dismiss();
            }
        });
    }

    private void showTrianglePopupWindow() {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.camera_popup_win, null);
        mPopupWindow = new PopupWindow(popupWindow_view, 400, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setWindowLayoutMode(400, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        mPopupWindow.showAsDropDown(cameraButton);

        beforeButton = popupWindow_view.findViewById(R.id.beforeButton);
        behindButton = popupWindow_view.findViewById(R.id.behindButton);
        leftButton = popupWindow_view.findViewById(R.id.leftButton);
        rightButton = popupWindow_view.findViewById(R.id.rightButton);


        beforeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icam = "0001";
                // 4 is "00"+"0001"+"00", the front camera's icam bits with zero direction bits.
                // The frame is 68 04 72 04 00 00 1A 1F. 8, 16 and 32 below follow the same pattern
                // for the other three codes.
                writeDataToCharacteristic(combineByteData(4,0));
                cameraText.setText("前摄像头");
                mPopupWindow.dismiss();
            }
        });
        behindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icam = "0010";
                writeDataToCharacteristic(combineByteData(8,0));
                cameraText.setText("后摄像头");
                mPopupWindow.dismiss();
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icam = "0100";
                writeDataToCharacteristic(combineByteData(16,0));
                cameraText.setText("左摄像头");
                mPopupWindow.dismiss();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icam = "1000";
                writeDataToCharacteristic(combineByteData(32,0));
                cameraText.setText("右摄像头");
                mPopupWindow.dismiss();
            }
        });
    }

    private void initBle() {
        // The callback is added to the shared instance, not to a connector, and onDestroy removes
        // it.
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // 错误码8的连接断开
                if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // GATT callbacks arrive off the main thread, so the alert is built on the UI
                    // thread.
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



    private byte[] tricombineByteData(String data, String data2, int data3) {
        // Layout: header 0x68, length 4 (the four bytes data1–data3 plus check), command 0x72,
        // three data bytes, XOR check, trailer 0x1f.
        byte[] sendData = new byte[8];
        sendData[0] = 0x68;    //帧头
        sendData[1] = 0x04;    //数据包长度
        sendData[2] = 0x72;  // 命令字

        // The "0x" prefix from str2Hex is stripped and the rest is read as hex, undoing str2Hex;
        // "0x6" becomes 6.
        int send1 = Integer.parseInt(data.replace("0x",""),16);
        sendData[3] = (byte) send1;  // data1
        Log.e("TAG", "data1      :  " + send1);
        int send2 = Integer.parseInt(data2.replace("0x",""),16);
        sendData[4] = (byte) send2;  // data2
        // The cast keeps the low 8 bits, so a step of 255 is sent as 0xFF even though the byte
        // reads as -1.
        sendData[5] = (byte) data3;   // data3

        Log.e("TAG", "data2      :  " + sendData[4]);
        // 异或校验计算值（0x1e 为 0x68 ^ 0x04 ^ 0x72）
        int check = sendData[3] ^ 0x1e ^ sendData[4] ^ sendData[5];
        Log.e("TAG", "Value   :  " + check);
        // Bytes above 0x7f sign-extend when XORed as ints, but that only sets the upper bits. For
        // example, data2 0x82 (-126) still yields the right low byte once cast back.
        sendData[6] = (byte) check;     // check
        sendData[7] = 0x1f;    // 帧尾

        return sendData;
    }

    /**
     * Six-byte variant: length 2 covers the code byte and the check byte; the callers pass 3 or
     * 16.
     */
    private byte[] savecombineByteData(int codeValue) {
        byte[] sendData = new byte[6];
        sendData[0] = 0x68;    //帧头
        sendData[1] = 0x02;    //数据包长度
        sendData[2] = 0x73;  // 保存命令
        sendData[3] = (byte) codeValue;    // data1
        // 异或校验计算值（0x19 为 0x68 ^ 0x02 ^ 0x73）
        sendData[4] = (byte) (codeValue ^ 0x19);     // check
        sendData[5] = 0x1f;    // 帧尾
        return sendData;
    }

    /**
     * Builds the same 0x72 frame as tricombineByteData, but from ints; value fills both data2 and
     * data3, so its two XOR terms cancel and the check reduces to codeValue ^ 0x1e.
     */
    private byte[] combineByteData(int codeValue ,int value) {
        byte[] sendData = {
                (byte) 0x68,    // 帧头
                (byte) 0x04,    // 数据包长度
                (byte) 0x72,     // 命令字
                (byte) codeValue,    // data1
                (byte) value,      // data2
                (byte) value,    // data3
                (byte) (codeValue ^ 0x1e ^ value ^ value), // 校验和（0x1e 为 0x68 ^ 0x04 ^ 0x72）
                (byte) 0x1f     // 帧尾
        };

        return sendData;
    }
    public void save_dialog(String content_str){
        // 1. 加载并填充布局
        View textview = getLayoutInflater().inflate(R.layout.savedelay_layout, null);
        TextView dialog_tv = textview.findViewById(R.id.dialog_tv);
        // The two buttons have empty labels and null listeners, so the dialog shows no usable
        // button and is closed only from outside this method.
        dialog_tv.setText(""+content_str);
        // 2. 构建并显示Dialog
        NewHandMoveActivity.dia = new AlertDialog.Builder(this)
                .setTitle("    ")
                .setView(textview)
                .setPositiveButton("", null)
                .setNegativeButton("", null)
                .create();
        NewHandMoveActivity.dia.show();
    }
    /**
     * 扫描并连接BLE设备
     */
    private void scanAndConnect() {
        // 显示“正在连接”加载框和状态文本
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        // The status text and progress dialog stay until a LiteBleGattCallback event dismisses the
        // dialog.
        connectStateText.setText("正在连接设备...");


        // 执行扫描与连接
        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC, false, new LiteBleGattCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // 连接成功后发现服务
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Dumps the discovered services and characteristics through the library helper
                // before the connected toast is shown.
                BluetoothUtil.printServices(gatt);
                // 关闭加载框，显示连接成功
                mProgressDlg.dismiss();
                // The toast is posted to the UI thread because this callback is not assumed to run
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "蓝牙连接", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onConnectFailure(BleException exception) {
                // 关闭加载框，显示连接失败
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 显示警告并关闭页面
                        showAlertAndClose();
                        Toast.makeText(activity, "蓝牙未连接，请重新连接", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }


    /**
     * 显示重新连接警告，确定后关闭当前活动
     */
    private void showAlertAndClose() {
        // Skips the alert once the activity is finishing, for example after the user has already
        // confirmed an earlier alert.
        if(activity == null || activity.isFinishing()){
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage("未找到设备或失去连接，需要重新连接")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(activity != null & !activity.isFinishing()){
                            // RESULT_OK is set before finish so the caller, if it started this
                            // screen for a result, receives it.
                            setResult(Activity.RESULT_OK);// 设置成功标识
                            activity.finish();// 关闭当前Activity
                            //跳转到MainActivity
                            Intent intent = new Intent();
                            // MainActivity is started after finish(); the call is still accepted
                            // because the activity has not yet been destroyed.
                            intent.setClass(ContrlTriangleActivity.this, MainActivity.class);
                            Log.e("TAG", "MainActivity: 已经跳转");
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }




    private void writeDataToCharacteristic( byte[] sendByte){
        // Frames that arrive within the 200 ms window are dropped silently; a rapid second arrow
        // tap sends nothing.
        if(isSendingData){
            return;
        }
        isSendingData = true;

        // A new connector is built for every frame, each with a 1000 ms timeout and bound to the
        // fixed service and write characteristic.
        LiteBleConnector connector = liteBluetooth.newBleConnector();
        // 设置超时时间
        connector.setTimeOutMillis(1000);
        // 关联通信“通道”：使用UUID传参关联数据通道
        connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
        // 真实“写”操作——发送自定义指令到BLE
        connector.writeCharacteristic(sendByte, new BleCharactCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
            }


            @Override
            public void onFailure(BleException exception) {
                //显示警告框提示重新连接蓝牙
                showAlertAndClose();
            }
        });

        // The reset is scheduled as soon as the write is queued, not on its callback, so the block
        // lasts 200 ms whatever the outcome.
        resetSendState(200);
    }


    private void resetSendState(int delayTime) {
        // new Handler() binds to the calling thread's looper; writes start from click listeners,
        // so the flag is cleared on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSendingData = false;  // 延迟后解除防抖标记
            }
        }, delayTime);
    }

    @Override
    public void onDestroy() {
        // 注销广播接收器
        unregisterReceiver(stateChangeReceiver);
        // Removes the same callback object added in initBle, so the shared instance stops calling
        // into this destroyed activity.
        liteBluetooth.removeGattCallback(gattCallback);

        super.onDestroy();
    }


}
