/*
 * Defines one BLE service UUID and two characteristic UUIDs, each made by
 * BluetoothHelper.sixteenBitUuid from a 16-bit value.
 */
package com.fennonex.bleheadlight.bluetooth;

import com.fennonex.bleheadlight.tool.BluetoothHelper;

import java.util.UUID;

public final class BLEProfile {

    public static final UUID SERVICE_UUID = BluetoothHelper.sixteenBitUuid(0xCDD0);
    public static final UUID RX_UUID = BluetoothHelper.sixteenBitUuid(0xCDD1);
    public static final UUID TX_UUID = BluetoothHelper.sixteenBitUuid(0xCDD2);
   
}
