// Stand-in for the update server updates.example, which can't be had here: a small HTTPS file server on
// 127.0.0.1:443 that serves the files under a folder (request path -> file, query ignored, 404 if missing)
// with a self-signed certificate for updates.example (stubs/updates.p12, password "updates").
// Start it on a folder: java stubs/updates/UpdateServer.java stubs/www
package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static HttpsServer start(final File dir) throws Exception {
        char[] pw = "updates".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/updates.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", new HttpHandler() { public void handle(HttpExchange x) throws IOException {
            File f = new File(dir, x.getRequestURI().getPath());
            if (!f.isFile()) { x.sendResponseHeaders(404, -1); x.close(); return; }
            x.sendResponseHeaders(200, f.length());
            try (OutputStream o = x.getResponseBody()) { Files.copy(f.toPath(), o); }
        }});
        s.start();
        return s;
    }

    public static void main(String[] a) throws Exception { start(new File(a[0])); }
}
