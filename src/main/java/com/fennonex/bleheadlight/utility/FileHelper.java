package com.fennonex.bleheadlight.utility;

import android.content.Context;
import android.os.Environment;

import com.fennonex.bleheadlight.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app folder on external storage (bleheadlight/) and the firmware zip copied into it from assets.
 */
public class FileHelper {

    // The firmware zip's place in the app folder.
    public static File firmware(Context context) {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/bleheadlight", context.getString(R.string.file_name_assets));
    }

    // True while the folder with the bundled firmware is not there yet.
    public static boolean newStartupAvailable(Context context) {
        return !firmware(context).exists();
    }

    // Creates the folder and copies the firmware zip from assets into it.
    public static void createStartup(Context context) {
        File file = firmware(context);
        file.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(file.getName());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
    }
}
