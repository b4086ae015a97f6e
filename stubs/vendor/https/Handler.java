/*
 * Part of the stand-in for the vendor's servers: with -Djava.protocol.handler.pkgs=vendor the JVM
 * opens every https URL with this handler, which sends it as plain http to the VendorServer on
 * 127.0.0.1 whose port the system property vendor.port holds. Main code keeps its fixed hosts.
 */
package vendor.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        int port = Integer.parseInt(System.getProperty("vendor.port"));
        return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
    }
}
