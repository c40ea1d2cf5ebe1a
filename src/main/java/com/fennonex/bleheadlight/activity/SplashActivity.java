/*
 * Launch screen that makes sure Bluetooth has been offered before moving on. If the adapter exists
 * and is off, it asks the system to enable it. Otherwise, or once the user answers, it posts
 * message 2 with a 1 s delay. Handling message 2 starts LocalService, opens MainActivity and
 * closes the splash through AppManager. Back removes the pending message and closes every tracked
 * activity.
 */
package com.fennonex.bleheadlight.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.service.LocalService;
import com.fennonex.bleheadlight.utils.AppManager;

/**
 **启动欢迎界面
 */
public class SplashActivity extends Activity {
    /**
     * Request code for the Bluetooth enable prompt, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_BLUETOOTH_ON = 1;
    // 蓝牙适配器
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Message 2 starts LocalService, opens MainActivity and closes the splash. It is always posted
     * with a 1 s delay, and back removes it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // Only message 2 is handled. Any other what value does nothing.
            switch (msg.what){
                case 2:
                    //启动service
                    Intent localintent = new Intent();
                    localintent.setClass(SplashActivity.this, LocalService.class);
                    // Starting the service before MainActivity opens lets it keep running apart
                    // from bindings.
                    startService(localintent);
                   //启动MainActivity
                    Intent mintent = new Intent(SplashActivity.this, MainActivity.class);
                    SplashActivity.this.startActivity(mintent);
                    // Closes the splash through AppManager so it is dropped from its tracked list
                    // too.
                    AppManager.getAppManager().finishActivity(SplashActivity.this);
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startup();
        // Registering lets back's finishAllActivity close this screen along with the rest.
        AppManager.getAppManager().addActivity(this);
    }

    /**
     * 开启界面
     */
    public void startup(){
        // 获取蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 设备支持蓝牙功能但未开启时请求开启
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent intent_open = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The wait until the user answers is handled in onActivityResult under
            // REQUEST_CODE_BLUETOOTH_ON.
            startActivityForResult(intent_open, REQUEST_CODE_BLUETOOTH_ON);
        }else{
            // With no Bluetooth, or with it already on, the app moves on after 1 s.
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Removing the pending message stops MainActivity from opening after the user has
                // backed out.
                handler.removeMessages(2);
                AppManager.getAppManager().finishAllActivity();
            }
        // Returns false for every key, so the event is never reported as handled.
        return false;
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
            switch (resultCode) {
                // 点击确认按钮
                case Activity.RESULT_OK:
                    // Both OK and cancel post the same message, so the app continues even when
                    // Bluetooth stays off.
                    handler.sendEmptyMessageDelayed(2, 1000);
                    break;
                // 点击取消按钮或点击返回键
                case Activity.RESULT_CANCELED:
                    handler.sendEmptyMessageDelayed(2, 1000);
                    break;
                default:
                    break;
            }
        }
        // For request code 2, it posts the same delayed message to move on to MainActivity.
        if (requestCode == 2) {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            handler.sendEmptyMessageDelayed(2, 1000);
        }

    }
}
