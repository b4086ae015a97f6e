/*
 * Records when the app as a whole enters or leaves the foreground, and when activities are stopped
 * in multi-window mode. It does this by counting started activities through lifecycle callbacks
 * registered on the Application. The count going from 0 to 1 logs "<ms>|true", and going from 1 to
 * 0 logs "<ms>|false". Neither is logged when the stop was a configuration change such as a
 * rotation, or when the screen is off or locked. getData and getMultiWindowData join the recorded
 * lists for submission.
 */
package com.caltenor.ai.mdisdk;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Component for tracking activity focus change.
 */
@SuppressWarnings("WeakerAccess")
public class FocusChangeTracker {
    public final List<String> focusEvents = new ArrayList<>();
    public final List<String> multiWindowEvents = new ArrayList<>();

    /**
     * Kept in step by start and stop callbacks. Example: activity A starts (0→1, logs true). On
     * rotation, A stops with isChangingConfigurations true, so the flag becomes true and the count
     * drops to 0 with no log. The new A then starts (count 1) and, because the flag is still true,
     * logs nothing either.
     */
    public int startedActivityCount = 0;
    /// Represents that the UI is transitioning to a new configuration.
    public boolean changingConfigurations = false;

    public FocusChangeTracker(Context context, final @NonNull SentryReporter reporter) {
        Application application;
        // An Activity gives its Application. Otherwise the application context is used when it is
        // an Application. Any other context cannot register callbacks, so it is reported and
        // nothing is tracked.
        if (context instanceof Activity) {
            application = ((Activity) context).getApplication();
        } else if (context.getApplicationContext() instanceof Application) {
            application = ((Application) context.getApplicationContext());
        } else {
            reporter.report(new Error(String.format(Locale.US,
                    "context.getApplicationContext() is not application. %s %s",
                    context.getClass().getCanonicalName(),
                    context.getApplicationContext() == null ? null
                            : context.getApplicationContext().getClass().getCanonicalName())
            ));
            return;
        }
        // Registered once here and never unregistered.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Both system services are looked up once, when the callbacks object is created, and
            // reused for every check.
            KeyguardManager keyguardManager = (KeyguardManager)
                    context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                ++startedActivityCount;
                // The flag read here is the one left by the most recent stop.
                if (startedActivityCount == 1 && !changingConfigurations && !isDeviceLockedOrScreenOff()) {
                    focusEvents.add(System.currentTimeMillis() + "|true");
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // isInMultiWindowMode exists only from API 24 (N), so older devices record no
                // multi-window entries.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        if (activity.isInMultiWindowMode()) {
                            multiWindowEvents.add(System.currentTimeMillis() + "|true");
                        }
                    } catch (Exception exception) {
                        Logger.error(exception.getLocalizedMessage());
                    }
                }
                // Set before the decrement so that the 1→0 check below knows whether this stop is
                // part of a configuration change.
                changingConfigurations = activity.isChangingConfigurations();
                --startedActivityCount;
                if (startedActivityCount == 0 && !changingConfigurations && !isDeviceLockedOrScreenOff()) {
                    focusEvents.add(System.currentTimeMillis() + "|false");
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity,
                                                    @NonNull Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }

            /**
             * Checks lock and screen state with the API available on the running Android version.
             *
             * @return `true` if screen is locked or not interactive.
             */
            private boolean isDeviceLockedOrScreenOff() {
                boolean isLocked, isScreenOffOrNonInteractive;
                // API 23 and later use isDeviceLocked, and older versions use
                // inKeyguardRestrictedInputMode. In the same way, isInteractive is used from API
                // 20 and isScreenOn below that.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                     isLocked = keyguardManager.isDeviceLocked();
                } else {
                     isLocked = keyguardManager.inKeyguardRestrictedInputMode();
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOffOrNonInteractive = !powerManager.isScreenOn();
                } else {
                    isScreenOffOrNonInteractive = !powerManager.isInteractive();
                }

                return isLocked || isScreenOffOrNonInteractive;
            }
        });
    }

    /**
     * The same "|" also separates the time from the flag inside each entry. For example,
     * "1000|true" and "2000|false" become "1000|true|2000|false", so the values must be read in
     * pairs.
     */
    public String getData() {
        return Utils.joinString("|", this.focusEvents);
    }

    public String getMultiWindowData() {
        return Utils.joinString("|", this.multiWindowEvents);
    }
}
