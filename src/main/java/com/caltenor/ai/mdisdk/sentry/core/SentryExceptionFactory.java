/*
 * Converts a throwable and its cause chain into the list of SentryException records that an error
 * event carries. SentryStackTraceFactory supplies each record's frames.
 */
package com.caltenor.ai.mdisdk.sentry.core;

import com.caltenor.ai.mdisdk.sentry.core.protocol.SentryException;
import com.caltenor.ai.mdisdk.sentry.core.protocol.SentryStackTrace;

import java.util.ArrayList;
import java.util.List;

public class SentryExceptionFactory {
    private final SentryStackTraceFactory stackTraceFactory;

    public SentryExceptionFactory(SentryStackTraceFactory stackTraceFactory) {
        this.stackTraceFactory = stackTraceFactory;
    }

    /**
     * One exception for each throwable of the cause chain, the innermost cause first and the given
     * throwable last.
     */
    public List<SentryException> getSentryExceptions(Throwable throwable) {
        List<SentryException> exceptions = new ArrayList<>();
        // Follows getCause until it returns null.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            SentryException exception = new SentryException();
            exception.setType(t.getClass().getSimpleName());
            exception.setValue(t.getMessage());
            Package pkg = t.getClass().getPackage();
            // getPackage can return null, for example for a class in the default package, and then
            // the module is left null.
            exception.setModule(pkg == null ? null : pkg.getName());
            exception.setStacktrace(new SentryStackTrace(stackTraceFactory.getStackFrames(t.getStackTrace())));
            // Inserting at index 0 reverses the walk: for A caused by B the list is [B, A].
            exceptions.add(0, exception);
        }
        return exceptions;
    }
}
