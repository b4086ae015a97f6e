/*
 * Records touches on views into one growing text log. touch() installs a listener that turns each
 * down, move, cancel or up event into one entry per pointer. Each entry holds an action letter,
 * the milliseconds since the last recorded event, a running pointer number, the coordinates and
 * the pressure. The log and counters are instance fields, so all views passed to one instance's
 * touch() share them, and getTouchEvents() hands out the live builder.
 */
package com.caltenor.ai.mdisdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("SpellCheckingInspection")
public class TouchDetection {

    public static final TouchDetection instance = new TouchDetection();
    /**
     * Begins with the creation time in wall-clock milliseconds; entries then look like
     * "|s;120;0,15.00,30.50,1", a pressure of 0.6 printing as "1".
     */
    public final StringBuilder touchEvents;
    // Tracking the total number of move event to prevent logging the move event for too long
    public int moveCount = 0;
    public long lastEventTime;
    public int pointerTotal = 0;

    public TouchDetection() {
        touchEvents = new StringBuilder();
        lastEventTime = Calendar.getInstance().getTime().getTime();
        touchEvents.append(String.format("%d", lastEventTime));
    }

    public static synchronized TouchDetection getInstance() {
        return instance;
    }

    /**
     * Takes eventTime when it is later than lastEventTime, else the current time: with 1000 stored
     * and 1250 given, it returns 250 and stores 1250.
     */
    public static long elapsedSinceLast(TouchDetection detection, Long eventTime) {
        long curTime = eventTime > detection.lastEventTime ? eventTime : Calendar.getInstance().getTime().getTime();
        long elapsed = curTime - detection.lastEventTime;
        detection.lastEventTime = curTime;
        return elapsed;
    }

    public void touch(View view, SentryReporter reporter) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // After 200 moves, later moves are consumed without being recorded; other
                        // actions still get logged.
                        if (moveCount < 200) {
                            moveCount += 1;
                        } else {
                            return true;
                        }
                    }

                    // Other action values, such as a second finger going down, give null and are
                    // dropped.
                    String action = getAct(event.getAction());
                    if (action == null) {
                        return true;
                    }

                    int pointerCount = event.getPointerCount();
                    // The event time counts from boot, so it is moved onto the wall clock first.
                    Long timeDiff = elapsedSinceLast(TouchDetection.this,
                            event.getEventTime() + System.currentTimeMillis() - SystemClock.uptimeMillis());

                    for (int index = 0; index < pointerCount; ++index) {
                        touchEvents.append(String.format(Locale.US, "|%s;%d;%d,%.2f,%.2f,%.0f",
                                action,
                                timeDiff,
                                index + pointerTotal,
                                event.getX(index),
                                event.getY(index),
                                event.getPressure(index)));
                    }

                    // Two one-finger events thus get pointer numbers 0 and 1.
                    pointerTotal += pointerCount;
                } catch (Exception e) {
                    try {
                        // A failure in the reporter itself is swallowed too.
                        reporter.report(e);
                    } catch (Throwable ignored) {
                    }
                } catch (Throwable ignored) {
                }

                // Returning true consumes the event, so the view's own onTouchEvent does not
                // receive it.
                return true;
            }
        });

    }

    private String getAct(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "s";
            case MotionEvent.ACTION_MOVE:
                return "m";
            case MotionEvent.ACTION_CANCEL:
                return "c";
            case MotionEvent.ACTION_UP:
                return "e";
        }
        return null;
    }

    public synchronized StringBuilder getTouchEvents() {
        return touchEvents;
    }
}
