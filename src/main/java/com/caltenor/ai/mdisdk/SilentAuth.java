package com.caltenor.ai.mdisdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.io.IOException;
import java.net.HttpURLConnection;

import app.telemetry.device.RedirectFollowingCallback;

/**
 * Silent carrier authentication: opens a URL over the cellular network, whatever network is the
 * default, so that the carrier can recognise the device.
 */
public class SilentAuth {
    public static boolean isRedirect(HttpURLConnection connection) throws IOException {
        switch (connection.getResponseCode()) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }

    /**
     * The callback runs once a cellular network with internet capability is available.
     */
    public static void start(Context context, String url,
                             MobileIntelligence.Callback<MobileIntelligence.SilentAuthResponse> callback,
                             SentryReporter reporter) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.requestNetwork(request, new RedirectFollowingCallback(url, callback, reporter));
    }
}
