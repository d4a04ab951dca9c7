/*
 * Remote-control screen that turns button taps into six-byte command frames and writes them to one
 * BLE characteristic through the shared LiteBluetooth instance. Each click builds a frame with
 * combineByteData and sends it with writeDataToCharacteristic. A boolean flag, cleared by a
 * delayed Handler post, limits how often writes start. A broadcast receiver watches the Bluetooth
 * adapter, runs scanAndConnect when it turns on, and updates the connection label. A disconnect
 * reported to the GATT callback, a failed write or a failed connect leads to showAlertAndClose,
 * whose dialog returns to MainActivity.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj720.helper.R;
import com.hj720.helper.benz.CarmodelActivity;
import com.hj720.helper.benz.SetActivity;
import com.hj720.helper.benz.newCarmodelActivity;
import com.hj720.helper.common.GlobalVar;
import com.hj720.helper.common.LiteBleHelper;
import com.hj720.helper.portal.MainActivity;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.BleCharactCallback;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.utils.BluetoothUtil;

public class AdvanceActivity extends AppCompatActivity {

    /**
     * Static, so every instance of this activity shares the helper's instance. Each instance adds
     * its own GATT callback to it and must remove that callback again in onDestroy.
     */
    private static LiteBluetooth liteBluetooth; // 蓝牙操作器
    /**
     * Kept in a field only so onDestroy can pass the same object to removeGattCallback.
     */
    private BluetoothGattCallback gattCallback;
    GlobalVar app;

    private TextView closeText,rebootText,connectStateText;
    private ImageView powerImage,okImage,upImage,rightImage,leftImage,downImage;
    private Button set_button,installButton,standardButton,correctButton,setmodel;
    private ProgressDialog mProgressDlg;
    /**
     * Service and characteristic UUIDs given to every connector built in
     * writeDataToCharacteristic; all commands go to this single characteristic.
     */
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    /**
     * True from the start of a write until resetSendState clears it. While it is set, further
     * writes are dropped rather than queued.
     */
    private boolean isSendingData;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance);
        app = (GlobalVar) getApplication();
        app.setAdvancePsw("G2secondPsw");
        // The helper must return a non-null instance here, because initBle, every write and
        // onDestroy use liteBluetooth without a null check.
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;
        // The receiver touches connectStateText. Broadcasts to a receiver registered this way
        // arrive on the main thread, so none can be handled before setupViews below has run in
        // this same onCreate call.
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        setupViews();
        // Must come after getLiteBle above, since it adds its callback to that instance.
        initBle();
        handleEvent();
    }

    private void setupViews() {
        closeText = findViewById(R.id.closeText);
        rebootText = findViewById(R.id.rebootText);
        powerImage = findViewById(R.id.powerImage);
        connectStateText = findViewById(R.id.connectStateText);
        okImage = findViewById(R.id.okImage);
        upImage = findViewById(R.id.upImage);
        rightImage = findViewById(R.id.rightImage);
        leftImage = findViewById(R.id.leftImage);
        downImage = findViewById(R.id.downImage);
        setmodel = findViewById(R.id.setmodel);
        set_button = findViewById(R.id.set_button);
        installButton = findViewById(R.id.installButton);
        standardButton = findViewById(R.id.standardButton);
        correctButton = findViewById(R.id.correctButton);
    }

    private void initBle() {
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Only a disconnect that reports status 8 shows the alert; other disconnects are
                // ignored here.
                if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The alert builds a dialog, so it is posted to the UI thread instead of
                    // running on the GATT callback's thread.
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
                // Incoming notifications are only passed to the base class; nothing on this screen
                // reads them.
                super.onCharacteristicChanged(gatt, characteristic);
            }
        });
    }

    private void handleEvent() {
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // Each control sends its own command code through the same frame builder, and the code
        // becomes the fourth byte of the frame.
        rebootText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(1));
            }
        });
        powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(26));
            }
        });
        okImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        upImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(14));
            }
        });
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(17));
            }
        });
        downImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(15));
            }
        });
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(16));
            }
        });
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frame is handed to the connector and the next screen starts at once, without
                // waiting for the write callback. If the send flag drops the write, the screen
                // still opens.
                writeDataToCharacteristic(combineByteData(12));
                Log.e("TAG","正在跳转安装模式");
                Intent intent = new Intent();
                intent.setClass(AdvanceActivity.this, NewHandMoveActivity.class);
                startActivity(intent);
            }
        });

        set_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AdvanceActivity.this, SetActivity.class);
                // Any activities above an existing SetActivity in the task are cleared before it
                // is shown.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        setmodel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AdvanceActivity.this, newCarmodelActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });



        standardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeDataToCharacteristic(combineByteData(13));
            }
        });
        correctButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent like the others; because the frame keeps only the low eight bits, any code
                // from 0 to 255 passes through unchanged.
                writeDataToCharacteristic(combineByteData(113));
            }
        });

    }

    /**
     * The entered text is compared case-insensitively against two fixed strings, each opening a
     * different settings screen. Any other input shows an error toast and stays here.
     */
    private void showInputAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入密码");

        final EditText input = new EditText(this);
        input.setGravity(Gravity.CENTER);
        // The password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        builder.setView(input);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String psw = input.getText().toString();
                if(psw.equalsIgnoreCase("bz")){
                    Intent intent = new Intent(AdvanceActivity.this, SetActivity.class);
                    startActivity(intent);
                }else if(psw.equalsIgnoreCase("230")){
                    Intent intent = new Intent(AdvanceActivity.this, CarmodelActivity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(activity,"密码错误",Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    // Frame: header 0x68 0x02 0xD2, command, command ^ 0xB8 check byte, trailer 0x1F
    private byte[] combineByteData(int command){
        // Worked example: command 14 (0x0E) gives 68 02 D2 0E B6 1F, since 0x0E ^ 0xB8 = 0xB6. For
        // 113 (0x71) the check byte is 0xC9. An int above 255 is cut to its low byte by the cast,
        // and the check byte is computed from that cut value.
        byte[] sendData = new byte[6];
        sendData[0] = 0x68;
        sendData[1] = 0x02;
        sendData[2] = (byte) 0xD2;
        sendData[3] = (byte)command;
        sendData[4] = (byte)command;
        // Both operands are promoted to int. XOR with 0xB8 flips bits 7, 5, 4 and 3, and the cast
        // keeps the low eight bits.
        sendData[4] = (byte)(sendData[4]^(byte) 0xB8);
        sendData[5] = 0x1F;
        return sendData;
    }



    private void scanAndConnect() {
        // Indeterminate dialog that stays up through the scan. It is dismissed only when services
        // are discovered or the connection fails.
        mProgressDlg = ProgressDialog.show(this,"", "正在连接设备...", true);
        connectStateText.setText("正在连接设备...");
        // Connects by the fixed device address field declared below; the false argument is passed
        // to the library as given.
        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC,false, new LiteBleGattCallback() {
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // Only a successful connect starts service discovery, and the label reads
                // connected only after discovery reports back.
                gatt.discoverServices();
            }

            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothUtil.printServices(gatt);
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        connectStateText.setText("已连接");
                    }
                });
            }

            public void onConnectFailure(BleException exception) {
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // On failure the alert is shown first, then the label is reset.
                        showAlertAndClose();
                        connectStateText.setText("未连接");
                    }
                });
            }
        });
    }

    /**
     * Address of the single device this screen connects to, read by scanAndConnect each time the
     * adapter turns on.
     */
    private String  REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields Integer.MIN_VALUE and falls to default. Scanning starts
                // only when the adapter reports ON while this receiver is registered.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                    case BluetoothAdapter.STATE_OFF:
                        connectStateText.setText("蓝牙关闭");
                        return;
                    case BluetoothAdapter.STATE_ON:
                        connectStateText.setText("蓝牙打开");
                        // Every ON broadcast opens a new progress dialog and calls scanAndConnect
                        // again.
                        scanAndConnect();
                        return;
                    default:
                        return;
                }
            }
        }
    };

    private void showAlertAndClose() {
        // Skips the dialog once the activity is finishing, so no dialog is shown for a screen that
        // is already closing.
        if (activity != null && !activity.isFinishing()) {
            // There is no negative button, but the dialog stays cancelable by default. Dismissing
            // it with Back leaves this activity open.
            new AlertDialog.Builder(activity).setTitle("").setMessage("未找到设备或失去连接，需要重新连接").setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On confirm, the activity reports RESULT_OK, finishes, and brings MainActivity
                    // forward with CLEAR_TOP.
                    if ((activity != null) & !activity.isFinishing()) {
                        setResult(RESULT_OK);
                        activity.finish();
                        Intent intent = new Intent();
                        intent.setClass(AdvanceActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }).show();
        }
    }

    private void writeDataToCharacteristic(byte[] sendData) {
        // Example: a tap at 0 ms sends and sets the flag, a second tap at 150 ms is ignored, and a
        // tap at 250 ms sends again. The flag is cleared after 200 ms whatever the write outcome,
        // so it limits how often writes start, not how many are in flight.
        if (!isSendingData) {
            isSendingData = true;
            LiteBleConnector connector = liteBluetooth.newBleConnector();
            // Each write builds its own connector with a one-second timeout.
            connector.setTimeOutMillis(1 * 1000);
            connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
            connector.writeCharacteristic(sendData, new BleCharactCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {

                }

                @Override
                public void onFailure(BleException exception) {
                    // A failed write shows the reconnect dialog, so a single lost write can end
                    // the session.
                    showAlertAndClose();
                }
            });
            // Scheduled right after writeCharacteristic returns, not from its callbacks.
            resetSendState(200);
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling, which would otherwise finish the
        // activity itself.
        activity.finish();
        super.onBackPressed();
    }

    /**
     * Closes the GATT link only when one is open or opening. Then it returns to MainActivity with
     * CLEAR_TOP and an isQuitHome extra set to true, and finishes this screen.
     */
    private void closeConnectAndJumpMain() {
        try {
            if (liteBluetooth.isConnectingOrConnected()) {
                liteBluetooth.closeBluetoothGatt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent mainIntent = new Intent(activity, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("isQuitHome", true);
        startActivity(mainIntent);
        finish();
    }

    private void resetSendState(int delayTime) {
        // new Handler() binds to the calling thread's looper. Callers here run from click
        // listeners on the UI thread, so the flag is cleared on the same thread that reads it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSendingData = false;
            }
        }, delayTime);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Removing the callback keeps this screen's alert
        // from firing after it is gone, since the shared static instance outlives the activity.
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }
}
