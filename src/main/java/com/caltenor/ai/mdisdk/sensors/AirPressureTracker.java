/*
 * Tracks the pressure sensor and renders each reading as its first value with two decimals; the
 * other constructor argument goes to SensorValueTracker unchanged.
 */
package com.caltenor.ai.mdisdk.sensors;

import app.telemetry.device.sensor.SensorValueTracker;

import android.content.Context;
import android.hardware.Sensor;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.util.Locale;

public class AirPressureTracker extends SensorValueTracker {
    public AirPressureTracker(Context context, SentryReporter reporter) {
        super(context, reporter, Sensor.TYPE_PRESSURE, 200);
    }

    @Override
    public String formatSample(float[] samples) {
        // Locale.US keeps the decimal point a dot on every device, so 1013.256 becomes "1013.26".
        return String.format(Locale.US, "%.2f", samples[0]);
    }
}
