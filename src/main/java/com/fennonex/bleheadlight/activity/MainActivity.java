/*
 * Hosts the two main pages in a drawer layout. With no saved group id, onCreate opens
 * FirstInstallActivity and stops there. Otherwise it adds the home page at once, and the settings
 * page on first demand. The two menu items switch pages by hiding one and showing the other, then
 * close the drawer. A local broadcast with the open-menu action opens the drawer; its receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.fennonex.bleheadlight.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.fragment.HomeFragment;
import com.fennonex.bleheadlight.fragment.SettingFragment;

/**
 * 主界面：首页与设置，侧滑菜单切换
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private DrawerLayout drawer_layout;
    private HomeFragment homefragment;
    private SettingFragment settingfragment;
    private MenuBroadCast menubroadcast = new MenuBroadCast();

    /**
     * 打开侧滑菜单的广播
     */
    private class MenuBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // drawer_layout is assigned in onCreate before this receiver is registered, so it is
            // set by the time a broadcast arrives.
            drawer_layout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 没有保存车辆时进入首次使用界面
        if (TextUtils.isEmpty(getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("groupid", ""))) {
            startActivity(new Intent(this, FirstInstallActivity.class));
            finish();
            // Returning here leaves the layout, the fragments and the receiver unset.
            return;
        }
        setContentView(R.layout.activity_main);
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.menu_home).setOnClickListener(this);
        findViewById(R.id.menu_setting).setOnClickListener(this);
        homefragment = new HomeFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, homefragment).commit();
        LocalBroadcastManager.getInstance(this).registerReceiver(menubroadcast, new IntentFilter("com.fennonex.bleheadlight.openmenu"));
    }

    /**
     * 菜单项：显示一个页面并隐藏另一个（页面的广播只注册一次）
     */
    @Override
    public void onClick(View v) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.menu_home:
                // settingfragment stays null until Settings is first chosen, so before then there
                // is nothing to hide.
                if (settingfragment != null) {
                    transaction.hide(settingfragment);
                }
                transaction.show(homefragment);
                break;
            case R.id.menu_setting:
                // Created and added only once; later visits just show it again, so it keeps its
                // state.
                if (settingfragment == null) {
                    settingfragment = new SettingFragment();
                    transaction.add(R.id.content_frame, settingfragment);
                }
                transaction.hide(homefragment).show(settingfragment);
                break;
        }
        transaction.commit();
        drawer_layout.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销广播
        LocalBroadcastManager.getInstance(this).unregisterReceiver(menubroadcast);
    }
}
