/*
 * Drives a Bluetooth LE device from a screen of direction arrows and number fields. Each click
 * checks the fields, packs them into a fixed-length byte frame and passes it to
 * writeDataToCharacteristic, which writes to one service and characteristic through the shared
 * LiteBluetooth instance. Move frames combine a view number, a point bit chosen in a popup and a
 * 6-bit step. Other buttons send a view and scale frame or fixed save frames, followed by a wait
 * dialog. A Bluetooth state receiver rescans and reconnects when the adapter turns on, and a
 * disconnect or failed write shows a dialog that returns to MainActivity.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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
import com.hj720.helper.twogen.AdvanceActivity;
import com.hj720.helper.twogen.NewHandMoveActivity;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.BleCharactCallback;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.utils.BluetoothUtil;

public class ViewActivity extends AppCompatActivity{

    /**
     * Static and set from LiteBleHelper.getLiteBle() on each onCreate. This activity only adds and
     * removes its own GATT callback on it and never closes it.
     */
    private static LiteBluetooth liteBluetooth;
    /**
     * Kept so onDestroy can remove the same callback instance that initBle added.
     */
    private BluetoothGattCallback gattCallback;
    /**
     * Set by writeDataToCharacteristic and cleared 200 ms later by resetSendState. While it is
     * true, further writes are dropped, not queued.
     */
    private boolean isSendingData;

    // 服务和特征的 UUID
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    private ProgressDialog mProgressDlg;
    private String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";

    private Activity activity;
    /**
     * Byte values of the last move frame, rebuilt on each arrow click.
     */
    private int carModel;
    private int xMove;
    private int yMove;

    /**
     * High bit of carModel, set to "1" or "0" by the popup buttons. It keeps its value until
     * changed and starts as "0".
     */
    private String point="0";
    /**
     * Six-digit binary step. The default is 5, which matches editUnit's initial text, and each
     * arrow click overwrites it from the field.
     */
    private String unit="000101";

    private String  smodel;
    private String sunit;
    private TextView changText;
    private TextView carText;
    private TextView viewText;
    private TextView  saveZoom;
    private TextView closeText;
    private EditText scaling;

    private Button saveButton;
    private Button positionButton;
    private ImageView upImage;
    private ImageView rightImage;
    private ImageView leftImage;
    private ImageView downImage;
    private EditText  editView;
    private EditText editUnit;
    private TextView  centerUnit;
    private TextView  savescaleButton;


    private PopupWindow mPopupWindow;
    private TextView left_Button;
    private TextView right_Button;
    /**
     * Written and read only inside the saveZoom listener.
     */
    private String scalingText;
    private int intPart;
    private int fraction;
    private int model;
    /**
     * Handles the three tab labels by view id. The first two open another screen with
     * FLAG_ACTIVITY_CLEAR_TOP, which reuses an existing instance in the back stack by clearing
     * what is above it. The current tab only shows a toast, and any other id does nothing.
     */
    public void myClick(View view){
        Intent intent = new Intent();
        switch (view.getId()){
            case R.id.changText:
                intent.setClass(this,SetActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.carText:
                intent.setClass(this,ShadowActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case R.id.viewText:
                Toast.makeText(activity,"已是当前页面",Toast.LENGTH_SHORT).show();
                break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_layout);
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity=this;
        // Unregistered in onDestroy. Its broadcasts are delivered on the main thread, so they
        // cannot arrive before onCreate has finished setting up the views.
        registerReceiver(stateChangeReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Must run before handleEvent, because the listeners are attached to the fields looked up
        // here.
        setupViews();//初始化控件
        changcolor();
        initBle();
        handleEvent();//点击事件

    }

    /**
     * Colors the tab labels so that the third one, this screen, stands out from the two white
     * ones.
     */
    private void changcolor(){
        changText =findViewById(R.id.changText);
        changText.setTextColor(Color.parseColor("#FFFFFF"));
        carText = findViewById(R.id.carText);
        carText.setTextColor(Color.parseColor("#FFFFFF"));
        viewText = findViewById(R.id.viewText);
        viewText.setTextColor(Color.parseColor("#e2d02b"));
    }

    /**
     * Seeds defaults of step 5, view 0 and scale 0.0, so an untouched arrow or zoom click sends a
     * valid frame.
     */
    private void setupViews() {
        saveZoom = findViewById(R.id.saveZoom);
        closeText = findViewById(R.id.closeText);
        centerUnit = findViewById(R.id.centerUnit);
        savescaleButton = findViewById(R.id.savescaleButton);
        saveButton = findViewById(R.id.saveButton);
        positionButton = findViewById(R.id.positionButton);
        upImage = findViewById(R.id.upImage);
        rightImage = findViewById(R.id.rightImage);
        leftImage = findViewById(R.id.leftImage);
        downImage = findViewById(R.id.downImage);
        editUnit = findViewById(R.id.editUnit);
        editUnit.setText("5");
        editView = findViewById(R.id.editView);
        editView.setText("0");
        scaling = findViewById(R.id.scaling);
        scaling.setText("0.0");
    }

    private void handleEvent() {
        //保存缩放比例
        saveZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Model must be 0..255 so it fits the frame byte unchanged. Scaling must pass
                // isDecimal before any parsing happens.
                if (!ComUtil.isInRange(0, 255, editView) || !ComUtil.isDecimal(scaling)) return;
                model = Integer.parseInt(editView.getText().toString());
                scalingText = scaling.getText().toString();
                // With no decimal point, fraction is 0 and only a toast is shown. The save dialog
                // and delay appear only in the else branch.
                if (scalingText.indexOf(".") == -1) {
                    intPart = Integer.parseInt(scalingText);//整数部分
                    fraction = 0;
                    writeDataToCharacteristic(viewcombineByteData(model, intPart, fraction));
                    Toast.makeText(activity, "设置", Toast.LENGTH_SHORT).show();
                } else {
                    // The fraction is read as hundredths. "1.5" gives intPart 1 and fraction 50,
                    // and "1.25" gives 25. A third digit is kept as is, so "1.255" gives 255, which is
                    // truncated when cast to a byte. An empty side of the dot counts as 0.
                    intPart = Integer.parseInt("0" + scalingText.substring(0, scalingText.indexOf(".")));//整数部分
                    String num = scalingText.substring(scalingText.indexOf(".") + 1, scalingText.length());//取小数部分
                    if (num.length() == 1) {
                        fraction = Integer.parseInt(num + "0");//小数部分
                    } else {
                        fraction = Integer.parseInt("0" + num);
                    }
                    writeDataToCharacteristic(viewcombineByteData(model, intPart, fraction));
                    save_dialog("         正在保存，请稍等...\n\n");
                    NewHandMoveActivity.save_delay(2000L);
                }
            }
        });
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpAdvance();
            }
        });
        //保存
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a fixed frame without reading any field. The wait dialog shows even if the
                // write was dropped by the 200 ms guard.
                writeDataToCharacteristic(savecombineByteData());
                save_dialog("         正在保存，请稍等...\n\n");
                NewHandMoveActivity.save_delay(2000L);
            }
        });
        //保存缩放比例
        savescaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(saveScalecombineByteData());
                save_dialog("         正在保存，请稍等...\n\n");
                NewHandMoveActivity.save_delay(2000L);
            }
        });
        upImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 0..63 keeps the binary at no more than six digits for plus, and view 0..7
                // keeps it at no more than three digits for d1plus.
                if (!ComUtil.isInRange(0, 63, editUnit) || !ComUtil.isInRange(0, 7, editView)) return;
                unit = getUnit();
                smodel = getView();
                // carModel is the point bit followed by the 3-bit view. Point "1" and view 3 give
                // "1011", which is 11. A view above 7 is turned away with a toast above.
                carModel = Integer.parseInt(point + smodel, 2);
                Log.e("TAG","carModel    "+carModel+"   二进制  point + smodel"+point + smodel);
                // Each axis byte is a two-bit prefix followed by the 6-bit step. Up gives x the
                // prefix 00 and y the prefix 10, so step 5 makes x 00000101 = 5 and y 10000101 =
                // 133.
                xMove = Integer.parseInt("00" + unit, 2);
                yMove = Integer.parseInt("10" + unit, 2);
                writeDataToCharacteristic(combineByteData(carModel, xMove, yMove));
            }
        });
        downImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 63, editUnit) || !ComUtil.isInRange(0, 7, editView)) return;
                unit = getUnit();
                smodel = getView();
                carModel = Integer.parseInt(point + smodel, 2);
                xMove = Integer.parseInt("00" + unit, 2);
                // Same as up, but y takes the prefix 11, so step 5 gives y 11000101 = 197.
                yMove = Integer.parseInt("11" + unit, 2);
                writeDataToCharacteristic(combineByteData(carModel, xMove, yMove));
            }
        });
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 63, editUnit) || !ComUtil.isInRange(0, 7, editView)) return;
                unit = getUnit();
                smodel = getView();
                carModel = Integer.parseInt(point + smodel, 2);
                // Mirror of up: x takes the prefix 10 and y is the bare step.
                xMove = Integer.parseInt("10" + unit, 2);
                yMove = Integer.parseInt("00" + unit, 2);
                writeDataToCharacteristic(combineByteData(carModel, xMove, yMove));
            }
        });
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 63, editUnit) || !ComUtil.isInRange(0, 7, editView)) return;
                unit = getUnit();
                smodel = getView();
                carModel = Integer.parseInt(point + smodel, 2);
                // x takes the prefix 11, so step 5 gives x = 197 and y = 0.
                xMove = Integer.parseInt("11" + unit, 2);
                yMove = Integer.parseInt("00" + unit, 2);
                writeDataToCharacteristic(combineByteData(carModel, xMove, yMove));
            }
        });
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showpopup();
            }
        });
    }
    /**
     * Shows a dialog holding only the given text, with both buttons unlabeled and without
     * listeners. The dialog is stored in NewHandMoveActivity's static dia field rather than a
     * local, so code in that class can reach it.
     */
    public void  save_dialog(String content_str){

        View textview = getLayoutInflater().inflate(R.layout.savedelay_layout, null);
        TextView dialog_tv = textview.findViewById(R.id.dialog_tv);
        dialog_tv.setText(""+content_str);
        NewHandMoveActivity.dia = new AlertDialog.Builder(this)
                .setTitle("    ")
                .setView(textview)// 自定义的布局文件
                .setPositiveButton("", null)
                .setNegativeButton("", null)
                .create();
        NewHandMoveActivity.dia.show();
    }

    /**
     * Reads the step field, echoes it in centerUnit, and also stores the padded binary in the unit
     * field as a side effect.
     */
    private String getUnit() {
        sunit = editUnit.getText().toString();
        centerUnit.setText(sunit);
        unit = plus(sunit);
        return unit;
    }
    /**
     * Converts the decimal view number to binary padded to three digits. For example, 5 becomes
     * "101" and 2 becomes "010".
     */
    private String getView() {
        smodel = Integer.toBinaryString(Integer.parseInt(editView.getText().toString()));
        smodel=d1plus(smodel);
        return smodel;
    }
    /**
     * Left-pads the binary of a decimal string to six digits, so "5" becomes "000101". The
     * substring length, 6 minus the binary length, must not be negative, and the 0..63 check
     * before each call ensures this.
     */
    private String  plus(String unit){
        String binary = Integer.toBinaryString(Integer.parseInt(unit));
        String zeros = "000000";
        return zeros.substring(0, 6 - binary.length()) + binary;
    }
    /**
     * Pads to three digits. A string that is already three digits or longer is returned unchanged.
     */
    private String d1plus( String smodel) {
        String padded=smodel;
        if(padded.length()==1) {
          padded="00"+padded;
        }else if(padded.length()==2) {
         padded="0"+padded;
        }else if(padded.length()==3) {
          return padded;
        }
        Log.e("TAG","smodel"+padded);
        return padded;
    }
    /**
     * Builds a new popup on every click, 400 px wide, with height -2 (the wrap-content value),
     * anchored below positionButton. The chosen side only sets point, which the next arrow click
     * uses; nothing is sent right away.
     */
    private void showpopup(){
        View popupWindow_view = getLayoutInflater().inflate(R.layout.omniview_point_layout, null);
        //宽度和高度的设置
        mPopupWindow = new PopupWindow(popupWindow_view, 400, -2);
        //点击弹窗外面关闭窗口
        mPopupWindow.setWindowLayoutMode(400,-2);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        //设置PopupWindow的背景
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(),(Bitmap)null));
        //设置PopupWindow的显示位置
        mPopupWindow.showAsDropDown(positionButton);
        //各个控件赋值
        right_Button = popupWindow_view.findViewById(R.id.right_Button);
        left_Button = popupWindow_view.findViewById(R.id.left_Button);
        right_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                point="1";
                mPopupWindow.dismiss();
            }
        });
        left_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                point="0";
                mPopupWindow.dismiss();
            }
        });
    }
    /**
     * Finishes this screen first, then opens AdvanceActivity, clearing anything above an existing
     * instance of it.
     */
    private void jumpAdvance() {
        activity.finish();
        Intent intent = new Intent(this, AdvanceActivity.class);
        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // ------------------------------------------ 初始化蓝牙 ------------------------------------------
    /**
     * 初始化蓝牙
     */
    private void initBle() {
        // GATT callbacks arrive off the UI thread, so the disconnect dialog is posted with
        // runOnUiThread. Only status 8 together with a disconnected state triggers it.
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // 连接断开
                if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) {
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
     * 保存
     *
     * @return 要写入的 byte 数组
     */
    private byte[] savecombineByteData() {
        // Fixed frame in which byte 4 is the XOR of bytes 0 to 3: 0x68 ^ 0x02 ^ 0xC3 ^ 0x09 =
        // 0xA0. It ends with 0x1F.
        byte[] sendData = new byte[6]; // 创建一个 6 字节的数组

        sendData[0] = 0x68; //content前面第一个字节
        sendData[1] = 0x02; //content前面第二个字节
        sendData[2] = (byte) 0xC3; //content前面第三个字节
        sendData[3] = 0x09;
        int i =0xA0;
        sendData[4] = (byte) i;
        sendData[5] = (byte) 0x1F;
        return sendData;
    }
    /**
     * 保存缩放比例
     *
     * @return 要写入的 byte 数组
     */
    private byte[] saveScalecombineByteData() {
        // Same layout as the save frame, with command 0x0B. The XOR 0x68 ^ 0x02 ^ 0xC3 ^ 0x0B =
        // 0xA2 gives byte 4.
        byte[] sendData = new byte[6]; // 创建一个 6 字节的数组

        sendData[0] = 0x68; //content前面第一个字节
        sendData[1] = 0x02; //content前面第二个字节
        sendData[2] = (byte) 0xC3; //content前面第三个字节
        sendData[3] = 0x0B;
        int i =0xA2;
        sendData[4] = (byte) i;
        sendData[5] = (byte) 0x1F;
        return sendData;
    }

    /**
     * 移动指令
     *
     * @return 要写入的 byte 数组
     */
    private byte[] combineByteData(int carModel, int xMove, int yMove) {
        byte[] sendData = new byte[9]; // 创建一个 9 字节的数组

        sendData[0] = 0x68; //content前面第一个字节
        sendData[1] = 0x05; //content前面第二个字节
        sendData[2] = (byte) 0xC3; //content前面第三个字节
        sendData[3] = (byte) 0x08;
        sendData[4] = (byte) carModel;
        sendData[5] = (byte) xMove;
        sendData[6] = (byte) yMove;
        // Byte 7 is the XOR of bytes 0 to 6, since 0xA6 = 0x68 ^ 0x05 ^ 0xC3 ^ 0x08. For point 0,
        // view 0 and step 5 going up, 0xA6 ^ 0 ^ 5 ^ 133 = 0x26, so the frame is 68 05 C3 08 00 05
        // 85 26 1F.
        sendData[7] = (byte) (0xA6 ^ carModel ^ xMove ^ yMove);
        sendData[8] = (byte) 0x1F;
        return sendData;
    }

    private byte[] viewcombineByteData(int model, int num1, int num2) {
        byte[] sendData = new byte[9]; // 创建一个 9 字节的数组
        sendData[0] = 0x68; //content前面第一个字节
        sendData[1] = 0x05; //content前面第二个字节
        sendData[2] = (byte) 0xC3; //content前面第三个字节
        // Same layout as combineByteData but with command byte 0x0A, so the header XOR is 0xA4.
        // Model, integer part and hundredths replace the move fields.
        sendData[3] = (byte) 0x0A;
        sendData[4] = (byte) model;
        sendData[5] = (byte) num1;
        sendData[6] = (byte) num2;
        // Scale "1.5" with model 0 gives num1 1 and num2 50 (0x32), so byte 7 is 0xA4 ^ 0x01 ^
        // 0x32 = 0x97. XOR works bit by bit, so the check byte still matches any value that is
        // truncated in its byte cast.
        sendData[7] = (byte) (0xA4 ^ model ^ num1 ^ num2);
        sendData[8] = (byte) 0x1F;
        return sendData;
    }

    /**
     * 开始扫描和连接
     */
    private void scanAndConnect() {
        // Called only from the state receiver when the adapter turns on. A successful connect
        // starts service discovery, and the progress dialog is dismissed when services are found
        // or the connection fails.
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC, false, new LiteBleGattCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                gatt.discoverServices();
            }
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothUtil.printServices(gatt);
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            @Override
            public void onConnectFailure(BleException exception) {
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showAlertAndClose();
                    }
                });
            }
        });
    }

    // 当连接失败或连接断开时的提示框
    private void showAlertAndClose() {
        // Skips the dialog when the activity is gone or finishing, because a dialog cannot be
        // attached to a closing window. Confirming finishes this screen with RESULT_OK and opens
        // MainActivity without clear flags.
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("未找到设备或失去连接，需要重新连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity != null & !activity.isFinishing()) {
                                setResult(RESULT_OK);

                                activity.finish();
                                Intent intent = new Intent();
                                intent.setClass(ViewActivity.this, MainActivity.class);
                                startActivity(intent);
                            }
                        }
                    })
                    .show();
        }
    }

    // ------------------------------------------ 写入数据 ------------------------------------------
    /**
     * 写入数据到特征值
     *
     * @param sendByte 要写入的数据
     */
    private void writeDataToCharacteristic(byte[] sendByte) {
        // 防止重复发送
        if (isSendingData) {
            // A write inside the 200 ms window is dropped without notice, so rapid arrow clicks
            // send at most about five frames per second.
            return;
        }
        isSendingData = true;

        // Each write builds its own connector with a 1000 ms timeout, aimed at the service and
        // write characteristic UUIDs.
        LiteBleConnector connector = liteBluetooth.newBleConnector();
        connector.setTimeOutMillis(1000);  // 设置超时时间
        connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);  // 设置 UUID

        connector.writeCharacteristic(sendByte, new BleCharactCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onFailure(BleException exception) {
                // A failed write offers the same reconnect dialog as a lost connection.
                showAlertAndClose();
            }
        });

        // 200 毫秒后恢复发送状态
        resetSendState(200);
    }

    /**
     * 恢复发送数据的状态
     *
     * @param delayTime 延迟时间
     */
    private void resetSendState(int delayTime) {
        // The Handler binds to the calling thread's looper. The click listeners call from the UI
        // thread, so the flag is cleared there.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                isSendingData = false;
            }
        }, delayTime);
    }

    // ------------------------------------------ 释放资源 ------------------------------------------
    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate. A callback left on the static LiteBluetooth
        // would keep this activity reachable after it is destroyed.
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }

    // ------------------------------------------ 广播接收者 ------------------------------------------
    /**
     * 蓝牙状态变化广播接收
     */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives Integer.MIN_VALUE, which falls to default. The
                // transitional turning-on and turning-off states are ignored as well, and only
                // STATE_ON starts a reconnect.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                    default:
                        break;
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
}
