/*
 * Runs an HTTP request over one specific network once that network becomes available, and reports
 * the outcome to a MobileIntelligence callback. It follows redirects by hand through the same
 * network. A 2xx final response yields an empty SilentAuthResponse through onSuccess. Any other
 * status, an I/O failure or an overly long redirect chain yields onError. Unexpected throwables
 * are also sent to the reporter together with the connection.
 */
package app.telemetry.device;

import android.net.ConnectivityManager;
import android.net.Network;

import com.caltenor.ai.mdisdk.MobileIntelligence;
import com.caltenor.ai.mdisdk.SilentAuth;
import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class RedirectFollowingCallback extends ConnectivityManager.NetworkCallback {
    public final String url;
    public final MobileIntelligence.Callback callback;
    public final SentryReporter reporter;

    public RedirectFollowingCallback(String url, MobileIntelligence.Callback callback, SentryReporter reporter) {
        super();
        this.url = url;
        this.callback = callback;
        this.reporter = reporter;
    }

    @Override
    public void onAvailable(Network network) {
        HttpURLConnection urlConnection = null;
        try {
            // Opening through network.openConnection binds the request to this network rather than
            // the default route.
            urlConnection = (HttpURLConnection) network.openConnection(new URL(url));
            urlConnection.setInstanceFollowRedirects(true);
            boolean redirect = SilentAuth.isRedirect(urlConnection);

            // give up after too many redirects
            int redirects = 0;
            // Each hop reads Location from the previous response and opens it through the same
            // network, so the whole chain stays on that network.
            while (redirect) {
                String location = urlConnection.getHeaderField("Location");
                urlConnection = (HttpURLConnection) network.openConnection(new URL(location));
                urlConnection.setInstanceFollowRedirects(true);
                redirect = SilentAuth.isRedirect(urlConnection);
                redirects++;
                // The count is checked only after the next hop has been opened, so the error fires
                // once an eleventh Location has been followed.
                if (redirects > 10) {
                    callback.onError(new Exception("too many redirects"));
                    return;
                }
            }

            // read response
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(
                            (urlConnection.getResponseCode() / 100 == 2 ?
                                    urlConnection.getInputStream() : urlConnection.getErrorStream()),
                            "utf-8"
                    )
            );
            // The body comes from the input stream for 2xx codes and from the error stream
            // otherwise. Each line is trimmed and appended without separators.
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = rd.readLine()) != null) {
                response.append(responseLine.trim());
            }

            int responseCode = urlConnection.getResponseCode();
            // For non-2xx codes, the error message carries both the status and the joined body
            // text.
            boolean ok = (responseCode / 100 == 2);
            if (!ok) {
                callback.onError(new Exception(String.format(Locale.US, "Error response %d %s", responseCode, response.toString())));
            } else {
                MobileIntelligence.SilentAuthResponse silentAuthResponse = new MobileIntelligence.SilentAuthResponse();
                callback.onSuccess(silentAuthResponse);
            }

        } catch (IOException e) {
            callback.onError(e);
        } catch (Throwable t) {
            // The message includes the connection's string form, or null if the failure came
            // before any connection was opened.
            reporter.report(new Exception("unexpected error " + urlConnection, t));
            callback.onError(new Exception("unexpected error", t));
        }
    }
}
