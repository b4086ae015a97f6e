/*
 * Builds endpoint addresses for the pixel, event and config services, choosing the production or
 * development host from the environment string.
 */
package com.caltenor.ai.mdisdk.network;

import android.net.Uri;

public class Urls {
    public static Uri.Builder pngBaseUrl(String environment) {
        // Only the exact string "production" selects production; any other value, null included,
        // falls through to the development host.
        if ("production".equals(environment)) {
            return Uri.parse("https://p.vendor.example/v1/b.png").buildUpon();
        } else {
            return Uri.parse("https://p.dev.vendor.example/v1/b.png").buildUpon();
        }
    }

    public static String eventURL(String environment) {
        return ("production".equals(environment) ? "https://api.vendor.example" : "https://api.dev.vendor.example") + "/v1/events/android-sdk";
    }

    public static String configURL(String environment) {
        return ("production".equals(environment) ? "https://api.vendor.example" : "https://api.dev.vendor.example") + "/v1/config";
    }
}
