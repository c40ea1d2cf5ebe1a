package com.fennonex.bleheadlight.utils;

import com.fennonex.bleheadlight.tool.BluetoothHelper;

import java.util.UUID;

public class UUIDHelper {
    /**
     * A 16-bit short form such as "2902" expands to the Bluetooth base UUID; a full form is parsed as is.
     */
    public static UUID uuidFromString(String uuid) {
        if (uuid.length() == 4)
            return BluetoothHelper.sixteenBitUuid(Long.parseLong(uuid, 16));
        return UUID.fromString(uuid);
    }
}
