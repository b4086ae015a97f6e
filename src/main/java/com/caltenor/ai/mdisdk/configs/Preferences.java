/*
 * Saves and reads a device token in the "mdisdk" preferences file, which ConfigManager also uses
 * under other keys; reading an unset token gives an empty string.
 */
package com.caltenor.ai.mdisdk.configs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class Preferences {
    public static void setDeviceToken(@NonNull Context context, @NonNull String deviceToken) {
        SharedPreferences prefs = context.getSharedPreferences("mdisdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceToken", deviceToken);
        // commit writes to storage before returning.
        editor.commit();
    }

    public static String getDeviceToken(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mdisdk", Context.MODE_PRIVATE);
        return prefs.getString("deviceToken", "");
    }
}
