/*
 * Screen for entering eight signed correction values and sending each one to a fixed BLE device as
 * a framed write, plus a save button that sends a fixed save frame and shows a wait dialog. Each
 * entry is checked and split into an index, a sign byte and a magnitude by its click listener,
 * packed by combineByteData, and written through writeDataToCharacteristic. That method shares the
 * isSendingData flag with resetSendState, so any write within 200 ms of the previous one is
 * dropped. When the adapter turns on, the device is scanned and connected; a failed connect, a
 * failed write or one kind of disconnect shows an alert that returns to MainActivity.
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
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hj720.helper.R;
import com.hj720.helper.common.ComUtil;
import com.hj720.helper.common.LiteBleHelper;
import com.hj720.helper.portal.MainActivity;
import com.hj720.helper.twogen.NewHandMoveActivity;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.BleCharactCallback;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.utils.BluetoothUtil;

public class CorrectActivity extends AppCompatActivity {
    private Activity activity;
    /**
     * Static, so all instances share it; each onCreate reassigns it from LiteBleHelper before
     * initBle and the receiver can use it.
     */
    private static LiteBluetooth liteBluetooth;
    /**
     * Kept so onDestroy removes the same callback instance that initBle added.
     */
    private BluetoothGattCallback gattCallback;

    /**
     * Service and characteristic that every write in writeDataToCharacteristic targets.
     */
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    /**
     * Fixed address that scanAndConnect looks for; no other device is tried.
     */
    private String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";
    private ProgressDialog mProgressDlg;

    private TextView closeText;
    private TextView saveText1;
    private TextView saveText2;
    private TextView saveText3;
    private TextView saveText4;
    private TextView saveText5;
    private TextView saveText6;
    private TextView saveText7;
    private TextView saveText8;
    private TextView saveButton;
    private EditText input_xqian;
    private EditText input_yqian;
    private EditText input_xhou;
    private EditText input_yhou;
    private EditText input_xzuo;
    private EditText input_yzuo;
    private EditText input_xyou;
    private EditText input_yyou;
    /**
     * Scratch values shared by all eight listeners and overwritten on each click; they carry
     * nothing between clicks.
     */
    private String sinput;
    private int input;
    /**
     * True from the start of a write until resetSendState clears it; writes asked for in that
     * window are dropped, not queued.
     */
    private boolean isSendingData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.correct_layout);
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;
        // Registered before the views exist and paired with unregisterReceiver in onDestroy.
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Must run before handleEvent, which attaches listeners to the views found here.
        setupViews();
        initBle();
        handleEvent();
    }

    private void setupViews() {
        closeText = findViewById(R.id.closeText);

        saveText1 = findViewById(R.id.saveText1);
        saveText2 = findViewById(R.id.saveText2);
        saveText3 = findViewById(R.id.saveText3);
        saveText4 = findViewById(R.id.saveText4);
        saveText5 = findViewById(R.id.saveText5);
        saveText6 = findViewById(R.id.saveText6);
        saveText7 = findViewById(R.id.saveText7);
        saveText8 = findViewById(R.id.saveText8);
        saveButton = findViewById(R.id.saveButton);

        input_xqian = findViewById(R.id.input_xqian);
        input_yqian = findViewById(R.id.input_yqian);
        input_xhou = findViewById(R.id.input_xhou);
        input_yhou = findViewById(R.id.input_yhou);
        input_xzuo = findViewById(R.id.input_xzuo);
        input_yzuo = findViewById(R.id.input_yzuo);
        input_xyou = findViewById(R.id.input_xyou);
        input_yyou = findViewById(R.id.input_yyou);

    }

    private void initBle() {
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Only this status together with a disconnect leads to the alert; disconnects with
                // any other status are ignored here.
                if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The alert is a UI operation, so it is posted to the UI thread rather than
                    // built inside the GATT callback.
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


        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes; the receiver and GATT callback are released in onDestroy.
                activity.finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subject to the same 200 ms throttle as the value writes, so a save pressed right
                // after a value is sent is dropped with no message.
                writeDataToCharacteristic(savecombineByteData());
                // The dialog opens as soon as the write is started, not on success, because the
                // write's onSuccess does nothing.
                save_dialog("         正在保存，请稍等...\n\n");
                NewHandMoveActivity.save_delay(2000);
            }
        });
        saveText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or non-numeric text is turned away below with a toast. Fields map to
                // indices: input_xqian 0, input_yqian 1, input_xhou 2, input_yhou 3, input_xzuo 4,
                // input_yzuo 5, input_xyou 6, input_yyou 7. The other seven listeners repeat this
                // one with only the field and index changed.
                sinput = input_xqian.getText().toString();
                // The bounds span the whole int range, so the 0–255 limit is enforced by the
                // checks below, not here.
                if (!ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, input_xqian)) return;
                input = Integer.parseInt(sinput);
                // Checked before the sign, so any negative number passes this test and is handled
                // in the else branch.
                if(input > 255){
                    Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                }
                else{
                    if (input >= 0) {
                        // The (byte) cast in combineByteData keeps the low eight bits, so 200 goes
                        // out as 0xC8 with sign byte 0.
                        writeDataToCharacteristic(combineByteData(0, 0, input));
                    } else {
                        // 负值处理
                        sinput = sinput.substring(1);
                        // The leading minus is dropped and the magnitude is parsed again: "-300"
                        // gives 300 and the toast below; "-12" gives 12. "-0" parses to 0 above
                        // and takes the non-negative branch, so it is sent as plain 0.
                        input = Integer.parseInt(sinput);
                        if(Integer.parseInt(sinput) > 255){
                            Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // Sign and magnitude travel in separate bytes (0x80 then 12 for
                            // "-12"), not as a two's-complement byte.
                            writeDataToCharacteristic(combineByteData(0, 0x80, input));}
                    }
                }

            }
        });
        saveText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the first field, with index 1.
                sinput = input_yqian.getText().toString();
                if (!ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, input_yqian)) return;
                input = Integer.parseInt(sinput);
                if(input > 255){
                    Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                }
                else{
                    if (input >= 0) {
                        writeDataToCharacteristic(combineByteData(1, 0, input));
                    } else {
                        // 负值处理
                        sinput = sinput.substring(1);
                        input = Integer.parseInt(sinput);
                        if(Integer.parseInt(sinput) > 255){
                            Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        else{writeDataToCharacteristic(combineByteData(1, 0x80, input));}
                    }
                }

            }
        });
        saveText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinput = input_xhou.getText().toString();
                if (!ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, input_xhou)) return;
                input = Integer.parseInt(sinput);
                if(input > 255){
                    Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                }
                else{
                    if (input >= 0) {
                        writeDataToCharacteristic(combineByteData(2, 0, input));
                    } else {
                        // 负值处理
                        sinput = sinput.substring(1);
                        input = Integer.parseInt(sinput);
                        if(Integer.parseInt(sinput) > 255){
                            Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        else{writeDataToCharacteristic(combineByteData(2, 0x80, input));}
                    }}

            }
        });
        saveText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinput = input_yhou.getText().toString();
                if (!ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, input_yhou)) return;
                input = Integer.parseInt(sinput);
                if(input > 255){
                    Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                }
                else{
                    if (input >= 0) {
                        writeDataToCharacteristic(combineByteData(3, 0, input));
                    } else {
                        // 负值处理
                        sinput = sinput.substring(1);
                        input = Integer.parseInt(sinput);
                        if(Integer.parseInt(sinput) > 255){
                            Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        else{writeDataToCharacteristic(combineByteData(3, 0x80, input));}
                    }
                }

            }
        });

        saveText5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinput = input_xzuo.getText().toString();
                if (!ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, input_xzuo)) return;
                input = Integer.parseInt(sinput);
                if(input > 255){
                    Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                }
                else{
                    if (input >= 0) {
                        writeDataToCharacteristic(combineByteData(4, 0, input));
                    } else {
                        // 负值处理
                        sinput = sinput.substring(1);
                        input = Integer.parseInt(sinput);
                        if(Integer.parseInt(sinput) > 255){
                            Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        else{writeDataToCharacteristic(combineByteData(4, 0x80, input));}
                    }}

            }
        });
        saveText6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinput = input_yzuo.getText().toString();
                if (!ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, input_yzuo)) return;
                input = Integer.parseInt(sinput);
                if(input > 255){
                    Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                }
                else{
                    if (input >= 0) {
                        writeDataToCharacteristic(combineByteData(5, 0, input));
                    } else {
                        // 负值处理
                        sinput = sinput.substring(1);
                        input = Integer.parseInt(sinput);
                        if(Integer.parseInt(sinput) > 255){
                            Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        else{writeDataToCharacteristic(combineByteData(5, 0x80, input));}
                    }}

            }
        });
        saveText7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinput = input_xyou.getText().toString();
                if (!ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, input_xyou)) return;
                input = Integer.parseInt(sinput);
                if(input > 255){
                    Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                }
                else{
                    if (input >= 0) {
                        writeDataToCharacteristic(combineByteData(6, 0, input));
                    } else {
                        // 负值处理
                        sinput = sinput.substring(1);
                        input = Integer.parseInt(sinput);
                        if(Integer.parseInt(sinput) > 255){
                            Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        else{writeDataToCharacteristic(combineByteData(6, 0x80, input));}
                    }}

            }
        });
        saveText8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinput = input_yyou.getText().toString();
                if (!ComUtil.isInRange(Integer.MIN_VALUE, Integer.MAX_VALUE, input_yyou)) return;
                // Same flow as the first field, with index 7, the last entry field.
                input = Integer.parseInt(sinput);
                if(input > 255){
                    Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                }
                else{
                    if (input >= 0) {
                        writeDataToCharacteristic(combineByteData(7, 0, input));
                    } else {
                        // 负值处理
                        sinput = sinput.substring(1);
                        input = Integer.parseInt(sinput);
                        if(Integer.parseInt(sinput) > 255){
                            Toast.makeText(activity, "输入值超出范围,请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        else{writeDataToCharacteristic(combineByteData(7, 0x80, input));}
                    }}

            }
        });
    }
    public void save_dialog(String content_str) {

        // Inflated with no parent, so the dialog supplies the layout's container.
        final View textview = getLayoutInflater().inflate(R.layout.savedelay_layout, null);
        final TextView dialog_tv = textview.findViewById(R.id.dialog_tv);
        dialog_tv.setText("" + content_str);

        // Stored in NewHandMoveActivity's static field, so code there can reach this dialog after
        // this method returns; a newer call replaces the reference.
        NewHandMoveActivity.dia = new AlertDialog.Builder(this).setTitle("    ")
                .setView(textview)//设置自定义dialog界面
                .setPositiveButton("", null)
                .setNegativeButton("", null)
                .create();
        NewHandMoveActivity.dia.show();
    }
    private byte[] savecombineByteData() {
        // Byte 4 follows the same XOR checksum as the value frame: 0x68 ^ 0x02 ^ 0xC3 ^ 0x11 =
        // 0xB8.
        byte[] sendData = new byte[6];
        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x02;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x11;
        sendData[4] = (byte) 0xB8;
        sendData[5] = (byte) 0x1F;
        return sendData;
    }
    // D1: 校正项序号, D2: 0x80 表示负值, D3: 数值
    private byte[] combineByteData(int D1, int D2, int D3) {
        // Same frame shape as the save frame: 0x68 and 0xC3 at the head, 0x1F at the tail. Byte 1
        // equals the frame length minus four in both frames (9-4=5 here, 6-4=2 there), so a layout
        // change has to update it too. Byte 7 is the XOR of every byte before it: 0xBE (the four
        // header bytes) with D1–D3. Example: -12 in the second field gives 68 05 C3 10 01 80 0C 33 1F.
        byte[] sendData = new byte[9];
        sendData[0] = (byte) 0x68;
        sendData[1] = (byte) 0x05;
        sendData[2] = (byte) 0xC3;
        sendData[3] = (byte) 0x10;
        sendData[4] = (byte) D1;
        sendData[5] = (byte) D2;
        sendData[6] = (byte) D3;
        sendData[7] = (byte) (0xBE ^ D1 ^ D2 ^ D3);
        sendData[8] = (byte) 0x1F;
        return sendData;
    }

    private void scanAndConnect() {
        // Indeterminate dialog that stays up until services are discovered or the connect fails.
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        // Called only from the state receiver when the adapter turns on, so opening this screen
        // with Bluetooth already on starts no scan here.
        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC, false, new LiteBleGattCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // Services are discovered before the dialog closes; without this
                // onServicesDiscovered would not be reached and the dialog would stay.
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
                // Dismissed before the alert is posted, so the two dialogs do not overlap.
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertAndClose();
                    }
                });
            }
        });
    }

    private void showAlertAndClose() {
        // Showing a dialog on a finishing activity can throw, so the alert is skipped once the
        // screen is closing.
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("未找到设备或失去连接，需要重新连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity != null & !activity.isFinishing()) {
                                // The result is set before finish so the caller receives it;
                                // MainActivity is then started with CLEAR_TOP, which clears
                                // activities stacked above an existing MainActivity.
                                setResult(RESULT_OK);
                                activity.finish();
                                Intent i = new Intent();
                                i.setClass(CorrectActivity.this, MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        }
                    }).show();
        }
    }

    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only admits this action; the check guards against other intents reaching
            // the receiver.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    // Only the switch to on is handled; the adapter turning off shows nothing here
                    // and leaves recovery to the GATT callbacks.
                    case BluetoothAdapter.STATE_ON:  // 蓝牙已经打开
                        scanAndConnect();
                        break;
                }
            }
        }
    };

    private void writeDataToCharacteristic(byte[] sendByte) {
        // A call while the flag is set returns silently, so the caller gets no sign the frame was
        // not sent.
        if (isSendingData) {
            return;
        }
        isSendingData = true;
        // A new connector is built for each write, so no connector state carries over between
        // frames.
        LiteBleConnector bleConnector = liteBluetooth.newBleConnector();
        // A write that has not completed within one second is expected to end in onFailure.
        bleConnector.setTimeOutMillis(1000);
        bleConnector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
        bleConnector.writeCharacteristic(sendByte, new BleCharactCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {

                    }

                    @Override
                    public void onFailure(BleException exception) {
                        // Any failed write ends the screen through the alert, not through a retry.
                        showAlertAndClose();
                    }
                });
        // The flag clears on a timer, not on the write's result: clicks at 0 ms and 150 ms send
        // only the first frame, while one at 250 ms is sent even if the first write is still
        // pending.
        resetSendState(200);
    }

    private void resetSendState(int delayTime) {
        // Bound to the calling thread's looper; writes start from click handlers, so the reset
        // runs on the UI thread that reads the flag.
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
        // Must match the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(stateChangeReceiver);
        // Removes the callback initBle added, so the shared static LiteBluetooth stops calling
        // into this finished activity.
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }
}
