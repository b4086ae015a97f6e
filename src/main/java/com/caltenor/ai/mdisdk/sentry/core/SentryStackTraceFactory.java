package com.caltenor.ai.mdisdk.sentry.core;

import com.caltenor.ai.mdisdk.sentry.core.protocol.SentryStackFrame;

import java.util.ArrayList;
import java.util.List;

public class SentryStackTraceFactory {
    /**
     * Frames run from the outermost caller to the frame that threw, the order the error reporting
     * API expects, so the stack trace elements are taken in reverse.
     */
    public List<SentryStackFrame> getStackFrames(StackTraceElement[] elements) {
        List<SentryStackFrame> frames = new ArrayList<>();
        for (int i = elements.length - 1; i >= 0; i--) {
            StackTraceElement element = elements[i];
            frames.add(new SentryStackFrame(element.getMethodName(), element.getClassName(),
                    element.getFileName(), element.getLineNumber() >= 0 ? element.getLineNumber() : null));
        }
        return frames;
    }
}
