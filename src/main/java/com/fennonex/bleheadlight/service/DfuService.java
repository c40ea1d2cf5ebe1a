/*
 * Runs the Nordic DFU firmware update; the library's base service does the transfer, and this
 * subclass only supplies the activity its notification opens.
 */
package com.fennonex.bleheadlight.service;

import android.app.Activity;

import com.fennonex.bleheadlight.activity.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 固件升级服务（Nordic DFU）
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // 点击升级通知时打开的界面
        return NotificationActivity.class;
    }
}
