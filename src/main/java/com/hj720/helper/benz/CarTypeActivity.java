/*
 * Lets the user pick one of nine car types on a wheel and returns to SetActivity on save, while
 * watching a BLE link to a fixed device address. onCreate registers a receiver for adapter state
 * changes and adds a GATT callback to the shared LiteBluetooth instance. When the adapter turns
 * on, the receiver starts a scan-and-connect that runs service discovery once connected. A failed
 * connection, a failed write, or the specific disconnect watched in initBle all lead to one alert
 * that finishes this activity and opens SetActivity. Writes go through a guard flag to a fixed
 * service and characteristic, and a group of helpers build eight-byte frames ending in an XOR
 * check byte.
 */
package com.hj720.helper.benz;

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
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.hj720.helper.R;
import com.hj720.helper.common.LiteBleHelper;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.BleCharactCallback;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.utils.BluetoothUtil;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CarTypeActivity extends AppCompatActivity {

    private WheelView cartype;
    private ProgressDialog mProgressDlg;
    /**
     * Static and taken from LiteBleHelper in onCreate, so every instance of this activity shares
     * one connection object.
     */
    private static LiteBluetooth liteBluetooth;
    /**
     * Kept so that onDestroy can remove the same callback instance that initBle added.
     */
    private BluetoothGattCallback gattCallback;
    private Activity activity;

    /**
     * Service and characteristic UUIDs handed to the connector in writeDataToCharacteristic; the
     * device itself is found by REMOTE_BLE_MAC in scanAndConnect.
     */
    public String UUID_SERVICE = "0003cdd0-0000-1000-8000-00805f9b0131";
    public String UUID_CHAR_WRITE = "0003cdd1-0000-1000-8000-00805f9b0131";
    private String REMOTE_BLE_MAC = "BB:A0:50:0E:10:22";

    /**
     * Position reported when scrolling last finished; it indexes car, so it stays in 0..8 as long
     * as the wheel adapter is built from that same array.
     */
    private int index;
    /**
     * The first write sets this, and any write attempted while it is true returns at once without
     * sending anything.
     */
    private boolean isSendingData;
    private boolean endData;
    private Button save;

    /**
     * Static, so the last picked name outlives this instance; it is assigned only in
     * onScrollingFinished and is null until a scroll has finished.
     */
    static String cartypename;

    String[] car = new String[]{
            "型号1", "型号2", "型号3", "型号4", "型号5", "型号6", "型号7", "型号8", "型号9"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cartype_layout);
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;

        // Must be unregistered in onDestroy with this same field, or the receiver outlives the
        // activity.
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        setupViews();
        // Only adds a callback; no connection starts here, since scanAndConnect runs when the
        // receiver reports the adapter turning on.
        initBle();
        handleEvent();

    }

    private void setupViews() {
        cartype = findViewById(R.id.cartype_view);
        save = findViewById(R.id.save);
        // The adapter shows car in array order, so wheel position i maps to car[i].
        cartype.setViewAdapter(new ArrayWheelAdapter<String>(this, car));
        cartype.setCurrentItem(0);// 初始选中第一项
        cartype.setVisibleItems(5);     // 可见的数量

    }

    private void handleEvent() {
        cartype.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // 得到最后所选择项
                index = wheel.getCurrentItem();
                // The name is captured here, so save reports the item from the last finished
                // scroll, not one still in motion.
                cartypename = car[index];
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳回set界面
                Intent intent = new Intent();
                intent.setClass(CarTypeActivity.this, SetActivity.class);
                // This activity is not finished here, so it stays on the back stack beneath the
                // new SetActivity.
                startActivity(intent);
                Toast.makeText(CarTypeActivity.this, "car_type"+cartypename, Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void senddata(){
        mProgressDlg = ProgressDialog.show(this, "", "正在发送数据，请稍等...", true);
        // Fixed three-byte payload written as is; it is not built by the eight-byte frame helpers
        // below.
        byte[]data = {(byte)0x33,(byte)0x34,(byte)0x45};
        writeDataToCharacteristic(data);

    }



    private void initBle() {
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // Only this exact pair, status 8 together with a disconnected state, raises the
                // alert. The callback may arrive off the main thread, hence runOnUiThread before
                // building a dialog.
                if (status == 8 && newState == BluetoothGatt.STATE_DISCONNECTED) {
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

    private void scanAndConnect() {

        // Replaces mProgressDlg with a new dialog; the discovery and failure paths below each
        // dismiss it.
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);

        liteBluetooth.scanAndConnect(REMOTE_BLE_MAC, false, //是否自动连接
                new LiteBleGattCallback() {

                    @Override
                    public void onConnectSuccess(final BluetoothGatt gatt, int status) {
                        // Services must be discovered before the write characteristic can be
                        // looked up, so success only starts discovery and the dialog stays up
                        // until onServicesDiscovered.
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
                        // Dismissed first so the progress dialog and the alert do not stack.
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
        // No dialog is built once the activity is finishing, since its window may already be going
        // away.
        if(activity != null && !activity.isFinishing()){
            new AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("未找到设备或失去连接，需要重新连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The activity may have begun finishing while the alert was open, so
                            // the same conditions are checked again before acting.
                            if(activity !=null &! activity.isFinishing()){
                                // Sets RESULT_OK, finishes, then opens SetActivity, so the user
                                // lands there whether or not this activity was started for a
                                // result.
                                activity.setResult(RESULT_OK);
                                activity.finish();
                                Intent intent = new Intent();
                                intent.setClass(CarTypeActivity.this, SetActivity.class);
                                startActivity(intent);
                            }
                        }
                    })
                    .show();
        }
    }

    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Integer.MIN_VALUE as the default matches neither case, so an intent without a
                // state extra does nothing, and the turning-on and turning-off states also fall
                // through.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(activity, "蓝牙关闭", Toast.LENGTH_SHORT).show();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Toast.makeText(activity, "蓝牙打开", Toast.LENGTH_SHORT).show();
                        // Each switch to on starts a fresh scan-and-connect, which also opens a
                        // new progress dialog.
                        scanAndConnect();
                        break;
                }
            }
        }
    };
    private void delay(int delayTime) {
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "发送了什么。。", Toast.LENGTH_SHORT).show();
            }
        }, delayTime);
    }

    private void writeDataToCharacteristic(byte[] sendByte) {
        if(!isSendingData) {
            isSendingData = true;
        }
        else{
            return ;
        }

        // A new connector for each write, with a 1000 ms timeout, aimed at the service and write
        // characteristic UUIDs above.
        LiteBleConnector connector = liteBluetooth.newBleConnector();
        connector.setTimeOutMillis(1000);
        connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
        try {
            connector.writeCharacteristic(sendByte, new BleCharactCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {
                }

                @Override
                public void onFailure(final BleException exception) {
                    // An asynchronous write failure goes to the same alert as a lost connection,
                    // while an exception thrown by the call itself is caught below and only shown
                    // as a toast.
                    showAlertAndClose();
                }
            });
        } catch (Exception exception) {
            Toast.makeText(CarTypeActivity.this, "命令发送失败，请稍后或检查设备重新打开应用", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds an eight-byte frame from three fixed header bytes, a selector byte (0x01 here), two
     * data bytes parsed from hex strings, an XOR check byte and the trailer 0x1f. Example: D1
     * "0x12" and D2 "34" give 0x12 and 0x34; 0x68^0x04^0xC3^0x01 = 0xAE, ^0x12 = 0xBC, ^0x34 =
     * 0x88, so the frame is 68 04 C3 01 12 34 88 1F.
     */
    private byte[] savecarchangCombineByteData(String D1, String D2){
        byte[] sendData = new byte[8];
        sendData[0] = 0x68;
        sendData[1] = 0x04;
        sendData[2] = (byte)0xc3;
        sendData[3] = 0x01;
        //sendData[4],sendData[5]相当于原来的D1,D2
        //转换成 byte
        sendData[4] = (byte)Integer.parseInt(D1.replace("0x",""), 16);
        sendData[5] = (byte)Integer.parseInt(D2.replace("0x",""), 16);

        // Because byte 6 is the XOR of bytes 0 to 5, the XOR of bytes 0 to 6 is zero for every
        // frame built here.
        sendData[6] = (byte)(sendData[0] ^ sendData[1] ^ sendData[2] ^ sendData[3] ^ sendData[4] ^ sendData[5]);
        sendData[7] = 0x1f;
        return sendData;

    }

    /**
     * Same layout with selector 0x02; only that byte differs, so with D1 "0x12" and D2 "0x34" the
     * check byte is 0x88^0x01^0x02 = 0x8B.
     */
    private byte[] savecarWidthCombineByteData(String D1, String D2){
        byte[] sendData = new byte[8];
        sendData[0] = 0x68;
        sendData[1] = 0x04;
        sendData[2] = (byte)0xc3;
        sendData[3] = 0x02;
        //sendData[4],sendData[5]相当于原来的D1,D2
        //转换成 byte
        sendData[4] = (byte)Integer.parseInt(D1.replace("0x",""), 16);
        sendData[5] = (byte)Integer.parseInt(D2.replace("0x",""), 16);

        sendData[6] = (byte)(sendData[0] ^ sendData[1] ^ sendData[2] ^ sendData[3] ^ sendData[4] ^ sendData[5]);
        sendData[7] = 0x1f;
        return sendData;

    }
    /**
     * Same frame layout with selector byte 0x03.
     */
    private byte[] saveCarqianhouCombineByteData(String D1, String D2){
        byte[] sendData = new byte[8];
        sendData[0] = 0x68;
        sendData[1] = 0x04;
        sendData[2] = (byte)0xc3;
        sendData[3] = 0x03;
        //sendData[4],sendData[5]相当于原来的D1,D2
        //转换成 byte
        sendData[4] = (byte)Integer.parseInt(D1.replace("0x",""), 16);
        sendData[5] = (byte)Integer.parseInt(D2.replace("0x",""), 16);

        sendData[6] = (byte)(sendData[0] ^ sendData[1] ^ sendData[2] ^ sendData[3] ^ sendData[4] ^ sendData[5]);
        sendData[7] = 0x1f;
        return sendData;

    }
    /**
     * Same frame layout with selector byte 0x04.
     */
    private byte[] saveCarhouCombineByteData(String D1, String D2){
        byte[] sendData = new byte[8];
        sendData[0] = 0x68;
        sendData[1] = 0x04;
        sendData[2] = (byte)0xc3;
        sendData[3] = 0x04;
        //sendData[4],sendData[5]相当于原来的D1,D2
        //转换成 byte
        sendData[4] = (byte)Integer.parseInt(D1.replace("0x",""), 16);
        sendData[5] = (byte)Integer.parseInt(D2.replace("0x",""), 16);

        sendData[6] = (byte)(sendData[0] ^ sendData[1] ^ sendData[2] ^ sendData[3] ^ sendData[4] ^ sendData[5]);
        sendData[7] = 0x1f;
        return sendData;

    }
    /**
     * Same frame layout with selector byte 0x05.
     */
    private byte[] saveCarqianCombineByteData(String D1, String D2){
        byte[] sendData = new byte[8];
        sendData[0] = 0x68;
        sendData[1] = 0x04;
        sendData[2] = (byte)0xc3;
        sendData[3] = 0x05;
        //sendData[4],sendData[5]相当于原来的D1,D2
        //转换成 byte
        sendData[4] = (byte)Integer.parseInt(D1.replace("0x",""), 16);
        sendData[5] = (byte)Integer.parseInt(D2.replace("0x",""), 16);

        sendData[6] = (byte)(sendData[0] ^ sendData[1] ^ sendData[2] ^ sendData[3] ^ sendData[4] ^ sendData[5]);
        sendData[7] = 0x1f;
        return sendData;

    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, and removing gattCallback stops the shared
        // static LiteBluetooth from calling into this destroyed activity.
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }
}
