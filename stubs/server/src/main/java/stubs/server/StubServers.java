// Stand-in for the app's remote hosts: serves the portal, ad and social stand-ins on :80 and :443 of the address stubs/hosts gives, by Host header.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    public static PortalApi portal;
    public static AdServer ads;
    public static SocialApi social;

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private StubServers() {
    }

    public static synchronized void start() throws Exception {
        if (portal != null) {
            return;
        }
        PortalApi portalApi = new PortalApi();
        AdServer adServer = new AdServer();
        SocialApi socialApi = new SocialApi();
        final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();
        hosts.put("www.portal.example", portalApi);
        hosts.put("ads.raltevio.ru", adServer);
        for (String host : new String[] {"graph.facebook.com", "api.vk.com", "api.odnoklassniki.ru",
                "appsmail.ru", "www.appsmail.ru"}) {
            hosts.put(host, socialApi);
        }
        HttpHandler router = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                        .replaceFirst(":\\d+$", "").toLowerCase();
                HttpHandler handler = hosts.get(host);
                if (handler == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                } else {
                    handler.handle(exchange);
                }
            }
        };

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = StubServers.class.getResourceAsStream("/stubs-keystore.p12");
        try {
            keyStore.load(in, KEYSTORE_PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ExecutorService executor = Executors.newFixedThreadPool(8);
        // Listens where the hosts file (-Djdk.net.hosts.file) points the portal's name: 127.0.0.1 in stubs/hosts.
        InetAddress address = InetAddress.getByName("www.portal.example");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", router);
        https.setExecutor(executor);
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", router);
        http.setExecutor(executor);
        https.start();
        http.start();

        ads = adServer;
        social = socialApi;
        portal = portalApi;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub servers listening on :80 and :443 of " + InetAddress.getByName("www.portal.example"));
        Thread.currentThread().join();
    }
}
