/*
 * First-run screen with one button. It registers with AppManager, inherits BaseActivity's
 * permission and scan setup, and starts LocalService so the service runs apart from any binding.
 * Next opens VehicleActivity with entry_mode "install" and closes this screen. Back closes every
 * activity AppManager holds.
 */
package com.fennonex.bleheadlight.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.service.LocalService;
import com.fennonex.bleheadlight.utils.AppManager;

/**
 * 第一次使用弹出界面
 */
public class FirstInstallActivity extends BaseActivity implements View.OnClickListener {
    private Button next = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_install);
        // Registering here lets finishAllActivity and finishActivity close this screen.
        AppManager.getAppManager().addActivity(this);
        //启动控件
        startup();
        //设置监听器
        setOnClickListener();
        //启动服务
        Intent localintent = new Intent();
        localintent.setClass(FirstInstallActivity.this, LocalService.class);
        // Starting the service, besides BaseActivity's binding, keeps it running after the screen
        // unbinds in onStop.
        startService(localintent);
    }

    /***
     * 启动控件
     */
    public void startup(){
        next = (Button)findViewById(R.id.next);
    }

    /**
     * 设置监听器
     */
    public void setOnClickListener(){
        next.setOnClickListener(this);
    }

    /**
     * 系统自带返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is consumed (true) and closes all tracked activities instead of only this one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppManager.getAppManager().finishAllActivity();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent openwindow_intent = new Intent();
        switch (id){
            case R.id.next:
                //开启车辆类型选择界面
                openwindow_intent.setClass(FirstInstallActivity.this, VehicleActivity.class);
                // Tells VehicleActivity it was reached from the first-run flow.
                openwindow_intent.putExtra("entry_mode","install");
                startActivity(openwindow_intent);
                // Closes this screen so back from VehicleActivity does not return here.
                AppManager.getAppManager().finishActivity(this);
                break;
        }
    }
}
