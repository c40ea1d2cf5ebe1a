package com.fennonex.bleheadlight.tool;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class BluetoothHelper {
    public static String device_name = "";
    public static String shortUuidFormat = "0000%04X-0000-1000-8000-00805F9B34FB";

    // Expands a 16-bit UUID into a full Bluetooth base UUID
    public static UUID sixteenBitUuid(long shortUuid) {
        // Only the low 16 bits are kept, e.g. 0x12180A becomes
        // "0000180A-0000-1000-8000-00805F9B34FB".
        return UUID.fromString(String.format(shortUuidFormat, shortUuid & 0x0000FFFF));
    }


    public  static  String getDeviceInfoText(BluetoothDevice device,
                                             int rssi, byte[] scanRecord) {
        StringBuilder text = new StringBuilder();
        // Overwrites the shared static device_name on every call; a null name is appended as
        // "null".
        device_name = device.getName();
        text.append("Name: ").append(device.getName()).append("\n");
        text.append("MAC: ").append(device.getAddress()).append("\n");
        text.append("RSSI: ").append(rssi).append("\n");
        text.append("Scan Record:").append(parseScanRecord(scanRecord));
        return text.toString();
    }

    /**
     * 解析收到的的广播数据
     *
     * @param raw 原始广播数据
     */
    private static String parseScanRecord(byte[] raw) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Each structure is a length byte, then a type byte and data. The length counts the type
        // byte, so the step below moves to the next structure. Example: 02 0A F4 gives Tx Power
        // -12, then i advances by 1.
        while (i < raw.length) {
            int len = raw[i++] & 0xFF;
            if (len == 0) break;//0 length for remainder of advertisement
            // A structure longer than the remaining bytes ends parsing.
            if (len > raw.length - i) break;
            int type = raw[i++] & 0xFF;
            switch (type) {
                case 0x0A://Tx Power
                    if (len > 1) {
                        sb.append("\n  Tx Power: ").append(raw[i]);
                    }
                    break;
                case 0xFF://Manufacturer Specific data
                    // Data is taken from two bytes past the type byte, to the structure's end
                    // (its length less the type and company ID), clamped to the array end and
                    // never below zero.
                    int dataLen = Math.max(0, Math.min(len - 3, raw.length - (i + 2)));
                    sb.append("\n  Advertisement Data: ")
                            .append(HexAsciiHelper.bytesToHex(raw, i + 2, dataLen));
                    String ascii = HexAsciiHelper.bytesToAsciiMaybe(raw, i + 2, dataLen);
                    if (ascii != null) {
                        sb.append(" (\"").append(ascii).append("\")");
                    }
                    break;
                default:
                    break;

            }
            i += len - 1;
        }
        return sb.toString();
    }

}
