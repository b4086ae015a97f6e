/*
 * Holds the SDK's context, options and reporter in one shared instance, and init must fill them
 * before the static methods run because those methods read them. requestPixel sends a GET to the
 * environment's pixel URL, carrying session, client, flow and device identifiers. post combines
 * client info, the stored device token and the payload into one JSON object, sends it to the event
 * URL, saves any device token the server returns and reports the outcome through the client
 * callback. In post, an Error thrown by the callback itself escapes wrapped in
 * ClientCallbackException, and failures other than IOException are also sent to the reporter.
 */
package com.caltenor.ai.mdisdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.caltenor.ai.mdisdk.configs.Preferences;
import com.caltenor.ai.mdisdk.network.Network;
import com.caltenor.ai.mdisdk.network.Urls;
import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventHelper {
    public SentryReporter reporter;
    public Context context;
    public Options options;
    public MobileIntelligence.Callback<MobileIntelligence.SubmitResponse> mCallback;

    /**
     * Created eagerly. getInstance is synchronized, but the fields are assigned and read without
     * holding that lock.
     */
    public static final EventHelper sEventHelper = new EventHelper();

    /**
     * Each call overwrites all three fields, so a later call replaces the earlier context, options
     * and reporter.
     */
    @SuppressWarnings("unused")
    public static void init(
            Context context, Options options, SentryReporter reporter) {
        EventHelper.getInstance().context = context;
        EventHelper.getInstance().options = options;
        EventHelper.getInstance().reporter = reporter;
    }

    public static synchronized EventHelper getInstance() {
        return sEventHelper;
    }

    public static synchronized Context getContext() {
        return getInstance().context;
    }

    /**
     * Adds only a log line. The accept or reject result comes from the platform default verifier,
     * which is captured when this class is first initialized; that happens before
     * installDefaultCertificateChecks replaces the default.
     */
    public static class LoggingHostnameVerifier implements HostnameVerifier {
        private static final HostnameVerifier PLATFORM_VERIFIER =
                HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i("EventHelper", "Verifying certificate for " + hostname);
            return PLATFORM_VERIFIER.verify(hostname, session);
        }
    }

    /**
     * Passing null key and trust managers makes the context use the installed default providers.
     * The two setters change the process-wide defaults for every later HttpsURLConnection, not
     * only the SDK's. A GeneralSecurityException is only logged at debug level and leaves the
     * defaults unchanged.
     */
    public static void installDefaultCertificateChecks() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultHostnameVerifier(new LoggingHostnameVerifier());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (GeneralSecurityException e) {
            Logger.debug("GeneralSecurityException" + e);
        }
    }

    public static void requestPixel() {
        EventHelper helper = getInstance();
        Options options = helper.options;

        try {
            String environment = options.environment;
            // The checks are installed for any environment other than "production", including a
            // null environment.
            if (!"production".equals(environment)) {
                // non-production environments install the default certificate and host name checks
                installDefaultCertificateChecks();
            }
            Uri uri = Urls
                    .pngBaseUrl(environment)
                    .appendQueryParameter("sessionKey", options.sessionKey)
                    .appendQueryParameter("clientId", options.clientID)
                    .appendQueryParameter("flow", options.flow)
                    .appendQueryParameter("advertisingId",
                            DeviceFields.getAdvertisingId(helper.context, helper.reporter))
                    .appendQueryParameter("androidId", DeviceFields.getAndroidId(helper.context))
                    .build();
            Logger.debug("pixel url: " + uri.toString());
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-SDK-VERSION", BuildConfig.SARDINE_SDK_VERSION_NAME);
            connection.setDoOutput(false);
            // A status other than 200 is only logged together with the server's x-request-id
            // header, and nothing is returned to the caller.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error(
                        "error from pixel server: " + connection.getResponseCode() + " | "
                                + connection.getHeaderField("x-request-id"));
            }
        } catch (Exception e) {
            // Any failure is reported and swallowed. That includes a null options before init,
            // which makes options.environment throw.
            getInstance().reporter.report(e);
        }
    }

    /**
     * Entrance for collecting data by the SDK. <p>
     *
     * Post data in a json array made of [[String, String], ...] format, and store the returned
     * `deviceToken` via {@link Preferences} for later usage. The `clientCallback` is
     * called with a {@link MobileIntelligence.SubmitResponse}
     *
     * @param payload          Event data to submit.
     * @param clientCallback   Callback that will be executed with obtained response.
     * @throws ClientCallbackException when client callback cause error.
     */
    public static void post(
            final Map<String, String> payload,
            final MobileIntelligence.Callback<MobileIntelligence.SubmitResponse>
                    clientCallback) throws ClientCallbackException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client", buildClientInfo());
            // The token sent is the one saved earlier by storeDeviceToken. If the stored value is
            // null, org.json drops the key from the object.
            jsonObject.put("deviceToken", Preferences.getDeviceToken(getContext()));
            jsonObject.put("payload", Utils.toJsonArray(payload));
            String json = jsonObject.toString();
            // The debug broadcast fires only when KeyboardDetection has seen the typed debug
            // signal and the host app has this exact package name. The intent is limited to the
            // app's own package.
            boolean included = getContext()
                    .getPackageName().equals("com.caltenor.ai.mdisample");
            if (KeyboardDetection.getInstance().debugSignalDetected && included) {
                Intent intent = new Intent("debug_payload");
                intent.putExtra("payload", json);
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
                Logger.debug(toPrettyFormat(json));
            }
            String returned = Network.postJson(
                    Urls.eventURL(getInstance().options.environment), json).getBody();
            // Without a callback, the response body is discarded and no device token is stored.
            if (clientCallback != null) {
                // The token is stored before onSuccess runs, so it is kept even if the callback
                // then fails.
                storeDeviceToken(returned);
                try {
                    // An Error from onSuccess is wrapped and rethrown. A RuntimeException from
                    // onSuccess falls through to the generic catch below, which reports it and
                    // then also calls onError.
                    clientCallback.onSuccess(new MobileIntelligence.SubmitResponse());
                } catch (Error e) {
                    throw new ClientCallbackException(e);
                }
                Logger.debug(toPrettyFormat(returned));
            }
        } catch (ClientCallbackException clientCallbackException) {
            // Caught first, so the wrapped client Error leaves the method and is not reported by
            // the broader handlers below.
            throw clientCallbackException;
        } catch (IOException ioException) {
            // I/O failures go straight to onError and are not reported.
            if (clientCallback != null) {
                try {
                    clientCallback.onError(ioException);
                } catch (Error e) {
                    throw new ClientCallbackException(e);
                }
            }
        } catch (Exception e) {
            getInstance().reporter.report(e);
            if (clientCallback != null) {
                try {
                    clientCallback.onError(e);
                } catch (Error clientError) {
                    throw new ClientCallbackException(clientError);
                }
            }
        } catch (Throwable th) {
            // Throwables that are not Exceptions, such as Errors raised while building JSON or
            // sending, are reported and handed to onError wrapped in a new Exception.
            getInstance().reporter.report(th);
            if (clientCallback != null) {
                try {
                    clientCallback.onError(new Exception(th));
                } catch (Error clientError) {
                    throw new ClientCallbackException(clientError);
                }
            }
        }
    }

    /**
     * Saves the server's deviceToken only when no token is stored yet, so the first non-empty
     * token is kept. For example, a response {"deviceToken":"abc"} saves "abc" when the stored
     * token is empty, and is ignored when one already exists. A body that is not JSON is reported.
     */
    public static void storeDeviceToken(String rawJson) {
        try {
            String deviceToken = Preferences.getDeviceToken(getContext());
            if (rawJson != null) {
                if (rawJson.length() > 0 && (deviceToken == null || deviceToken.length() == 0)) {
                    JSONObject jsonObject = new JSONObject(rawJson);
                    if (jsonObject.has("deviceToken")) {
                        String token = jsonObject.getString("deviceToken");
                        if (token.length() > 0) {
                            Preferences.setDeviceToken(getContext(), token);
                        }
                    }
                }
            }
        } catch (Exception e) {
            getInstance().reporter.report(e);
        }
    }

    /**
     * Builds [[key, value], ...] pairs, the same shape as the payload array. They come from
     * MobileIntelligence.options rather than this instance's options field, plus a fixed revision
     * string and the current time.
     */
    public static JSONArray buildClientInfo() {
        JSONArray array = new JSONArray();
        array.put(new JSONArray(Arrays.asList("sessionKey", MobileIntelligence.options.sessionKey)));
        array.put(new JSONArray(Arrays.asList("clientId", MobileIntelligence.options.clientID)));
        array.put(new JSONArray(Arrays.asList("flow", MobileIntelligence.options.flow)));
        array.put(new JSONArray(Arrays.asList("revision", "2020-07-07.0.1.0.15")));
        array.put(new JSONArray(Arrays.asList("time", Utils.currentTime().toString())));
        return array;
    }

    /**
     * Indents by 4 spaces. If the input does not parse as a JSON object, the failure is reported
     * and the input is returned unchanged.
     */
    public static String toPrettyFormat(String json) {
        String prettyJson = json;
        try {
            JSONObject jsonObject = new JSONObject(json);
            prettyJson = jsonObject.toString(4);
        } catch (Exception e) {
            getInstance().reporter.report(e);
        } finally {
            return prettyJson;
        }
    }

    /**
     * Although this is an instance method, it writes the shared instance's options, so calling it
     * on any EventHelper updates the singleton.
     */
    public void updateOptions(Options options) {
        getInstance().options = options;
    }
}
