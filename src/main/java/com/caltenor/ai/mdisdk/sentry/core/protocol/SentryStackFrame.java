package com.caltenor.ai.mdisdk.sentry.core.protocol;

/**
 * One stack trace element: the method, its class, the source file and the line.
 */
public class SentryStackFrame {
    private final String function;
    private final String module;
    private final String filename;
    private final Integer lineno;

    public SentryStackFrame(String function, String module, String filename, Integer lineno) {
        this.function = function;
        this.module = module;
        this.filename = filename;
        this.lineno = lineno;
    }
}
