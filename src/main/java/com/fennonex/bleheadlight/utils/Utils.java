package com.fennonex.bleheadlight.utils;

import java.util.Random;

public class Utils {

    /**
     * Nine fresh random bytes; callers read indexes 0 to 8 for frame padding.
     */
    public static byte[] getRandomninebytes() {
        byte[] bytes = new byte[9];
        new Random().nextBytes(bytes);
        return bytes;
    }

    /**
     * The lamp link's encoding: each byte XOR 0x30, into a new array.
     */
    public static byte[] Encryption(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ 0x30);
        }
        return out;
    }

    /**
     * Orders two version texts of one form, such as "1.05" and "10.05" or "99" and "105", as
     * numbers: the longer text is the newer, and texts of one length compare character by character.
     */
    public static int compareVersion(String version, String other) {
        return version.length() != other.length() ? version.length() - other.length() : version.compareTo(other);
    }

    /**
     * Two lowercase hex digits a byte, no separators; null for null or empty input.
     */
    public static String bytesToHexString(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
