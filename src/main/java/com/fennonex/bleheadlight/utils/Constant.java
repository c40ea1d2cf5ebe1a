package com.fennonex.bleheadlight.utils;

public class Constant {
    // True while a dialog is up, so a second one is not opened.
    public static boolean alertwindow = false;
    // Addresses of the two lamps being paired.
    public static String vehicle_one_address;
    public static String vehicle_tow_address;
    // Set when a lamp reports flash on; the blink task clears it.
    public static boolean flash_light = false;
}
