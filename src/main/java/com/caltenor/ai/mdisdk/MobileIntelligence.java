/*
 * Keeps the SDK's whole state in static fields that init fills: the application context, the
 * options, the reporter and one instance of each collector. submitData, silentAuth and
 * ActivityCallbacks read those fields, so init must run first; before it they are null. The config
 * is fetched as a Future and passed to the reporter without waiting for it. updateOptions swaps
 * the static options and passes them to EventHelper as well.
 */
package com.caltenor.ai.mdisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.os.Bundle;

import com.caltenor.ai.mdisdk.configs.ConfigManager;
import com.caltenor.ai.mdisdk.configs.Configs;
import com.caltenor.ai.mdisdk.sensors.AirPressureTracker;
import com.caltenor.ai.mdisdk.sensors.MotionTracker;
import com.caltenor.ai.mdisdk.sensors.OrientationTracker;
import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * The SDK's surface for an app: init once, then submitData whenever the collected signals should
 * go to the API, updateOptions when the session changes, and silentAuth for a carrier check.
 */
public class MobileIntelligence {
    public static Options options;
    public static Context context;
    public static SentryReporter reporter;
    public static FocusChangeTracker focusChangeTracker;
    public static MotionTracker accelerometer;
    public static OrientationTracker gyroscope;
    public static AirPressureTracker pressure;
    public static DeviceFields deviceFields;

    /**
     * Results go to onSuccess or to onError.
     */
    public interface Callback<T> {
        void onSuccess(T response);

        void onError(Exception exception);
    }

    /**
     * Has no fields; a non-null instance passed to onSuccess is the whole success signal.
     */
    public static class SubmitResponse {
    }

    public static class SilentAuthResponse {
    }

    /**
     * Loads the config, starts every collector, sends the pixel and follows the app's activities.
     */
    public static void init(Context context, Options options) {
        // Uses the application context so the static field never keeps an Activity alive.
        final Context appContext = context.getApplicationContext();
        MobileIntelligence.context = appContext;
        MobileIntelligence.options = options;
        // Returns at once with a Future, so init does not block on reading or downloading the
        // config.
        Future<Configs> configs = new ConfigManager().fetchOrReadConfig(appContext, options.clientID, options.environment);
        // Created before the collectors because each one is handed this reporter.
        reporter = new SentryReporter(appContext, options, configs);
        EventHelper.init(appContext, options, reporter);
        KeyboardDetection.init(reporter, appContext);
        focusChangeTracker = new FocusChangeTracker(appContext, reporter);
        accelerometer = new MotionTracker(appContext, reporter, Sensor.TYPE_ACCELEROMETER);
        gyroscope = new OrientationTracker(appContext, reporter);
        pressure = new AirPressureTracker(appContext, reporter);
        // The DeviceFields constructor starts its own background work for the advertising id and
        // location.
        deviceFields = new DeviceFields(appContext, reporter);
        // The pixel is a network request, which Android does not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventHelper.requestPixel();
            }
        }).start();

        // Without an Application, FocusChangeTracker has already reported it.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new ActivityCallbacks());
        }
    }

    /**
     * Gathers the collected signals off the main thread and posts them with the callback.
     */
    public static void submitData(final Callback<SubmitResponse> callback) {
        // Each call gathers a fresh snapshot on its own new thread, so the caller's thread never
        // waits.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KeyboardDetection keyboard = KeyboardDetection.getInstance();
                // LinkedHashMap keeps the keys in the order they are put below.
                Map<String, String> payload = new LinkedHashMap<>();
                Utils.put("keyboard", keyboard.getKeyboardEvents(), payload);
                Utils.put("fieldFocus", keyboard.getFocusData(), payload);
                Utils.put("autofill", keyboard.getAutofillInfo(reporter), payload);
                Utils.put("clipboard", keyboard.getFormattedClipString(), payload);
                Utils.put("touch", TouchDetection.getInstance().getTouchEvents(), payload);
                Utils.put("appFocus", focusChangeTracker.getData(), payload);
                Utils.put("multiWindow", focusChangeTracker.getMultiWindowData(), payload);
                Utils.put("accelerometer", accelerometer.getFormattedString(), payload);
                Utils.put("gyroscope", gyroscope.getFormattedString(), payload);
                Utils.put("pressure", pressure.getFormattedString(), payload);
                // The JSONObject copies the map as it is at this moment, so an advertising id or
                // location that arrives later only appears in a later submit.
                Utils.put("deviceFields", new JSONObject(deviceFields.values), payload);
                // UUIDStorage keeps this id across processes, so it stays the same from one submit
                // to the next.
                Utils.put("deviceId", UUIDStorage.uuid(context), payload);
                // An exception from the app's own callback is only logged, not reported, and it
                // ends this worker thread quietly.
                try {
                    EventHelper.post(payload, callback);
                } catch (ClientCallbackException e) {
                    Logger.error("error in the submit callback", e);
                }
            }
        }).start();
    }

    /**
     * The next submit and pixel carry the new options.
     */
    public static void updateOptions(Options options) {
        MobileIntelligence.options = options;
        EventHelper.getInstance().updateOptions(options);
    }

    /**
     * Relies on the static context that init stored.
     */
    public static void silentAuth(String url, Callback<SilentAuthResponse> callback) {
        SilentAuth.start(context, url, callback, reporter);
    }

    /**
     * Tracks the fields and touches of each resumed activity and forgets a destroyed one's fields.
     */
    public static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Reattached on every resume, so fields created since the last resume are also picked up.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            try {
                KeyboardDetection.getInstance().attachListenersToEditViews(activity);
                TouchDetection.getInstance().touch(activity.getWindow().getDecorView(), reporter);
            } catch (Exception e) {
                // Reported, so a collector failure does not break the app's lifecycle.
                reporter.report(e);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Not guarded by try, unlike the resume path.
            KeyboardDetection.getInstance().cleanupListeners(activity);
        }

        /**
         * This callback and the remaining ones do nothing; the interface requires them.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
    }
}
