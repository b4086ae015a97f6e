/*
 * Wraps one exception's frames as the list passed in, in the order SentryStackTraceFactory returns
 * them.
 */
package com.caltenor.ai.mdisdk.sentry.core.protocol;

import java.util.List;

public class SentryStackTrace {
    private final List<SentryStackFrame> frames;

    public SentryStackTrace(List<SentryStackFrame> frames) {
        this.frames = frames;
    }
}
