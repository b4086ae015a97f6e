package com.caltenor.ai.mdisdk.sentry.android.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

public class ContextUtils {
    /**
     * The app's own PackageInfo, or null when it can't be had.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The long version code from API 28 on, the int one before.
     */
    @SuppressWarnings("deprecation")
    public static String getVersionCode(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Long.toString(packageInfo.getLongVersionCode());
        }
        return Integer.toString(packageInfo.versionCode);
    }
}
