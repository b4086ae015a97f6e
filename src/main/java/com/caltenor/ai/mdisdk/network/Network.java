/*
 * Sends a JSON string as an HTTP POST and hands back the status code together with the response
 * body as text. postJson sets the SDK version and JSON headers, writes the payload as UTF-8, then
 * reads the normal or the error stream depending on the status. An error status therefore comes
 * back as a Response rather than an exception, while connection and I/O failures still surface as
 * IOException.
 */
package com.caltenor.ai.mdisdk.network;

import com.caltenor.ai.mdisdk.BuildConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Network {
    /**
     * Immutable pair of HTTP status and body text; the fields are public, so the getters are
     * optional.
     */
    public static class Response {
        public final int code;
        public final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public String getBody() {
            return body;
        }
    }

    public static Response postJson(String urlString, String jsonPayload) throws IOException {
        URL url = new URL(urlString);
        int code;
        StringBuilder response;
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-SDK-VERSION", BuildConfig.SARDINE_SDK_VERSION_NAME);
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // Asks for an uncompressed body so the raw stream can be read directly as UTF-8 text.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            byte[] input = jsonPayload.getBytes("utf-8");
            os.write(input, 0, input.length);
            // Sends the request and waits for the status line before any body is read.
            code = conn.getResponseCode();
            // Statuses of 400 and above take the error stream, because reading the normal input
            // stream would throw for them.
            InputStream body = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            // An error status with no body has no error stream and reads as an empty body.
            BufferedReader br = new BufferedReader(new InputStreamReader(body != null ? body : new ByteArrayInputStream(new byte[0]), "utf-8"));
            response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                // Lines are trimmed and joined with no separator, so a body of "{", "  \"a\": 1"
                // and "}" on three lines becomes "{\"a\": 1}".
                response.append(responseLine.trim());
            }
        } finally {
            // Runs even when writing or reading throws, and the IOException still reaches the
            // caller.
            conn.disconnect();
        }
        return new Response(code, response.toString());
    }
}
