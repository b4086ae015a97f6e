/*
 * Holds the error-reporting URL and the netstat flag, with a built-in default that is used
 * whenever loading fails.
 */
package com.caltenor.ai.mdisdk.configs;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Configs {
    public final String errorReportingUrl;
    public final boolean useNetstat;

    private static final String DEFAULT_ERROR_REPORTING_URL = "https://oORG_ID.ingest.sentry.io/api/PROJECT_ID/store/?sentry_key=SENTRY_KEY";
    public Configs(String errorReportingUrl, boolean useNetstat) {
        this.errorReportingUrl = errorReportingUrl;
        this.useNetstat = useNetstat;
    }

    public static Configs clientDefaultConfig() {
        // The default turns netstat off.
        return new Configs(DEFAULT_ERROR_REPORTING_URL, false);
    }
    /**
     * Blocks until the future finishes; a failed task or an interrupted wait gives the default.
     */
    public static Configs getOrDefault(Future<Configs> configFuture) {
        try {
            return configFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            return Configs.clientDefaultConfig();
        }
    }
}
