/*
 * Formats readings from a caller-chosen sensor type as three comma-separated values with four
 * decimals, in array order; the fixed constructor argument goes to SensorValueTracker unchanged.
 */
package com.caltenor.ai.mdisdk.sensors;

import app.telemetry.device.sensor.SensorValueTracker;

import android.content.Context;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.util.Locale;

public class MotionTracker extends SensorValueTracker {
    public MotionTracker(Context context, SentryReporter reporter, int sensorType) {
        super(context, reporter, sensorType, 200);
    }

    @Override
    public String formatSample(float[] samples) {
        // Needs at least three values; for example {1.5, -0.25, 9.81} gives
        // "1.5000,-0.2500,9.8100".
        StringBuilder sb = new StringBuilder();

        sb.append(String.format(Locale.US, "%.4f", samples[0])).append(",");
        sb.append(String.format(Locale.US, "%.4f", samples[1])).append(",");
        sb.append(String.format(Locale.US, "%.4f", samples[2]));
        return sb.toString();
    }
}
