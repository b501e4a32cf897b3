/*
 * Stand-in for the crash-report and install-record servers, which can't be had here: HTTPS on
 * 127.0.0.1:443 (stubs/hosts points both names here) with the key pair the build makes in
 * target/stubs.p12. It keeps what it received for a test to read.
 */
package org.evmenix.lipstick;

import com.sun.net.httpserver.*;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.*;

/** Both report servers on this machine. */
public class ReportServer {
    /** Each core's text by "name?query". */
    public final Map<String, String> cores = new HashMap<String, String>();
    public final List<String> installs = new ArrayList<String>();
    private final HttpsServer server;

    public ReportServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            int status = 404;
            if (exchange.getRequestMethod().equals("PUT") && path.startsWith("/submissions/cores/")) {
                byte[] core = new GZIPInputStream(exchange.getRequestBody()).readAllBytes();
                cores.put(path.substring(path.lastIndexOf('/') + 1) + "?" + query,
                        new String(core, StandardCharsets.UTF_8));
                status = 200;
            } else if (exchange.getRequestMethod().equals("GET") && path.equals("/install")) {
                installs.add(query);
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
