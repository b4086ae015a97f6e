package com.caltenor.ai.mdisdk.sentry;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltenor.ai.mdisdk.MobileIntelligence;
import com.caltenor.ai.mdisdk.Options;
import com.caltenor.ai.mdisdk.WithVendorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SentryReporterTest extends WithVendorServer {
    @Before
    public void initSdk() throws InterruptedException {
        init(new Options("client-1", "s1", "login", "dev"));
    }

    @Test
    public void reportedExceptionArrivesWithContextsAndItsCauseChain() throws Exception {
        MobileIntelligence.reporter.report(new IllegalStateException("outer", new IOException("inner")));
        // Waits up to ten seconds for the event to reach the server.
        JSONObject event = new JSONObject(server.errors.poll(10, SECONDS));
        // One report must produce exactly one event.
        assertTrue(server.errors.isEmpty());
        JSONObject contexts = event.getJSONObject("contexts");
        assertEquals("Android", contexts.getJSONObject("os").getString("name"));
        assertEquals(app.getPackageName(), contexts.getJSONObject("app").getString("app_identifier"));
        JSONObject device = contexts.getJSONObject("device");
        assertEquals(TimeZone.getDefault().getID(), device.getString("timezone"));
        assertFalse(device.getString("id").isEmpty());
        assertEquals("client-1", event.getJSONObject("tags").getString("clientID"));

        JSONArray exceptions = event.getJSONArray("exception");
        // The chain is listed innermost cause first: the IOException at index 0, the
        // IllegalStateException that wraps it at index 1.
        assertEquals(2, exceptions.length());
        JSONObject inner = exceptions.getJSONObject(0);
        assertEquals("IOException", inner.getString("type"));
        assertEquals("inner", inner.getString("value"));
        assertEquals("java.io", inner.getString("module"));
        JSONObject outer = exceptions.getJSONObject(1);
        assertEquals("IllegalStateException", outer.getString("type"));
        assertEquals("outer", outer.getString("value"));
        JSONArray frames = outer.getJSONObject("stacktrace").getJSONArray("frames");
        // Frames run outermost call first, so the last frame is this test method, where the
        // exception was created.
        JSONObject thrower = frames.getJSONObject(frames.length() - 1);
        assertEquals("reportedExceptionArrivesWithContextsAndItsCauseChain", thrower.getString("function"));
        assertEquals(SentryReporterTest.class.getName(), thrower.getString("module"));
        assertEquals("SentryReporterTest.java", thrower.getString("filename"));
        assertTrue(thrower.getInt("lineno") > 0);
    }

    @Test
    public void eventThatCannotBeBuiltFallsBackToTheMinimalOne() throws Exception {
        // The overridden getMessage throws, so building the full event fails while it reads the
        // message.
        MobileIntelligence.reporter.report(new IllegalStateException() {
            @Override
            public String getMessage() {
                throw new UnsupportedOperationException("no message");
            }
        });
        JSONObject event = new JSONObject(server.errors.poll(10, SECONDS));
        // The fallback event carries no contexts.
        assertFalse(event.has("contexts"));
        JSONObject exception = event.getJSONArray("exception").getJSONObject(0);
        // The fallback describes the failure that happened while building the event, not the
        // exception passed to report.
        assertEquals("UnsupportedOperationException", exception.getString("type"));
        assertEquals("no message", exception.getString("value"));
    }
}
