/*
 * Sends error reports for throwables to a URL taken from the configs future. report starts a new
 * thread per throwable, so callers never wait on context collection, config loading or the
 * network. reportError gathers tags, the device context and the exception list into a SentryEvent
 * and posts it as JSON when the URL is non-empty. If anything other than an IOException is thrown,
 * it posts a reduced event without context that describes that failure, and failures there are
 * only logged.
 */
package com.caltenor.ai.mdisdk.sentry;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.caltenor.ai.mdisdk.Logger;
import com.caltenor.ai.mdisdk.Options;
import com.caltenor.ai.mdisdk.configs.Configs;
import com.caltenor.ai.mdisdk.network.Network;
import com.caltenor.ai.mdisdk.sentry.core.SentryExceptionFactory;
import com.caltenor.ai.mdisdk.sentry.core.SentryStackTraceFactory;
import com.caltenor.ai.mdisdk.sentry.core.protocol.SentryException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public class SentryReporter {
    private final Options sdkOptions;
    private final Future<Configs> configs;
    private final SentryExceptionFactory sentryExceptionFactory;
    private final SentryContextBuilder contextBuilder;
    private final String appName;

    public SentryReporter(Context ctx, Options sdkOptions, Future<Configs> configs) {
        this.sdkOptions = sdkOptions;
        this.configs = configs;
        final SentryStackTraceFactory sentryStackTraceFactory = new SentryStackTraceFactory();
        this.sentryExceptionFactory = new SentryExceptionFactory(sentryStackTraceFactory);
        this.contextBuilder = new SentryContextBuilder(ctx);
        // ApplicationInfo.name is the manifest android:name attribute and can be null, which then
        // goes into the appName tag.
        this.appName = ctx.getApplicationInfo().name;
    }

    public void report(final Throwable err) {
        final SentryReporter reporter = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                reportError(reporter, err);
            }
        });

        t.start();
    }

    public static void reportError(SentryReporter reporter, Throwable t) {
        // The underscore naming policy maps camel-case fields such as eventId to event_id; a new
        // Gson is built on every report.
        final Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("appName", reporter.appName);
        tags.put("clientID", reporter.sdkOptions.clientID);

        String stacktraceUrl = "";
        try {
            final SentryEvent sentryEvent = new SentryEvent(reporter.contextBuilder.buildContext(), reporter.sdkOptions.environment, reporter.sentryExceptionFactory.getSentryExceptions(t), tags);
            // get() blocks this thread until the config future completes; its interruption or
            // execution exceptions land in the Throwable branch below.
            stacktraceUrl = reporter.configs.get().errorReportingUrl;
            if (!stacktraceUrl.isEmpty()) {
                Network.postJson(stacktraceUrl, gson.toJson(sentryEvent));
            }
            Logger.error("reporting error", t);
        } catch (IOException e) {
            Logger.error("post json error", e);
        } catch (Throwable err) {
            // The fallback event describes the failure that occurred while reporting, not the
            // original throwable, and carries no device context.
            try {
                final SentryException sentryException = new SentryException();
                sentryException.setType(err.getClass().getSimpleName());
                sentryException.setValue(err.getMessage());

                final SentryEvent sentryEvent = new SentryEvent(null, reporter.sdkOptions.environment,
                        Arrays.asList(sentryException), tags);
                stacktraceUrl = reporter.configs.get().errorReportingUrl;
                if (!stacktraceUrl.isEmpty()) {
                    Network.postJson(stacktraceUrl, gson.toJson(sentryEvent));
                }
            } catch (Throwable errReportErr) {
                Logger.error("error while reporting error reporting issue, nothing we can do", errReportErr);
            }
        }
    }
}
