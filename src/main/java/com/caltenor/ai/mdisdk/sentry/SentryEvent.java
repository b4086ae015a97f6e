/*
 * Holds one error event for JSON serialization by Gson; with the reporter's naming policy, eventId
 * is written as event_id. Each instance gets a random UUID, a timestamp in seconds with fractional
 * milliseconds (1,234,567 ms gives 1234.567), the platform "java" and the SDK version code as
 * release. Contexts may be null, as in the reporter's fallback event.
 */
package com.caltenor.ai.mdisdk.sentry;

import com.caltenor.ai.mdisdk.BuildConfig;
import com.caltenor.ai.mdisdk.sentry.core.protocol.Contexts;
import com.caltenor.ai.mdisdk.sentry.core.protocol.SentryException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SentryEvent {
    private final Contexts contexts;
    private final String eventId;
    private Map<String, String> tags;
    private final double timestamp;
    private final String platform;
    private final String environment;
    private final List<SentryException> exception;
    private final long release;

    public SentryEvent(Contexts contexts, String env, List<SentryException> ex, Map<String, String> tags) {
        this.contexts = contexts;
        this.eventId =UUID.randomUUID().toString();
        // Floating-point division keeps the millisecond part rather than truncating to whole
        // seconds.
        this.timestamp = System.currentTimeMillis() / 1000.0;
        this.platform = "java";
        this.release = BuildConfig.SARDINE_SDK_VERSION_CODE;
        this.environment = env;
        this.exception = ex;
        this.tags = tags;
    }
}
