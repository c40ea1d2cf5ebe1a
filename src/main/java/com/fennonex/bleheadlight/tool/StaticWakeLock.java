/*
 * Keeps one shared instance holding at most one wake lock, which keeps the screen fully on and
 * wakes the device. lockOn creates and acquires a lock only while none is held. lockOff releases
 * it and clears the field so the next lockOn takes a fresh one, and errors from release are
 * ignored.
 */
package com.fennonex.bleheadlight.tool;

import android.content.Context;
import android.os.PowerManager;

public class StaticWakeLock {
    public PowerManager.WakeLock wl = null;
    public static StaticWakeLock wakeLock;
    public static StaticWakeLock Instance(){
        if(wakeLock == null)
            wakeLock =new StaticWakeLock();
        return wakeLock;
    }
    public void lockOn(Context context){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(wl == null){
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"MATH_ALARM");
            wl.acquire();
        }
    }
    public void lockOff(Context context) {
        try {
            if (wl != null) {
                wl.release();
                wl = null;
            }
        } catch (Exception e) { }
    }
}
