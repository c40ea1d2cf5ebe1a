/*
 * Collects files with a given ending, from a folder and every subfolder, whose name carries a
 * version newer than the one stored for the current group. The group id comes from the
 * "bleheadlight" shared preferences and its version rows come from the content provider. Each
 * nested folder runs the same query again.
 */
package com.fennonex.bleheadlight.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件遍历
 */

public class DirTraversal {

    /**
     * 遍历获取文件夹下版本高于当前分组版本的文件
     *
     * @param dirPath 文件夹路径
     * @param typeContains 文件名后缀
     * @param context 上下文
     * @return 符合条件的文件列表，文件夹不存在时返回null
     */
    public static List<File> getAllFiles(String dirPath, String typeContains,Context context) {

        SharedPreferences sp = context.getSharedPreferences("bleheadlight",Context.MODE_PRIVATE);
        String currentgroup = sp.getString("groupid","");
        String currentversion = null;
        String currentversion2=null;
        Cursor cursor=null;
        try {
            //查询行
            cursor = context.getContentResolver().query(DBConstant.BLEClients.center_url, null, "groupid=?", new String[]{currentgroup}, null);
            // With two or more matching rows only the first two versions are read. With exactly
            // one row only currentversion is set. With none, both stay null and no file is added
            // later.
            if(cursor != null && cursor.getCount() > 1){
                cursor.moveToNext();
                currentversion = cursor.getString(cursor.getColumnIndex("version"));
                cursor.moveToNext();
                currentversion2 = cursor.getString(cursor.getColumnIndex("version"));
            }else if(cursor != null && cursor.getCount() == 1){
                if (cursor.moveToNext()){
                    currentversion = cursor.getString(cursor.getColumnIndex("version"));
                }
            }

        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        File file = new File(dirPath);
        if (!file.exists()) {
            return null;
        }

        File[] files = file.listFiles();
        if (files == null) {
            return null;
        }

        List<File> fils = new ArrayList<>();

        for (File appFile : files) {
            if (appFile.isFile() && appFile.getName().endsWith(typeContains)) {
                // For a name such as "light_V102.bin" this takes "V102", the text between the last
                // underscore and the last dot. The next step skips the "V" and gets "102".
                String versionall = appFile.getName().substring(appFile.getName().lastIndexOf("_")+1,appFile.getName().lastIndexOf("."));
                if (!TextUtils.isEmpty(versionall) && versionall.contains("V")){
                    String versionData = appFile.getName().substring(appFile.getName().lastIndexOf("_")+2,appFile.getName().lastIndexOf("."));
                    // When two group versions exist the file must be newer than both, and when
                    // only the first exists it must be newer than that one. If the first is
                    // missing the file is never added.
                    if (!TextUtils.isEmpty(versionData) && !TextUtils.isEmpty(currentversion) && !TextUtils.isEmpty(currentversion2)){
                        // Compared as version numbers, so "102" > "101" and "100" > "99".
                        if (Utils.compareVersion(versionData, currentversion)>0 && Utils.compareVersion(versionData, currentversion2)>0){
                            if (!fils.contains(appFile)){
                                try {
                                    fils.add(appFile);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }else if (!TextUtils.isEmpty(versionData) && !TextUtils.isEmpty(currentversion)){
                        if (Utils.compareVersion(versionData, currentversion)>0){
                            if (!fils.contains(appFile)){
                                try {
                                    fils.add(appFile);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            } else if (appFile.isDirectory()) {
                // Subfolder results are merged in, and a null from a subfolder that cannot be
                // listed is skipped.
                List<File> subfils = getAllFiles(appFile.getAbsolutePath(), typeContains,context);
                if (subfils != null) {
                    fils.addAll(subfils);
                }
            }
        }
        return fils;
    }
}
