/*
 * Gives the app a lasting random id, kept in a static cache and in a file named mdi.txt under an
 * MDI folder. Below API 29 the folder sits on shared external storage; from API 29 on it sits in
 * the app's own external files directory. The file is read first. When that yields nothing, a new
 * UUID is made, written to the file if permission allows, and cached either way. Once the cache is
 * set, later calls return it without touching storage.
 */
package com.caltenor.ai.mdisdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class UUIDStorage {
    /**
     * Process-wide cache; null or empty means it is not loaded yet.
     */
    public static String uuid = null;

    public static String uuid(Context context) {
        if (uuid != null && uuid.length() > 0) {
            return uuid;
        }
        String externalPath = null;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            externalPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MDI";
        } else {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                // External storage is unavailable: the id is kept in memory only.
                uuid = randomUUID();
                return uuid;
            }
            externalPath = externalFilesDir.getAbsolutePath()+"/MDI";
        }
        String fileName = "/mdi.txt";
        String curLine = "";
        // The same path is used for reading here and for writing below, ending in .../MDI/mdi.txt.
        File input = new File(externalPath+fileName);
        try {
            // Below API 29 the file is read only when write permission is granted; the
            // app-specific directory needs none. A missing file throws, and that is caught, leaving
            // curLine empty.
            boolean permissionEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (permissionEnabled){
                InputStream inputStream = new FileInputStream(input);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                StringBuilder sb = new StringBuilder();
                String str;
                while ((str = reader.readLine()) != null) {
                    // Lines are joined as read, so the id reads back as it was written.
                    sb.append(str);
                }
                inputStream.close();
                curLine = sb.toString();
            }
        } catch (Exception e) { e.printStackTrace(); } catch (Throwable ignored) {
        }
        // Empty covers a missing, empty or unreadable file, and a read skipped for lack of
        // permission.
        if (curLine.length() > 0) {
            uuid = curLine;
        } else {
            String newUUID = randomUUID();
            final File directory = new File(externalPath);
            boolean permissionEnabled = true;

            // Below M there is no runtime permission check, and permission is treated as granted,
            // as it is from API 29 on, where the app-specific directory needs none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    permissionEnabled = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                } catch (Exception e) {
                    e.printStackTrace();
                    permissionEnabled = false;
                } catch (Throwable ignored) {
                    permissionEnabled = false;
                }
            }
            if (permissionEnabled){
                try {
                    // mkdirs returns false both when the folder exists and when it cannot be made;
                    // either way only a log line follows, and writing is still tried.
                    if (!directory.mkdirs()) {
                        Log.i("UUIDStorage", "This path is already exist: " + directory.getAbsolutePath());
                    }
                    File idFile = new File(externalPath + fileName);
                    if (!idFile.createNewFile())
                        Log.i("UUIDStorage","This file is already exist: " + idFile.getAbsolutePath());
                    // Opening the stream truncates the file, so the new id replaces any earlier
                    // content.
                    FileOutputStream os = new FileOutputStream(idFile);
                    // A UUID is plain ASCII, so these bytes read back unchanged through the UTF-8
                    // reader above.
                    os.write(newUUID.getBytes());
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable ignored) {
                }
            }
            // Kept even if writing failed, so the id then lasts only for this process and the next
            // process makes a new one.
            uuid = newUUID;
        }
        return uuid;
    }

    /**
     * A random (version 4) UUID in its 36-character text form.
     */
    public static String randomUUID() {
        return UUID.randomUUID().toString();
    }
}
