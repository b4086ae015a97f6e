package com.caltenor.ai.mdisdk.sentry.core.protocol;

/**
 * One throwable of a cause chain: its simple class name, message, package and frames.
 */
public class SentryException {
    private String type;
    private String value;
    private String module;
    private SentryStackTrace stacktrace;

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setStacktrace(SentryStackTrace stacktrace) {
        this.stacktrace = stacktrace;
    }
}
