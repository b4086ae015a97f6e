/*
 * End-to-end Robolectric tests that call the public MobileIntelligence methods as an app would and
 * check what the server received. They cover submit payloads and the stored device token, errors
 * when the server is unreachable, option updates, the pixel query, silent auth redirects over a
 * supplied Network, and debug logging. Result turns each asynchronous callback into a bounded
 * blocking wait. KeyboardDetection's singleton lists are cleared before each test, and the log
 * level is reset afterwards.
 */
package com.caltenor.ai.mdisdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.caltenor.ai.mdisdk.configs.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.telemetry.device.RedirectFollowingCallback;
/** The SDK's jobs, called as an app calls them, against the stand-in vendor server. */
@RunWith(RobolectricTestRunner.class)
public class MobileIntelligenceTest extends WithVendorServer {
    @Before
    public void clearKeyboard() {
        // The singleton outlives a single test, so leftover events would otherwise change the
        // expected payload strings.
        KeyboardDetection keyboard = KeyboardDetection.getInstance();
        keyboard.keyboardEvents.clear();
        keyboard.focusEvents.clear();
        keyboard.clipboardEvents.clear();
        keyboard.trackedEditViews.clear();
    }

    @After
    public void resetLogLevel() {
        // Puts Logger.level back to 3 so a test that turned on debug logging does not affect later
        // tests.
        Logger.level = 3;
    }

    /**
     * The client id and environment are fixed; only the session key and flow vary between tests.
     */
    static Options options(String sessionKey, String flow) {
        return new Options("client-1", sessionKey, flow, "dev");
    }

    /**
     * The latch counts down once, on whichever of onSuccess or onError runs first.
     */
    static class Result<T> implements MobileIntelligence.Callback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        T response;
        Exception error;

        @Override
        public void onSuccess(T response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onError(Exception exception) {
            error = exception;
            done.countDown();
        }

        Result<T> await() throws InterruptedException {
            // Fails the test if no callback arrives within 10 seconds, then returns this so calls
            // can be chained.
            assertTrue(done.await(10, SECONDS));
            return this;
        }
    }

    public static class FormActivity extends Activity {
        EditText email;
        EditText name;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            email = new EditText(this);
            email.setId(android.R.id.text1);
            name = new EditText(this);
            name.setId(android.R.id.text2);
            // This field's id has no resource entry, so only text1 and text2 appear as field names
            // in the assertions.
            EditText generated = new EditText(this);
            generated.setId(View.generateViewId()); // an id with no resource entry
            layout.addView(email);
            layout.addView(name);
            layout.addView(generated);
            setContentView(layout);
        }
    }

    /** Submits and returns the body that reached the events address. */
    JSONObject submit() throws Exception {
        Result<MobileIntelligence.SubmitResponse> result = new Result<>();
        MobileIntelligence.submitData(result);
        assertNull(result.await().error);
        assertNotNull(result.response);
        // Waits up to 10 seconds for the body the server recorded for this submit.
        return new JSONObject(server.events.poll(10, SECONDS));
    }

    /**
     * Turns an array of [key, value] arrays into a map; for a repeated key the later pair wins.
     */
    static Map<String, String> pairs(JSONArray array) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            map.put(array.getJSONArray(i).getString(0), array.getJSONArray(i).getString(1));
        }
        return map;
    }

    @Test
    public void submitCarriesWhatWasDoneAndTheStoredDeviceToken() throws Exception {
        init(options("s1", "login"));
        FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();
        activity.email.requestFocus();
        // Two one-character edits in text1 become the two 1,text1 entries in the keyboard string.
        activity.email.append("a");
        activity.email.append("b");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // A copy of 11 characters while email (text1) has focus gives cp with length 11 for text1.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "hello world"));
        activity.name.requestFocus();
        // Inserting the clip's exact text into text2 is recorded as a paste of length 11, along
        // with the 11,text2 keyboard entry.
        activity.name.getText().insert(0, "hello world");
        // A single ACTION_DOWN on the decor view is what gives the s entry in the touch data.
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 900, 0));

        JSONObject body = submit();
        assertEquals("s1", pairs(body.getJSONArray("client")).get("sessionKey"));
        // No device token is stored before the first submit, so it is sent as an empty string.
        assertEquals("", body.getString("deviceToken"));
        Map<String, String> payload = pairs(body.getJSONArray("payload"));
        assertTrue(payload.get("keyboard").matches("\\d+\\|\\d+,1,text1\\|\\d+,1,text1\\|\\d+,11,text2"));
        assertTrue(payload.get("fieldFocus").contains(",f,text1|"));
        assertTrue(payload.get("fieldFocus").contains(",b,text1|"));
        assertTrue(payload.get("fieldFocus").endsWith(",f,text2"));
        assertTrue(payload.get("clipboard").matches("cp\\|\\d+\\|text1\\|11;p\\|\\d+\\|text2\\|11"));
        assertTrue(payload.get("touch").contains("|s;"));
        assertTrue(payload.get("appFocus").endsWith("|true"));
        assertEquals(UUIDStorage.uuid(app), payload.get("deviceId"));
        // Nothing has been put into DeviceFields.values by the time of this submit, so it goes out
        // as an empty object.
        assertEquals("{}", payload.get("deviceFields"));

        // The first submit stored a token, and the second submit must carry that same token.
        String token = Preferences.getDeviceToken(app);
        assertTrue(token.length() > 0);
        assertEquals(token, submit().getString("deviceToken"));
    }

    @Test
    public void submitWithTheServerUnreachableCallsOnError() throws Exception {
        init(options("s1", "login"));
        // With the server stopped, the connection fails and onError receives an IOException.
        server.stop();
        Result<MobileIntelligence.SubmitResponse> result = new Result<>();
        MobileIntelligence.submitData(result);
        assertTrue(result.await().error instanceof IOException);
        assertNull(result.response);
    }

    @Test
    public void updatedOptionsGoWithTheNextSubmit() throws Exception {
        init(options("s1", "login"));
        // Replacing the options after init changes the client block of the next submit.
        MobileIntelligence.updateOptions(options("s2", "checkout"));
        Map<String, String> client = pairs(submit().getJSONArray("client"));
        assertEquals("s2", client.get("sessionKey"));
        assertEquals("checkout", client.get("flow"));
    }

    @Test
    public void initSendsThePixel() throws Exception {
        // The androidId in the query comes from Settings.Secure, and advertisingId is empty
        // because getAdvertisingId returns "" when no id is available.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        init(options("s1", "login"));
        String query = server.pixels.peek();
        assertTrue(query, query.matches(
                "sessionKey=s1&clientId=client-1&flow=login&advertisingId=&androidId=a1b2c3"));
    }

    @Test
    public void silentAuthFollowsRedirectsOverTheCellularNetwork() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer carrier = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        carrier.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /deny has a body, so its error message includes "denied".
            byte[] body = path.equals("/deny") ? "denied".getBytes() : new byte[0];
            if (path.equals("/start") || path.equals("/loop")) {
                exchange.getResponseHeaders().add("Location",
                        "https://carrier.example" + (path.equals("/start") ? "/ok" : "/loop"));
                // /start redirects to /ok, and /loop redirects to itself until the client gives
                // up.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // A length of -1 tells HttpServer that no body follows.
                exchange.sendResponseHeaders(path.equals("/ok") ? 200 : 403, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        carrier.start();
        final int port = carrier.getAddress().getPort();
        // The cellular network is a device: this one opens each URL on the local carrier stand-in.
        Network cellular = new Network(100) {
            @Override
            public URLConnection openConnection(URL url) throws IOException {
                // Every hop goes through this Network, so both the first URL and each redirect
                // target reach the local server over plain http with the same path.
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        };
        init(options("s1", "login"));
        try {
            // /start is followed to /ok, whose 200 response ends in onSuccess.
            assertNotNull(silentAuth("https://carrier.example/start", cellular).response);
            assertEquals("Error response 403 denied",
                    silentAuth("https://carrier.example/deny", cellular).error.getMessage());
            assertEquals("too many redirects",
                    silentAuth("https://carrier.example/loop", cellular).error.getMessage());
        } finally {
            carrier.stop(0);
        }
    }

    Result<MobileIntelligence.SilentAuthResponse> silentAuth(String url, Network network) throws Exception {
        Result<MobileIntelligence.SilentAuthResponse> result = new Result<>();
        MobileIntelligence.silentAuth(url, result);
        // The shadow ConnectivityManager only records the request, so the test finds this call's
        // callback and makes the network available itself. The cast assumes every registered
        // callback is a RedirectFollowingCallback.
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Compared by identity, so callbacks left from earlier calls in this test are skipped.
            if (((RedirectFollowingCallback) callback).callback == result) {
                callback.onAvailable(network);
            }
        }
        return result.await();
    }

    @Test
    public void debugLinesAppearOnceEnabled() throws Exception {
        // Debug logging must be on before init, because the pixel URL is logged while init runs.
        Logger.enableDebugLog();
        init(options("s1", "login"));
        boolean debugged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AcmeDI")) {
            // Any DEBUG entry under the SDK's tag that starts with the pixel URL prefix is enough.
            debugged |= item.type == Log.DEBUG && item.msg.startsWith("pixel url: ");
        }
        assertTrue(debugged);
    }
}
