package com.fennonex.bleheadlight.tool;

import android.os.Environment;

import java.io.FileWriter;

public class UtilFile {
    /**
     * Appends text to bleheadlight/log.txt on external storage. Failures are ignored; synchronized
     * because the BLE timer threads log at the same time.
     */
    public static synchronized void save(String text) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(Environment.getExternalStorageDirectory().getPath() + "/bleheadlight/log.txt", true);
            writer.write(text);
        } catch (Exception e) {
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception e) {
            }
        }
    }
}
