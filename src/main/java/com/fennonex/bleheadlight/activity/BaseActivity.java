/*
 * Base screen for BLE pages: it gets coarse location, then storage and overlay permission,
 * prepares the app folder, and runs a timed scan cycle through LocalService. onCreate starts the
 * permission chain: Apply_authority, then Startup, then head_up_permission. Each runtime answer
 * comes back through onRequestPermissionsResult and moves the chain on a step. onStart binds the
 * service and onStop unbinds it. Each new connection rebuilds the two timers, which share
 * mIsScanning and the "operation" preference. onDestroy cancels both timers and unregisters the
 * local receiver that asks the user to turn Bluetooth on.
 */
package com.fennonex.bleheadlight.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.dfu.fragment.PermissionRationaleFragment;
import com.fennonex.bleheadlight.dialog.ConfirmDialog;
import com.fennonex.bleheadlight.service.LocalService;
import com.fennonex.bleheadlight.utility.FileHelper;
import com.fennonex.iosdialog.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for screens that need coarse location and BLE scanning. On create it asks for location and
 * registers a local receiver. On start it binds LocalService and on stop unbinds it. Once bound it
 * runs a scan timer and a stop-scan timer until the activity is destroyed.
 */
public abstract class BaseActivity extends AppCompatActivity implements PermissionRationaleFragment.PermissionDialogListener{
    /**
     * Tags the coarse location request so onRequestPermissionsResult can send its answer to the
     * location branch.
     */
    public static final int Bluetooth_PERMISSION_REQ_CODE =34;
    /**
     * onActivityResult acts only on this code, by reporting whether overlay drawing is now
     * allowed.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
    /**
     * Used by onRequestPermission for the storage request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_REQ = 25;
    private ConfirmDialog confirmdialog = null;
    /**
     * Kept so the storage result handler can dismiss the rationale once an answer arrives.
     */
    private DialogFragment permission_sd_dialog = null;
    /**
     * The scan task and its timer, plus the stop task and its timer, are all replaced on each
     * service connection.
     */
    public TimerTask AutoscarbleTask = null;
    public Timer Autoscarbletimer = null;
    public TimerTask StopScarBleTask = null;
    public Timer StopScarBleTimer = null;
    /**
     * Stays null until onServiceConnected runs, so the scan task checks it before calling
     * startScan.
     */
    private LocalService localservice = null;
    /**
     * Set by the scan task and cleared by the stop task, so stopScan is only called after a scan
     * was started.
     */
    private boolean mIsScanning = false;
    /**
     * Handler that delays finish() after a permission is refused.
     */
    private Handler myhandler = new Handler();
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
     */
    private BaseBroadCast basebroadcast = new BaseBroadCast();

    /**
     *监听开启蓝牙的广播
     */
    private class BaseBroadCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is added in addBroadCast, and the check still filters on it.
            if(intent.getAction().equals("com.fennonex.bleheadlight.central.turn_on_Bluetooth")){
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A null adapter means the device has no Bluetooth, so nothing is asked. The
                // enable request uses code 1, which this class's onActivityResult does not handle.
                if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
                    Intent intent_open = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent_open, 1);
                }
            }
        }
    }

    /**
     **服务的连接
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only while LocalService returns its HandleDataBinder from binding.
            LocalService.HandleDataBinder binder = (LocalService.HandleDataBinder) service;
            localservice = binder.getService();
            //初始化定时器
            init_Autoscarbletimer();
            //扫描定时任务
            init_AutoscarbleTask();
            //初始化 终止扫描任务
            init_StopScarBleTimer();
            // The stop task runs every 3 s from t=1 s and the scan task every 3 s from t=0. A scan
            // started at 0 s is stopped at about 1 s and the next begins at 3 s, so each scan
            // window is roughly 1 s of every 3 s.
            init_StopScarBleTask();

            //终止扫描蓝牙
            StopScarBleTimer.schedule(StopScarBleTask, 1000, 3000);
            //开始扫描
            Autoscarbletimer.schedule(AutoscarbleTask, 0, 3000);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply_authority runs before the receiver is registered. It may show a dialog, or go
        // straight on to Startup.
        super.onCreate(savedInstanceState);
        //请求定位权限
        Apply_authority();
        //注册广播
        addBroadCast();
    }

    /**
     * 创建文件，请求权限，无覆盖的权限申请
     */
    public void Startup(){
        //是否需要创建主目录
        if(FileHelper.newStartupAvailable(this)){
            // On API 23 and later, with the main folder still to create, either the folder is
            // created or the storage rationale is shown. The rationale's answer returns under
            // STORAGE_PERMISSION_REQ. Earlier versions grant storage at install, so the folder is
            // created at once.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With storage already granted, the folder is made now and the overlay prompt
                // follows. That is the same path the storage result handler takes after a grant.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //如果已经声明权限，执行创建目录文件
                    FileHelper.createStartup(this);
                    //根据权限申请弹窗开启
                    head_up_permission();
                } else {
                    // The rationale fragment reports back through onRequestPermission, which fires
                    // the real storage request.
                    permission_sd_dialog = PermissionRationaleFragment.getInstance(R.string.permission_sd_text, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permission_sd_dialog.show(getSupportFragmentManager(), null);
                }
            }else{
                FileHelper.createStartup(this);
            }
        }else{
            //根据权限申请弹窗开启
            head_up_permission();
        }
    }
    /**
     * 悬浮窗权限的开启申请
     */
    public void head_up_permission(){
        // Below API 23, or when overlays are already allowed, no dialog is shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)){
            confirmdialog = ConfirmDialog.newInstance(this,
                    getResources().getString(R.string.permission_title), getResources().getString(R.string.permission_head_up_text));
            confirmdialog.setWidth(300);
            confirmdialog.setHeight(190);
            confirmdialog.show(getSupportFragmentManager());
        }
    }

    /**
     * 添加广播
     */
    public void addBroadCast(){
        IntentFilter intentFilter = new IntentFilter();
        //监听开启蓝牙广播
        intentFilter.addAction("com.fennonex.bleheadlight.central.turn_on_Bluetooth");
        // A local broadcast manager delivers only intents sent from inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(basebroadcast, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // The timers are null if the service never connected, hence the checks. cancel() stops any
        // further runs.
        super.onDestroy();
        //注销广播
        LocalBroadcastManager.getInstance(this).unregisterReceiver(basebroadcast);
        if(Autoscarbletimer !=null){
            Autoscarbletimer.cancel();
        }
        if(StopScarBleTimer !=null){
            StopScarBleTimer.cancel();
        }
    }
    /**
     * 覆盖的权限申请，返回结果代码
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Toasts the overlay outcome on API 23 and later. Other request codes, including the
        // Bluetooth enable request, are ignored here.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // SYSTEM_ALERT_WINDOW permission not granted...
                    Toast.makeText(this, getResources().getString(R.string.permission_head_up_failed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.permission_head_up_success), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 初始化自动扫描蓝牙定时器
     */
    public void init_Autoscarbletimer(){
        // Cancelling the old timer stops a second connection from leaving two scan timers running
        // side by side.
        if(Autoscarbletimer !=null){
            Autoscarbletimer.cancel();
            //关闭了之后 就要对这个进行清空赋值null
            Autoscarbletimer = null;
        }
        Autoscarbletimer = new Timer();
    }

    /**
     * 扫描蓝牙
     */
    public void init_AutoscarbleTask(){
        if(AutoscarbleTask !=null){
            AutoscarbleTask.cancel();
            //关闭了之后 就要对这个进行清空赋值null
            AutoscarbleTask = null;
        }
        // Runs on the Timer's background thread. It scans unless "operation" is
        // "update_version_software" or "Upper_limit". An empty or missing value ("") scans, and
        // "update_version_software" skips that tick.
        AutoscarbleTask =  new TimerTask() {
            @Override
            public void run() {
                //存储键值，定时扫描
                SharedPreferences setting = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                //发送的功能操作指令
                String operation = setting.getString("operation","");
                //当在进行固件升级等操作时不需要扫描
                if(TextUtils.isEmpty(operation) || (!TextUtils.isEmpty(operation) && !operation.equals("update_version_software") && !operation.equals("Upper_limit"))){
                    Log.e("正在扫描", "..............................正在扫描 ..............................");
                    //判断当前手机型号是否大于23
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Without location permission on API 23 and later, no scan starts and
                        // mIsScanning stays false, so the stop task also does nothing.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if(localservice !=null){
                                localservice.startScan();
                                // The flag is set only after startScan is called on a bound
                                // service. This is the condition the stop task relies on.
                                mIsScanning = true;
                            }
                        }
                    }else{
                        if(localservice !=null){
                            localservice.startScan();
                            mIsScanning = true;
                        }
                    }
                }

            }
        };
    }

    /**
     *初始化终止扫描定时器
     */
    public void init_StopScarBleTimer(){
        if(StopScarBleTimer !=null){
            StopScarBleTimer.cancel();
            //关闭了之后 就要对这个进行清空赋值null
            StopScarBleTimer = null;
        }
        // Same cancel-then-replace step as the scan timer, so only one stop timer runs at a time.
        StopScarBleTimer = new Timer();
    }

    /**
     *停止扫描任务
     */
    public void init_StopScarBleTask(){
        if(StopScarBleTask !=null){
            StopScarBleTask.cancel();
            //关闭了之后 就要对这个进行清空赋值null
            StopScarBleTask = null;
        }
        // Has the same operation and permission guards as the scan task. It stops only when
        // mIsScanning shows a scan was started, then clears the flag for the next cycle.
        StopScarBleTask =  new TimerTask() {
            @Override
            public void run() {
                //存储键值，定时扫描
                SharedPreferences setting = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                //发送的功能操作指令
                String operation = setting.getString("operation","");
                //当在进行固件升级等操作时不需要扫描
                if(TextUtils.isEmpty(operation) || (!TextUtils.isEmpty(operation) && !operation.equals("update_version_software") && !operation.equals("Upper_limit"))){
                    //判断当前手机型号是否大于23
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if(mIsScanning){
                                localservice.stopScan();
                                mIsScanning=false;
                            }
                        }
                    }else{
                        if(mIsScanning){
                            localservice.stopScan();
                            mIsScanning=false;
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onStart() {
        // Binds each time the screen becomes visible. Each successful bind rebuilds the timers
        // through onServiceConnected.
        super.onStart();
        //绑定并启动服务
        bindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timers are not cancelled here. They keep running until a new connection replaces
        // them or onDestroy cancels them.
        unbindService(connection);
    }

    /**
     * 绑定服务
     */
    private void bindService() {
        Intent intent = new Intent(this, LocalService.class);
        // BIND_AUTO_CREATE creates LocalService if it is not already running.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }


    /**
     * 请求蓝牙权限,间接地申请位置权限
     */
    private void Apply_authority() {
        // Location is a runtime permission only from API 23. BLE scan results need it there.
        // Earlier versions go straight on to Startup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the permission, a dialog asks first. Yes sends the system request under
            // Bluetooth_PERMISSION_REQ_CODE, and No closes the screen.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog(this).builder()
                        .setTitle(getResources().getString(R.string.txt_Warning))
                        .setMsg(getResources().getString(R.string.bleheadLight_getlocation_permission_txt))
                        .setPositiveButton(getResources().getString(R.string.text_yes), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //定位权限的申请
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, Bluetooth_PERMISSION_REQ_CODE);
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.text_No), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       // Refusing the explanation closes the screen without asking the system.
                       finish();
                    }
                }).show();
            }else{
                //判断是否需要创建目录文件，以及判断是否需要请求权限
                Startup();
            }
        }else{
            Startup();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each branch checks the permission again through checkSelfPermission instead of reading
        // grantResults.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQ: {
                if (permission_sd_dialog !=null){
                    // The rationale dialog stays open until the system answer returns, and is
                    // closed here.
                    permission_sd_dialog.dismiss();
                }
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this,getResources().getString(R.string.permission_success),Toast.LENGTH_SHORT).show();
                    //如果已经声明权限，执行创建目录文件
                    FileHelper.createStartup(this);
                    //根据权限申请弹窗开启
                    head_up_permission();
                }else{
                    Toast.makeText(this, R.string.permission_failure, Toast.LENGTH_SHORT).show();
                    // The 3 s delay lets the failure toast show before the screen closes. The
                    // runnable then removes itself from the handler.
                    myhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            myhandler.removeCallbacks(this);
                        }
                    }, 3000);
                }
                break;
            }
            case Bluetooth_PERMISSION_REQ_CODE: {
                //定位权限已授予
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this,getResources().getString(R.string.permission_success),Toast.LENGTH_SHORT).show();
                    // With location granted, the chain moves on to the storage and overlay steps.
                    Startup();
                }else{
                    Toast.makeText(this, R.string.ble_permission_failure, Toast.LENGTH_SHORT).show();
                    //延迟退出界面
                    myhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            myhandler.removeCallbacks(this);
                        }
                    }, 3000);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onRequestPermission(String permit){
        // The permission comes from the rationale fragment. In this class that is
        // WRITE_EXTERNAL_STORAGE, and the answer is routed by STORAGE_PERMISSION_REQ.
        ActivityCompat.requestPermissions(this,
                new String[]{permit}, STORAGE_PERMISSION_REQ);
    }

}
