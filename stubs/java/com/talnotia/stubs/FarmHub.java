/*
 * Stands in for the app's farm-stats hub (farm-hub.example) used by stats.SharedFarmStatsClient and
 * Observability.flush. The app's requests need "Authorization: SkazkaNode <nodeId>.<secret>" (401 without it).
 *   POST /api/v1/steam-account/link {"steamId":"<17 digits>"} -> {"authUrl":"https://steamcommunity.com/openid/login?..."}
 *   POST /api/steam-farm-stats {"steamId":...,counters} -> {"ok":true}; the body is kept as that account's stats
 *   GET  /api/steam-farm-stats?steamId=... -> {"stats":<last body kept, or {}>}
 *   POST /api/v1/diagnostics/events <any body> -> {"ok":true,"kept":<count>}; every body is kept in order
 *   GET  /api/v1/diagnostics/events -> {"reports":[<each body as a JSON string>,...]} (for inspection, no node auth)
 */
package com.talnotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FarmHub implements HttpHandler {
    private static final Pattern STEAM_ID = Pattern.compile("\"steamId\"\\s*:\\s*\"(\\d{17})\"");
    private final Map<String, String> stats = new ConcurrentHashMap<>();
    private final List<String> diagnostics = new CopyOnWriteArrayList<>();

    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        boolean inspect = !post && path.equals("/api/v1/diagnostics/events");
        if (!inspect && !String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches("SkazkaNode \\S+\\.\\S+")) {
            Exchanges.json(exchange, 401, "{\"ok\":false,\"error\":\"node_auth\"}");
            return;
        }
        if (path.equals("/api/v1/diagnostics/events")) {
            if (post) diagnostics.add(Exchanges.body(exchange));
            StringBuilder out = new StringBuilder();
            for (String report : diagnostics) out.append(out.length() == 0 ? "" : ",").append(Exchanges.quote(report));
            Exchanges.json(exchange, 200, post ? "{\"ok\":true,\"kept\":" + diagnostics.size() + "}" : "{\"reports\":[" + out + "]}");
            return;
        }
        String body = post ? Exchanges.body(exchange) : "";
        Matcher id = STEAM_ID.matcher(body);
        String steamId = post ? (id.find() ? id.group(1) : "") : Exchanges.query(exchange).getOrDefault("steamId", "");
        if (!steamId.matches("\\d{17}")) {
            Exchanges.json(exchange, 400, "{\"ok\":false,\"error\":\"steamId\"}");
        } else if (post && path.equals("/api/v1/steam-account/link")) {
            String back = "https://farm-hub.example/api/v1/steam-account/return?steamId=" + steamId;
            Exchanges.json(exchange, 200, "{\"authUrl\":" + Exchanges.quote("https://steamcommunity.com/openid/login?"
                    + "openid.ns=" + enc("http://specs.openid.net/auth/2.0") + "&openid.mode=checkid_setup"
                    + "&openid.return_to=" + enc(back) + "&openid.realm=" + enc("https://farm-hub.example")
                    + "&openid.identity=" + enc("http://specs.openid.net/auth/2.0/identifier_select")
                    + "&openid.claimed_id=" + enc("http://specs.openid.net/auth/2.0/identifier_select")) + "}");
        } else if (path.equals("/api/steam-farm-stats")) {
            if (post) stats.put(steamId, body.trim());
            Exchanges.json(exchange, 200, post ? "{\"ok\":true}" : "{\"stats\":" + stats.getOrDefault(steamId, "{}") + "}");
        } else {
            Exchanges.send(exchange, 404, "text/plain", "unknown path");
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
