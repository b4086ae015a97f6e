/*
 * Supplies the SDK's Configs, either from a copy cached in the "mdisdk" preferences or from the
 * server. fetchOrReadConfig makes the choice on a background thread and returns a Future. It
 * fetches when the cache was written under another SDK version code, is a day old or more, or
 * throws while parsing; otherwise it parses the cached text. fetchConfig posts the platform, SDK
 * version and client id, stores the body with its time and version code on HTTP 200, and parses
 * it. Every failure path ends in the client default config rather than an exception.
 */
package com.caltenor.ai.mdisdk.configs;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltenor.ai.mdisdk.BuildConfig;
import com.caltenor.ai.mdisdk.Logger;
import com.caltenor.ai.mdisdk.network.Network;
import com.caltenor.ai.mdisdk.network.Urls;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    // fetchConfig always fetches, falls back to the default config if an error happened
    public static Configs fetchConfig(ConfigManager configManager, Context context, String clientID, String environment) {
        Network.Response resp = null;
        Configs configs;
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("platform", "android");
            reqObj.put("version", BuildConfig.SARDINE_SDK_VERSION_NAME);
            reqObj.put("clientID", clientID);
        } catch (JSONException e) {
            Logger.error("unexpected json error", e);
            return Configs.clientDefaultConfig();
        }
        try {
            resp = Network.postJson(Urls.configURL(environment), reqObj.toString());
            // Any status but 200, including other 2xx codes, gives the default and leaves the
            // cache as it was.
            switch (resp.getCode()) {
                case HttpURLConnection.HTTP_OK:
                    String raw = resp.getBody();
                    // The body is cached before it is parsed, so the cache holds whatever the
                    // server sent.
                    context.getSharedPreferences("mdisdk", Context.MODE_PRIVATE).
                            edit().putString("config", raw).
                            putLong("configLastUpdated", System.currentTimeMillis()).
                            putInt("configLastUpdatedSdkVersion", BuildConfig.SARDINE_SDK_VERSION_CODE).apply();
                    Logger.debug("successfully fetched remote config");
                    configs = configManager.parseConfig(resp.getBody());
                    break;
                default:
                    Logger.error("error while fetching config: " + resp.getCode());
                    configs = Configs.clientDefaultConfig();
            }
        } catch (Exception e) {
            Logger.error("error while fetching config", e);
            return Configs.clientDefaultConfig();
        }
        return configs;
    }

    public Future<Configs> fetchOrReadConfig(Context context, String clientID, String environment) {
        FutureTask<Configs> task = new FutureTask<Configs>(new Callable<Configs>() {
            @Override
            public Configs call() throws Exception {
                Configs config;
                SharedPreferences sp = context.getSharedPreferences("mdisdk", Context.MODE_PRIVATE);
                int lastVersion = sp.getInt("configLastUpdatedSdkVersion", 0);
                long lastUpdated = sp.getLong("configLastUpdated", 0);
                String raw = sp.getString("config", "");
                // When nothing was ever stored, lastUpdated is 0, so delay is huge and a fetch
                // follows; a config cached 25 hours ago gives 90000000, which also fetches.
                long delay = System.currentTimeMillis() - lastUpdated;
                // when the sdk released a new version or the config is older than 24 hours
                // here we allow most of the future data
                if (BuildConfig.SARDINE_SDK_VERSION_CODE != lastVersion || delay >= 86400000L) {
                    config = fetchConfig(ConfigManager.this, context, clientID, environment);
                } else {
                    try {
                        Logger.debug("use cached config");
                        // parseConfig turns JSON errors into the default config itself, so the
                        // fetch below runs only for other exceptions.
                        config = parseConfig(raw);
                    } catch (Exception e) {
                        config = fetchConfig(ConfigManager.this, context, clientID, environment);
                    }
                }
                return config;
            }
        });
        // Each call makes a fresh single-thread executor that runs the task once.
        ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor.execute(task);
        // The worker thread ends once the task is done.
        backgroundExecutor.shutdown();
        return task;
    }

    public final Configs parseConfig(String raw) {
        Configs configs;
        try {
            JSONObject configObj = new JSONObject(raw);
            // Both keys are required; a missing key or a wrong type raises JSONException and
            // yields the default.
            configs = new Configs(configObj.getString("errorReportingUrl"), configObj.getBoolean("useNetstat"));
        } catch (JSONException e) {
            Logger.error("unexpected json error", e);
            return Configs.clientDefaultConfig();
        }
        return configs;
    }
}
