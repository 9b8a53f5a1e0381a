/*
 * Starts the stand-ins for the servers the app talks to: one HTTPS server on port 443 of the address the hosts
 * file gives (stubs/cert makes the hosts file, key store and trust store in the folder named by -Dstubs.dir), which
 * hands each request to the handler registered for its Host header, plus the Steam CM websocket stand-in.
 * start() is idempotent for tests, even from several Robolectric class loaders, and leaves the port to a
 * stubs/run process already serving it; main runs it as a process (stubs/run). A new host is one line in
 * register() plus its name in stubs/hosts.
 */
package com.talnotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    static final Path DIR = Path.of(System.getProperty("stubs.dir", "target/stubs"));
    static final Path DATA = Path.of(System.getProperty("stubs.data", "stubs"));
    private static final Map<String, HttpHandler> HOSTS = new LinkedHashMap<>();

    private StandIns() {}

    /** One line per host: the handler answering every request sent to that name. */
    private static void register(SteamAccount steam, SteamCm cm) throws Exception {
        HOSTS.put("api.steampowered.com", new SteamWebApi(steam, cm));
        HOSTS.put("steamcommunity.com", new SteamCommunity(steam));
        HOSTS.put("farm-hub.example", new FarmHub());
        HOSTS.put("node-registry.example", new NodeRegistry());
        UpdateRelease release = new UpdateRelease(DATA, DIR.resolveSibling("stub-apk"));
        HOSTS.put("updates.example", new UpdatesStub(release));
        HOSTS.put("control.example", new ControlStub(release));
        HOSTS.put("card-registry.example", new CardRegistryStub());
        HOSTS.put("cards-media.example", new CardsMediaStub());
        HOSTS.put("cards-sync.example", new CardsSync());
    }

    /** Starts everything once per JVM; later calls (from any class loader) return at once. */
    public static void start() throws Exception {
        // System properties are shared by every class loader, so the first start wins JVM-wide.
        synchronized (System.getProperties()) {
            if (System.getProperty("stubs.running") != null) return;
            InetAddress address = InetAddress.getByName("api.steampowered.com");
            if (!address.isLoopbackAddress()) {
                throw new IllegalStateException("hosts file not in effect: api.steampowered.com is " + address);
            }
            SSLContext tls = tls();
            HttpsServer server;
            try {
                server = HttpsServer.create(new InetSocketAddress(address, 443), 64);
            } catch (BindException taken) {
                // stubs/run serves this build folder's address already; tests reach it the same way.
                System.err.println("Stand-ins already running on " + address.getHostAddress() + ":443");
                System.setProperty("stubs.running", address.getHostAddress());
                return;
            }
            SteamAccount steam = SteamAccount.load(DATA.resolve("steam-account.properties"));
            register(steam, SteamCm.start(tls, address, steam));
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", StandIns::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stand-in-https");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            System.setProperty("stubs.running", address.getHostAddress());
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-ins on " + System.getProperty("stubs.running") + ":443 for " + HOSTS.keySet());
        Thread.currentThread().join();
    }

    /**
     * Sends a GET to a stand-in's control or inspection path (see each stand-in's header) and returns the reply
     * body; a non-2xx reply throws. Tests use it, since the running stand-ins may sit in another class loader.
     */
    public static String control(String url) throws Exception {
        start();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            InputStream input = status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 300) throw new IllegalStateException(url + ": HTTP " + status + " " + body);
            return body;
        } finally {
            connection.disconnect();
        }
    }

    static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(DIR.resolve("server.p12").toFile())) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange exchange) {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler handler = HOSTS.get(host);
            try {
                if (handler == null) Exchanges.send(exchange, 404, "text/plain", "no stand-in for " + host);
                else handler.handle(exchange);
            } catch (Exception error) {
                System.err.println("stand-in " + host + exchange.getRequestURI() + ": " + error);
                try {
                    Exchanges.send(exchange, 500, "text/plain", String.valueOf(error));
                } catch (Exception ignored) {
                    // The reply had already started.
                }
            }
        }
    }
}
