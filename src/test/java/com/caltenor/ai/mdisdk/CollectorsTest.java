/*
 * Robolectric tests that build single collectors directly, without init. They cover clipboard
 * classification in KeyboardDetection, MotionTracker's sample buffer and unregistering,
 * FocusChangeTracker's foreground and multi-window records, and UUIDStorage's persisted id.
 * KeyboardDetection is a singleton and UUIDStorage caches its id in a static field, so the tests
 * clear that state first.
 */
package com.caltenor.ai.mdisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;

import com.caltenor.ai.mdisdk.sensors.MotionTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.List;

/** The rules that the collectors rest on. */
@RunWith(RobolectricTestRunner.class)
public class CollectorsTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pasteIsAMatchingInsertAndCutAClipRightAfterADeletion() {
        // The singleton keeps its lists between tests in the same process, so they are emptied
        // before use.
        KeyboardDetection keyboard = KeyboardDetection.getInstance();
        keyboard.clipboardEvents.clear();
        keyboard.trackedEditViews.clear();
        KeyboardDetection.init(null, app);
        EditText field = new EditText(app);
        // Registered under the name email, which is the name the clipboard events report.
        keyboard.track("Form", "email", field);
        // Focus decides which field a clipboard event is attributed to.
        field.requestFocus();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

        // A 6-character copy while email has focus gives the first event, cp with length 6.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "secret"));
        // Inserting exactly the clip's text counts as a paste of length 6.
        field.getText().append("secret");
        // Text that differs from the clip adds no event, which is why only three are expected.
        field.getText().append("xyz");
        // Deleting "sec" and then a clip holding those 3 characters gives mv of length 3 instead
        // of cp.
        field.getText().delete(0, 3);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "sec"));

        List<String> events = keyboard.clipboardEvents;
        assertEquals(3, events.size());
        assertTrue(events.get(0), events.get(0).matches("cp\\|\\d+\\|email\\|6"));
        assertTrue(events.get(1), events.get(1).matches("p\\|\\d+\\|email\\|6"));
        assertTrue(events.get(2), events.get(2).matches("mv\\|\\d+\\|email\\|3"));
    }

    @Test
    public void sensorKeepsAFullBufferAndThenStopsListening() {
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        // The sensor is added to the shadow manager before the tracker exists, so the tracker can
        // find it and register.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(sensor);
        MotionTracker tracker = new MotionTracker(app, null, Sensor.TYPE_ACCELEROMETER);
        assertTrue(shadowOf(sensorManager).hasListener(tracker));

        // 201 events, i running from 0 to 200, one more than the buffer holds.
        for (int i = 0; i <= 200; i++) {
            // Timestamps start at 5,000,000,000 ns and are 66,700,000 ns apart.
            tracker.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[]{i, -9.81f, 0}).setTimestamp(5_000_000_000L + i * 66_700_000L).build());
        }

        // The tracker unregisters itself once its buffer is full.
        assertFalse(shadowOf(sensorManager).hasListener(tracker));
        String[] samples = tracker.getFormattedString().split("\\|");
        // The first part plus 200 samples, so the event with i = 200 was dropped.
        assertEquals(201, samples.length);
        // The first part is the first timestamp in milliseconds: 5,000,000,000 ns / 1,000,000 =
        // 5000.
        assertEquals("5000", samples[0]);
        // The first sample's gap is 0, and each axis is written with four decimals.
        assertEquals("0,0.0000,-9.8100,0.0000", samples[1]);
        // 66.7 ms since the previous sample is written as 66.
        assertEquals("66,1.0000,-9.8100,0.0000", samples[2]);
        // The last kept sample is the one with i = 199.
        assertEquals("66,199.0000,-9.8100,0.0000", samples[200]);
    }

    @Test
    public void appForegroundBackgroundAndMultiWindowAreRecorded() {
        // Built before the activity, so it sees the activity's lifecycle changes.
        FocusChangeTracker tracker = new FocusChangeTracker(app, null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(controller.get()).setInMultiWindowMode(true);
        // Leaving the foreground after starting it gives two events, true and then false, and the
        // multi-window flag set while resumed gives one entry.
        controller.pause().stop();

        assertEquals(2, tracker.focusEvents.size());
        assertTrue(tracker.getData().matches("\\d+\\|true\\|\\d+\\|false"));
        assertTrue(tracker.getMultiWindowData().matches("\\d+\\|true"));
    }

    @Test
    public void deviceIdIsKeptAcrossProcesses() {
        // The app-specific directory needs no storage permission from API 29 on.
        UUIDStorage.uuid = null;
        // Written on the first call once the cached value is cleared.
        String written = UUIDStorage.uuid(app);
        // With the cache cleared, the value must come back from storage.
        UUIDStorage.uuid = null; // as in a later process
        assertEquals(written, UUIDStorage.uuid(app));

        UUIDStorage.uuid = null;
        // With no external files directory, an id is still returned. The test compares only its
        // length, so it passes whether or not the id equals the one written before.
        Context noExternalStorage = new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        assertEquals(written.length(), UUIDStorage.uuid(noExternalStorage).length());
    }
}
