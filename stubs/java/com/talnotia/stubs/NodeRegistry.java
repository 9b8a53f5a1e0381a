/*
 * Stands in for the node registry (node-registry.example) that skazka.nodeidentity.NodeRegistryClient reports to.
 * POST /api/node/register with "Authorization: SkazkaNode <nodeId>.<secret>" and a JSON body keeps the body as the
 * node's latest registration; GET /api/node/register returns {"nodes":{"<nodeId>":<body>,...}}.
 */
package com.talnotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NodeRegistry implements HttpHandler {
    private static final Pattern AUTH = Pattern.compile("SkazkaNode ([^.\\s]+)\\.(\\S+)");
    private final Map<String, String> nodes = new ConcurrentSkipListMap<>();

    @Override public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/node/register")) {
            Exchanges.send(exchange, 404, "text/plain", "unknown path");
        } else if (exchange.getRequestMethod().equals("GET")) {
            StringBuilder out = new StringBuilder("{\"nodes\":{");
            nodes.forEach((node, body) -> out.append(out.length() > 10 ? "," : "").append(Exchanges.quote(node)).append(':').append(body));
            Exchanges.json(exchange, 200, out.append("}}").toString());
        } else {
            Matcher auth = AUTH.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            String body = Exchanges.body(exchange).trim();
            if (!auth.matches()) {
                Exchanges.json(exchange, 401, "{\"ok\":false,\"error\":\"node_auth\"}");
            } else if (!body.startsWith("{")) {
                Exchanges.json(exchange, 400, "{\"ok\":false,\"error\":\"body\"}");
            } else {
                nodes.put(auth.group(1), body);
                Exchanges.json(exchange, 200, "{\"ok\":true,\"nodeId\":" + Exchanges.quote(auth.group(1)) + "}");
            }
        }
    }
}
