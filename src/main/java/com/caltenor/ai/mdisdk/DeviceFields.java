/*
 * Starts the background gathering of device values as soon as it is constructed. The advertising
 * id task runs on a new thread, and if either location permission is granted, a
 * last-known-location request is issued whose completion listener receives this object. Both tasks
 * get this instance, so results can land in the shared values map or in lastLocation. runTask
 * sends any failure thrown while a task runs to the reporter, so construction itself does not
 * throw from the task bodies.
 */
package com.caltenor.ai.mdisdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.location.LocationServices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.telemetry.device.AdvertisingIdTask;
import app.telemetry.device.LocationCompleteListener;

/**
 * Device values that are gathered in the background once the SDK starts: the advertising id and,
 * when the app holds a location permission, the last known location.
 */
public class DeviceFields {
    public final Context context;
    public final SentryReporter reporter;
    public Location lastLocation;
    /**
     * Filled from background threads and copied by MobileIntelligence.submitData on its own
     * thread, hence a concurrent map; a ConcurrentHashMap accepts no null key or value.
     */
    public final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * Lets a task throw checked exceptions, which runTask then catches and reports.
     */
    public interface ThrowingTask {
        void run() throws Exception;
    }

    public DeviceFields(Context context, SentryReporter reporter) {
        this.context = context;
        this.reporter = reporter;
        final AdvertisingIdTask advertisingIdTask = new AdvertisingIdTask(this);
        // A separate thread because getAdvertisingId must not run on the main thread, and this
        // constructor is reached from init on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runTask(advertisingIdTask);
            }
        }).start();
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Only issuing the request is guarded by runTask; the location result arrives later in
            // LocationCompleteListener, outside this try block.
            runTask(new ThrowingTask() {
                @Override
                public void run() {
                    LocationServices.getFusedLocationProviderClient(DeviceFields.this.context)
                            .getLastLocation()
                            .addOnCompleteListener(new LocationCompleteListener(DeviceFields.this));
                }
            });
        }
    }

    /**
     * What the task throws goes to the reporter.
     */
    public void runTask(ThrowingTask task) {
        // Catches Throwable, Errors included, so a failing task never escapes to the thread that
        // called it.
        try {
            task.run();
        } catch (Throwable t) {
            reporter.report(t);
        }
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Static and given the instance explicitly, so task classes holding a DeviceFields can write
     * into its map through Utils.putObject.
     */
    public static void putValue(DeviceFields deviceFields, String key, Object value) {
        Utils.putObject(key, value, deviceFields.values);
    }

    /**
     * The advertising id, or "" when none can be had. Must run off the main thread. Failures other
     * than Google Play services being absent are reported.
     */
    public static String getAdvertisingId(Context context, SentryReporter reporter) {
        try {
            String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            // Callers always get a non-null string; a null id collapses to "" like every failure
            // case.
            return id == null ? "" : id;
        } catch (GooglePlayServicesNotAvailableException e) {
            // Play services being absent is an expected device state, so it yields "" without a
            // report.
            return "";
        } catch (Throwable t) {
            reporter.report(t);
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        // Settings.Secure.getString may return null when no value is set.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
