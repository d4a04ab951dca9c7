/*
 * Drives a Bluetooth LE device from a control screen: arrow taps send an eleven-byte move frame, a
 * query button asks for a model's stored values, and a save button sends a fixed save frame, all
 * through one write characteristic. A connection is started only when the adapter-state receiver
 * sees Bluetooth turn on. The LiteBluetooth instance from LiteBleHelper carries both that
 * connection and the GATT callback added in initBle. Incoming notifications land in getdata, and
 * delay later copies bytes from it into the model and scaling fields. Writes are gated by
 * isSendingData so a new one can start at most once per 200 ms, and a disconnect or write failure
 * leads through showAlertAndClose back to MainActivity.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

public class ShadowActivity extends AppCompatActivity {

    /**
     * Static, so the reference lives beyond this screen; onDestroy removes gattCallback from it to
     * pair with the add in initBle.
     */
    private static LiteBluetooth liteBluetooth;
    /**
     * Kept so onDestroy can pass the same instance to removeGattCallback.
     */
    private BluetoothGattCallback gattCallback;

    /**
     * Service and characteristic that writeDataToCharacteristic targets for every frame.
     */
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    /**
     * The only device address scanAndConnect looks for.
     */
    private String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";
    private Activity activity;

    private TextView changText, carText, viewText;
    private TextView saveButton, closeText, connectStateText;
    private EditText editUnit, car_model, x_car_size_scaling, y_car_size_scaling;
    private ProgressDialog mProgressDlg;
    private ImageView downImage, upImage, rightImage, leftImage;
    private TextView centerUnit, getscaling;

    /**
     * These hold the last values parsed by a click handler; each arrow tap reads them again from
     * the fields before building a frame.
     */
    private int carModel = 0; // 车型
    private int xMove, yMove; // 移动的轴以及方向
    private int xScaling = 1, yScaling = 1; // x和y方向的伸缩量
    /**
     * Six-bit binary string of the step; getUnit overwrites it from editUnit on each arrow tap
     * before it is used.
     */
    private String unit = "000101";  // 移动的位移

    private String editunit, sunit;

    /**
     * Latest notification value, replaced whole on each onCharacteristicChanged; null until the
     * first notification arrives.
     */
    private byte[] getdata; //获取的信息装在数组里
    /**
     * False means getdata holds a notification not yet copied into the fields; delay sets it true
     * once it has copied it.
     */
    private boolean isdata;  //判断获取数据

    /**
     * True for 200 ms after a write starts; writeDataToCharacteristic drops any frame offered
     * while it is set.
     */
    private boolean isSendingData; //点击连续发送信号停止


    /**
     * Tab bar handler: the car tab only shows a toast because this screen is already open, and the
     * other two start their activities without finishing this one.
     */
    public void myClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.changText:
                intent.setClass(this, SetActivity.class);
                startActivity(intent);
                break;
            case R.id.carText:
                Toast.makeText(activity, "已是当前页面", Toast.LENGTH_SHORT).show();
                break;
            case R.id.viewText:
                intent.setClass(this, ViewActivity.class);
                startActivity(intent);
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shadow_layout);
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;
        // This receiver is what calls scanAndConnect when the adapter switches to STATE_ON;
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateChangeReceiver, filter);
        // setupViews must run before handleEvent, which attaches listeners to the views it looks
        // up.
        setupViews(); // 绑定UI
        changcolor();
        initBle();  //初始化蓝牙
        handleEvent(); //控制事件
    }

    /**
     * Colours the three tab labels so the car tab stands out as the current page.
     */
    private void changcolor() {
        changText = findViewById(R.id.changText);
        changText.setTextColor(Color.parseColor("#FFFFFF"));
        carText = findViewById(R.id.carText);
        carText.setTextColor(Color.parseColor("#e2d02b"));
        viewText = findViewById(R.id.viewText);
        viewText.setTextColor(Color.parseColor("#FFFFFF"));
    }

    private void setupViews() {
        saveButton = findViewById(R.id.saveButton);
        closeText = findViewById(R.id.closeText);
        centerUnit = findViewById(R.id.centerUnit);
        getscaling = findViewById(R.id.getscaling);
        connectStateText = findViewById(R.id.connectStateText);

        upImage = findViewById(R.id.upImage);
        rightImage = findViewById(R.id.rightImage);
        leftImage = findViewById(R.id.leftImage);
        downImage = findViewById(R.id.downImage);

        editUnit = findViewById(R.id.editUnit);
        // Defaults are step 5, model 0 and both scalings 1, so an arrow tap works without any
        // typing.
        editUnit.setText("5");
        car_model = findViewById(R.id.car_model);
        car_model.setText("0");
        x_car_size_scaling = findViewById(R.id.x_car_size_scaling);
        x_car_size_scaling.setText("1");
        y_car_size_scaling = findViewById(R.id.y_car_size_scaling);
        y_car_size_scaling.setText("1");

    }

    private void handleEvent() {
        //返回键
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpAdvance();
            }
        });

        //获取车型
        getscaling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 255, car_model)) return;
                // An empty, non-numeric or out-of-range model field is turned away with a toast.
                // The arrow handlers check the scaling and step fields the same way.
                carModel = Integer.parseInt(car_model.getText().toString());  // 车型
                // Sends a query frame for this model, then delay waits for the reply notification
                // and fills the fields from it.
                writeDataToCharacteristic(getcombineByteData(carModel));
                delay();
            }
        });

        //保存
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save frame is fixed and ignores every field; the wait dialog is stored in
                // NewHandMoveActivity.dia, and save_delay is handed 2000 ms.
                writeDataToCharacteristic(savecombineByteData());
                save_dialog("         正在保存，请稍等...\n\n");
                NewHandMoveActivity.save_delay(2000L);
            }
        });

        //向上
        upImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step must fit six bits (0 to 63) so plus can pad it; model and scalings must
                // fit one unsigned byte.
                if (!ComUtil.isInRange(0, 63, editUnit)
                        || !ComUtil.isInRange(0, 255, car_model, x_car_size_scaling, y_car_size_scaling)) return;
                xScaling = Integer.parseInt(x_car_size_scaling.getText().toString());   //  x方向尺寸
                yScaling = Integer.parseInt(y_car_size_scaling.getText().toString());  // y方向尺寸
                carModel = Integer.parseInt(car_model.getText().toString());  // 车型
                unit = getUnit();
                // Each axis byte is a two-bit direction code over the six-bit step, and 00 leaves
                // that axis still. With step 5, up sends x = 0b00000101 = 5 and y = 0b10000101 =
                // 133.
                xMove = Integer.parseInt("00" + unit, 2);  //轴
                yMove = Integer.parseInt("10" + unit, 2);
                writeDataToCharacteristic(combineByteData(carModel, xMove, yMove, xScaling, yScaling));
            }

        });

        // 向下
        downImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 63, editUnit)
                        || !ComUtil.isInRange(0, 255, car_model, x_car_size_scaling, y_car_size_scaling)) return;

                xScaling = Integer.parseInt(x_car_size_scaling.getText().toString());   // x方向尺寸
                yScaling = Integer.parseInt(y_car_size_scaling.getText().toString());  // y方向尺寸
                carModel = Integer.parseInt(car_model.getText().toString());  // 车型
                unit = getUnit();
                xMove = Integer.parseInt("00" + unit, 2);  //轴
                // Down puts 11 on y: with step 5, y is 0b11000101 = 197, which the byte cast in
                // combineByteData sends as 0xC5.
                yMove = Integer.parseInt("11" + unit, 2);
                writeDataToCharacteristic(combineByteData(carModel, xMove, yMove, xScaling, yScaling));
            }

        });

        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 63, editUnit)
                        || !ComUtil.isInRange(0, 255, car_model, x_car_size_scaling, y_car_size_scaling)) return;
                xScaling = Integer.parseInt(x_car_size_scaling.getText().toString());   //  x方向尺寸
                yScaling = Integer.parseInt(y_car_size_scaling.getText().toString());  // y方向尺寸
                carModel = Integer.parseInt(car_model.getText().toString());  // 车型
                unit = getUnit();
                // Left puts 10 on x and 00 on y: step 5 gives x = 133 and y = 5.
                xMove = Integer.parseInt("10" + unit, 2);  //轴
                yMove = Integer.parseInt("00" + unit, 2);
                writeDataToCharacteristic(combineByteData(carModel, xMove, yMove, xScaling, yScaling));
            }

        });

        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ComUtil.isInRange(0, 63, editUnit)
                        || !ComUtil.isInRange(0, 255, car_model, x_car_size_scaling, y_car_size_scaling)) return;
                xScaling = Integer.parseInt(x_car_size_scaling.getText().toString());   //  x方向尺寸
                yScaling = Integer.parseInt(y_car_size_scaling.getText().toString());  // y方向尺寸
                carModel = Integer.parseInt(car_model.getText().toString());  // 车型
                unit = getUnit();
                // Right puts 11 on x: step 5 gives x = 197 and y = 5.
                xMove = Integer.parseInt("11" + unit, 2);  //轴
                yMove = Integer.parseInt("00" + unit, 2);
                writeDataToCharacteristic(combineByteData(carModel, xMove, yMove, xScaling, yScaling));
            }

        });

    }

    /**
     * Shows a wait dialog whose two buttons have empty labels and no listener, and keeps it in a
     * static field of NewHandMoveActivity rather than in a local.
     */
    public void save_dialog(String content_str) {
        View textview = getLayoutInflater().inflate(R.layout.savedelay_layout, null);
        TextView dialog_tv = textview.findViewById(R.id.dialog_tv);
        dialog_tv.setText("" + content_str);
        NewHandMoveActivity.dia = new AlertDialog.Builder(this).setTitle("    ")
                .setView(textview)
                .setPositiveButton("", null)
                .setNegativeButton("", null)
                .create();
        NewHandMoveActivity.dia.show();
    }

    //  获取车型，
    private void gettext() {
        // Reads bytes 4, 5 and 6 of the reply as model, x scaling and y scaling, so getdata must
        // hold at least seven bytes. Java bytes are signed, so a stored 200 shows as -56.
        car_model.setText("" + getdata[4]);
        x_car_size_scaling.setText("" + getdata[5]);
        y_car_size_scaling.setText("" + getdata[6]);
    }

    /**
     * Runs right after the query write: resetJumpState closes the progress dialog at 4 s, and at 3
     * s the runnable below checks for a reply.
     */
    private void delay() {
        mProgressDlg = ProgressDialog.show(activity, "", "获取数据中...", true);
        resetJumpState();
        // A Handler built this way posts to the calling thread's looper, the main thread for a
        // click, so gettext updates the views on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The body runs at most once, since it either breaks on null or sets isdata true.
                // If isdata is already true, no fresh notification has come since the last copy,
                // and the fields are left as they are with no toast.
                while (!isdata) {
                    if (getdata == null) {
                        ComUtil.showToast("获取数据失败，通信断开,请重试...");
                        break;
                    }
                    isdata = true;
                    gettext();
                }
            }

        }, 3000);
    }

    /**
     * Closes whatever progress dialog mProgressDlg points to 4 s later; a later delay or
     * scanAndConnect call replaces that reference first.
     */
    private void resetJumpState() // 销毁显示框
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mProgressDlg != null)
                    mProgressDlg.dismiss();
            }
        }, 4000);
    }

    /**
     * Also echoes the raw step text into centerUnit before converting it.
     */
    private String getUnit() {  // 获取位移量 //修改单位
        sunit = editUnit.getText().toString();
        centerUnit.setText(sunit);
        unit = plus(sunit);      //转为6位二进制
        Log.e("TAG", "  单位   " + unit);
        return unit;
    }

    /**
     * Pads to six digits: 5 gives binary 101, so len is 3 and the result is 000101. A value
     * outside 0 to 63 makes len negative and substring throw, so callers depend on the range check
     * in the arrow handlers.
     */
    private String plus(String unit) { //十进制转为补零的6位二进制字符串
        String binary = Integer.toBinaryString(Integer.parseInt(unit));
        String zeros = "000000";
        int len = 6 - binary.length();
        return zeros.substring(0, len) + binary;
    }

    /**
     * Finishes this screen and brings AdvanceActivity forward, clearing any activities above it in
     * the task.
     */
    private void jumpAdvance() {
        activity.finish();
        Intent intent = new Intent(this, AdvanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    private void initBle() {
        // The callback is assigned to gattCallback inside the same call, so onDestroy can remove
        // exactly this instance.
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Only a disconnect reported with status 8 raises the alert; other disconnects are
                // ignored here. GATT callbacks can arrive off the UI thread, hence runOnUiThread.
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
                Log.e("TAG", " 进入onCharacteristicChanged ");
                // Storing the new array and then clearing isdata marks the reply as fresh for the
                // check in delay.
                getdata = characteristic.getValue(); // 激活通知才看的见

                for (int i = 0; i < getdata.length; i++) {
                    Log.e("TAG", " data " + getdata[i]);
                }

                isdata = false;
            }
        });
    }

    /**
     * Scans for REMOTE_BLE_MAC and connects. Service discovery starts on connect, and the progress
     * dialog closes only when discovery finishes or the connection fails.
     */
    private void scanAndConnect() {
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        connectStateText.setText("正在连接设备...");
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

    /**
     * Does nothing if the activity is already finishing. Pressing OK finishes this screen with
     * RESULT_OK and opens MainActivity.
     */
    private void showAlertAndClose() {
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("未找到设备或失去连接，需要重新连接")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity != null & !activity.isFinishing()) {
                                        setResult(RESULT_OK);
                                        activity.finish();
                                        Intent intent = new Intent();
                                        intent.setClass(ShadowActivity.this, MainActivity.class);
                                        Log.e("TAG", " MainActivity已经跳转");
                                        startActivity(intent);

                                    }
                                }
                            })
                    .show();
        }
    }


    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the on and off states change anything; intermediate adapter states fall to
            // default. Each switch to on starts another scan and connect.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        connectStateText.setText("蓝牙关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        connectStateText.setText("蓝牙打开");
                        scanAndConnect();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /************************** 以下为自定义的控制指令 **************************/
    private byte[] combineByteData(int carModel, int xMove, int yMove, int xScaling, int yScaling) {  //车型，轴，轴，尺寸，尺寸
        // Frame layout: four fixed lead bytes, then model, x, y, x scaling and y scaling, then a
        // check byte, with 0x1F last.
        byte[] sendData = new byte[11];

        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x07;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x06;
        sendData[4] = (byte) carModel;
        sendData[5] = (byte) xMove;
        sendData[6] = (byte) yMove;
        sendData[7] = (byte) xScaling;
        sendData[8] = (byte) yScaling;
        // The check byte is the XOR of bytes 4 to 8 with 0xAA. Sign extension of negative bytes
        // only sets high bits, which the cast drops. For model 0, x 5, y 133 and scalings 1 and 1:
        // 0xAA ^ 0x05 ^ 0x85 ^ 0x01 ^ 0x01 = 0x2A.
        sendData[9] = (byte) (sendData[4] ^ 0xAA ^ sendData[5] ^ sendData[6] ^ sendData[7] ^ sendData[8]);
        sendData[10] = (byte) 0x1F;

        return sendData;
    }

    /**
     * Fixed six-byte save frame with no variable part.
     */
    private byte[] savecombineByteData() {  //保存指令

        byte[] sendData = new byte[6];

        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x02;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x07;
        sendData[4] = (byte) (0XAE);
        sendData[5] = (byte) 0x1F;
        return sendData;
    }

    private byte[] getcombineByteData(int carModel) {   //查询指令

        byte[] sendData = new byte[7];

        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x03;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x17;
        sendData[4] = (byte) carModel;
        // The check byte is the model XORed with 0xBF, so model 3 gives 0xBC.
        sendData[5] = (byte) (sendData[4] ^ 0xBF);
        sendData[6] = (byte) 0x1F;
        return sendData;
    }


    /**
     * Each write gets a new connector with a 1000 ms timeout, and a failure shows the reconnect
     * alert. A frame offered while isSendingData is set is dropped, not queued.
     */
    private void writeDataToCharacteristic(byte[] sendByte) {
        if (!isSendingData) {
            isSendingData = true;
            LiteBleConnector connector = liteBluetooth.newBleConnector();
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
            // The gate reopens after 200 ms whether or not the write has completed.
            resetSendState(200);
        }
    }

    /**
     * delayTime is in milliseconds; the flag is cleared on the looper of the thread that called
     * this.
     */
    private void resetSendState(int delayTime) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isSendingData = false;
            }
        }, delayTime);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }


}
