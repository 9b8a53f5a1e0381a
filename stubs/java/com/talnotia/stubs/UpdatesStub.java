/*
 * Stand-in for https://updates.example, the app's release server: the public release registry
 * (/api/releases), the release APK and its screenshots under the asset root, and the private
 * channel (/api/steam-card-farmer/private-update, with one-use external install tickets for
 * /api/steam-card-farmer/private-apk). Everything is built from the release description
 * (UpdateRelease). The private channel answers 401 without node credentials, 404 for nodes the
 * description does not list, and otherwise the private descriptor; a ticket is valid once, for 120 s.
 */
package com.talnotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class UpdatesStub implements HttpHandler {
    private static final String PRIVATE_UPDATE = "/api/steam-card-farmer/private-update";
    private static final String PRIVATE_APK = "/api/steam-card-farmer/private-apk";

    private final UpdateRelease release;
    private final SecureRandom random = new SecureRandom();
    /** Issued external tickets and when each stops being valid. */
    private final Map<String, Long> tickets = new ConcurrentHashMap<>();

    UpdatesStub(UpdateRelease release) {
        this.release = release;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                Exchanges.send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            UpdateRelease current = release.current();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (path.equals("/api/releases") && query == null) {
                Exchanges.send(exchange, 200, "application/json", current.registry().getBytes(StandardCharsets.UTF_8));
            } else if (("https://updates.example" + path).equals(current.apkUrl()) && query == null) {
                Exchanges.send(exchange, 200, "application/vnd.android.package-archive", current.apk());
            } else if (current.images().containsKey(path) && query == null) {
                Exchanges.send(exchange, 200, "image/png", current.images().get(path));
            } else if (path.equals(PRIVATE_UPDATE)) {
                privateUpdate(exchange, current, query);
            } else if (path.equals(PRIVATE_APK) && query != null && query.startsWith("ticket=")) {
                Long until = tickets.remove(query.substring(7));
                if (until == null || System.currentTimeMillis() >= until) Exchanges.send(exchange, 403, "text/plain", new byte[0]);
                else Exchanges.send(exchange, 200, "application/vnd.android.package-archive", current.apk());
            } else {
                Exchanges.send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void privateUpdate(HttpExchange exchange, UpdateRelease current, String query) throws IOException {
        String node = exchange.getRequestHeaders().getFirst("X-Skazka-Node");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (node == null || !node.matches("skn_[A-Za-z0-9_-]{22}") || authorization == null
                || !authorization.matches("SkazkaNode " + node + "\\.sks_[A-Za-z0-9_-]{43}")) {
            Exchanges.send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String nodes = current.value("private.nodes");
        if (!nodes.equals("*") && !Arrays.asList(nodes.split("\\s*,\\s*")).contains(node)) {
            Exchanges.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String url = "https://updates.example" + PRIVATE_APK;
        if ("handoff=external".equals(query)) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            // One ticket at a time: a new one replaces any earlier ticket.
            tickets.clear();
            tickets.put(ticket, System.currentTimeMillis() + 120_000L);
            url += "?ticket=" + ticket;
        } else if (query != null) {
            Exchanges.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Exchanges.send(exchange, 200, "text/plain; charset=utf-8", current.channel(true, url).getBytes(StandardCharsets.UTF_8));
    }
}
