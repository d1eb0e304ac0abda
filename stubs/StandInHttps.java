/*
 * Part of the Dropbox stand-in (stubs/), not Dropbox's code: an https handler that sends the
 * SDK's requests for api.dropboxapi.com, content.dropboxapi.com and www.dropbox.com to
 * DropboxStandIn, at the address in the system property dropbox.standin (such as
 * http://127.0.0.1:8080), with the same path and query. Registered in
 * META-INF/services/java.net.spi.URLStreamHandlerProvider, so only a JVM with stubs/ on its
 * class path is redirected.
 */
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

public class StandInHttps extends URLStreamHandlerProvider {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return openConnection(url, Proxy.NO_PROXY);
            }

            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                String standIn = System.getProperty("dropbox.standin");
                if (standIn == null) {
                    throw new IOException("Set the system property dropbox.standin to the stand-in's address");
                }
                return new URL(standIn + url.getFile()).openConnection(proxy);
            }
        };
    }
}
