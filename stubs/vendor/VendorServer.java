/*
 * Stand-in for the vendor's servers, which can't be had here: the config, events, pixel and error
 * reporting addresses that the SDK calls, served on 127.0.0.1. The SDK's fixed https hosts reach it
 * through vendor.https.Handler, which the test JVM's java.protocol.handler.pkgs setting names.
 * Everything it gets is kept for the tests to read.
 */
package vendor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VendorServer {
    /** The system property that vendor.https.Handler reads for the port to send https requests to. */
    public static final String PORT_PROPERTY = "vendor.port";
    public static final String ERROR_PATH = "/api/1/store/";

    public final BlockingQueue<String> configRequests = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> pixels = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
    /** The body that the config address answers with 200. */
    public volatile String config;
    private final HttpServer server;

    /** Starts serving and points the https handler at this server. */
    public VendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        config = "{\"errorReportingUrl\": \"" + errorReportingUrl() + "\", \"useNetstat\": false}";
        System.setProperty(PORT_PROPERTY, Integer.toString(server.getAddress().getPort()));
    }

    public String errorReportingUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ERROR_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String answer = "";
        int status = 200;
        if (path.equals("/v1/config")) {
            configRequests.add(body);
            answer = config;
        } else if (path.equals("/v1/events/android-sdk")) {
            events.add(body);
            JsonElement token = JsonParser.parseString(body).getAsJsonObject().get("deviceToken");
            JsonObject reply = new JsonObject();
            reply.addProperty("deviceToken", token == null || token.getAsString().isEmpty()
                    ? UUID.randomUUID().toString() : token.getAsString());
            answer = reply.toString();
        } else if (path.equals("/v1/b.png")) {
            pixels.add(exchange.getRequestURI().getRawQuery());
        } else if (path.equals(ERROR_PATH)) {
            errors.add(body);
            answer = "{}";
        } else {
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
