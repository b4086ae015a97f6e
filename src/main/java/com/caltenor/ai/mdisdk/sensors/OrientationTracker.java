/*
 * Tracks the gyroscope and formats each reading as a comma-separated line for SensorValueTracker,
 * with four decimals and a dot as the decimal separator.
 */
package com.caltenor.ai.mdisdk.sensors;

import app.telemetry.device.sensor.SensorValueTracker;

import android.content.Context;
import android.hardware.Sensor;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.util.Locale;

public class OrientationTracker extends SensorValueTracker {
    public OrientationTracker(Context context, SentryReporter reporter) {
        super(context, reporter, Sensor.TYPE_GYROSCOPE, 200);
    }

    @Override
    public String formatSample(float[] samples) {
        // For example {0.1, 0.2, 0.3} gives "false,0.3000,0.1000,0.2000"; the array needs at least
        // three values.
        StringBuilder sb = new StringBuilder();
        // payload starts with a fixed "false" flag, followed by the values in z, x, y order
        sb.append("false").append(",");
        sb.append(String.format(Locale.US, "%.4f", samples[2])).append(",");
        sb.append(String.format(Locale.US, "%.4f", samples[0])).append(",");
        sb.append(String.format(Locale.US, "%.4f", samples[1]));
        return sb.toString();
    }
}
