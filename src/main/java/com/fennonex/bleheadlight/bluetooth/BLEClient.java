/*
 * Holds a log tag, a GATT callback and a weakly referenced Context so this object does not keep
 * the Context alive.
 */
package com.fennonex.bleheadlight.bluetooth;

import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * BLE终端操作封装类
 */
public class BLEClient {
    private static final String TAG = BLEClient.class.getSimpleName();
    private WeakReference<Context> contextWeakReference;
    private BluetoothGattCallback gattCallback;

}
