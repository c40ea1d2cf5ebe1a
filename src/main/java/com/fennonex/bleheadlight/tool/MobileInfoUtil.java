/*
 * Reads the local Bluetooth adapter's address by reflection through the Mirror library: it fetches
 * the adapter's private field mService, then calls getAddress on that object with no arguments.
 */
package com.fennonex.bleheadlight.tool;

import android.bluetooth.BluetoothAdapter;

import net.vidageek.mirror.dsl.Mirror;

public class MobileInfoUtil {


    public static String getBtAddressViaReflection() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Mirror mirror = new Mirror();
        Object bluetoothManagerService = mirror.on(bluetoothAdapter).get().field("mService");
        if (bluetoothManagerService == null) {
            return null;
        }
        Object address = mirror.on(bluetoothManagerService).invoke().method("getAddress").withoutArgs();
        // Null comes back when the call gives no String.
        if (address != null && address instanceof String) {
            return (String)address;
        } else {
            return null;
        }
    }
}
