/*
 * Runs a bound, sticky Android service that scans for BLE headlight units, records them in a
 * content provider, connects to the ones it accepts and drives firmware updates through the DFU
 * library. The scan callback fills ble_clients and the database. A one-second timer reads the
 * shared "operation" preference and, unless that value pauses it, lets Connect_central create
 * Tool_BleClient links and queue password frames through CheckPwd and Submit_Unpacking_Data.
 * Tool_BleClient reports back through the BleDisconnect_Interface methods, while timers on
 * background threads check the adapter and link state and post work to the main-thread handler or
 * to local broadcasts. onUploadClicked, or a DfuTarg scan result, fills Version_Bleclients, and
 * the DFU listener walks it with num while Constant.alertwindow holds back other prompts.
 */
package com.fennonex.bleheadlight.service;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.asynctask.CheckVersionAsyncTask;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.dialog.Central_Paired_List_AlertDialog;
import com.fennonex.bleheadlight.entity.BLE_Entity;
import com.fennonex.bleheadlight.tool.MobileInfoUtil;
import com.fennonex.bleheadlight.utils.Constant;
import com.fennonex.bleheadlight.utils.Tool_BleClient;
import com.fennonex.bleheadlight.utils.Utils;
import com.fennonex.bleheadlight.utility.FileHelper;
import com.fennonex.progressdialog.Upload_CustomProgress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class LocalService extends Service implements Tool_BleClient.BleDisconnect_Interface {
    /**
     * Keys in the default shared preferences. update_Software writes the device name and file type
     * under the first and fourth of them before it starts the DFU service.
     */
    private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
    private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    public static final String TAG = "LocalService";
    /**
     * Application context set in onCreate. Callbacks on timer and scan threads use it for provider
     * queries, local broadcasts, toasts and dialogs.
     */
    private Context mcontext;
    // 扫描到的BLE设备
    // Sorted like a TreeMap, but the scan callback may add entries while the connect timer iterates.
    private ConcurrentSkipListMap<String, BLE_Entity> ble_clients;

    // 升级的BLE_Entity
    private List<BLE_Entity> Version_Bleclients;

    // 已连接的客户端工具
    private TreeMap<String, Tool_BleClient> bleclient_tools;
    /**
     * Created while the service object is being constructed on the main thread, so the no-argument
     * Handler constructor binds it to the main looper. Timer tasks, scan results and DFU callbacks
     * post their UI work through it.
     */
    private final BluetoothHandler handler = new BluetoothHandler();
    /**
     * Registered with LocalBroadcastManager in add_BroadCast and unregistered in onDestroy; local
     * broadcasts reach it on the main thread.
     */
    private final dealCommandBroadCast commandcast = new dealCommandBroadCast();
    // 定时连接
    private Timer Connectbletimer;
    /**
     * Exists only while the flash broadcasts run. It is created on the open flash action and
     * cancelled and set to null on close or disconnect, so it can be null in onDestroy.
     */
    private Timer Flash_light_Destroy_time;
    // 自动检测超时连接时间
    private Timer time_out_Connect_timer;
    // 检测蓝牙开启定时器
    private Timer CheckBluetooth_timer;
    // 定时连接
    private TimerTask Connectbletask;
    /**
     * A TimerTask cannot be scheduled a second time once it has been scheduled or cancelled, so
     * each init_*_task method builds a fresh instance instead of reusing the field.
     */
    private TimerTask Flash_lights_Destroy_task;
    private TimerTask time_out_Connect_task;
    private TimerTask CheckBluetooth_task;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothManager bluetoothManager = null;
    /**
     * The same callback object is passed to startLeScan and stopLeScan, because the stop call must
     * receive the instance that started the scan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            // Accepts only adverts whose trimmed name is SF300_BLE or DfuTarg. Others return at
            // once without touching preferences or the database.
            if (device.getName() != null && device.getName().trim().equals("SF300_BLE") || device.getName() != null && device.getName().trim().equals("DfuTarg")) {
                SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Read once per accepted advert. The operation value and the two appointed
                // addresses decide below whether an ff advert is kept for pairing.
                String operation = sp.getString("operation", "");
                String appoint_one_central_pair_address = sp.getString("appoint_one_central_pair_address", "");
                String appoint_tow_central_pair_address = sp.getString("appoint_tow_central_pair_address", "");

                String ble_name = device.getName();
                String ble_address = device.getAddress();
                String address;
                // For DfuTarg the last address byte is lowered by one to get the database key,
                // which matches the +1 applied further down. For example, AA:BB:CC:DD:EE:10
                // becomes the key AA:BB:CC:DD:EE:0F.
                if (!TextUtils.isEmpty(ble_name) && ble_name.equals("DfuTarg")) {
                    String result = ble_address.substring(ble_address.lastIndexOf(":") + 1, ble_address.length());
                    int i = Integer.parseInt(result, 16);
                    String v = String.format("%02X", i - 1);
                    address = ble_address.substring(0, ble_address.lastIndexOf(":") + 1) + v.toUpperCase();
                } else {
                    address = ble_address;
                }
                if (scanRecord == null) {
                    return;
                }
                String scanRecordHex = Utils.bytesToHexString(scanRecord);
                // Needs at least 25 bytes of scan record, that is 50 hex characters, because byte
                // 24 is read next. Shorter or missing records are dropped before any database
                // work.
                if (scanRecordHex == null || scanRecordHex.length() < 50) {
                    return;
                }
                // Characters 48 and 49 are the hex pair for byte 24. The pairing tests below look
                // for the value ff, and any other value takes the plain-advert path.
                String broadcastpackt = scanRecordHex.substring(48, 50);
                Cursor cursor = null;
                ContentValues value = new ContentValues();
                try {
                    // Rows are keyed by address. A null cursor or an empty result goes to the
                    // new-device branch at the end, which inserts a row only when pairing allows
                    // it.
                    cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url,
                            null, "address=?", new String[]{address}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        // Only the first matching row is used: every path through this loop body
                        // ends in a return, so each scan result gets at most one rssi update and
                        // one ble_clients entry.
                        while (cursor.moveToNext()) {
                            String isauth = cursor.getString(cursor.getColumnIndex("isauth"));
                            String address_status = cursor.getString(cursor.getColumnIndex("address_status"));
                            // An address_status of 1 stops processing for this address. The error
                            // broadcast reaches this service's receiver, which posts handler
                            // message 21 to show the not-paired notice.
                            if (!TextUtils.isEmpty(address_status) && address_status.equals("1")) {
                                Intent intent = new Intent();
                                intent.setAction("com.fennonex.bleheadlight.address.error");
                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext.getApplicationContext());
                                localBroadcastManager.sendBroadcast(intent);
                                return;
                            }
                            String ble_address_version = cursor.getString(cursor.getColumnIndex("address"));
                            if (!TextUtils.isEmpty(isauth) && isauth.equals("1")) {
                                // For an authorised unit seen under the DfuTarg name, the stored
                                // address plus one in its last byte is compared with the raw
                                // advertised address. Stored ...:0F gives ...:10, which matches
                                // the DfuTarg address in the example above.
                                if (!TextUtils.isEmpty(address_status) && (address_status.equals("0") && device.getName().equals("DfuTarg"))) {
                                    String result = ble_address_version.substring(ble_address_version.lastIndexOf(":") + 1, ble_address_version.length());
                                    int i = Integer.parseInt(result, 16);
                                    String v = String.format("%02X", i + 1);
                                    String ble_address_version_new = ble_address_version.substring(0, ble_address_version.lastIndexOf(":") + 1) + v.toUpperCase();
                                    // Starts an update at once for a unit advertising as DfuTarg,
                                    // but only while no prompt holds Constant.alertwindow and no
                                    // DfuService is running. Setting the flag below keeps later
                                    // adverts from starting it again.
                                    if (!Constant.alertwindow) {
                                        if (!TextUtils.isEmpty(ble_address_version_new) && ble_address_version_new.equals(ble_address) && !isDfuServiceRunning()) {
                                            BLE_Entity entity = new BLE_Entity();
                                            entity.setAddress(address);
                                            entity.setBroadcastpackt(broadcastpackt);
                                            entity.setIsauth(1);
                                            entity.setBleName(device.getName());
                                            entity.setBluetoothdevice(device);
                                            // Replaces the queue with this single device. The
                                            // operation value then pauses the connect task, and
                                            // num is reset so update_Software picks index 0.
                                            Version_Bleclients = new ArrayList<BLE_Entity>();
                                            Version_Bleclients.add(entity);
                                            Constant.alertwindow = true;
                                            editor.putString("operation", "update_version_software");
                                            editor.commit();
                                            stopScan();
                                            RestartBLE_All();
                                            num = 0;
                                            update_Software();
                                        }
                                    }
                                }
                            }
                            // Each known address that is not refused gets its latest rssi stored
                            // before the decision about keeping it in ble_clients.
                            value.put("rssi", rssi + "");
                            getContentResolver().update(DBConstant.BLEClients.center_url, value, "address=?", new String[]{address});

                            // For an ff advert the unit is kept for pairing when operation
                            // contains IsPair or the address is one of the appointed addresses,
                            // and then only if it is unauthorised, with isauth 0. Otherwise only
                            // an authorised unit with address_status 0 is kept.
                            if (broadcastpackt.equalsIgnoreCase("ff")) {
                                if ((!TextUtils.isEmpty(operation) && operation.contains("IsPair")) || (!TextUtils.isEmpty(appoint_one_central_pair_address) && address.equalsIgnoreCase(appoint_one_central_pair_address)) || (!TextUtils.isEmpty(appoint_tow_central_pair_address) && address.equalsIgnoreCase(appoint_tow_central_pair_address))) {
                                    if (!TextUtils.isEmpty(isauth) && isauth.equals("0")) {
                                        BLE_Entity entity = new BLE_Entity();
                                        entity.setAddress(address);
                                        entity.setBroadcastpackt(broadcastpackt);
                                        entity.setIsauth(0);
                                        entity.setBleName(device.getName());
                                        entity.setBluetoothdevice(device);
                                        ble_clients.put(address, entity);
                                        return;
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(isauth) && isauth.equals("1")) {
                                        if (!TextUtils.isEmpty(address_status) && address_status.equals("0")) {
                                            BLE_Entity entity = new BLE_Entity();
                                            entity.setAddress(address);
                                            entity.setBroadcastpackt(broadcastpackt);
                                            entity.setIsauth(1);
                                            entity.setBleName(device.getName());
                                            entity.setBluetoothdevice(device);
                                            ble_clients.put(address, entity);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                // 非配对广播，只收录已授权且不在配对操作中的设备
                                if (!TextUtils.isEmpty(isauth) && isauth.equals("1") && (TextUtils.isEmpty(operation) || !operation.contains("IsPair"))) {
                                    if (!TextUtils.isEmpty(address_status) && address_status.equals("0")) {
                                        BLE_Entity entity = new BLE_Entity();
                                        entity.setAddress(address);
                                        entity.setBroadcastpackt(broadcastpackt);
                                        entity.setIsauth(1);
                                        entity.setBleName(device.getName());
                                        entity.setBluetoothdevice(device);
                                        ble_clients.put(address, entity);
                                    }
                                }
                            }
                            return;

                        }
                        if (broadcastpackt.equalsIgnoreCase("ff")) {
                            if ((!TextUtils.isEmpty(operation) && operation.contains("IsPair")) || (!TextUtils.isEmpty(appoint_one_central_pair_address) && address.equalsIgnoreCase(appoint_one_central_pair_address)) || (!TextUtils.isEmpty(appoint_tow_central_pair_address) && address.equalsIgnoreCase(appoint_tow_central_pair_address))) {
                                BLE_Entity entity = new BLE_Entity();
                                entity.setAddress(address);
                                entity.setBroadcastpackt(broadcastpackt);
                                entity.setIsauth(0);
                                entity.setBleName(device.getName());
                                entity.setBluetoothdevice(device);
                                ble_clients.put(address, entity);

                                value.put("rssi", rssi + "");
                                value.put("isconnected", 0);
                                value.put("isauth", "0");
                                value.put("checked", "0");
                                value.put("led_type_auth", "0");
                                value.put("address_status", "0");
                                value.put("address", address);
                                value.put("blename", device.getName());
                                getContentResolver().insert(DBConstant.BLEClients.center_url, value);
                            }
                        }

                    } else {
                        // An unknown address is recorded only from an ff advert during pairing or
                        // for an appointed address. It goes into ble_clients with isauth 0, and a
                        // new row is inserted with its connection, auth, checked, led and status
                        // flags set to 0.
                        if (broadcastpackt.equalsIgnoreCase("ff")) {
                            if ((!TextUtils.isEmpty(operation) && operation.contains("IsPair")) || (!TextUtils.isEmpty(appoint_one_central_pair_address) && address.equalsIgnoreCase(appoint_one_central_pair_address)) || (!TextUtils.isEmpty(appoint_tow_central_pair_address) && address.equalsIgnoreCase(appoint_tow_central_pair_address))) {
                                BLE_Entity entity = new BLE_Entity();
                                entity.setAddress(address);
                                entity.setBroadcastpackt(broadcastpackt);
                                entity.setIsauth(0);
                                entity.setBleName(device.getName());
                                entity.setBluetoothdevice(device);
                                ble_clients.put(address, entity);

                                value.put("rssi", rssi + "");
                                value.put("isconnected", 0);
                                value.put("isauth", "0");
                                value.put("checked", "0");
                                value.put("led_type_auth", "0");
                                value.put("address_status", "0");
                                value.put("address", address);
                                value.put("blename", device.getName());
                                getContentResolver().insert(DBConstant.BLEClients.center_url, value);
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    };

    /**
     * Local binder: a client in the same process casts the IBinder from onBind and calls
     * getService to reach this instance directly.
     */
    public class HandleDataBinder extends Binder {
        public LocalService getService() {
            return LocalService.this;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mHandleDataBinder;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The start intent
     * and its extras are not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * A single binder instance is returned by every onBind call.
     */
    public final HandleDataBinder mHandleDataBinder = new HandleDataBinder();

    /**
     * 升级客户端工具的连接情况
     */
    @Override
    public void DisConnect(String Address) {
        // Called through BleDisconnect_Interface when a link drops. Removing the scan entry means
        // the unit has to advertise again before Connect_central can retry it.
        if (ble_clients != null && ble_clients.size() > 0) {
            ble_clients.remove(Address);
        }
        if (bleclient_tools != null && bleclient_tools.size() > 0) {
            // The client is fetched before removal so that its Clear_memory can still run after it
            // has left the map.
            Tool_BleClient client = bleclient_tools.get(Address);
            bleclient_tools.remove(Address);
            if (client != null) {
                client.Clear_memory();
            }
        }

        // Falling below two clients lifts the Upper_limit pause, so the one-second connect task
        // resumes calling Connect_central.
        if (bleclient_tools != null && bleclient_tools.size() < 2) {
            SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String operation = sp.getString("operation", "");
            if (!TextUtils.isEmpty(operation) && operation.equals("Upper_limit")) {
                editor.putString("operation", "");
                editor.commit();
            }
        }

        Cursor cursor = null;
        try {
            // If this address has no authorised row and equals one of the vehicle addresses stored
            // during pairing, it is saved as an appointed address. Connect_central then reconnects
            // it through its appointed branch once it advertises ff.
            cursor = getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=? and isauth=?", new String[]{Address, "1"}, null);
            if (cursor != null && cursor.getCount() == 0) {
                SharedPreferences sharedPreferences = mcontext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (!TextUtils.isEmpty(Constant.vehicle_one_address) && Constant.vehicle_one_address.equalsIgnoreCase(Address)) {
                    editor.putString("appoint_one_central_pair_address", Address);
                    editor.commit();
                }
                if (!TextUtils.isEmpty(Constant.vehicle_tow_address) && Constant.vehicle_tow_address.equalsIgnoreCase(Address)) {
                    editor.putString("appoint_tow_central_pair_address", Address);
                    editor.commit();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // isconnected is cleared whether or not the unit is authorised. For group members the
        // two-second status task rewrites the flag from final_descriptor_notify.
        ContentValues value = new ContentValues();
        value.put("isconnected", 0);
        mcontext.getContentResolver().update(DBConstant.BLEClients.center_url, value, "address=?", new String[]{Address});

        if (bleclient_tools != null && bleclient_tools.size() < 2) {
            SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String operation = sp.getString("operation", "");
            if (!TextUtils.isEmpty(operation) && operation.equals("Upper_limit")) {
                editor.putString("operation", "");
                editor.commit();
            }
        }
    }

    @Override
    public void Authentication_DisConnect(String Address) {
        // Same in-memory cleanup as DisConnect, but without database updates or appointed
        // addresses. The row keeps its isconnected value until the status task next rewrites it.
        if (ble_clients != null && ble_clients.size() > 0) {
            ble_clients.remove(Address);
        }

        if (bleclient_tools != null && bleclient_tools.size() > 0) {
            Tool_BleClient client = bleclient_tools.get(Address);
            bleclient_tools.remove(Address);
            if (client != null) {
                client.Clear_memory();
            }
        }
        if (bleclient_tools != null && bleclient_tools.size() < 2) {
            SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String operation = sp.getString("operation", "");
            if (!TextUtils.isEmpty(operation) && operation.equals("Upper_limit")) {
                editor.putString("operation", "");
                editor.commit();
            }
        }
    }


    /**
     * 设置密码
     */
    @Override
    public void Set_Authentication(String address, String password) {
        // Stores the password and marks the scanned entity authorised in memory, where
        // Get_All_Authentication and Connect_central read it. The isauth column is not changed
        // here.
        ContentValues value = new ContentValues();
        value.put("password", password);
        mcontext.getContentResolver().update(DBConstant.BLEClients.center_url, value, "address=?", new String[]{address});
        BLE_Entity entity = ble_clients.get(address);
        if (entity != null) {
            entity.setIsauth(1);
        }
        Cursor cursor = null;
        try {
            // While the row is still not isauth 1 and no prompt holds alertwindow, a
            // central_reply_pwd broadcast with return_type 00 and the central_address extra
            // reports the result to listeners.
            cursor = getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=? and isauth=?", new String[]{address, "1"}, null);
            if (cursor != null && cursor.getCount() == 0) {
                if (!Constant.alertwindow) {
                    Intent intent = new Intent();
                    intent.setAction("com.fennonex.bleheadlight.central_reply_pwd");
                    intent.putExtra("return_type", "00");
                    intent.putExtra("central_address", address);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext.getApplicationContext());
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Non-null while a failed-password broadcast is in its two-second quiet window. A delayed
     * runnable on the main handler clears it.
     */
    private String Replay_temp = null;

    /**
     * 设置密码失败回调
     */
    @Override
    public void Set_Authentication_Error(String address, String password, byte[] command) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=? and isauth=?", new String[]{address, "1"}, null);
            if (cursor != null && cursor.getCount() == 0) {
                // Throttles repeats. The first failure sends return_type 01 with the address and
                // the rejected command bytes, and further failures within 2000 ms send nothing:
                // failures at 0 ms and 800 ms give one broadcast.
                if (!Constant.alertwindow && TextUtils.isEmpty(Replay_temp)) {
                    Replay_temp = "yes";
                    Intent intent = new Intent();
                    intent.setAction("com.fennonex.bleheadlight.central_reply_pwd");
                    intent.putExtra("address", address);
                    intent.putExtra("command", command);
                    intent.putExtra("return_type", "01");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext.getApplicationContext());
                    localBroadcastManager.sendBroadcast(intent);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Replay_temp = null;
                            handler.removeCallbacks(this);
                        }
                    }, 2000);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Drops the link with the same cleanup as a normal disconnect, then raises address.error,
     * which this service's receiver turns into handler message 21 and the not-paired notice.
     */
    @Override
    public void Address_Error(String address) {
        DisConnect(address);
        Intent intent = new Intent();
        intent.setAction("com.fennonex.bleheadlight.address.error");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext.getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * 得到所有的鉴权完成
     */
    @Override
    public boolean Get_All_Authentication() {
        // True only when exactly two clients are connected, both vehicle addresses from pairing
        // are set and among them, and no scanned entity for a connected address has isauth 0. A
        // connected address missing from ble_clients does not count against the result.
        if (bleclient_tools == null) {
            return false;
        }
        if (bleclient_tools != null && bleclient_tools.size() != 2) {
            return false;
        }
        if (TextUtils.isEmpty(Constant.vehicle_one_address) || TextUtils.isEmpty(Constant.vehicle_tow_address)) {
            return false;
        }
        if (!TextUtils.isEmpty(Constant.vehicle_one_address) && !TextUtils.isEmpty(Constant.vehicle_tow_address)) {
            if (bleclient_tools.get(Constant.vehicle_one_address) == null || bleclient_tools.get(Constant.vehicle_tow_address) == null) {
                return false;
            }
        }

        for (String address : bleclient_tools.keySet()) {
            if (ble_clients.get(address) != null) {
                if (ble_clients.get(address).getIsauth() == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 是否所有连接都已检测到版本
     */
    @Override
    public boolean GetCheck_Version() {
        // More than two clients gives false. Otherwise any client whose Check_Version is still
        // empty gives false. With no clients the loop does not run and the result is true.
        if (bleclient_tools!=null && bleclient_tools.size()>2){
            return false;
        }

        for (String address : bleclient_tools.keySet()) {
            if(bleclient_tools.get(address)!=null && TextUtils.isEmpty(bleclient_tools.get(address).Check_Version)){
                return false;
            }
        }
        return true;
    }

    /**
     * 两个连接是否都已开启通知
     */
    public boolean GetAll_descriptor_notify() {
        // True only with exactly two clients whose final_descriptor_notify values are all
        // non-empty. Zero, one or more than two clients give false.
        if (bleclient_tools!=null && bleclient_tools.size()>2){
            return false;
        }

        if (bleclient_tools!=null && bleclient_tools.size() == 2){

            for (String address : bleclient_tools.keySet()) {
                if(TextUtils.isEmpty(bleclient_tools.get(address).final_descriptor_notify)){
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * 最终是否连接
     */
    public boolean GetAll_Conneted() {
        // Same rule as GetAll_descriptor_notify, but it reads each client's Connected field.
        // CheckPwd uses it to decide whether to ask for a password.
        if (bleclient_tools!=null && bleclient_tools.size() > 2) {
            return false;
        }

        if (bleclient_tools!=null && bleclient_tools.size() == 2) {

            for (String address : bleclient_tools.keySet()) {
                if (TextUtils.isEmpty(bleclient_tools.get(address).Connected)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Builds a non-cancellable dialog from the application context. The system-alert window type
     * lets it appear without an activity, and the handler dismisses it after 1500 ms.
     */
    public void Show(String message) {
        View view = View.inflate(mcontext, R.layout.dialog_main, null);
        TextView textView = (TextView) view.findViewById(R.id.dialog_message);
        textView.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(mcontext.getApplicationContext());
        builder.setView(view);
        final Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    handler.removeCallbacks(this);
                }
            }, 1500);
        }
    }

    /**
     * Asks whether to retry after a failed update. Setting alertwindow first holds back the
     * pairing list and password prompts, which check the flag while this dialog is up.
     */
    public void Retry_Update_Data(String message) {
        Constant.alertwindow = true;
        SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        // From API 23 the overlay permission is required. Without it, the settings screen opens,
        // no dialog is shown and alertwindow is released for the dialogs that come later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(LocalService.this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivity(intent);
                Constant.alertwindow = false;
                return;
            }
        }
        // Yes stores update_version, which pauses the connect task, and runs onUploadClicked to
        // rebuild the queue. Cancel restarts the connected clients, resets num and clears
        // operation so connecting resumes.
        new com.fennonex.iosdialog.AlertDialog(mcontext).builder().setTitle(getResources().getString(R.string.notice_text)).setMsg(message).setPositiveButton(getResources().getString(R.string.text_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确定

                editor.putString("operation", "update_version");
                editor.commit();
                onUploadClicked();
                Constant.alertwindow = false;
            }
        }).setNegativeButton(getResources().getString(R.string.text_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消
                RestartBLE_All();
                num = 0;
                editor.putString("operation", "");
                editor.commit();
                Constant.alertwindow = false;
            }
        }).show();
    }

    /**
     * Offers an update after a successful version query, with the same overlay permission check as
     * Retry_Update_Data. Yes releases alertwindow before onUploadClicked, so the flag that method
     * sets when it finds devices stays set during the transfer. Cancel only releases the flag.
     */
    public void ShowUpdate(String message){
        Constant.alertwindow = true;
        SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(LocalService.this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivity(intent);
                Constant.alertwindow = false;
                return;
            }
        }
        new com.fennonex.iosdialog.AlertDialog(mcontext).builder().setMsg(message).setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确定
                Constant.alertwindow = false;
                editor.putString("operation", "update_version");
                editor.commit();
                onUploadClicked();
            }
        }).setNegativeButton(getResources().getString(R.string.text_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消
                Constant.alertwindow = false;
            }
        }).show();
    }
    /**
     * Non-null from the moment show() displays a dialog until 8000 ms later, and new dialogs are
     * blocked during that time.
     */
    private Dialog builderdialog = null;

    /**
     * Rate-limits the not-paired notice. The dialog closes after 2000 ms, but the field stays set
     * until 8000 ms, so a second call 5 s after the first shows nothing. Without overlay
     * permission on API 23+ the settings screen opens instead and the field stays null.
     */
    private void show(String message) {
        if (builderdialog == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(LocalService.this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(intent);
                    return;
                }
            }
            View view = View.inflate(this, R.layout.dialog_main, null);
            TextView textView = (TextView) view.findViewById(R.id.dialog_message);
            textView.setText(message);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builderdialog = builder.create();
            builderdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            builderdialog.show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (builderdialog != null) {
                        builderdialog.dismiss();
                    }
                }
            }, 2000);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    builderdialog = null;
                    handler.removeCallbacks(this);
                }
            }, 8000);
        }
    }

    // 开始固件升级
    public void onUploadClicked() {
        // Builds the update queue from the firmware file name in resources and starts the first
        // transfer. The target version is the text from two characters after the last underscore
        // up to the last dot: a name like fw_V105.zip gives 105.
        SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String groupid = sp.getString("groupid", "");
        SharedPreferences.Editor editor = sp.edit();
        if (!TextUtils.isEmpty(groupid)) {
            String file_name = mcontext.getResources().getString(R.string.file_name_assets);
            final String update_version = file_name.substring(file_name.lastIndexOf("_") + 2, file_name.lastIndexOf("."));
            // The existing list is emptied rather than replaced, so entries left from an earlier
            // run do not carry over.
            if (Version_Bleclients != null) {
                Version_Bleclients.clear();
            } else {
                Version_Bleclients = new ArrayList<BLE_Entity>();
            }
            Cursor cursor = null;
            try {
                // Queues group members that were seen in the current scan and for which
                // compareVersion(target, stored) is positive. Outdated members that are not in
                // ble_clients are skipped.
                cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "groupid=?", new String[]{groupid}, null);
                while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String version = cursor.getString(cursor.getColumnIndex("version"));
                    if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(address)) {
                        if (ble_clients.get(address) != null) {
                            if (!TextUtils.isEmpty(update_version)) {
                                // Versions are compared as numbers: "105" beats "104", and "105"
                                // also beats "99".
                                if (Utils.compareVersion(update_version, version) > 0) {
                                    Version_Bleclients.add(ble_clients.get(address));
                                }
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A non-empty queue sets operation to update_version_software, which pauses the
            // connect task. Scanning then stops and connected clients restart before DfuService
            // gets the device at index 0.
            if (Version_Bleclients != null && Version_Bleclients.size() > 0) {

                Constant.alertwindow = true;
                editor.putString("operation", "update_version_software");
                editor.commit();
                stopScan();
                RestartBLE_All();
                num = 0;
                update_Software();
            } else {
                editor.putString("operation", "");
                editor.commit();
                // With no group id set, this method does nothing at all.
                Toast.makeText(mcontext, "No corresponding signal was found", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Index into Version_Bleclients of the device being updated. It is reset to 0 when a queue
     * starts and advanced once by onDfuCompleted.
     */
    private int num = 0;

    /**
     * Starts DfuService for the device at index num and records its address as update_address. DFU
     * options come from the default preferences, with these fallbacks: keep bond off, forced DFU
     * off, receipt notifications on below API 23, and 12 packets. A non-numeric packet count such
     * as "abc" also gives 12.
     */
    public void update_Software() {
        SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        BluetoothDevice bluetoothdevice = null;
        if (Version_Bleclients != null && Version_Bleclients.size() > 0) {
            if (Version_Bleclients.get(num) != null) {
                bluetoothdevice = Version_Bleclients.get(num).getBluetoothdevice();
            }
        }
        if (bluetoothdevice != null) {

            editor.putString("update_address",bluetoothdevice.getAddress());
            editor.commit();

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edittor = defaultSharedPreferences.edit();
            edittor.putString(PREFS_DEVICE_NAME, bluetoothdevice.getName());
            edittor.putString(PREFS_FILE_TYPE, "Distribution packet (ZIP)");
            edittor.apply();

            final boolean keepBond = defaultSharedPreferences.getBoolean("settings_keep_bond", false);
            final boolean forceDfu = defaultSharedPreferences.getBoolean("settings_assume_dfu_mode", false);
            final boolean enablePRNs = defaultSharedPreferences.getBoolean("settings_packet_receipt_notification_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
            String numberOfPacketsString = defaultSharedPreferences.getString("settings_number_of_packets", String.valueOf(12));
            int numberOfPackets;
            try {
                numberOfPackets = Integer.parseInt(numberOfPacketsString);
            } catch (final NumberFormatException e) {
                numberOfPackets = 12;
            }

            // The initiator is built from the queued device's scan address and name plus the
            // options read above, and the service class is this app's DfuService.
            final DfuServiceInitiator starter = new DfuServiceInitiator(bluetoothdevice.getAddress())
                    .setDeviceName(bluetoothdevice.getName())
                    .setKeepBond(keepBond)
                    .setForceDfu(forceDfu)
                    .setPacketsReceiptNotificationsEnabled(enablePRNs)
                    .setPacketsReceiptNotificationsValue(numberOfPackets)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            // The zip path passed to the library is the firmware zip that FileHelper copied.
            starter.setZip(null, FileHelper.firmware(this).getPath());
            starter.start(this, DfuService.class);
        } else {
            // With no device at index num the update ends at once. operation is cleared so the
            // connect task resumes, and a toast reports it.
            editor.putString("operation", "");
            editor.commit();
            Toast.makeText(this, "No corresponding signal was found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the path of the shared external storage root without checking whether storage is
     * mounted.
     */
    public String getInnerSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Passes the installed versionName and this package's store listing address to
     * CheckVersionAsyncTask. It is reached through handler message 22, so execute runs on the main
     * thread as AsyncTask expects. If the package lookup fails, only a stack trace is printed.
     */
    private void checkUpdateApp() {
        try {
            final String appName = getPackageName();
            final String url = "https://play.google.com/store/apps/details?id=" + appName;
            PackageInfo packageInfo = getPackageManager().getPackageInfo(appName, 0);
            new CheckVersionAsyncTask(mcontext, packageInfo.versionName).execute(url);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling the previous Timer ends its thread first, so repeated open actions do not leave
     * two flash timers running.
     */
    public void init_Flash_light_Destroy_time() {
        if (Flash_light_Destroy_time != null) {
            Flash_light_Destroy_time.cancel();
            Flash_light_Destroy_time = null;
        }
        Flash_light_Destroy_time = new Timer();
    }

    public void init_Flash_lights_Destroy_task() {
        if (Flash_lights_Destroy_task != null) {
            Flash_lights_Destroy_task.cancel();
            Flash_lights_Destroy_task = null;
        }
        Flash_lights_Destroy_task = new TimerTask() {
            @Override
            public void run() {
                // The task runs every 400 ms. The first run with Constant.flash_light set sends
                // turn_on and clears the flag; later runs send turn_off until something sets the
                // flag again. Runs at 0, 400 and 800 ms give on, off, off.
                if (Constant.flash_light) {
                    Constant.flash_light = false;
                    Intent intent = new Intent();
                    intent.setAction("com.fennonex.bleheadlight.flash_lights_turn_on");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext);
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.fennonex.bleheadlight.flash_lights_turn_off");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        };
    }

    public void init_CheckBluetooth_timer() {
        if (CheckBluetooth_timer != null) {
            CheckBluetooth_timer.cancel();
            CheckBluetooth_timer = null;
        }
        CheckBluetooth_timer = new Timer();
    }

    public void init_CheckBluetooth_task() {
        if (CheckBluetooth_task != null) {
            CheckBluetooth_task.cancel();
            CheckBluetooth_task = null;
        }
        CheckBluetooth_task = new TimerTask() {
            @Override
            public void run() {
                SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                String open_bluetooth_window = sp.getString("open_bluetooth_window", "");
                String operation = sp.getString("operation", "");
                // 没有打开
                if ((bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) && TextUtils.isEmpty(open_bluetooth_window) && !Constant.alertwindow) {
                    // Clearing Upper_limit here lets the connect task run again once Bluetooth is
                    // back on.
                    if (!TextUtils.isEmpty(operation) && operation.equals("Upper_limit")) {
                        editor.putString("operation", "");
                    }
                    editor.putString("open_bluetooth_window", "yes");
                    editor.commit();
                    // 通知开启蓝牙
                    Intent intent = new Intent();
                    // The receiver answers turn_on_Bluetooth by calling startup, which cancels and
                    // recreates all three timers, including the one running this task.
                    intent.setAction("com.fennonex.bleheadlight.central.turn_on_Bluetooth");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext);
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        editor.putString("open_bluetooth_window", "");
                        editor.commit();
                    }
                }
            }
        };
    }

    public void init_time_out_timer() {
        if (time_out_Connect_timer != null) {
            time_out_Connect_timer.cancel();
            time_out_Connect_timer = null;
        }
        time_out_Connect_timer = new Timer();
    }

    public void init_time_out_task() {
        if (time_out_Connect_task != null) {
            time_out_Connect_task.cancel();
            time_out_Connect_task = null;
        }
        time_out_Connect_task = new TimerTask() {
            @Override
            public void run() {
                // Runs every 2000 ms. For each row of the current group it rewrites isconnected
                // from that client's final_descriptor_notify: yes gives 1, and a missing client or
                // any other value gives 0.
                SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                String groupid = sp.getString("groupid", "");
                boolean flag = false;
                // With no group id the query is skipped and flag stays false, so the disconnected
                // broadcast goes out on every run.
                if (!TextUtils.isEmpty(groupid)) {
                    Cursor cursor = null;
                    try {
                        cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "groupid=?", new String[]{groupid}, null);
                        while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                            String address = cursor.getString(cursor.getColumnIndex("address"));
                            Tool_BleClient tool_BleClient = bleclient_tools.get(address);
                            if (tool_BleClient != null && !TextUtils.isEmpty(tool_BleClient.final_descriptor_notify) && tool_BleClient.final_descriptor_notify.equals("yes")) {
                                flag = true;
                                ContentValues value = new ContentValues();
                                value.put("isconnected", 1);
                                mcontext.getContentResolver().update(DBConstant.BLEClients.center_url, value, "address=?", new String[]{address});
                            } else {
                                ContentValues value = new ContentValues();
                                value.put("isconnected", 0);
                                mcontext.getContentResolver().update(DBConstant.BLEClients.center_url, value, "address=?", new String[]{address});
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // Sent to the main thread: a synchronous send would run every pending broadcast on
                // this Timer thread, the firmware prompt's among them, which needs a looper. The
                // disconnected action also reaches this service's own receiver, which stops the
                // flash timer.
                if (flag) {
                    Intent intent = new Intent();
                    intent.setAction("com.fennonex.bleheadlight.central.connected");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext);
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.fennonex.bleheadlight.central.disconnected");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        };
    }

    /**
     * 根据分组名称查询客户端工具代理
     */
    public List<BLE_Entity> get_bleclient(String groupid) {
        // Lists group members that are both scanned and connected with Send_Whether_auth set. The
        // database name is written into the entity held in ble_clients, so the caller gets the
        // same objects the scan callback stored.
        List<BLE_Entity> list = new ArrayList<BLE_Entity>();
        Cursor cursor = null;
        try {
            cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "groupid=?", new String[]{groupid}, null);
            while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String blename = cursor.getString(cursor.getColumnIndex("blename"));
                if (ble_clients != null && ble_clients.get(address) != null && bleclient_tools != null && bleclient_tools.get(address) != null && !TextUtils.isEmpty(bleclient_tools.get(address).Send_Whether_auth)) {
                    BLE_Entity ble_Entity = ble_clients.get(address);
                    ble_Entity.setBleName(blename);
                    list.add(ble_Entity);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Main-thread dispatcher for work posted by Tool_BleClient, the timers, the receiver and the
     * DFU listener. Codes 15 to 18 drive the upload progress dialog, 4 and 13 open the pairing
     * list, 21 shows the not-paired notice and 22 starts the app version check. The remaining
     * codes show toasts.
     */
    private class BluetoothHandler extends Handler {
        // 创建属于主线程的handler
        // 覆写这个方法，接收消息
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Bundle bundle = msg.getData();
                    String address = bundle.getString("address");
                    Toast.makeText(mcontext, address + " disconnect", Toast.LENGTH_LONG).show();
                }
                break;
                case 1:
                    Toast.makeText(mcontext, "发送对应的密码首部给BLE了", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(mcontext, "发送对应的密码尾部给BLE了", Toast.LENGTH_LONG).show();
                    break;
                case 3:
                {
                    Bundle bundle = msg.getData();
                    String address = bundle.getString("address");
                    Toast.makeText(mcontext, address + " heart", Toast.LENGTH_LONG).show();
                }
                break;
                case 4:
                    // Send_Whether_auth defaults to true when the extra is absent, so only an
                    // explicit false opens the pairing list, and only while no prompt holds
                    // alertwindow.
                    boolean send_whether_auth = msg.getData().getBoolean("Send_Whether_auth", true);
                    if (!send_whether_auth) {
                        if (!Constant.alertwindow) {
                            central_alertdialog = new Central_Paired_List_AlertDialog(mcontext, LocalService.this).builder();
                            central_alertdialog.setTitle("Select BLE Device to Connect!").show();
                        }
                    }
                    break;
                case 5:
                    Toast.makeText(mcontext, "接收到B0命令了", Toast.LENGTH_LONG).show();
                    break;
                case 6: {
                    String sendMessage = msg.getData().getString("sendmessage");
                    Toast.makeText(mcontext, sendMessage, Toast.LENGTH_LONG).show();
                }
                break;
                case 8:
                    Toast.makeText(mcontext, "命令已经返回", Toast.LENGTH_LONG).show();
                    break;
                case 9:// 开始初始连接
                {
                    Bundle bundle = msg.getData();
                    String address = bundle.getString("address");
                    Toast.makeText(mcontext, address + " 开始连接", Toast.LENGTH_LONG).show();
                }
                break;
                case 11: {
                    Bundle bundle = msg.getData();
                    String address = bundle.getString("address");
                    Toast.makeText(mcontext, address + " 写入notification 成功", Toast.LENGTH_LONG).show();
                }
                break;
                case 12: {
                    Bundle bundle = msg.getData();
                    String address = bundle.getString("address");
                    Toast.makeText(mcontext, address + "验证成功", Toast.LENGTH_LONG).show();
                }
                break;
                case 13:
                    if (!Constant.alertwindow) {
                        central_alertdialog = new Central_Paired_List_AlertDialog(mcontext, LocalService.this).builder();
                        central_alertdialog.setTitle("Select BLE Device to Connect!").show();
                    }
                    break;
                case 14: {
                    Bundle bundle = msg.getData();
                    String sendMessage = bundle.getString("message");
                    Toast.makeText(mcontext, sendMessage, Toast.LENGTH_LONG).show();
                }
                break;
                case 15: {
                    Bundle bundle = msg.getData();
                    String sendMessage = bundle.getString("message");
                    // Reuses a visible progress dialog for each new status text and creates one
                    // only when none is showing.
                    if (circle_progress_bar != null && circle_progress_bar.isShowing()) {
                        circle_progress_bar.setMessage(sendMessage);
                    } else {
                        circle_progress_bar = Upload_CustomProgress.Load(mcontext, sendMessage, false, null);
                        circle_progress_bar.show();
                    }
                }
                break;
                case 16: {
                    Bundle bundle = msg.getData();
                    int progress = bundle.getInt("percent");
                    // Percent updates are dropped when no progress dialog is visible.
                    if (circle_progress_bar != null && circle_progress_bar.isShowing()) {
                        circle_progress_bar.setProgress_Value(progress);
                    }
                }
                break;
                case 17: {
                    Bundle bundle = msg.getData();
                    String message = bundle.getString("message");
                    Toast.makeText(mcontext, message, Toast.LENGTH_LONG).show();
                    // Closes the transfer display and clears the field, so the next status message
                    // builds a fresh dialog.
                    if (circle_progress_bar != null) {
                        circle_progress_bar.dismiss();
                        circle_progress_bar.setProgress_Value(0);
                        circle_progress_bar = null;
                    }
                }
                break;
                case 18: {
                    if (circle_progress_bar != null && circle_progress_bar.isShowing()) {
                        circle_progress_bar.dismiss();
                        circle_progress_bar = null;
                    }
                    Bundle bundle = msg.getData();
                    String message = bundle.getString("message");
                    Toast.makeText(mcontext, message, Toast.LENGTH_LONG).show();
                    // A failed update ends with the retry prompt, whose Yes rebuilds the queue
                    // through onUploadClicked.
                    Retry_Update_Data(getResources().getString(R.string.data_update_failed_replay));
                }
                break;
                case 19:// 密码错误
                    Toast.makeText(mcontext, "密码错误", Toast.LENGTH_LONG).show();
                    break;
                case 20:// 开始连接
                    Toast.makeText(mcontext, "连接", Toast.LENGTH_LONG).show();
                    break;
                case 21:
                    show(getResources().getString(R.string.text_ble_device_not_paired));
                    break;
                case 22:
                    checkUpdateApp();
                    break;
            }
        }
    }

    /**
     * The last pairing list dialog opened by message 4 or 13. Each new one replaces the reference.
     */
    private Central_Paired_List_AlertDialog central_alertdialog = null;
    /**
     * Progress dialog for firmware transfer. It is read and written only by handler messages 15 to
     * 18 on the main thread.
     */
    private Upload_CustomProgress circle_progress_bar;


    /**
     * Restarts one connected client; an address with no client is ignored.
     */
    public void RestartBLE(String address) {
        if (bleclient_tools != null && bleclient_tools.get(address) != null) {
            bleclient_tools.get(address).RestartBLE();
        }
    }

    /**
     * The keys are copied before restarting, so the loop is not affected if the TreeMap changes
     * while clients restart. Iterating its key set directly would throw
     * ConcurrentModificationException after such a change.
     */
    public void RestartBLE_All() {
        if (bleclient_tools != null) {
            List<String> arr = new ArrayList<String>();
            for (String address : bleclient_tools.keySet()) {
                arr.add(address);
            }
            for (int i = 0; i < arr.size(); i++) {
                Tool_BleClient tool_BleClient = bleclient_tools.get(arr.get(i));
                if (tool_BleClient != null) {
                    tool_BleClient.RestartBLE();
                }
            }
        }
    }

    /**
     * 配对不成功的客户端重启
     */
    public void Restart_Paired_failed_BLE_All() {
        // For each connected address it deletes the unauthorised row, the Unpack_Data frames and
        // the queued commands, then restarts the client. The 200 ms sleep blocks the calling
        // thread between restarts.
        if (bleclient_tools != null) {
            List<String> arr = new ArrayList<String>();
            for (String address : bleclient_tools.keySet()) {
                arr.add(address);
            }
            for (int i = 0; i < arr.size(); i++) {
                String address = arr.get(i);
                mcontext.getContentResolver().delete(DBConstant.BLEClients.center_url, "address=? and isauth=?", new String[]{address, "0"});
                mcontext.getContentResolver().delete(DBConstant.Unpack_Data.center_url, DBConstant.Unpack_Data.central_address + "=?", new String[]{address});
                mcontext.getContentResolver().delete(DBConstant.CentralQueuecommand.center_url, DBConstant.CentralQueuecommand.central_address + "=?", new String[]{address});

                Tool_BleClient tool_BleClient = bleclient_tools.get(address);
                if (tool_BleClient != null) {
                    tool_BleClient.RestartBLE();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * 重新开始扫描需要清空
     */
    public void Restart_Scann() {
        // Empties the scan results, so Connect_central sees only units that advertise after this
        // call.
        if (ble_clients != null && ble_clients.size() > 0) {
            ble_clients.clear();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Clears operation and both appointed addresses left in preferences, because a stale
        // Upper_limit or update value would otherwise keep the connect task paused.
        Replay_temp = null;
        mcontext = getApplicationContext();
        ble_clients = new ConcurrentSkipListMap<String, BLE_Entity>();
        bleclient_tools = new TreeMap<String, Tool_BleClient>();
        SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("operation");
        editor.remove("appoint_one_central_pair_address");
        editor.remove("appoint_tow_central_pair_address");
        editor.commit();

        // Resets checked to 0 on every row of the device table.
        ContentValues cv = new ContentValues();
        cv.put("checked", 0);
        getContentResolver().update(DBConstant.BLEClients.center_url, cv, null, null);
        // 版本升级
        // 注册通知
        DfuServiceListenerHelper.registerProgressListener(LocalService.this, mDfuProgressListener);
        // The DFU listener and the receiver are registered before startup, so broadcasts raised by
        // the first timer runs are received.
        add_BroadCast();
        startup();
        if (handler != null) {
            // The version check goes through the handler, so it runs on the main thread after
            // onCreate returns.
            handler.sendEmptyMessage(22);
        }
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate and the broadcasts started; a new instance starts them again.
        LocalBroadcastManager.getInstance(mcontext).unregisterReceiver(commandcast);
        DfuServiceListenerHelper.unregisterProgressListener(LocalService.this, mDfuProgressListener);
        // These three timers are non-null here because startup ran in onCreate. The flash timer
        // exists only while flashing, which is why it gets a null check.
        Connectbletimer.cancel();
        CheckBluetooth_timer.cancel();
        time_out_Connect_timer.cancel();
        if (Flash_light_Destroy_time != null) {
            Flash_light_Destroy_time.cancel();
        }
        super.onDestroy();
    }

    public void startup() {

        // 启动蓝牙
        startup_bluetooth();
        // 初始化定时连接的定时器
        initConnectbletimer();
        // 初始化定时连接的定时器任务
        initConnectbletask();
        // The connect task starts after 1 s and repeats every 1 s, the Bluetooth check repeats
        // every 20 ms, and the status task every 2 s. Each init call cancels the previous timer,
        // so a second startup call replaces the schedules instead of adding to them.
        Connectbletimer.schedule(Connectbletask, 1000, 1000);

        // 启动检测蓝牙是否开启的模块
        // 初始化检测蓝牙是否开启的定时器
        init_CheckBluetooth_timer();
        // 初始化检测蓝牙是否开启的定时器任务
        init_CheckBluetooth_task();
        CheckBluetooth_timer.schedule(CheckBluetooth_task, 20, 20);

        init_time_out_timer();
        init_time_out_task();
        time_out_Connect_timer.schedule(time_out_Connect_task, 2000, 2000);
    }

    public void startup_bluetooth() {
        // 获取BluetoothManager
        if (bluetoothManager != null) {
            bluetoothManager = null;
        }

        // 获取BluetoothAdapter
        if (bluetoothAdapter != null) {
            bluetoothAdapter = null;
        }
        // getAdapter can return null on hardware without Bluetooth. In that case startScan and
        // stopScan do nothing and the check task treats the adapter as off.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }


    public void add_BroadCast() {
        IntentFilter ft = new IntentFilter();

        // 开始闪灯
        ft.addAction("com.fennonex.bleheadlight.open.flash_lights_destroy");
        // 关闭闪光灯
        ft.addAction("com.fennonex.bleheadlight.close.flash_lights");
        // 中控断开
        ft.addAction("com.fennonex.bleheadlight.central.disconnected");
        // 不属于自己的地址
        ft.addAction("com.fennonex.bleheadlight.address.error");

        // 寻找智能客户端
        ft.addAction("com.fennonex.bleheadlight.central.findClient");

        // 版本查询成功
        ft.addAction("com.fennonex.bleheadlight.query_version.successful");

        // 开启蓝牙提醒
        ft.addAction("com.fennonex.bleheadlight.central.turn_on_Bluetooth");
        // Local registration keeps these seven actions inside the app process and delivers them on
        // the main thread.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext);
        localBroadcastManager.registerReceiver(commandcast, ft);
    }


    // 开始扫描
    public void startScan() {
        // Uses the deprecated startLeScan API without a filter; leScanCallback does the name
        // filtering.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }


    // 停止扫描
    public void stopScan() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    public void initConnectbletimer() {
        if (Connectbletimer != null) {
            Connectbletimer.cancel();
            Connectbletimer = null;
        }
        Connectbletimer = new Timer();
    }

    public void initConnectbletask() {
        if (Connectbletask != null) {
            Connectbletask.cancel();
            Connectbletask = null;
        }
        Connectbletask = new TimerTask() {
            @Override
            public void run() {
                // 开始连接
                SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                // Runs on the Timer thread every second. Either update operation or Upper_limit
                // pauses it, and IsPair pauses it only once two clients exist. Any other value,
                // including empty, is passed to Connect_central.
                String operation = sp.getString("operation", "");
                if ((!TextUtils.isEmpty(operation) && operation.equals("update_version_software")) || (!TextUtils.isEmpty(operation) && operation.equals("update_version")) || (!TextUtils.isEmpty(operation) && operation.equals("Upper_limit"))) {
                    return;
                } else if (!TextUtils.isEmpty(operation) && operation.equals("IsPair")) {
                    if (bleclient_tools != null && bleclient_tools.size() == 2) {
                        return;
                    }
                }
                Connect_central(operation);
            }
        };
    }

    /**
     * Chooses which scanned units to connect. With no appointed address it handles three cases: a
     * single authorised group member, two or more units during IsPair, or two or more authorised
     * group members. With appointed addresses only those are tried. Its 1500 ms sleeps delay only
     * the connect Timer thread.
     */
    public void Connect_central(String operation) {
        SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String groupid = sp.getString("groupid", "");

        Cursor cursor;
        String one = sp.getString("appoint_one_central_pair_address", "");
        String tow = sp.getString("appoint_tow_central_pair_address", "");
        // CheckPwd needs the phone's own Bluetooth address to build the password frames, so it is
        // read here on every run.
        String my_ble_address = MobileInfoUtil.getBtAddressViaReflection();
        if (TextUtils.isEmpty(one) && TextUtils.isEmpty(tow)) {
            // Single-unit case. It needs exactly one scanned entry, no operation and a group id,
            // and an unauthorised entry ends the run, so a lone unpaired unit is not connected on
            // this path.
            if (ble_clients.size() > 0 && ble_clients.size() < 2 && TextUtils.isEmpty(operation) && !TextUtils.isEmpty(groupid)) {
                for (String address : ble_clients.keySet()) {
                    final BLE_Entity entity = ble_clients.get(address);
                    if (entity == null || entity.getIsauth() == 0) {
                        return;
                    }
                    cursor = null;
                    try {
                        cursor = getContentResolver().query(DBConstant.BLEClients.center_url, null, "isauth=? and groupid=? and address_status=?", new String[]{"1", groupid, "0"}, null);
                        while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                            String arr_address = cursor.getString(cursor.getColumnIndex("address"));
                            // Connects only when the scanned address is an authorised group member
                            // with address_status 0, is not already connected, and fewer than two
                            // clients exist.
                            if (!TextUtils.isEmpty(arr_address) && arr_address.equals(address) && bleclient_tools != null && bleclient_tools.get(arr_address) == null && bleclient_tools != null && bleclient_tools.size() < 2 && ble_clients != null && ble_clients.size() != 0) {
                                Tool_BleClient tool_bleclient = new Tool_BleClient(handler, mcontext, ble_clients.get(arr_address).getBluetoothdevice(), arr_address, LocalService.this);

                                // A false result from connect leaves the address out of
                                // bleclient_tools, so the next run tries it again.
                                boolean isConnect = tool_bleclient.connect();
                                if (isConnect) {
                                    bleclient_tools.put(arr_address, tool_bleclient);
                                    // Reaching two clients sets Upper_limit, which pauses the
                                    // connect task, and stops scanning. DisConnect lifts the pause
                                    // when a client drops.
                                    if (bleclient_tools != null && bleclient_tools.size() == 2) {
                                        editor.putString("operation", "Upper_limit");
                                        editor.commit();
                                        stopScan();
                                    }
                                    // 检测密码
                                    CheckPwd(my_ble_address, arr_address);
                                }
                            }
                        }
                    } finally {
                        if (cursor != null && cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else if (ble_clients != null && ble_clients.size() >= 2) {
                // Pairing case. Every scanned entry must have an empty broadcast byte or read ff
                // while unauthorised; any entry that fails ends the run without connecting
                // anything.
                if (!TextUtils.isEmpty(operation) && operation.equals("IsPair")) {
                    TreeMap<String, BLE_Entity> arr = new TreeMap<String, BLE_Entity>();
                    for (String address : ble_clients.keySet()) {
                        BLE_Entity entity = ble_clients.get(address);
                        if (entity != null && (TextUtils.isEmpty(entity.getBroadcastpackt()) || (entity.getBroadcastpackt().equals("ff") && entity.getIsauth() != 1))) {
                            arr.put(address, entity);
                        } else {
                            return;
                        }
                    }

                    if (arr != null && arr.size() >= 1) {
                        // Exactly two candidates are connected in address order, with a 1500 ms
                        // pause after each. Address order decides the vehicle roles: a key
                        // starting 11: becomes vehicle_one_address ahead of one starting 22:.
                        if (arr.size() == 2) {
                            List<BLE_Entity> list = new ArrayList<BLE_Entity>();
                            Iterator iterator = arr.keySet().iterator();
                            while (iterator != null && iterator.hasNext()) {
                                String connectivity_address = iterator.next().toString();
                                BLE_Entity ble_entity = arr.get(connectivity_address);
                                list.add(ble_entity);
                                if (bleclient_tools.get(connectivity_address) == null && bleclient_tools != null && bleclient_tools.size() < 2) {
                                    Tool_BleClient tool_bleclient = new Tool_BleClient(handler, mcontext, ble_entity.getBluetoothdevice(), connectivity_address, LocalService.this);
                                    boolean isConnect = tool_bleclient.connect();
                                    if (isConnect) {
                                        bleclient_tools.put(connectivity_address, tool_bleclient);
                                        if (bleclient_tools != null && bleclient_tools.size() == 2) {
                                            editor.putString("operation", "Upper_limit");
                                            editor.commit();
                                            stopScan();
                                        }
                                        // 检测密码
                                        CheckPwd(my_ble_address, connectivity_address);
                                    }
                                }
                                try {
                                    // 开启双连接的时候，稍微停顿一小段时间
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                }
                            }
                            // Without the phone address no vehicle addresses are stored, so
                            // Get_All_Authentication stays false.
                            if (!TextUtils.isEmpty(my_ble_address)) {
                                Constant.vehicle_one_address = list.get(0).getAddress();
                                Constant.vehicle_tow_address = list.get(1).getAddress();
                            }
                        } else if (arr.size() == 1) {
                            // Single candidate: it is connected only when Unpack_Data already
                            // holds frames for its address.
                            List<BLE_Entity> list = new ArrayList<BLE_Entity>();
                            Iterator iterator = arr.keySet().iterator();
                            while (iterator != null && iterator.hasNext()) {
                                String connectivity_address = iterator.next().toString();
                                BLE_Entity ble_entity = arr.get(connectivity_address);
                                list.add(ble_entity);
                            }

                            String connectivity_address = list.get(0).getAddress();
                            if (!TextUtils.isEmpty(connectivity_address)) {
                                cursor = null;
                                try {
                                    cursor = mcontext.getContentResolver().query(DBConstant.Unpack_Data.center_url, null, DBConstant.Unpack_Data.central_address + "=?", new String[]{connectivity_address}, null);
                                    if (cursor != null && cursor.getCount() > 0) {
                                        // 进来的地址包含在缓存中
                                        for (int i = 0; i < list.size(); i++) {
                                            BLE_Entity ble_entity = list.get(i);
                                            if (bleclient_tools.get(ble_entity.getAddress()) == null && bleclient_tools != null && bleclient_tools.size() < 2) {
                                                // 将相应的缓存重置为未发送
                                                ContentValues value = new ContentValues();
                                                // has_sent is reset to 0 on those frames before the
                                                // new link is opened.
                                                value.put(DBConstant.Unpack_Data.has_sent, 0);
                                                mcontext.getContentResolver().update(DBConstant.Unpack_Data.center_url, value, DBConstant.Unpack_Data.central_address + "=?", new String[]{ble_entity.getAddress()});
                                                // 一个地址有数据可以操作
                                                Tool_BleClient tool_bleclient = new Tool_BleClient(handler, mcontext, ble_entity.getBluetoothdevice(), ble_entity.getAddress(), LocalService.this);
                                                boolean isConnect = tool_bleclient.connect();
                                                if (isConnect) {
                                                    bleclient_tools.put(ble_entity.getAddress(), tool_bleclient);
                                                    if (bleclient_tools != null && bleclient_tools.size() == 2) {
                                                        editor.putString("operation", "Upper_limit");
                                                        editor.commit();
                                                        stopScan();
                                                    }
                                                    // 检测密码
                                                    CheckPwd(my_ble_address, connectivity_address);
                                                }
                                            }
                                        }
                                    }
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }
                        }
                        return;
                    }
                } else if (!TextUtils.isEmpty(groupid)) {
                    // Group case. It collects scanned group members that are authorised with
                    // address_status 0, then connects them in address order until two clients
                    // exist, pausing 1500 ms after each attempt.
                    TreeMap<String, BLE_Entity> arr = new TreeMap<String, BLE_Entity>();
                    Iterator iterator = ble_clients.keySet().iterator();
                    cursor = null;
                    try {
                        cursor = getContentResolver().query(DBConstant.BLEClients.center_url, null, "isauth=? and groupid=? and address_status=?", new String[]{"1", groupid, "0"}, null);
                        while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                            String connectivity_address = cursor.getString(cursor.getColumnIndex("address"));
                            BLE_Entity entity = ble_clients.get(connectivity_address);
                            if (!TextUtils.isEmpty(connectivity_address) && entity != null) {
                                arr.put(connectivity_address, entity);
                            }
                        }

                    } finally {
                        if (cursor != null && cursor != null) {
                            cursor.close();
                        }
                    }

                    Iterator it = arr.keySet().iterator();
                    while (it != null && it.hasNext()) {
                        final String connectivity_address = it.next().toString();
                        if (bleclient_tools.get(connectivity_address) == null && bleclient_tools != null && bleclient_tools.size() < 2) {
                            Tool_BleClient tool_bleclient = new Tool_BleClient(handler, mcontext, ble_clients.get(connectivity_address).getBluetoothdevice(), connectivity_address, LocalService.this);
                            boolean isConnect = tool_bleclient.connect();
                            if (isConnect) {
                                bleclient_tools.put(connectivity_address, tool_bleclient);
                                if (bleclient_tools != null && bleclient_tools.size() == 2) {
                                    editor.putString("operation", "Upper_limit");
                                    editor.commit();
                                    stopScan();
                                }
                                CheckPwd(my_ble_address, connectivity_address);
                            }
                            try {
                                // 开启双连接的时候，稍微停顿一小段时间
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }
        } else {
            // Appointed case: an address saved by DisConnect is reconnected once its scanned entry
            // reads ff. If the first appointed address is set but not ready, the run ends before
            // the second one is tried.
            if (!TextUtils.isEmpty(one)) {
                BLE_Entity entity = ble_clients.get(one);
                if (entity != null && (entity != null && entity.getBroadcastpackt().equals("ff"))) {
                    if (bleclient_tools.get(one) == null) {
                        // 一个地址有数据可以操作
                        Tool_BleClient tool_bleclient = new Tool_BleClient(handler, mcontext, entity.getBluetoothdevice(), one, LocalService.this);
                        boolean isConnect = tool_bleclient.connect();
                        if (isConnect) {
                            bleclient_tools.put(one, tool_bleclient);
                            if (bleclient_tools != null && bleclient_tools.size() == 2) {
                                editor.putString("operation", "Upper_limit");
                                editor.commit();
                                stopScan();
                            }
                            CheckPwd(my_ble_address, one);
                        }
                    }
                } else {
                    return;
                }
            }

            // The second appointed address follows the same rule as the first.
            if (!TextUtils.isEmpty(tow)) {
                BLE_Entity entity = ble_clients.get(tow);
                if (entity != null && (entity != null && entity.getBroadcastpackt().equals("ff"))) {
                    if (bleclient_tools.get(tow) == null) {
                        // 一个地址有数据可以操作
                        Tool_BleClient tool_bleclient = new Tool_BleClient(handler, mcontext, entity.getBluetoothdevice(), tow, LocalService.this);
                        boolean isConnect = tool_bleclient.connect();
                        if (isConnect) {
                            bleclient_tools.put(tow, tool_bleclient);
                            if (bleclient_tools != null && bleclient_tools.size() == 2) {
                                editor.putString("operation", "Upper_limit");
                                editor.commit();
                                stopScan();
                            }
                            CheckPwd(my_ble_address, tow);
                        }
                    }
                } else {
                    return;
                }
            }
        }

    }

    /**
     * Sends the stored password to a newly connected unit by queueing two frames in Unpack_Data.
     * When the unit has no authorised row it may instead ask for a password. An authorised row
     * with an empty password does neither.
     */
    public void CheckPwd(String my_ble_address, String connectivity_address) {
        //检测密码
        String password;
        Cursor cursor = null;
        try {
            cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=? and isauth=?", new String[]{connectivity_address, "1"}, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                password = cursor.getString(cursor.getColumnIndex("password"));
                // The password needs at least six characters and my_ble_address needs six
                // colon-separated hex fields. Shorter input makes charAt or the array index throw,
                // and a non-hex field makes parseInt throw.
                if (!TextUtils.isEmpty(password)) {
                    char password0 = password.charAt(0);
                    char password1 = password.charAt(1);
                    char password2 = password.charAt(2);
                    char password3 = password.charAt(3);
                    char password4 = password.charAt(4);
                    char password5 = password.charAt(5);
                    // 组装密码
                    String[] add_arr = my_ble_address.split(":");
                    // 密码首部: 命令头 + 手机蓝牙地址前五个字节 + 随机数
                    byte[] front_bytes = new byte[]{
                            (byte) 0x0B,
                            (byte) 0x02,
                            (byte) 0x01,
                            (byte) 0x0A,
                            (byte) 0x0C,
                            (byte) 0x15,
                            (byte) 0x18,
                            (byte) 0xF0,
                            (byte) 0x0C,
                            (byte) Integer.parseInt(add_arr[0], 16),
                            (byte) Integer.parseInt(add_arr[1], 16),
                            (byte) Integer.parseInt(add_arr[2], 16),
                            (byte) Integer.parseInt(add_arr[3], 16),
                            (byte) Integer.parseInt(add_arr[4], 16),
                            Utils.getRandomninebytes()[0],
                            Utils.getRandomninebytes()[1]
                    };
                    // 密码尾部: 地址末字节 + 密码 + 校验和 + 随机数
                    byte[] behind_bytes = new byte[]{
                            (byte) 0x0B, (byte) 0x02, (byte) 0x02, (byte) 0x09, (byte) Integer.parseInt(add_arr[5], 16), hexChar2Byte(password0), hexChar2Byte(password1), hexChar2Byte(password2), hexChar2Byte(password3), hexChar2Byte(password4), hexChar2Byte(password5), (byte) (297 + Integer.parseInt(add_arr[0], 16) + Integer.parseInt(add_arr[1], 16) + Integer.parseInt(add_arr[2], 16) + Integer.parseInt(add_arr[3], 16) + Integer.parseInt(add_arr[4], 16) + Integer.parseInt(add_arr[5], 16) + hexChar2Byte(password0) + hexChar2Byte(password1) + hexChar2Byte(password2) + hexChar2Byte(password3) + hexChar2Byte(password4) + hexChar2Byte(password5)), (byte) 0x0D, Utils.getRandomninebytes()[0], Utils.getRandomninebytes()[1], Utils.getRandomninebytes()[2]
                    };
                    // Both frames share total frame "2" and get indexes "1" and "2". The rear
                    // frame's checksum byte keeps only the low 8 bits of its sum, so a sum of
                    // 0x3A5 is stored as 0xA5. Each random byte comes from a separate
                    // getRandomninebytes() call.
                    Submit_Unpacking_Data("f0", "f0", front_bytes, "2", "1", connectivity_address, password);
                    Submit_Unpacking_Data("f0", "f0", behind_bytes, "2", "2", connectivity_address, password);
                }
            } else {
                // 弹出密码输入框
                SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                // The password prompt is raised only when GetAll_Conneted is true, no dialog holds
                // alertwindow, and the address is not an appointed one, which DisConnect saves
                // after a dropped link.
                String appoint_one_central_pair_address = sp.getString("appoint_one_central_pair_address", "");
                String appoint_tow_central_pair_address = sp.getString("appoint_tow_central_pair_address", "");
                boolean flag = GetAll_Conneted();
                if (flag && !Constant.alertwindow) {
                    boolean is_error_pwd = false;
                    if (!TextUtils.isEmpty(appoint_one_central_pair_address) && appoint_one_central_pair_address.equalsIgnoreCase(connectivity_address)) {
                        is_error_pwd = true;
                    }
                    if (!TextUtils.isEmpty(appoint_tow_central_pair_address) && appoint_tow_central_pair_address.equalsIgnoreCase(connectivity_address)) {
                        is_error_pwd = true;
                    }
                    if (!is_error_pwd) {
                        Intent intent = new Intent();
                        intent.setAction("com.fennonex.bleheadlight.input_center_pwd");
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mcontext);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps one uppercase hex digit to its value by its position in the digit string: '7' gives 7
     * and 'C' gives 12. A lowercase or other character gives indexOf -1, which & 0xff turns into
     * 255 and the byte cast into -1.
     */
    public byte hexChar2Byte(char hexStr) {
        return (byte) ("0123456789ABCDEF".indexOf(hexStr) & 0xff);
    }

    /**
     * Queues one encrypted frame for a unit in Unpack_Data with a send time 50 ms ahead and
     * has_sent 0. Rows are matched on both command codes, frame total and index, address and
     * password. A match is updated in place and otherwise a row is inserted, so running CheckPwd
     * twice still leaves two rows.
     */
    public void Submit_Unpacking_Data(String recvcmd, String sendcmd, byte[] commandmsg, String total_frame, String current_frame, String connectivity_address, String password) {
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The lenient Calendar carries the overflow into the seconds: at 12:00:00.980 the new time
        // is 12:00:01.030.
        calendar.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND) + 50);
        try {
            // A ParseException from the format, parse and format round trip skips the store. SS
            // prints milliseconds with at least two digits, so 30 ms prints as 30 and 5 ms as 05.
            String t_date_str = sd.format(sd.parse(sd.format(calendar.getTime())));
            ContentValues value = new ContentValues();
            value.put(DBConstant.Unpack_Data.commandmsg, Utils.Encryption(commandmsg));
            value.put(DBConstant.Unpack_Data.send_date, t_date_str);
            value.put(DBConstant.Unpack_Data.has_sent, 0);
            if (mcontext == null) {
                return;
            }
            Cursor cursor = null;
            try {
                cursor = mcontext.getContentResolver().query(DBConstant.Unpack_Data.center_url, null, DBConstant.Unpack_Data.recvcmd + "=? and " + DBConstant.Unpack_Data.sendcmd + "=? and " + DBConstant.Unpack_Data.total_frame + "=? and " + DBConstant.Unpack_Data.current_frame + "=? and " + DBConstant.Unpack_Data.central_address + "=? and " + DBConstant.Unpack_Data.password + "=?", new String[]{recvcmd, sendcmd, total_frame, current_frame, connectivity_address, password}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    mcontext.getContentResolver().update(DBConstant.Unpack_Data.center_url, value, DBConstant.Unpack_Data.recvcmd + "=? and " + DBConstant.Unpack_Data.sendcmd + "=? and " + DBConstant.Unpack_Data.total_frame + "=? and " + DBConstant.Unpack_Data.current_frame + "=? and " + DBConstant.Unpack_Data.central_address + "=? and " + DBConstant.Unpack_Data.password + "=?", new String[]{recvcmd, sendcmd, total_frame, current_frame, connectivity_address, password});
                } else {
                    value.put(DBConstant.Unpack_Data.recvcmd, recvcmd);
                    value.put(DBConstant.Unpack_Data.sendcmd, sendcmd);
                    value.put(DBConstant.Unpack_Data.total_frame, total_frame);
                    value.put(DBConstant.Unpack_Data.current_frame, current_frame);
                    value.put(DBConstant.Unpack_Data.password, password);
                    value.put(DBConstant.Unpack_Data.central_address, connectivity_address);
                    mcontext.getContentResolver().insert(DBConstant.Unpack_Data.center_url, value);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (ParseException e) {
            // 日期解析失败时不提交
        }
    }

    /**
     * Handles this app's local broadcasts on the main thread. Several come from this service
     * itself, such as turn_on_Bluetooth from the Bluetooth check and disconnected from the status
     * task.
     */
    private class dealCommandBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            SharedPreferences sp;
            // findClient opens the pairing list through message 13. The if chain below is
            // separate, but none of its actions match this one.
            if (action.equals("com.fennonex.bleheadlight.central.findClient")) {
                Message msg = new Message();
                msg.what = 13;
                Bundle b = new Bundle();
                msg.setData(b);
                handler.sendMessage(msg);
            }// 此处定时闪灯
            // Flashing starts over: a new task and timer replace the old ones, and the first run
            // fires at once, then every 400 ms.
            if (action.equals("com.fennonex.bleheadlight.open.flash_lights_destroy")) {
                Constant.flash_light = true;
                init_Flash_lights_Destroy_task();
                init_Flash_light_Destroy_time();
                Flash_light_Destroy_time.schedule(Flash_lights_Destroy_task, 0, 400);
            } else if (action.equals("com.fennonex.bleheadlight.close.flash_lights") || action.equals("com.fennonex.bleheadlight.central.disconnected")) {
                if (Flash_lights_Destroy_task != null) {
                    Flash_lights_Destroy_task.cancel();
                    Flash_lights_Destroy_task = null;
                }
                if (Flash_light_Destroy_time != null) {
                    Flash_light_Destroy_time.cancel();
                    Flash_light_Destroy_time = null;
                }
            } else if (action.equals("com.fennonex.bleheadlight.central.turn_on_Bluetooth")) {
                // startup reads the adapter again and recreates the connect, Bluetooth check and
                // status timers.
                startup();
            } else if (action.equals("com.fennonex.bleheadlight.query_version.successful")) {
                sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                String groupid = sp.getString("groupid", "");
                String file_name = context.getResources().getString(R.string.file_name_assets);
                // Prompts at most once per broadcast: the loop stops at the first connected group
                // member for which compareVersion(target, stored) is positive, and the prompt text
                // names the target file, such as (V105.zip).
                final String update_version = file_name.substring(file_name.lastIndexOf("_") + 2, file_name.lastIndexOf("."));
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(DBConstant.BLEClients.center_url, null, "groupid=?", new String[]{groupid}, null);
                    while (cursor != null && cursor.moveToNext()) {
                        String address = cursor.getString(cursor.getColumnIndex("address"));
                        String version = cursor.getString(cursor.getColumnIndex("version"));
                        if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(address)) {
                            if (bleclient_tools.get(address) != null) {
                                if (!TextUtils.isEmpty(update_version) && Utils.compareVersion(update_version, version) > 0) {
                                    String text = context.getResources().getString(R.string.text_find_version) + "(V" + update_version + ".zip)," + context.getResources().getString(R.string.text_update_now);
                                    ShowUpdate(text);
                                    break;
                                }
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (action.equals("com.fennonex.bleheadlight.address.error")) {
                handler.sendEmptyMessage(21);
            }
        }
    }

    /**
     * 通过类名查询是否有运行service
     */
    private boolean isDfuServiceRunning() {
        // Looks for DfuService by class name among running services. The scan callback uses it so
        // it does not start a second transfer.
        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns DFU events into handler messages: status stages become message 15 with the unit's
     * stored name, progress becomes 16, completion and abort end in 17, and an error in 18. Each
     * status callback uses the first database row for the address and sends nothing if there is
     * none.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Cursor cursor = null;
            try {
                cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=?", new String[]{deviceAddress}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String blename = cursor.getString(cursor.getColumnIndex("blename"));
                        Message msg = new Message();
                        msg.what = 15;
                        Bundle data = new Bundle();
                        data.putString("message", blename + " " + mcontext.getResources().getString(R.string.dfu_status_connecting));
                        msg.setData(data);
                        handler.sendMessage(msg);
                        return;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Cursor cursor = null;
            try {
                cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=?", new String[]{deviceAddress}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String blename = cursor.getString(cursor.getColumnIndex("blename"));
                        Message msg = new Message();
                        msg.what = 15;
                        Bundle data = new Bundle();
                        data.putString("message", blename + " " + mcontext.getResources().getString(R.string.dfu_status_starting));
                        msg.setData(data);
                        handler.sendMessage(msg);
                        return;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Cursor cursor = null;
            try {
                cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=?", new String[]{deviceAddress}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String blename = cursor.getString(cursor.getColumnIndex("blename"));
                        // Entering DFU mode shows a longer warning, built from three string
                        // resources and the unit name.
                        String message = getResources().getString(R.string.data_update_text) + " " + blename + "," + getResources().getString(R.string.text_please_don_not) + "\n" + getResources().getString(R.string.text_power_off);
                        Message msg = new Message();
                        msg.what = 15;
                        Bundle data = new Bundle();
                        data.putString("message", message);
                        msg.setData(data);
                        handler.sendMessage(msg);
                        return;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Cursor cursor = null;
            try {
                cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=?", new String[]{deviceAddress}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String blename = cursor.getString(cursor.getColumnIndex("blename"));
                        Message msg = new Message();
                        msg.what = 15;
                        Bundle data = new Bundle();
                        data.putString("message", blename + " " + mcontext.getResources().getString(R.string.dfu_status_validating));
                        msg.setData(data);
                        handler.sendMessage(msg);
                        return;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Cursor cursor = null;
            try {
                cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=?", new String[]{deviceAddress}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String blename = cursor.getString(cursor.getColumnIndex("blename"));
                        Message msg = new Message();
                        msg.what = 15;
                        Bundle data = new Bundle();
                        data.putString("message", blename + " " + mcontext.getResources().getString(R.string.dfu_status_disconnecting));
                        msg.setData(data);
                        handler.sendMessage(msg);
                        return;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // After 3000 ms the notification is cancelled and the queue advances. With num 0 and
            // two or more queued devices it moves to index 1 and starts the next transfer;
            // otherwise, or when num is already 1, the run finishes, so at most two devices are
            // updated per run.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(DfuService.NOTIFICATION_ID);

                    if (num < 1) {
                        num++;
                        if (Version_Bleclients != null && Version_Bleclients.size() > 1) {
                            // alertwindow is released between the two transfers, and the progress
                            // dialog closes with the success text before the second device starts.
                            Constant.alertwindow = false;
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("message", mcontext.getResources().getString(R.string.dfu_success));
                            msg.setData(data);
                            msg.what = 17;
                            handler.sendMessage(msg);
                            update_Software();
                        } else {
                            onTransferCompleted();
                        }
                    } else {
                        onTransferCompleted();
                    }
                    handler.removeCallbacks(this);
                }
            }, 3000);

        }


        @Override
        public void onDfuAborted(String deviceAddress) {
            // An abort closes the progress dialog and releases alertwindow. 200 ms later the DFU
            // notification is cancelled and operation cleared, so the connect task resumes.
            Message msg = new Message();
            msg.what = 17;
            Bundle data = new Bundle();
            data.putString("message", getResources().getString(R.string.dfu_status_aborted));
            msg.setData(data);
            handler.sendMessage(msg);
            Constant.alertwindow = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(DfuService.NOTIFICATION_ID);
                    SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("operation", "");
                    editor.commit();
                    handler.removeCallbacks(this);
                }
            }, 200);

        }

        @Override
        public void onProgressChanged(String deviceAddress, final int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Progress is reported only while a database row exists for the device at index num;
            // the percent goes to message 16.
            if (Version_Bleclients != null && Version_Bleclients.get(num) != null && !TextUtils.isEmpty(Version_Bleclients.get(num).getAddress())) {
                Cursor cursor = null;
                try {
                    cursor = mcontext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=?", new String[]{Version_Bleclients.get(num).getAddress()}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            String blename = cursor.getString(cursor.getColumnIndex("blename"));
                            Message msg = new Message();
                            msg.what = 16;
                            Bundle data = new Bundle();
                            data.putInt("percent", percent);
                            msg.setData(data);
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, final String message) {
            // Errors go to message 18, which closes the progress dialog and opens the retry
            // prompt. 200 ms later operation is cleared and the DFU notification cancelled.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("message", message);
            msg.setData(data);
            msg.what = 18;
            handler.sendMessage(msg);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(DfuService.NOTIFICATION_ID);
                    SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("operation", "");
                    editor.commit();
                    handler.removeCallbacks(this);
                }
            }, 200);
        }
    };

    /**
     * Ends an update run: it releases alertwindow, shows the success text through message 17,
     * empties the queue, resets num and clears operation and update_address, so the connect task
     * runs again.
     */
    private void onTransferCompleted() {
        Constant.alertwindow = false;
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("message", mcontext.getResources().getString(R.string.dfu_success));
        msg.setData(data);
        msg.what = 17;
        handler.sendMessage(msg);
        if (Version_Bleclients != null) {
            Version_Bleclients.clear();
        }
        num = 0;
        SharedPreferences sp = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("operation", "");
        editor.putString("update_address", "");
        editor.commit();
    }
}
