/*
 * Screen that sends framed byte commands over one BLE write characteristic: five fixed request
 * frames, five save frames carrying a 16-bit value typed by the user, and two fixed 5-byte frames.
 * onCreate binds the views, attaches a GATT callback to the shared LiteBluetooth and wires the
 * click listeners. Each listener builds a frame and passes it to writeDataToCharacteristic, which
 * drops any frame that arrives within 200 ms of the last accepted one. Save values pass through
 * splitHighLow into the shared high and low strings, and a builder then packs them with an XOR
 * check byte. Connect failure, write failure and one disconnect status all end in
 * showAlertAndClose, which offers a return to MainActivity.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hj720.helper.R;
import com.hj720.helper.common.ComUtil;
import com.hj720.helper.common.GlobalVar;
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

public class SetActivity extends AppCompatActivity {
    GlobalVar app;
    /**
     * writeDataToCharacteristic passes this service UUID and the characteristic UUID below to each
     * new connector. Every frame this class sends goes to this one characteristic.
     */
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    /**
     * The one fixed device address that scanAndConnect looks for. No other device is tried.
     */
    private String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";
    /**
     * The five request listeners share this 6-byte buffer and overwrite all six bytes on each
     * click. The frame builders further down declare their own local array with the same name, so
     * they never touch this one.
     */
    private byte[] sendData = new byte[6];
    /**
     * writeDataToCharacteristic sets this guard and resetSendState clears it 200 ms later. While
     * it is true, new frames are dropped, not queued.
     */
    private boolean isSendingData = false;


    private TextView chang, width, car, car_qian, car_hou, closeText, saveText1, saveText2, saveText3, saveText4, saveText5,changText, carText, viewText, jumptile, check,next,saveButton;
    private EditText input_car_chang, input_car_width, input_car, input_car_qian, input_car_hou;
    /**
     * Scratch state shared by the save listeners and splitHighLow. mstring holds the raw field
     * text, high and low hold "0x"-prefixed hex strings, and text is the hex form of input. Only
     * click handlers touch these fields.
     */
    private String high, low, mstring, text;
    private int input;
    private ProgressDialog mProgressDlg;

    /**
     * Static, so it lives past any single instance of this screen.
     */
    private static LiteBluetooth liteBluetooth;
    private BluetoothGattCallback gattCallback;
    private Activity activity;
    /**
     * Receives adapter on/off broadcasts from its registration in onCreate until onDestroy.
     * STATE_ON is the only path in this class that calls scanAndConnect, because onCreate does not
     * connect by itself. Intermediate states such as turning on or turning off match no case and
     * are ignored.
     */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default when the extra is missing, so such an intent matches no
                // case.
                int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (extra) {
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



    /**
     * Picks the target screen from the view id. The changText case only shows a toast. Any other
     * id does nothing, and the empty Intent is discarded. With FLAG_ACTIVITY_CLEAR_TOP, if the
     * target is already in the task, the activities above it are finished.
     */
    public void myClick(View view){
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.changText:
                Toast.makeText(activity, "已是当前页面", Toast.LENGTH_SHORT).show();
                break;
            case R.id.carText:
                intent.setClass(this, ShadowActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.viewText:
                intent.setClass(this, ViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_layout);
        app = (GlobalVar) getApplication();
        app.setpsw_bz("nopsw");
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;

        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        setupViews();
        initBle();
        handleEvent();
    }

    /**
     * Only looks up views and sets no listener. findViewById returns null for an id missing from
     * set_layout, and handleEvent would then fail when it attaches a listener.
     */
    private void setupViews() {
        chang = findViewById(R.id.chang);
        width = findViewById(R.id.width);
        car = findViewById(R.id.car);
        car_qian = findViewById(R.id.car_qian);
        car_hou = findViewById(R.id.car_hou);

        input_car_chang = findViewById(R.id.input_car_chang);
        input_car_width = findViewById(R.id.input_car_width);
        input_car = findViewById(R.id.input_car);
        input_car_qian = findViewById(R.id.input_car_qian);
        input_car_hou = findViewById(R.id.input_car_hou);

        closeText = findViewById(R.id.closeText);
        saveText1 = findViewById(R.id.saveText1);
        saveText2 = findViewById(R.id.saveText2);
        saveText3 = findViewById(R.id.saveText3);
        saveText4 = findViewById(R.id.saveText4);
        saveText5 = findViewById(R.id.saveText5);
        changText = findViewById(R.id.changText);
        carText = findViewById(R.id.carText);
        viewText = findViewById(R.id.viewText);
        jumptile = findViewById(R.id.jump);

        check = findViewById(R.id.check);
        next = findViewById(R.id.next);
        saveButton = findViewById(R.id.saveButton);
    }


    /**
     * Binds every clickable view. Five listeners send fixed 6-byte request frames and clear the
     * matching input. Five save listeners parse an input and send an 8-byte frame. The next and
     * saveButton views send fixed 5-byte frames. Every write goes through
     * writeDataToCharacteristic, so the same 200 ms guard covers all of them.
     */
    private void handleEvent() {
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpAdvance();
            }
        });

        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SetActivity.this, CorrectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        chang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request frame layout: bytes 0 to 3 are fixed, byte 4 is their XOR, and byte 5 is
                // the end byte. Here 0x68 ^ 0x02 = 0x6A, then ^ 0xC3 = 0xA9, then ^ 0x12 = 0xBB.
                // Changing any of bytes 0 to 3 means recomputing byte 4.
                sendData[0] = (byte) 0x68;
                sendData[1] = (byte) 0x02;
                sendData[2] = (byte) 0xC3;
                sendData[3] = (byte) 0x12;
                sendData[4] = (byte) 0xBB;//前四帧异或产生校验位
                sendData[5] = (byte) 0x1F;

                writeDataToCharacteristic(sendData);
                // The field is cleared even when the 200 ms guard dropped the write.
                input_car_chang.setText("");
            }
        });

        width.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData[0] = (byte) 0x68;
                sendData[1] = (byte) 0x02;
                sendData[2] = (byte) 0xC3;
                // Only byte 3 differs from the other request frames, so byte 4 changes with it:
                // 0xA9 ^ 0x13 = 0xBA.
                sendData[3] = (byte) 0x13;
                sendData[4] = (byte) 0xBA;//前四帧异或产生校验位
                sendData[5] = (byte) 0x1F;

                writeDataToCharacteristic(sendData);
                input_car_width.setText("");
            }
        });

        car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData[0] = (byte) 0x68;
                sendData[1] = (byte) 0x02;
                sendData[2] = (byte) 0xC3;
                // 0xA9 ^ 0x14 = 0xBD.
                sendData[3] = (byte) 0x14;
                sendData[4] = (byte) 0xBD;//前四帧异或产生校验位
                sendData[5] = (byte) 0x1F;

                writeDataToCharacteristic(sendData);
                input_car.setText("");
            }
        });

        car_hou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData[0] = (byte) 0x68;
                sendData[1] = (byte) 0x02;
                sendData[2] = (byte) 0xC3;
                // Byte 3 is 0x15 here and 0x16 for car_qian below. Their check bytes, 0xBC and
                // 0xBF, are each 0xA9 ^ byte 3.
                sendData[3] = (byte) 0x15;
                sendData[4] = (byte) 0xBC;//前四帧异或产生校验位
                sendData[5] = (byte) 0x1F;

                writeDataToCharacteristic(sendData);
                input_car_hou.setText("");
            }
        });

        car_qian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData[0] = (byte) 0x68;
                sendData[1] = (byte) 0x02;
                sendData[2] = (byte) 0xC3;
                sendData[3] = (byte) 0x16;
                sendData[4] = (byte) 0xBF;//前四帧异或产生校验位
                sendData[5] = (byte) 0x1F;

                writeDataToCharacteristic(sendData);
                input_car_qian.setText("");
            }
        });

        // Unlike the other navigation here, this starts SetTileActivity without CLEAR_TOP, so it
        // stacks on top of this screen.
        jumptile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SetActivity.this, SetTileActivity.class);
                startActivity(intent);
            }
        });


        saveText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mstring = input_car_chang.getText().toString();
                if (!ComUtil.isInRange(0, 65535, input_car_chang)) return;
                // "0" is encoded directly as 0x00/0x00. Any other text goes through
                // splitHighLow, which fills high and low before the frame is built. The check above turns away
                // an empty, non-numeric or over-65535 field with a toast.
                if (mstring.equalsIgnoreCase("0")){
                    high = "0x00";
                    low = "0x00";

                    writeDataToCharacteristic(savecarchangCombineByteData(high, low));
                }else {
                    // splitHighLow must run first, because savecarchangCombineByteData reads the
                    // high and low fields that it has just written.
                    splitHighLow(mstring);
                    writeDataToCharacteristic(savecarchangCombineByteData(high, low));
                }


            }
        });


        // Same flow as saveText1, but for input_car_width, with savecarWidthCombineByteData as the
        // builder.
        saveText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mstring = input_car_width.getText().toString();
                if (!ComUtil.isInRange(0, 65535, input_car_width)) return;
                if (mstring.equalsIgnoreCase("0")){
                    high = "0x00";
                    low = "0x00";

                    writeDataToCharacteristic(savecarWidthCombineByteData(high, low));
                }else {
                    splitHighLow(mstring);
                    writeDataToCharacteristic(savecarWidthCombineByteData(high, low));
                }

            }
        });

        // Same flow for input_car, built by saveCarqianhouCombineByteData, whose byte 3 is 0x03.
        saveText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mstring = input_car.getText().toString();
                if (!ComUtil.isInRange(0, 65535, input_car)) return;
                if (mstring.equalsIgnoreCase("0")){
                    high = "0x00";
                    low = "0x00";

                    writeDataToCharacteristic(saveCarqianhouCombineByteData(high, low));
                }else {
                    splitHighLow(mstring);
                    writeDataToCharacteristic(saveCarqianhouCombineByteData(high, low));
                }
            }
        });

        // Reads input_car_qian and builds with saveCarqianCombineByteData, whose byte 3 is 0x05.
        saveText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mstring = input_car_qian.getText().toString();
                if (!ComUtil.isInRange(0, 65535, input_car_qian)) return;
                if (mstring.equalsIgnoreCase("0")){
                    high = "0x00";
                    low = "0x00";

                    writeDataToCharacteristic(saveCarqianCombineByteData(high, low));
                }else {
                    splitHighLow(mstring);
                    writeDataToCharacteristic(saveCarqianCombineByteData(high, low));
                }
            }
        });

        // Reads input_car_hou and builds with saveCarhouCombineByteData, whose byte 3 is 0x04.
        saveText5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mstring = input_car_hou.getText().toString();
                if (!ComUtil.isInRange(0, 65535, input_car_hou)) return;
                if (mstring.equalsIgnoreCase("0")){
                    high = "0x00";
                    low = "0x00";

                    writeDataToCharacteristic(saveCarhouCombineByteData(high, low));
                }else {
                    splitHighLow(mstring);
                    writeDataToCharacteristic(saveCarhouCombineByteData(high, low));
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the fixed frame from choiceCombineByteData and reads no input.
                writeDataToCharacteristic(choiceCombineByteData());
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save frame is written before the wait dialog opens. The dialog still appears
                // if the 200 ms guard dropped the write.
                writeDataToCharacteristic(savecombineByteData());
                save_dialog("         正在保存，请稍等...\n\n");
                // Passes 2000 ms to save_delay on NewHandMoveActivity. This listener does not
                // close the dialog itself.
                NewHandMoveActivity.save_delay(2000);

            }
        });

    }


    //保存后-弹框等待
    public void save_dialog(String content_str) {
        // Inflated with a null parent, so the view only joins a hierarchy once the dialog sets it
        // as its content.
        View textview = getLayoutInflater().inflate(R.layout.savedelay_layout, null);
        TextView dialog_tv = textview.findViewById(R.id.dialog_tv);
        dialog_tv.setText("" + content_str);

        // The dialog is kept in the static field NewHandMoveActivity.dia rather than in a local,
        // so it stays reachable after this method returns. The two buttons have empty labels and
        // null listeners, so they add no action.
        NewHandMoveActivity.dia = new AlertDialog.Builder(this)
                .setTitle("    ")
                .setView(textview)//自定义布局
                .setPositiveButton("", null)
                .setNegativeButton("", null)
                .create();
        NewHandMoveActivity.dia.show();

    }

    private void jumpAdvance(){

        // finish() only marks this activity for removal, so the startActivity below still runs
        // from it. AdvanceActivity therefore replaces this screen instead of sitting on top of it.
        activity.finish();

        Intent intent = new Intent(this, AdvanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * Converts a decimal string to hex text and splits it into the shared high and low fields.
     * Example: 300 -> "12c" (odd length 3, so the extra digit goes to low) -> high "0x1", low
     * "0x2c", which gives bytes 0x01 0x2C. One or two hex digits give high "0x00".
     */
    private void splitHighLow(String data){
        // Throws NumberFormatException for text that is not a plain decimal int. Every caller in
        // this class reaches this only after ComUtil.isInRange has returned true.
        input = Integer.parseInt(data);
        text = Integer.toHexString(input);

        int length = text.length();
        if (length <= 2){
            high = "0x00";
            low = "0x" + text;
        }else{
            // For values up to 65535 the hex text has at most four digits, so high gets one or two
            // digits and low always gets two. For example, 4660 becomes "1234", giving high "0x12"
            // and low "0x34".
            high = "0x" + text.substring(0, length / 2);
            low = "0x" + text.substring(length / 2, length);
        }
    }

    private void initBle() {
        // Added to the static LiteBluetooth from LiteBleHelper. Each onCreate adds another
        // callback, and onDestroy removes it.
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // An alert appears only when a disconnect is reported with status 0x08. Any other
                // status or state change goes to the superclass and is otherwise ignored.
                if (status == 0x08 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // GATT callbacks arrive off the main thread, so the dialog is built through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlertAndClose();
                        }
                    });
                }
            }
            @Override
            //数据返回
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                // Notifications reach this callback, but nothing is read from them here.
                super.onCharacteristicChanged(gatt, characteristic);
            }
        });
    }

    private void scanAndConnect() {
        // Each call replaces mProgressDlg. Every outcome dismisses it, either in
        // onServicesDiscovered or in onConnectFailure.
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        Toast.makeText(activity, "正在连接设备", Toast.LENGTH_SHORT).show();
        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC, false, new LiteBleGattCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // Android only exposes a device's services after discovery, so this step must come
                // before any write can find UUID_SERVICE. Its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // The services are logged, and the connection counts as ready once this callback
                // runs.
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
     * Shared end point for connection loss, connect failure and write failure. The early return
     * stops a dialog from being attached to an activity that is gone or finishing. Confirming
     * rechecks the same state, because the button may be pressed much later, then sets RESULT_OK,
     * finishes this screen and opens MainActivity.
     */
    private void showAlertAndClose() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage("未找到设备或失去连接，需要重新连接")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity != null & !activity.isFinishing()) {
                            setResult(RESULT_OK);
                            activity.finish();

                            final Intent intent = new Intent();
                            intent.setClass(SetActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }



    //保存车辆长度 byte_2
    private byte[] savecarchangCombineByteData(String D1, String D2) {
        // Builds an 8-byte save frame: four fixed bytes, then the high byte, the low byte, the
        // check byte and the end byte 0x1F. The local array shadows the sendData field, so each
        // call returns a fresh array.
        byte[] sendData = new byte[8];
        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x04;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x01;

        // replace strips the "0x" prefix and the rest is read as hex. The cast keeps only the low
        // 8 bits.
        sendData[4] = (byte) Integer.parseInt(D1.replace("0x", ""), 16);
        sendData[5] = (byte) Integer.parseInt(D2.replace("0x", ""), 16);
        // 0xAE is the XOR of bytes 0 to 3 (0x68 ^ 0x04 ^ 0xC3 ^ 0x01), so the result is the XOR of
        // bytes 0 to 5. The bytes are sign-extended to int, but the cast back keeps only the low 8
        // bits, where that has no effect. For 300: 0x01 ^ 0xAE = 0xAF, then ^ 0x2C = 0x83, giving
        // the frame 68 04 C3 01 01 2C 83 1F.
        sendData[6] = (byte) (sendData[4] ^ 0xAE ^ sendData[5]);//前六帧异或产生校验位

        sendData[7] = (byte) 0x1F;

        return sendData;
    }
    //保存车辆宽度 byte_2
    private byte[] savecarWidthCombineByteData(String D1, String D2) {
        // Same layout as the other save builders, with byte 3 = 0x02. Bytes 0 to 2 XOR to 0xAF, so
        // each builder's folded constant is 0xAF ^ byte 3, which here gives 0xAD.
        byte[] sendData = new byte[8];
        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x04;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x02;

        sendData[4] = (byte) Integer.parseInt(D1.replace("0x", ""), 16);
        sendData[5] = (byte) Integer.parseInt(D2.replace("0x", ""), 16);
        sendData[6] = (byte) (sendData[4] ^ 0xAD ^ sendData[5]);//前六帧异或产生校验位

        sendData[7] = (byte) 0x1F;

        return sendData;
    }
    private byte[] saveCarqianhouCombineByteData(String D1, String D2) {
        // Byte 3 is 0x03, so the folded constant is 0xAF ^ 0x03 = 0xAC.
        byte[] sendData = new byte[8];
        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x04;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x03;

        sendData[4] = (byte) Integer.parseInt(D1.replace("0x", ""), 16);
        sendData[5] = (byte) Integer.parseInt(D2.replace("0x", ""), 16);
        sendData[6] = (byte) (sendData[4] ^ 0xAC ^ sendData[5]);//前六帧异或产生校验位

        sendData[7] = (byte) 0x1F;

        return sendData;
    }
    //保存车辆后悬长度 byte_2
    private byte[] saveCarhouCombineByteData(String D1, String D2) {
        // Byte 3 is 0x04, so the folded constant is 0xAF ^ 0x04 = 0xAB.
        byte[] sendData = new byte[8];
        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x04;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x04;

        sendData[4] = (byte) Integer.parseInt(D1.replace("0x", ""), 16);
        sendData[5] = (byte) Integer.parseInt(D2.replace("0x", ""), 16);
        sendData[6] = (byte) (sendData[4] ^ 0xAB ^ sendData[5]);//前六帧异或产生校验位

        sendData[7] = (byte) 0x1F;

        return sendData;
    }
    //保存车辆前悬长度 byte_2
    private byte[] saveCarqianCombineByteData(String D1, String D2) {
        // Byte 3 is 0x05, so the folded constant is 0xAF ^ 0x05 = 0xAA.
        byte[] sendData = new byte[8];
        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x04;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x05;

        sendData[4] = (byte) Integer.parseInt(D1.replace("0x", ""), 16);
        sendData[5] = (byte) Integer.parseInt(D2.replace("0x", ""), 16);
        sendData[6] = (byte) (sendData[4] ^ 0xAA ^ sendData[5]);//前六帧异或产生校验位

        sendData[7] = (byte) 0x1F;

        return sendData;
    }

    ///选中车身
    private byte[] choiceCombineByteData() {
        // Fixed 5-byte frame whose byte 3 is the XOR of bytes 0 to 2: 0x68 ^ 0x01 ^ 0xC1 = 0xA8.
        byte[] sendData = new byte[5];
        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x01;
        sendData[2] = (byte) 0xC1;
        sendData[3] = (byte) 0xA8;
        sendData[4] = (byte) 0x1F;
        return sendData;
    }
    ///保存数据到ECU
    private byte[] savecombineByteData() {
        // Same layout as choiceCombineByteData, with 0x68 ^ 0x01 ^ 0xC2 = 0xAB.
        byte[] sendData = new byte[5];
        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x01;
        sendData[2] = (byte) 0xC2;
        sendData[3] = (byte) 0xAB;
        sendData[4] = (byte) 0x1F;
        return sendData;
    }


    /**
     * Sends one frame at a time. A call made while isSendingData is true returns without writing
     * or queueing, so a second tap within 200 ms is lost. Each call makes a new connector with a
     * 1000 ms timeout aimed at the write characteristic. Success does nothing, and failure raises
     * showAlertAndClose. A timer releases the guard, not the write callback, so the next frame can
     * go out before the previous write reports back.
     */
    private void writeDataToCharacteristic(byte[] sendByte) {
        //early return if already sending data
        if (isSendingData) {
            return;
        }
        isSendingData = true;
        //write to ble write service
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
        //avoid send data one after another too fast
        resetSendState(200);
    }

    private void resetSendState(int delayTime) {
        // new Handler() binds to the Looper of the calling thread. Only click handlers call this
        // path, so the flag is cleared on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSendingData = false;
            }
        }, delayTime);
    }

    @Override
    public void onDestroy() {
        // Undoes what onCreate set up. liteBluetooth is static, so a callback left attached would
        // keep this destroyed activity reachable and could still call showAlertAndClose on a later
        // matching disconnect.
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }

}
