/*
 * Runs a Bluetooth LE remote-control screen. It connects to one device, turns on notifications for
 * a write characteristic, and turns taps, holds and multi-key chords on the on-screen keys into
 * characteristic writes. onCreate registers the adapter-state receiver and binds the views.
 * initBle then does one of three things: it asks to enable the adapter, after which the receiver's
 * STATE_ON branch starts a scan; it connects directly to a passed-in device; or it scans for the
 * stored bound address. Touch listeners raise per-key flags on ACTION_DOWN and click listeners
 * lower them, while delayed Handler runnables re-read those flags to decide whether a hold or
 * chord counts. Every write goes through writeDataToCharacteristic, and a lost link or failed
 * write leads back to MainActivity.
 */
package com.hj720.helper.onegen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj720.helper.R;
import com.hj720.helper.common.ComUtil;
import com.hj720.helper.common.GlobalCon;
import com.hj720.helper.common.GlobalVar;
import com.hj720.helper.common.LiteBleHelper;
import com.hj720.helper.common.SharedPreHelper;
import com.hj720.helper.portal.MainActivity;
import com.hj720.helper.twogen.AdvanceActivity;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.BleCharactCallback;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.scan.PeriodScanCallback;

import java.util.List;
import java.util.UUID;

public class RemoteActivity extends AppCompatActivity {
    private Activity activity;
    private ImageView okImage;
    private Button advance_G1;
    private ImageView upImage;
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView downImage;
    private ImageView powerImage;
    private ImageView unlockImage;
    private ImageView topMenuImage;
    private Button dvrAvmButton;
    private Button menuBackButton;
    private TextView connectStateText;
    /**
     * Static, so it outlives each instance; onCreate fetches it from LiteBleHelper, and callbacks
     * added to it must be removed in onDestroy.
     */
    private static LiteBluetooth liteBluetooth;
    /**
     * Kept in a field so onDestroy can remove this exact callback instance from the shared
     * LiteBluetooth.
     */
    private BluetoothGattCallback gattCallback;
    /**
     * Comes from the "bleDevice" intent extra; when that is null, scanAndConnect fills it with the
     * first matching scan result.
     */
    private BluetoothDevice bleDevice;
    /**
     * Set when the up+down chord has been held 5 seconds and sent; the release clicks of both keys
     * then skip their own commands, and it clears once both keys are released.
     */
    private boolean isUpAndDownPress;
    /**
     * Same role as isUpAndDownPress for the three-key left+right+back chord.
     */
    private boolean isLeftRightBackPress;
    /**
     * Same role for the dvr key plus connect-text chord.
     */
    private boolean isDrvAndConnectDown;
    private boolean isJumpToDrv;
    private boolean isDvrDown;
    private boolean isConnectDown;
    /**
     * The timestamps here are written when a hold or chord starts and compared by the delayed
     * runnables, so a stale runnable can tell that a newer press has restarted the timer.
     */
    private long upAndDownBeginTime;
    private long leftRightBackBeginTime;
    private long drvAndConnectDownTime;
    /**
     * True from the power key's ACTION_DOWN until its click, so the 4-second runnable only fires
     * while the key is still down.
     */
    private boolean isPowerHavePress;
    private long powerBeginTime;
    /**
     * Long-press flags let the click that follows a release skip its short command; each click
     * listener resets its flag.
     */
    private boolean isPowerLongPress;
    private boolean isUpLongPress;
    private boolean isOKLongPress;
    /**
     * Set on ACTION_DOWN by each key's touch listener and cleared by the same key's click listener
     * on release.
     */
    private boolean isUpButtonPress;
    private boolean isDownButtonPress;
    private boolean isLeftButtonPress;
    private boolean isRightButtonPress;
    private boolean isBackButtonPress;
    /**
     * Ensures only the first matching scan result starts a connection, and tells onScanTimeout
     * whether anything was found.
     */
    private boolean isGetBle;
    /**
     * One dialog field is shared by scanning, connecting and resetJumpState; each new show
     * replaces the reference.
     */
    private ProgressDialog mProgressDlg;
    /**
     * Throttle flag for writeDataToCharacteristic; it is cleared 200 ms after each accepted write.
     */
    private boolean isSendingData;
    GlobalVar app;
    /**
     * Both strings are read by connectBle during discovery and by writeDataToCharacteristic when
     * it builds a connector, so they must be valid UUID strings before either runs.
     */
    public String UUID_SERVICE = "";
    public String UUID_CHAR_WRITE = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        app = (GlobalVar) getApplication();
        bleDevice = getIntent().getParcelableExtra("bleDevice");
        liteBluetooth = LiteBleHelper.getLiteBle();
        activity = this;
        // Registered before initBle so that when the adapter has to be switched on, the resulting
        // STATE_ON broadcast is caught and starts a scan.
        registerReceiver(stateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Views must be bound before initBle, because scanAndConnect and connectBle write to
        // connectStateText straight away.
        setupViews();
        initBle();
        handleEvent();
    }

    /**
     * When the adapter is off, this only requests enabling; the connection then starts from the
     * receiver's STATE_ON branch, which always scans even if a device was passed in.
     */
    private void initBle() {
        if (!liteBluetooth.getBluetoothAdapter().isEnabled()) {
            liteBluetooth.enableBluetooth();
        } else {
            if (bleDevice == null) {
                scanAndConnect();
            } else {
                connectBle();
            }
        }

        // A second, raw GATT callback is attached alongside the per-connection one so that
        // disconnects can be watched for as long as the screen lives.
        liteBluetooth.addGattCallback(gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Only a disconnect reported with status 8 raises the alert; other disconnects
                // pass silently. The alert is posted to the UI thread because GATT callbacks
                // arrive on a binder thread.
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

    /* 连接之前扫描用 */
    private void scanAndConnect() {
        // Reset so that a rescan after the adapter is re-enabled can accept a new match.
        isGetBle = false;
        mProgressDlg = ProgressDialog.show(this, "", "正在扫描设备...", true);
        connectStateText.setText("正在扫描设备...");
        // Address saved when the device was bound; scan results are matched against it exactly
        // with equals.
        final String bindMacAddress = SharedPreHelper.getInstance().getValue("bindMacAddress", "");
        // The scan runs for 2000 ms; if no result matched by then, onScanTimeout shows the
        // reconnect alert.
        liteBluetooth.startLeScan(new PeriodScanCallback(2 * 1000) {
            @Override
            public void onScanTimeout() {
                if (!isGetBle) {
                    mProgressDlg.dismiss();
                    showAlertAndClose();
                }
            }

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The dialog is dismissed on the first scan result of any kind, even one that does
                // not match.
                mProgressDlg.dismiss();
                // The name must be non-null and the address must equal the bound one; isGetBle
                // stops later duplicate results from connecting a second time.
                if (device.getName() != null && !isGetBle && device.getAddress().equals(bindMacAddress)) {
                    isGetBle = true;
                    bleDevice = device;
                    // connectBle shows a ProgressDialog and sets view text, so it is posted to the
                    // UI thread from the scan callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectBle();
                        }
                    });

                }
            }
        });
    }

    private void connectBle() {
        /* 连接设备 */
        mProgressDlg = ProgressDialog.show(this, "", "正在连接设备...", true);
        connectStateText.setText("正在连接设备...");
        // Connection success only starts service discovery; the progress dialog stays up until
        // onServicesDiscovered.
        liteBluetooth.connect(bleDevice, false, new LiteBleGattCallback() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (gatt != null) {
                    List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
                    for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
                        // Each service UUID is compared with the parsed UUID_SERVICE, and inside a
                        // matching service each characteristic is compared with UUID_CHAR_WRITE.
                        if (bluetoothGattService.getUuid().equals(UUID.fromString(UUID_SERVICE))) {
                            List<BluetoothGattCharacteristic> gattCharacteristics = bluetoothGattService.getCharacteristics();
                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                if (gattCharacteristic.getUuid().equals(UUID.fromString(UUID_CHAR_WRITE))) {
                                    // Enabling notification locally is not enough on its own; the
                                    // peripheral only sends notifications after the descriptor
                                    // write below.
                                    gatt.setCharacteristicNotification(gattCharacteristic, true);
                                    // 0x2902 is the standard Client Characteristic Configuration
                                    // Descriptor; writing ENABLE_NOTIFICATION_VALUE to it
                                    // subscribes to notifications.
                                    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    if (descriptor != null) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);
                                    }
                                }
                            }
                        }
                    }
                }
                // The UI cleanup runs whether or not a matching service or characteristic was
                // found, so a device without them still looks connected.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectStateText.setText("");
                        mProgressDlg.dismiss();
                    }
                });
            }

            @Override
            public void onConnectFailure(BleException exception) {
                // The dialog is dismissed on the callback thread before the alert is posted to the
                // UI thread.
                mProgressDlg.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertAndClose();
                        connectStateText.setText("");
                    }
                });
            }
        });
    }

    private void showAlertAndClose() {
        // The isFinishing guard keeps the dialog from being built on an activity that is closing,
        // since that would fail to attach a window.
        if (activity != null && !activity.isFinishing()) {
            connectStateText.setText("");
            new AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("未找到设备或失去连接，需要重新连接")
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        // Confirming leaves through onBackPressed, which closes GATT and starts
                        // MainActivity before this activity finishes.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (activity != null & !activity.isFinishing())
                                onBackPressed();
                        }
                    }).show();
        }
    }


    private void setupViews() {
        unlockImage = findViewById(R.id.unlockImage);
        topMenuImage = findViewById(R.id.topMenuImage);
        powerImage = findViewById(R.id.powerImage);
        okImage = findViewById(R.id.okImage);
        upImage = findViewById(R.id.upImage);
        rightImage = findViewById(R.id.rightImage);
        leftImage = findViewById(R.id.leftImage);
        downImage = findViewById(R.id.downImage);

        advance_G1 = findViewById(R.id.advance_G1);
        dvrAvmButton = findViewById(R.id.dvrAvmButton);
        menuBackButton = findViewById(R.id.menuBackButton);
        connectStateText = findViewById(R.id.connectStateText);
    }

    /**
     * Every touch listener returns false, so the same gesture still reaches the click and
     * long-click listeners. ACTION_DOWN raises a flag and may start a timer, and the click on
     * release sends the short command unless a hold or chord already fired, then lowers the flag.
     */
    private void handleEvent() {

        powerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, pressing at t=0 and releasing at t=5000 ms lets the runnable at
                // 4000 ms send the long command and set isPowerLongPress, so this release skips
                // the short one and resets both flags.
                if (!isPowerLongPress)
                    writeDataToCharacteristic(new byte[]{});
                isPowerLongPress = false;
                isPowerHavePress = false;
            }
        });
        powerImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    powerBeginTime = System.currentTimeMillis();
                    isPowerHavePress = true;
                    // The runnable re-checks elapsed time. If the key is released at 1000 ms and
                    // pressed again at 3500 ms, the first runnable runs at 4000 ms and sees 500 ms
                    // elapsed, so it does nothing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isPowerHavePress) {
                                if (System.currentTimeMillis() - powerBeginTime >= 4000) {
                                    isPowerLongPress = true;
                                    writeDataToCharacteristic(new byte[]{});
                                }
                            }
                        }
                    }, 4000);
                }
                return false;
            }
        });

        okImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isOKLongPress)
                    writeDataToCharacteristic(new byte[]{});
                isOKLongPress = false;
            }
        });

        // Returning false leaves the long click unconsumed, so a click still follows on release;
        // isOKLongPress makes that click skip its short command.
        okImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                writeDataToCharacteristic(new byte[]{});
                isOKLongPress = true;
                return false;
            }
        });


        upImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped if this press completed the up+down chord or a long press already sent
                // its command.
                if (!isUpAndDownPress && !isUpLongPress)
                    writeDataToCharacteristic(new byte[]{});
                isUpButtonPress = false;
                isUpLongPress = false;
                // isUpButtonPress has just been cleared, so the chord flag drops only when the
                // down key is also released.
                if (!isUpButtonPress && !isDownButtonPress)
                    isUpAndDownPress = false;
            }
        });
        upImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on up sends its command only while no chord is active and down is
                // not being held.
                if (!isUpAndDownPress && !isDownButtonPress) {
                    writeDataToCharacteristic(new byte[]{});
                }
                isUpLongPress = true;
                return false;
            }
        });
        downImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUpAndDownPress)
                    writeDataToCharacteristic(new byte[]{});
                isDownButtonPress = false;
                if (!isUpButtonPress && !isDownButtonPress)
                    isUpAndDownPress = false;
            }
        });
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three keys share isLeftRightBackPress, and it clears only after all three
                // have been released.
                if (!isLeftRightBackPress) {
                    writeDataToCharacteristic(new byte[]{});
                }
                isLeftButtonPress = false;
                if (!isLeftButtonPress && !isRightButtonPress && !isBackButtonPress)
                    isLeftRightBackPress = false;
            }
        });
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeftRightBackPress)
                    writeDataToCharacteristic(new byte[]{});
                isRightButtonPress = false;
                if (!isLeftButtonPress && !isRightButtonPress && !isBackButtonPress)
                    isLeftRightBackPress = false;
            }
        });
        menuBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeftRightBackPress)
                    writeDataToCharacteristic(new byte[]{});
                isBackButtonPress = false;
                if (!isLeftButtonPress && !isRightButtonPress && !isBackButtonPress)
                    isLeftRightBackPress = false;
            }
        });
        dvrAvmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the dvr+connect chord did not fire, the dvr command is sent and
                // resetJumpState checks the jump flag one second later.
                if (!isDrvAndConnectDown) {
                    writeDataToCharacteristic(new byte[]{});
                    resetJumpState();
                }
                isDvrDown = false;
                if (!isDvrDown && !isConnectDown)
                    isDrvAndConnectDown = false;
                if (isJumpToDrv) {}
            }
        });
        // The status text doubles as the second key of the dvr chord; a click on it only lowers
        // its flag and sends nothing.
        connectStateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isConnectDown = false;
                if (!isDvrDown && !isConnectDown)
                    isDrvAndConnectDown = false;
            }
        });
        advance_G1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(RemoteActivity.this, AdvanceActivity.class);
                // CLEAR_TOP reuses an existing AdvanceActivity in the back stack and clears the
                // activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Whichever chord member goes down last starts the 5-second timer, so the chord is timed
        // from the moment it was fully formed.
        dvrAvmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isDvrDown = true;
                    if (isDvrDown && isConnectDown) {
                        handleDvrAndConnectCombine();
                    }
                }
                return false;
            }
        });

        connectStateText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isConnectDown = true;
                    if (isDvrDown && isConnectDown) {
                        handleDvrAndConnectCombine();
                    }
                }
                return false;
            }
        });
        // For example, up goes down at t=0 and down at t=1000 ms, which starts the timer; at 6000
        // ms the runnable sees both keys held and 5000 ms elapsed, so it sends the chord and both
        // release clicks skip.
        upImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isUpButtonPress = true;
                    if (isUpButtonPress && isDownButtonPress) {
                        handleUpAndDownCombine();
                    }
                }
                return false;
            }
        });
        downImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isDownButtonPress = true;
                    if (isUpButtonPress && isDownButtonPress) {
                        handleUpAndDownCombine();
                    }
                }
                return false;
            }
        });
        leftImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isLeftButtonPress = true;
                    // All three flags must be set, so the timer starts on the ACTION_DOWN of
                    // whichever of left, right or back is pressed last.
                    if (isLeftButtonPress && isRightButtonPress && isBackButtonPress) {
                        handleLeftRightBackCombine();
                    }
                }
                return false;
            }
        });
        rightImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isRightButtonPress = true;
                    if (isLeftButtonPress && isRightButtonPress && isBackButtonPress) {
                        handleLeftRightBackCombine();
                    }
                }
                return false;
            }
        });
        menuBackButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isBackButtonPress = true;
                    if (isLeftButtonPress && isRightButtonPress && isBackButtonPress) {
                        handleLeftRightBackCombine();
                    }
                }
                return false;
            }
        });
        unlockImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming unbinds: it resets bindType to TYPE_GEN_DEF, clears the stored
                // address that scanAndConnect matches against, and then leaves the screen.
                new AlertDialog.Builder(activity)
                        .setTitle("")
                        .setMessage("")
                        .setPositiveButton("", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreHelper.getInstance().putValue("bindType", GlobalCon.TYPE_GEN_DEF);
                                SharedPreHelper.getInstance().putValue("bindMacAddress","");
                                onBackPressed();
                            }

                        })
                        .setNegativeButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

        topMenuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup menu is anchored to the top menu image.
                MenuPopupWin.createPopupWin(activity, topMenuImage);
            }
        });
    }

    /**
     * One second after a dvr command, if isJumpToDrv is set, it clears the flag, dismisses any
     * progress dialog and shows a toast.
     */
    private void resetJumpState() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isJumpToDrv) {
                    isJumpToDrv = false;
                    if (mProgressDlg != null)
                        mProgressDlg.dismiss();
                    ComUtil.showToast("");
                }
            }
        }, 1000);

    }

    /**
     * Each call stores a fresh start time. If the chord is broken and re-formed, an older runnable
     * sees less than 5000 ms elapsed and stays silent, so only a chord held without a fresh
     * restart sends its command.
     */
    private void handleUpAndDownCombine() {
        upAndDownBeginTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isUpButtonPress && isDownButtonPress) {
                    if (System.currentTimeMillis() - upAndDownBeginTime >= 5000) {
                        isUpAndDownPress = true;
                        writeDataToCharacteristic(new byte[]{});
                    }
                }
            }
        }, 5000);
    }

    private void handleLeftRightBackCombine() {
        leftRightBackBeginTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLeftButtonPress && isRightButtonPress && isBackButtonPress) {
                    if (System.currentTimeMillis() - leftRightBackBeginTime >= 5000) {
                        isLeftRightBackPress = true;
                        writeDataToCharacteristic(new byte[]{});
                    }
                }
            }
        }, 5000);
    }

    /**
     * Same timing rule as the other chords, applied to the dvr key and the connect text.
     */
    private void handleDvrAndConnectCombine() {
        drvAndConnectDownTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDvrDown && isConnectDown) {
                    if (System.currentTimeMillis() - drvAndConnectDownTime >= 5000) {
                        isDrvAndConnectDown = true;
                        writeDataToCharacteristic(new byte[]{});
                    }
                }
            }
        }, 5000);
    }

    /*显示输入弹窗*/
    private void showInputAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        final EditText input = new EditText(this);
        input.setGravity(Gravity.CENTER);
        // The variation masks the typed text as a password.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only an exact, case-sensitive match opens AdvanceActivity; anything else shows a
                // toast and the dialog closes.
                if (input.getText().toString().equals("PASSWORD_PLACEHOLDER")) {
                    Intent intent = new Intent(RemoteActivity.this, AdvanceActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    public void onBackPressed() {
        // The connection is closed and MainActivity started before super finishes this activity,
        // so every exit path through back gets the cleanup.
        closeConnectAndJumpMain();
        super.onBackPressed();
    }

    /* 关闭连接跳转主页 */
    private void closeConnectAndJumpMain() {
        // A close failure is printed and ignored, so navigation to the main screen still happens.
        try {
            if (liteBluetooth.isConnectingOrConnected())
                liteBluetooth.closeBluetoothGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra tells MainActivity the user is returning from this screen; CLEAR_TOP drops the
        // activities above an existing MainActivity.
        intent.putExtra("isQuitHome", true); //退出首页标记
        startActivity(intent);
    }

    private void writeDataToCharacteristic(byte[] sendByte) {
        // Calls made while a write is in flight are dropped, not queued. For example, calls at 0
        // and 150 ms send only the first; a call at 250 ms goes out.
        if (!isSendingData) {
            isSendingData = true;
            LiteBleConnector connector = liteBluetooth.newBleConnector();
            // The connector gives up after 1000 ms, which reaches onFailure and the reconnect
            // alert.
            connector.setTimeOutMillis(1000);
            connector.withUUIDString(UUID_SERVICE, UUID_CHAR_WRITE, null);
            try {
                connector.writeCharacteristic(sendByte, new BleCharactCallback() {

                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {

                    }

                    @Override
                    public void onFailure(BleException exception) {
                        showAlertAndClose();
                    }
                });
            } catch (Exception e) {
                // Only exceptions thrown synchronously by writeCharacteristic reach here;
                // asynchronous failures arrive in onFailure.
                Toast.makeText(activity, "命令发送失败，请稍后或检查设备重新打开应用", Toast.LENGTH_SHORT).show();
            }
            // Scheduled whether or not the write threw, so the throttle always reopens after 200
            // ms.
            resetSendState();
        }
    }

    private void resetSendState() {
        // Posted with a Handler created on the calling thread, which is the UI thread for all key
        // listeners here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isSendingData = false;
            }
        }, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result of RESULT_OK from a started activity closes the link, returns to MainActivity
        // and finishes this screen.
        if (resultCode == Activity.RESULT_OK) {
            closeConnectAndJumpMain();
            if (activity != null && !activity.isFinishing())
                activity.finish();
        }
    }

    /* 广播接收器 接收蓝牙开关状态变化 */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, ERROR is used, which matches neither case, so nothing
                // happens.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON: {
                        connectStateText.setText("");
                        // The adapter coming back on always triggers a fresh scan by bound
                        // address, even when a device was first passed in.
                        scanAndConnect();
                        break;
                    }
                    case BluetoothAdapter.STATE_OFF: {
                        connectStateText.setText("");
                        break;
                    }

                }
            }
        }
    };


    @Override
    public void onDestroy() {
        // The receiver registered in onCreate is unregistered, and the callback is removed from
        // the static LiteBluetooth, because it would otherwise keep a reference to this activity
        // after destruction.
        unregisterReceiver(stateChangeReceiver);
        liteBluetooth.removeGattCallback(gattCallback);
        super.onDestroy();
    }

}
