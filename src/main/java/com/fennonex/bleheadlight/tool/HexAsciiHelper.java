/*
 * Converts byte arrays to text in three forms: space-separated upper-case hex, printable ASCII, or
 * comma-separated numbers read from such ASCII. The whole-array overloads pass offset 0 and the
 * array length to the ranged ones, and the number parsers build on the ASCII conversion.
 */
package com.fennonex.bleheadlight.tool;

/**
 * 16进制和ASCII相关的方法
 */
public class HexAsciiHelper {

    /**
     * 可当印的ASCII的最小码
     */
    public static int PRINTABLE_ASCII_MIN = 32;

    /**
     * 可当印的ASCII的最大码
     */
    public static int PRINTABLE_ASCII_MAX = 126;//127 is DEL, not printable

    /**
     *判断一个字节ASCII码是否在当印的范围内
     */
    public static boolean isPrintableAscii(int asciiByte) {
        return (asciiByte >= PRINTABLE_ASCII_MIN)
                && (asciiByte <= PRINTABLE_ASCII_MAX);
    }

    /**
     * 字节数组转成16进制的字符串
     */
    public static String bytesToHex(byte[] data) {
        return bytesToHex(data, 0, data.length);
    }

    /**
     * 字节数组转成16进制的字符串
     * @param data   字节数
     * @param offset 字节数组偏移量
     * @param length 字节数组长度
     */
    public static String bytesToHex(byte[] data, int offset, int length) {
        // Returning early for a zero or negative length also keeps deleteCharAt from running on an
        // empty builder.
        if (length <= 0) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            byte eachByte = data[i];
            // Each byte is masked to 0–255 and written with a leading space, so {0x0A, (byte)
            // 0xFF} builds " 0A FF", and dropping the first character gives "0A FF".
            hex.append(String.format(" %02X", eachByte & 0xFF));
        }
        hex.deleteCharAt(0);
        return hex.toString();
    }

    /**
     * 尝试将字节数组转换成可当印的ASCII码
     */
    public static String bytesToAsciiMaybe(byte[] data) {
        return bytesToAsciiMaybe(data, 0, data.length);
    }

    /**
     * 尝试将字节数组（从偏移offset开始，取len长度）转换成可当印的ASCII码
     * 如果不可转换,返回null
     */
    public static String bytesToAsciiMaybe(byte[] data, int offset, int len) {
        // Zero bytes are accepted only as trailing padding, so "AB" followed by two zeros gives
        // "AB". A printable byte after a zero, or any other non-printable byte, gives null, and an
        // empty range gives "".
        StringBuilder ascii = new StringBuilder();
        boolean haveZero = false;
        for (int i = offset; i < offset + len; i++) {
            int asciiByte = 0xff & data[i];
            if (isPrintableAscii(asciiByte)) {
                if (haveZero) {
                    return null;
                }
                ascii.append((char) asciiByte);
            } else if (asciiByte == 0) {
                haveZero = true;
            } else {
                return null;
            }
        }
        return ascii.toString();
    }

    /**
     * 字节数组转成double数组
     */
    public static double[] bytestodouble(byte[] data) {
        String originalbox;
        double[] finallbox;
        String timebox[];
        originalbox=bytesToAsciiMaybe(data);
        // Expects comma-separated decimals, e.g. "1.5,2" gives {1.5, 2.0}. A field that is not a
        // number throws NumberFormatException; bytes that are not text give null.
        if (originalbox == null) {
            return null;
        }
        // split drops trailing empty fields, so "1,2," gives two values. An empty string gives one
        // empty field, which fails to parse.
        timebox=originalbox.split(",");
        finallbox=new double[timebox.length];
        for(int i=0;i<timebox.length;i++){
            finallbox[i]=Double.parseDouble(timebox[i]);
        }
        return finallbox;

    }
    /**
     * 字节数组转成float数组
     */
    public static float[] bytestofloat(byte[] data) {
        String originalbox;
        float[] finallbox;
        String timebox[];
        // Works like bytestodouble, but each field is parsed as a float.
        originalbox=bytesToAsciiMaybe(data);
        if (originalbox == null) {
            return null;
        }
        timebox=originalbox.split(",");
        finallbox=new float[timebox.length];
        for(int i=0;i<timebox.length;i++){
            finallbox[i]=Float.parseFloat(timebox[i]);
        }
        return finallbox;

    }
}
