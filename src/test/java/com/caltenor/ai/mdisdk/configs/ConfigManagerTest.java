package com.caltenor.ai.mdisdk.configs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.caltenor.ai.mdisdk.EventHelper;
import com.caltenor.ai.mdisdk.WithVendorServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest extends WithVendorServer {
    /**
     * Builds a new ConfigManager on each call, so any caching seen across calls comes from stored
     * preferences rather than the instance.
     */
    Configs load() throws Exception {
        return new ConfigManager().fetchOrReadConfig(app, "client-1", "dev").get();
    }

    @Test
    public void configIsFetchedThenCachedForADay() throws Exception {
        assertEquals(server.errorReportingUrl(), load().errorReportingUrl);
        JSONObject request = new JSONObject(server.configRequests.peek());
        assertEquals("client-1", request.getString("clientID"));
        assertEquals("android", request.getString("platform"));

        // The new answer differs from the first, so getting the old URL back with still one
        // request proves the stored config was reused.
        server.config = "{\"errorReportingUrl\": \"changed\", \"useNetstat\": true}";
        assertEquals(server.errorReportingUrl(), load().errorReportingUrl);
        assertEquals(1, server.configRequests.size());

        // Backdating the last update by 86,400,000 ms (one full day) makes the stored config
        // stale, so the next load asks the server again.
        app.getSharedPreferences("mdisdk", Context.MODE_PRIVATE).edit()
                .putLong("configLastUpdated", System.currentTimeMillis() - 86400000L).commit();
        assertEquals("changed", load().errorReportingUrl);
        assertEquals(2, server.configRequests.size());
    }

    @Test
    public void badAnswerGivesTheDefaults() throws Exception {
        // The answer lacks useNetstat, and the expected result is the client defaults rather than
        // the received URL.
        server.config = "{\"errorReportingUrl\": \"only\"}";
        assertEquals(Configs.clientDefaultConfig().errorReportingUrl, load().errorReportingUrl);
    }

    @Test
    public void deviceTokenIsStoredOnce() {
        EventHelper.init(app, null, null);
        // An empty token leaves the stored token empty, which still lets the first non-empty token
        // be stored.
        EventHelper.storeDeviceToken("{\"deviceToken\": \"\"}");
        assertEquals("", Preferences.getDeviceToken(app));
        EventHelper.storeDeviceToken("{\"deviceToken\": \"first\"}");
        EventHelper.storeDeviceToken("{\"deviceToken\": \"second\"}");
        assertEquals("first", Preferences.getDeviceToken(app));
    }
}
