/*
 * Subclasses record up to a fixed number of readings from one sensor type. Each reading is
 * formatted by formatSample and prefixed with the milliseconds since the previous reading. The
 * constructor registers the listener only when the device has that sensor. Once the buffer is
 * full, the next event unregisters it. getFormattedString joins the start value and the recorded
 * samples with "|".
 */
package app.telemetry.device.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.caltenor.ai.mdisdk.Logger;
import com.caltenor.ai.mdisdk.Utils;
import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.util.Arrays;
import java.util.Locale;

public abstract class SensorValueTracker implements SensorEventListener {

  public int count = 0;
  public long firstTimestamp = 0;
  public long lastTimestamp = 0;
  public final int bufferSize;
  public final SentryReporter reporter;
  public String[] samples;
  public SensorManager sensorManager;

  public SensorValueTracker(Context context, SentryReporter reporter, int sensorType, int maxSamples) {
    bufferSize = maxSamples;
    this.reporter = reporter;
    samples = new String[maxSamples];

    // obtain sensor manager
    sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    Sensor sensor = sensorManager.getDefaultSensor(sensorType);

    // Without the sensor no listener is registered, so count stays 0 and no samples are recorded.
    if (sensor == null) {
      Logger.debug("SensorValueTracker: sensor with type " + sensorType + " does not exist");
      return;
    }

    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
  }

  public void stop() {
    sensorManager.unregisterListener(this);
  }

  public abstract String formatSample(float[] values);

  @Override
  public void onSensorChanged(SensorEvent event) {
    try {
      long deltaMillis;

      if (count == bufferSize) {
        // buffer full: ignore this sample
        stop();
        return;
      }

      // firstTimestamp is kept in milliseconds, while lastTimestamp holds raw event nanoseconds,
      // so the first sample always gets a delta of 0.
      if (firstTimestamp == 0) {
        firstTimestamp = event.timestamp / 1000 / 1000;
        lastTimestamp = event.timestamp;
      }

      // Example: events at 5,000,000 ns and 25,000,000 ns give deltas of 0 and 20.
      deltaMillis = (event.timestamp - lastTimestamp) / 1000 / 1000;
      samples[count] = String.format(Locale.US, "%d,%s", deltaMillis, formatSample(event.values));
      lastTimestamp = event.timestamp;
      count++;
    } catch (Exception e) {
      reporter.report(e);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {} // ignored

  public String getFormattedString() {
    return firstTimestamp + "|" + Utils.joinString("|", Arrays.asList(samples).subList(0, count));
  }
}
