/*
 * Collects device, operating system and app details into a Contexts object for error events.
 * buildContext fills a Device from Build constants, the sticky battery broadcast, ActivityManager
 * memory info, StatFs figures for app-specific storage, display metrics, boot time, timezone and
 * an identifier. It then adds an OperatingSystem and an App. Many probes are wrapped so that a
 * failure leaves that field null instead of aborting the whole context. getBlockSize picks the
 * long or int StatFs API by platform level for every storage sum.
 */
package com.caltenor.ai.mdisdk.sentry;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.caltenor.ai.mdisdk.sentry.android.core.ContextUtils;
import com.caltenor.ai.mdisdk.sentry.android.core.Installation;
import com.caltenor.ai.mdisdk.sentry.core.DateUtils;
import com.caltenor.ai.mdisdk.sentry.core.protocol.App;
import com.caltenor.ai.mdisdk.sentry.core.protocol.Contexts;
import com.caltenor.ai.mdisdk.sentry.core.protocol.Device;
import com.caltenor.ai.mdisdk.sentry.core.protocol.OperatingSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SentryContextBuilder {
    private final Context context;

    /**
     * Captured once when the class is initialised, so every instance and every buildContext call
     * reports the same start time, which may be null.
     */
    private static final @Nullable
    Date appStartTime = DateUtils.getCurrentDateTimeOrNull();

    public SentryContextBuilder(Context context) {
        this.context = context;
    }

    /**
     * Builds new objects on every call and does blocking work: a broadcast query, filesystem
     * statistics and a read of /proc/version.
     */
    public Contexts buildContext() {
        final Contexts contexts = new Contexts();

        final Device device = new Device();
        String deviceName = null;
        // Settings.Global exists from API 17; on older devices the name stays null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        device.setName(deviceName);
        device.setManufacturer(android.os.Build.MANUFACTURER);
        device.setBrand(android.os.Build.BRAND);
        String family = null;
        try {
            // Keeps the first space-separated word of the model, so "Pixel 7 Pro" gives the family
            // "Pixel".
            family = android.os.Build.MODEL.split(" ", -1)[0];
        } catch (Exception e) {
            // ignore
        }
        device.setFamily(family);
        device.setModel(android.os.Build.MODEL);
        device.setModelId(android.os.Build.ID);
        // From API 21 the supported ABI list is used, with its first entry as the primary
        // architecture; older devices report the two legacy ABI fields.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final String[] abis = android.os.Build.SUPPORTED_ABIS;
            device.setArch(abis[0]);
            device.setArchs(abis);
        } else {
            // noinspection deprecation
            final String[] abis = new String[] {Build.CPU_ABI, Build.CPU_ABI2};
            device.setArch(abis[0]);
            device.setArchs(abis);
        }

        // Passing a null receiver registers nothing and only returns the last sticky battery
        // broadcast, or null if there is none, in which case all battery fields stay unset.
        Intent batteryIntent =
                context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            Float batteryLevel = null;
            try {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // A missing extra reads as -1, and then no level is reported.
                if (level != -1 && scale != -1) {
                    // The float cast avoids integer division: level 45 with scale 50 gives 0.9 ×
                    // 100 = 90.0, where 45 / 50 in ints would be 0.
                    batteryLevel = (level / (float) scale) * 100.0f;
                }
            } catch (Exception e) {
                // ignore
            }
            device.setBatteryLevel(batteryLevel);

            Boolean isCharging = null;
            try {
                int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Only AC or USB count as charging; any other plug value, including -1 when the
                // extra is absent, yields false rather than null.
                isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
            } catch (Exception e) {
                // ignore
            }
            device.setCharging(isCharging);

            Float batteryTemp = null;
            try {
                int temp = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                if (temp != -1) {
                    // The extra is in tenths of a degree, so 312 becomes 31.2.
                    batteryTemp = temp / 10f;
                }
            } catch (Exception e) {
                // ignore
            }
            device.setBatteryTemperature(batteryTemp);
        }

        // Memory
        ActivityManager.MemoryInfo memInfo = null;
        try {
            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            memInfo = new ActivityManager.MemoryInfo();
            // A missing ActivityManager or a thrown exception resets memInfo to null, which skips
            // every memory field below.
            if (actManager != null) {
                actManager.getMemoryInfo(memInfo);
            } else {
                memInfo = null;
            }
        } catch (Exception e) {
            memInfo = null;
        }
        if (memInfo != null) {
            Long totalMem = null;
            // MemoryInfo.totalMem exists from API 16; earlier devices fall back to the runtime's
            // total heap figure.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                totalMem = memInfo.totalMem;
            } else {
                totalMem = Runtime.getRuntime().totalMemory();
            }
            device.setMemorySize(totalMem);
            device.setFreeMemory(memInfo.availMem);
            device.setLowMemory(memInfo.lowMemory);
        }
        // Device storage
        File dataDir = context.getExternalFilesDir(null);
        // Storage figures come from the app-specific external files directory; when that is
        // unavailable, no internal storage size or free space is set.
        if (dataDir != null) {
            StatFs statsIntData = new StatFs(dataDir.getPath());

            Long storageSize = null;
            try {
                long blockSize = getBlockSize(statsIntData);
                long blockCount;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockCount = statsIntData.getBlockCountLong();
                } else {
                    blockCount = statsIntData.getBlockCount();
                }
                // Total bytes are block count times block size in long arithmetic, e.g. 1,000,000
                // blocks × 4096 bytes = 4,096,000,000.
                storageSize = blockCount * blockSize;
            } catch (Exception e) {
                // ignore
            }
            device.setStorageSize(storageSize);

            Long freeStorage = null;
            try {
                long blockSize = getBlockSize(statsIntData);
                long blocksAvailable;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blocksAvailable = statsIntData.getAvailableBlocksLong();
                } else {
                    blocksAvailable = statsIntData.getAvailableBlocks();
                }
                // Counts only blocks available to the app, e.g. 250,000 × 4096 = 1,024,000,000
                // bytes.
                freeStorage = blocksAvailable * blockSize;
            } catch (Exception e) {
                // ignore
            }
            device.setFreeStorage(freeStorage);
        }

        // Device external storage
        StatFs statsExtData = null;
        String state = Environment.getExternalStorageState();
        // Counts as mounted only for a mounted (read-write or read-only) volume that is not
        // emulated.
        boolean isExternalMounted = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                && !Environment.isExternalStorageEmulated();
        // The search for a secondary volume runs only when the check above is false; otherwise
        // statsExtData stays null and no external figures are set.
        if (!isExternalMounted) {
            File[] externalDirs = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // From API 19 there is one entry per storage volume, and entries can be null,
                // hence the null check in the loop.
                externalDirs = context.getExternalFilesDirs(null);
            } else {
                File externalFilesDir = context.getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    externalDirs = new File[]{externalFilesDir};
                }
            }
            if (externalDirs != null) {
                String dataDirPath = dataDir != null ? dataDir.getAbsolutePath() : null;

                // pick the first directory that is not inside dataDir, the primary volume's files
                // directory
                for (File f : externalDirs) {
                    if (f != null) {
                        // With a known data directory, any entry whose path contains it is skipped
                        // as the primary volume; without one, the first non-null entry is taken.
                        if (dataDirPath != null && !dataDirPath.isEmpty()) {
                            if (!f.getAbsolutePath().contains(dataDirPath)) {
                                statsExtData = new StatFs(f.getPath());
                                break;
                            }
                        } else {
                            statsExtData = new StatFs(f.getPath());
                            break;
                        }
                    }
                }
            }
        }
        // Same block arithmetic as above, applied to the chosen secondary volume.
        if (statsExtData != null) {
            Long extTotalSpace = null;
            try {
                long blockSize = getBlockSize(statsExtData);
                long blockCount;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockCount = statsExtData.getBlockCountLong();
                } else {
                    blockCount = statsExtData.getBlockCount();
                }
                extTotalSpace = blockCount * blockSize;
            } catch (Exception e) {
                // ignore
            }
            device.setExternalStorageSize(extTotalSpace);

            Long extFreeSpace = null;
            try {
                long blockSize = getBlockSize(statsExtData);
                long blocksAvailable;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blocksAvailable = statsExtData.getAvailableBlocksLong();
                } else {
                    blocksAvailable = statsExtData.getAvailableBlocks();
                }
                extFreeSpace = blocksAvailable * blockSize;
            } catch (Exception e) {
                // ignore
            }
            device.setExternalFreeStorage(extFreeSpace);
        }

        DisplayMetrics displayMetrics = null;
        try {
            displayMetrics = context.getResources().getDisplayMetrics();
        } catch (Exception e) {
            // ignore
        }
        if (displayMetrics != null) {
            // The resolution string puts the longer side first regardless of orientation, so a
            // 1080 × 2400 portrait screen gives "2400x1080", while the separate width and height
            // keep the current orientation's values.
            int width = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            int height = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            device.setScreenResolution(width + "x" + height);
            device.setScreenWidthPixels(displayMetrics.widthPixels);
            device.setScreenHeightPixels(displayMetrics.heightPixels);
            device.setScreenDensity(displayMetrics.density);
            device.setScreenDpi(displayMetrics.densityDpi);
        }

        Date bootTime = null;
        try {
            // Boot time is wall clock minus time since boot, e.g. 1,000,000 ms − 400,000 ms =
            // 600,000 ms; if DateUtils rejects the value with IllegalArgumentException, the boot
            // time stays null.
            bootTime = DateUtils.getDateTime(new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime()));
        } catch (IllegalArgumentException e) {
            // don't send a boot timestamp
        }
        device.setBootTime(bootTime);

        // device timezone
        TimeZone tz = null;
        // From API 24 the calendar is created for the first configured locale when the list is
        // non-empty; otherwise a default calendar supplies the timezone.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
            LocaleList list = context.getResources().getConfiguration().getLocales();
            if (!list.isEmpty()) {
                tz = Calendar.getInstance( list.get(0) ).getTimeZone();
            } else {
                tz = Calendar.getInstance().getTimeZone();
            }
        } else {
            tz = Calendar.getInstance().getTimeZone();
        }
        device.setTimezone(tz);

        // if device Id can't be retrieved from the system, we use the generated installation Id
        if (device.getId() == null) {
            String deviceId =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // ANDROID_ID is replaced by the installation id when it is null, empty or equal,
            // ignoring case, to one specific value; if Installation.id throws a RuntimeException,
            // the id ends up null.
            if (deviceId == null || deviceId.isEmpty() ||
                    deviceId.toLowerCase(Locale.ROOT).contentEquals("9774d56d682e549c")) {
                try {
                    deviceId = Installation.id(context);
                } catch (RuntimeException e) {
                    deviceId = null;
                }
            }

            device.setId(deviceId);
        }

        // Locale.toString gives forms such as "en_US".
        if (device.getLanguage() == null)
            device.setLanguage(Locale.getDefault().toString());

        contexts.setDevice(device);

        final OperatingSystem os = new OperatingSystem();
        os.setName("Android");
        os.setVersion(android.os.Build.VERSION.RELEASE);
        os.setBuild(android.os.Build.DISPLAY);

        // The os.version property is the fallback kernel string whenever /proc/version cannot be
        // read.
        String kernelVersion = System.getProperty("os.version");

        final File file = new File("/proc/version");
        if (file.canRead()) {
            // Try-with-resources needs API 19, so older devices keep the property value; an empty
            // file makes readLine return null and clears the version.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    kernelVersion = br.readLine();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        os.setKernelVersion(kernelVersion);

        contexts.setOperatingSystem(os);

        final App app = new App();
        String appName = null;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A non-zero label resource is resolved through the context; otherwise the
            // non-localized label is used, and failing that the PackageManager label; any
            // exception leaves the name null.
            appName =
                    stringId == 0
                            ? applicationInfo.nonLocalizedLabel != null
                            ? applicationInfo.nonLocalizedLabel.toString()
                            : context.getPackageManager().getApplicationLabel(applicationInfo).toString()
                            : context.getString(stringId);
        } catch (Exception e) {
            // ignore
        }
        app.setAppName(appName);
        app.setAppStartTime(appStartTime);
        PackageInfo packageInfo = ContextUtils.getPackageInfo(context);

        // Without package info, the identifier, version and build stay unset.
        if (packageInfo != null) {
            app.setAppIdentifier(packageInfo.packageName);
            app.setAppVersion(packageInfo.versionName);
            app.setAppBuild(ContextUtils.getVersionCode(packageInfo));
        }

        contexts.setApp(app);
        return contexts;
    }

    /**
     * From API 18 the long variant is used; older devices widen the int block size, which keeps
     * the multiplications above in long arithmetic.
     */
    public final long getBlockSize(@NotNull StatFs statFs) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockSizeLong() : statFs.getBlockSize();
    }
}
