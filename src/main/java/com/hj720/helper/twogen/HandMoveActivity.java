/*
 * Provides a manual-move screen that drives a Bluetooth LE device by writing short command frames
 * to one GATT characteristic. Each arrow tap packs the chosen corner (point), the chosen camera
 * (icam) and a direction into one byte. It adds the step typed into editUnit and sends the frame
 * through writeDataToCharacteristic, which drops writes that arrive within 200 ms of the previous
 * one. The camera popup also sends a camera frame at once, while the corner popup only changes
 * state that later arrow frames use. An adapter-state receiver reconnects when Bluetooth turns on,
 * and a lost link or failed write ends in an alert that returns to MainActivity.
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

public class HandMoveActivity extends AppCompatActivity {
    /**
     * Service and characteristic that every command frame is written to; writeDataToCharacteristic
     * hands both to a new connector on each send.
     */
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";


    private Button cameraButton;//摄像头按键
    private Button redsquareButton;//红色方块按键
    private Button triButton;//追踪三角按键
    private Button positionButton;//误差调节按键
    private Button saveButton;
    private TextView closeText;//返回透明字
    private TextView connectStateText;//连接状态字
    private TextView pointText;//改变对角顶点字
    private TextView cameraText;//摄像头更换字
    private TextView squ_first_Button;//指定对角点
    private TextView squ_second_Button;
    private TextView beforeButton;//前摄像头按钮
    private TextView behindButton;
    private TextView leftButton;
    private TextView rightButton;
    private ImageView upImage;//向上按键
    private ImageView rightImage;
    private ImageView leftImage;
    private ImageView downImage;
    private  String datas;//存储蓝牙发送的字符串数据
    private String data;
    private  String munit;

    private PopupWindow mPopupWindow;
    /**
     * Throttle flag: set when a write starts and cleared by resetSendState 200 ms later; while it
     * is true, frames are discarded, not queued.
     */
    private boolean isSendingData;
    /**
     * Static, taken from LiteBleHelper in onCreate; it must be assigned before initBle adds a
     * callback to it.
     */
    private static LiteBluetooth liteBluetooth;
    /**
     * Kept so onDestroy can remove the same callback object that initBle added.
     */
    private BluetoothGattCallback gattCallback;
    private EditText editUnit;
    private TextView centerUnit;//中间显示单位
    private Activity activity;
    /**
     * Device address that scanAndConnect searches for when the adapter turns back on.
     */
    private String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";
    private ProgressDialog mProgressDlg;
    /**
     * Last step value sent; starts at 5, matching the text setupViews puts into editUnit.
     */
    private int unit = 5;//设置默认初始的单位参数
    private  String icam ="00";//设置默认摄像头参数"00"代表前摄像头数
    private  String point ="01";//设置默认对角实心点是左上角

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move_square_layout);
        liteBluetooth=LiteBleHelper.getLiteBle();
        activity = this;
        // The receiver writes to connectStateText, which setupViews assigns in this same call,
        // before the main thread can deliver a broadcast.
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        setupViews();
        initBle();//接收蓝牙响应
        // Listeners are attached only after setupViews, because they use the views it looks up.
        handleEvent();
    }



    private void setupViews() {
        editUnit=findViewById(R.id.editUnit);//获取单位输入框
        editUnit.setText("5");
        centerUnit=findViewById(R.id.centerUnit);//获取中间显示的单位
        closeText=findViewById(R.id.closeText);//关闭控件
        connectStateText=findViewById(R.id.connectStateText);//连接状态文字
        pointText=findViewById(R.id.pointText);//改变对角顶点
        cameraText=findViewById(R.id.cameraText);//摄像头更换文字
        upImage=findViewById(R.id.upImage);//向上按钮图片
        rightImage=findViewById(R.id.rightImage);
        leftImage=findViewById(R.id.leftImage);
        downImage=findViewById(R.id.downImage);
        cameraButton=findViewById(R.id.cameraButton);//按钮
        redsquareButton=findViewById(R.id.redsquareButton);
        triButton=findViewById(R.id.triButton);
        positionButton=findViewById(R.id.positionButton);
        saveButton=findViewById(R.id.saveButton);

    }
    private void handleEvent() {
        editUnit.setOnClickListener(new View.OnClickListener() {//点击后使光标显示
            @Override
            public void onClick(View v) {
                editUnit.setCursorVisible(true);
            }
        });
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes this screen; jumpAdvance then opens AdvanceActivity with CLEAR_TOP.
                activity.finish();
                jumpAdvance();
            }
        });
        upImage.setOnClickListener(new View.OnClickListener() {//设置上图片监听
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                // Builds an 8-digit binary string: bits 7-6 hold the corner, 5-4 and 1-0 the
                // direction pair, 3-2 the camera. With the defaults point "01" and icam "00", up
                // gives "01"+"01"+"00"+"10" = "01010010", which str2Hex turns into "0x52" (82).
                datas=point+"01"+icam+"10";//00点摄像头向上方运动，点是哪个点，摄像头与点同时得用
                data =str2Hex(datas);
                unit = getUnit();
                Log.e("TAG", "单位 "+unit);
                editUnit.setCursorVisible(false);//隐藏光标
                // For the example above with step 5 the frame is 68 03 76 52 05 4A 1F, since 0x52
                // ^ 0x1D ^ 0x05 = 0x4A.
                writeDataToCharacteristic(combineByteData(data, unit));
            }
        });
        rightImage.setOnClickListener(new View.OnClickListener() {//设置右图片监听
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                // Right uses direction bits "10" and "01"; only byte 3 and the check byte differ
                // from the up frame.
                datas=point+"10"+icam+"01";//00点摄像头向右运动，点是哪个点，摄像头与点同时得用
                data =str2Hex(datas);
                unit = getUnit();
                Log.e("TAG", "单位 "+unit);
                editUnit.setCursorVisible(false);//隐藏光标
                writeDataToCharacteristic(combineByteData(data, unit));
            }
        });
        downImage.setOnClickListener(new View.OnClickListener() {//设置下图片监听
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                // Down uses "10" and "10", e.g. "01100010" = 0x62 with the default corner and
                // camera.
                datas=point+"10"+icam+"10";//00点摄像头向下方运动，点是哪个点，摄像头与点同时得用
                data =str2Hex(datas);
                unit = getUnit();
                Log.e("TAG", "单位 "+unit);
                editUnit.setCursorVisible(false);//隐藏光标
                writeDataToCharacteristic(combineByteData(data, unit));
            }
        });
        leftImage.setOnClickListener(new View.OnClickListener() {//设置左图片监听
            @Override
            public void onClick(View view) {
                if (!ComUtil.isInRange(0, 255, editUnit)) return;
                // Left uses "01" and "01", e.g. "01010001" = 0x51 with the default corner and
                // camera.
                datas=point+"01"+icam+"01";//00点摄像头向左方运动，点是哪个点，摄像头与点同时得用
                data =str2Hex(datas);
                unit = getUnit();
                Log.e("TAG", "单位 "+unit);
                editUnit.setCursorVisible(false);//隐藏光标
                writeDataToCharacteristic(combineByteData(data, unit));
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {//设置摄像头按钮监听
            @Override
            public void onClick(View view) {
                // A camera choice here sends a frame immediately and also changes icam for later
                // arrow frames.
                showCameraPopupWindow();//弹出摄像头菜单，选择需要哪个摄像头操作
            }
        });
        redsquareButton.setOnClickListener(new View.OnClickListener() {//设置矩形框按钮监听
            @Override
            public void onClick(View view) {
                // The corner choice only updates point and its label; nothing is sent until the
                // next arrow tap.
                showSquarePointPopWindow();//弹出对角点菜单，选择上左还是下右点
            }
        });
        triButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished and stays under the new one; CLEAR_TOP only acts if
                // a ContrlTriangleActivity is already in the task.
                Intent intent = new Intent(HandMoveActivity.this,ContrlTriangleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HandMoveActivity.this,NewHandMoveActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Sends the 6-byte save frame 68 02 75 0F 10 1F (0x0F ^ 0x1F = 0x10). The
                    // dialog below appears even when the throttle has dropped this frame.
                    writeDataToCharacteristic(savecombineByteData(15));  //保存需要2秒，防止多次误点
                    save_dialog("         正在保存，请稍等...\n\n");
                    NewHandMoveActivity.save_delay(2000L);
            }
        });
    }
    /**
     * Mirrors the typed text into centerUnit and returns it as an int; the caller puts it in byte
     * 4 of the move frame, where the (byte) cast keeps the low 8 bits.
     */
    private int  getUnit() {
        String sunit = editUnit.getText().toString();
        centerUnit.setText(sunit);
        // The round trip through hex returns the same number as parsing the decimal text directly.
        // Empty or non-numeric text throws NumberFormatException. A negative value throws too,
        // because its eight-digit hex form is out of int range. The arrows call this only for 0
        // to 255; other text is turned away with a toast first.
        munit = Integer.toHexString(Integer.parseInt(sunit));
        munit = "0x" + munit;
        int unit = Integer.parseInt(munit.replace("0x", ""), 16);
       return unit;
    }
    /**
     * 2进制转16进制
     * @param      str 以空白分隔的二进制字符串
     * @return  以"0x"开头的16进制字符串
     */
    public static String str2Hex(String str) {
        //循环遍历
        String[] strs = str.split("\\s+");
        // Each token is read as base 2 and written as base 16 without zero padding, so a token
        // below 16 adds a single digit. Callers here pass one 8-digit token, e.g. "01010010" → 82
        // → "52" → "0x52". An empty token, from empty input or leading whitespace, makes parseInt
        // throw.
        String result = "";
        for(String s : strs)
        {
            String hex = Integer.toString(Integer.parseInt(s,2),16);
            result =result + hex;
        }
        result="0x" + result;
        return result;
    }
    private void showSquarePointPopWindow() {
            // A fresh view and window are built on every tap; mPopupWindow is overwritten, and the
            // item listeners dismiss whichever window that field holds when they run.
            View popupWindow_view = getLayoutInflater().inflate(R.layout.square_point_popup,  null, false);

        //设置popupwindow的宽和高，参数依次为视图，宽，高
        mPopupWindow = new PopupWindow(popupWindow_view, 400, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setWindowLayoutMode(400, ViewGroup.LayoutParams.WRAP_CONTENT);
        //点击popupwindow外的区域时popupwindow消失
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A background is set, even one without a bitmap, because on older platform versions
        // PopupWindow only dismisses on outside touches when it has a background.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        //在按钮下方显示
        mPopupWindow.showAsDropDown(redsquareButton);

        //通过findViewById方法获取里面的相应控件对象
        squ_first_Button=popupWindow_view.findViewById(R.id.squ_first_Button);
        squ_second_Button=popupWindow_view.findViewById(R.id.squ_second_Button);
        //下面开始设置控件的事件
        squ_first_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Corner bits "01" go into bits 7-6 of every later arrow byte.
                point="01";//设置实心点为左上角点
                pointText.setText("左上顶点");//显示实心点的文字
                mPopupWindow.dismiss();//popup关闭
            }
        });
        squ_second_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Corner bits "10": up then becomes "10010010" = 0x92 with the front camera.
                point="10";//设置实心点为右下角点
                pointText.setText("右下顶点");
                mPopupWindow.dismiss();
            }
        });

    }
    //摄像头切换
    private void showCameraPopupWindow() {
        Log.e("TAG", "showPOPUPWINDOW");
        View popupWindow_view = getLayoutInflater().inflate(R.layout.camera_popup_win, null);

        //设置popupwindow的宽和高，参数依次为视图，宽，高
        mPopupWindow = new PopupWindow(popupWindow_view, 400, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setWindowLayoutMode(400, ViewGroup.LayoutParams.WRAP_CONTENT);
        //点击popupwindow外的区域时popupwindow消失
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        //在按钮下方显示
        mPopupWindow.showAsDropDown(cameraButton);

        //通过findViewById方法获取里面的相应控件对象
        beforeButton = popupWindow_view.findViewById(R.id.beforeButton);
        behindButton = popupWindow_view.findViewById(R.id.behindButton);
        leftButton = popupWindow_view.findViewById(R.id.leftButton);
        rightButton = popupWindow_view.findViewById(R.id.rightButton);
        //下面开始设置控件的事件
        beforeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icam="00";//设置前摄像头
                cameraText.setText("前摄像头");//设置文字
                // Camera codes 0, 4, 8 and 12 equal icam's bits placed at bits 3-2 with the other
                // fields zero; front sends 68 03 76 00 00 1D 1F.
                writeDataToCharacteristic(choicecombineByteData(0,0));
                mPopupWindow.dismiss();
            }
        });
        behindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icam="01";
                cameraText.setText("后摄像头");
                // Back: 0x04 ^ 0x1D = 0x19, giving 68 03 76 04 00 19 1F.
                writeDataToCharacteristic(choicecombineByteData(4,0));
                mPopupWindow.dismiss();
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icam="10";
                cameraText.setText("左摄像头");
                writeDataToCharacteristic(choicecombineByteData(8,0));
                mPopupWindow.dismiss();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icam="11";
                cameraText.setText("右摄像头");
                // Right: 0x0C ^ 0x1D = 0x11, giving 68 03 76 0C 00 11 1F.
                writeDataToCharacteristic(choicecombineByteData(12,0));
                mPopupWindow.dismiss();
            }
        });

    }

    private void  jumpAdvance() {//返回跳转
        Intent intent = new Intent(this, AdvanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();
    }

    private void initBle() {
        // Added to the shared LiteBluetooth, so the same object must be removed in onDestroy.
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                //断开连接，弹窗提示
                if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // GATT callbacks arrive on a binder thread, not the main thread, so the dialog
                    // is posted with runOnUiThread.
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
         * Builds the dialog from savedelay_layout and stores it in the static
         * NewHandMoveActivity.dia before showing it; the empty button labels leave it with no
         * visible buttons.
         */
        public void save_dialog(String content_str){
        View textview = getLayoutInflater().inflate(R.layout.savedelay_layout, null);
        TextView dialog_tv=textview.findViewById(R.id.dialog_tv);
        dialog_tv.setText(""+ content_str);
        NewHandMoveActivity.dia=new android.app.AlertDialog.Builder(this).setTitle("    ").setView(textview).setPositiveButton("", null).setNegativeButton("", null).create();
        NewHandMoveActivity.dia.show();
    }
    /**
     * Reacts only to adapter ON and OFF; the turning-on and turning-off states fall through the
     * switch. ON starts a full reconnect through scanAndConnect.
     */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //当蓝牙状态改变时，连接状态也跟着改变
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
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

    //重新连接蓝牙
    private void scanAndConnect() {
        // Indeterminate progress dialog; it is dismissed in the discovery and failure callbacks
        // below.
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        connectStateText.setText("正在连接设备...");
        // Scans for REMOTE_BLE_MAC; after connecting, service discovery is started explicitly, and
        // the progress dialog closes only once services are found.
        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC, false, new LiteBleGattCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                //连接设备成功，去发现Service
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                //打印搜索到的Service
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
                // A failed connect ends in the same alert as a lost link, which sends the user
                // back to MainActivity.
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
        //设备断开或未找到设备，弹窗提示并关闭页面
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("未找到设备或失去连接，需要重新连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (activity != null & !activity.isFinishing()) {//是否正在结束
                                //返回，关闭该activity
                                setResult(RESULT_OK);
                                activity.finish();
                                Intent intent=new Intent();
                                intent.setClass(HandMoveActivity.this, MainActivity.class);
                                Log.e("TAG", "HandMoveActivity: 已经跳转");
                                startActivity(intent);
                            }
                        }
                    }).show();
        }
    }
    /**
     * 向设备发送数据。
     *
     * @param sendByte 要发送的数据
     */

    private void writeDataToCharacteristic(byte[] sendByte) {
        // A frame arriving while the flag is set is dropped. The flag clears 200 ms after the
        // write is issued, whether or not the write has completed.
        if (!isSendingData) {
            isSendingData = true;
            LiteBleConnector connector = liteBluetooth.newBleConnector();
            // Each send makes a new connector with a 1000 ms timeout.
            connector.setTimeOutMillis(1000);
            connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
            connector.writeCharacteristic(sendByte, new BleCharactCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {
                    //写入成功
                }
                // A failed write closes the screen through the reconnect alert.
                @Override
                public void onFailure(BleException exception) {
                    //写入失败了
                    showAlertAndClose();
                }
            });
            resetSendState(200);
        }
    }

    /**
     * Layout: 68 02 75, code, code ^ 0x1F, 1F. For code 15 the check byte is 0x0F ^ 0x1F = 0x10.
     */
    private byte[] savecombineByteData(int codeValue){//保存写入数据
        byte[] sendData = new byte[6];
        sendData[0] = 0x68;
        sendData[1] = 0x02;
        sendData[2] = 0x75;
        sendData[3] = (byte) codeValue;
        // 异或校验
        int check = codeValue ^ 0x1F;
        sendData[4] = (byte) check;
        sendData[5] = (byte) 0x1F;
        Log.e("TAG", "异或值：" + check);
        return sendData;
    }
    private byte[] combineByteData(String data,int data2) {//写入数据
        byte[] sendData = new byte[7];
        sendData[0] = 0x68;
        sendData[1] = 0x03;
        sendData[2] = 0x76;
        // data is the "0x"-prefixed hex from str2Hex; the prefix is removed and the rest read as
        // base 16, so "0x52" gives 82.
        int data1 = Integer.parseInt(data.replace("0x", ""), 16);
        sendData[3] = (byte) data1;
        Log.e("TAG","BYTE   data   :  " + data1);
        sendData[4] = (byte) data2;
        Log.e("TAG","BYTE   data   :  " + sendData[4]);
        // The XOR runs on signed bytes: 0x92 becomes -110 after the cast. Its low 8 bits still
        // equal the unsigned result, 0x92 ^ 0x1D ^ 0x05 = 0x8A, and the next line's cast keeps
        // only those bits.
        int check = sendData[3] ^ 0x1D^sendData[4];
        Log.e("TAG","BYTE   fourthValue   :  " + check);
        sendData[5] = (byte) check;
        sendData[6] = 0x1F;
        return sendData;
    }
    private byte[] choicecombineByteData(int codeValue,int data2) {//写入数据
        // Same 7-byte layout as combineByteData, built in one expression; the check byte is
        // codeValue ^ 0x1D ^ data2.
        byte[] sendData = {(byte) 0x68, (byte) 0x03, (byte) 0x76, (byte) codeValue, (byte) data2, (byte) ((byte) codeValue ^ 0x1D ^ data2),(byte) 0x1F };
        return sendData;
    }
    /**
     * 重置发送状态。
     *
     * @param delayTime 延迟的毫秒数
     */
    private void resetSendState(int delayTime) {
        // new Handler() binds to the calling thread's looper; writeDataToCharacteristic is only
        // called from click handlers, so the reset runs on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSendingData = false;
            }
        }, delayTime);
    }
    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate and initBle; without this, the static
        // LiteBluetooth would keep calling into the destroyed activity.
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }
}
