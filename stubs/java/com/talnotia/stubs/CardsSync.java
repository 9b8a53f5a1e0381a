/*
 * Stands in for cards-sync.example, the account cloud that account/AccountCloudStore syncs with: per Steam account
 * a document {schema:1, revision, collections:[...], preferences:{nexus:{}, cards:{}}}, kept in memory as it is sent.
 * Requests need "Authorization: SkazkaNode <nodeId>.<secret>" (401 without it).
 *   GET  /api/v1/nexus/collections?steamId=<17 digits> -> {"steamId":...,"state":<document>}
 *   POST /api/v1/nexus/collections {"steamId":...,"operation":{op,...}} applies the operation, raises the document's
 *        revision and answers {"steamId":...,"state":<document>}. Operations: "preferences" (patch keys merged into
 *        the bag named by "app"), "put" (collection fields replaced, members kept, its revision raised or started at
 *        1), "delete", "member" (member removed, then appended when "present"). An operation that names a
 *        "baseRevision" other than the collection's revision (0 when missing) is refused with 409
 *        {"error":"collection_changed",...,"state"}, so another device's change is never overwritten unseen.
 */
package com.talnotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CardsSync implements HttpHandler {
    private static final String PATH = "/api/v1/nexus/collections";
    private final Map<String, Map<String, Object>> accounts = new HashMap<>();

    @Override public synchronized void handle(HttpExchange exchange) throws IOException {
        if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches("SkazkaNode \\S+\\.\\S+")) {
            Exchanges.json(exchange, 401, "{\"error\":\"node_auth\"}");
            return;
        }
        if (!exchange.getRequestURI().getPath().equals(PATH)) {
            Exchanges.json(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        boolean post = exchange.getRequestMethod().equals("POST");
        Map<?, ?> body = Map.of();
        if (post) {
            try {
                body = (Map<?, ?>) new CardRegistryStub.Json(Exchanges.body(exchange)).value();
            } catch (RuntimeException malformed) {
                Exchanges.json(exchange, 400, "{\"error\":\"malformed\"}");
                return;
            }
        }
        String steamId = post ? String.valueOf(body.get("steamId")) : Exchanges.query(exchange).getOrDefault("steamId", "");
        if (!steamId.matches("\\d{17}") || post && !(body.get("operation") instanceof Map<?, ?>)) {
            Exchanges.json(exchange, 400, "{\"error\":\"bad_request\"}");
            return;
        }
        Map<String, Object> state = accounts.computeIfAbsent(steamId, id -> document());
        int status = post && !apply(state, (Map<?, ?>) body.get("operation")) ? 409 : 200;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("steamId", steamId);
        if (status == 409) reply.put("error", "collection_changed");
        reply.put("state", state);
        Exchanges.json(exchange, status, CardRegistryStub.Json.write(reply));
    }

    private static Map<String, Object> document() {
        Map<String, Object> preferences = new LinkedHashMap<>();
        preferences.put("nexus", new LinkedHashMap<String, Object>());
        preferences.put("cards", new LinkedHashMap<String, Object>());
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("schema", 1);
        state.put("revision", 0L);
        state.put("collections", new ArrayList<Object>());
        state.put("preferences", preferences);
        return state;
    }

    /** Applies one operation to the document; false, with nothing changed, when its baseRevision is stale. */
    @SuppressWarnings("unchecked")
    private static boolean apply(Map<String, Object> state, Map<?, ?> operation) {
        List<Object> collections = (List<Object>) state.get("collections");
        String id = String.valueOf(operation.get("id"));
        Map<String, Object> current = null;
        for (Object item : collections) {
            if (id.equals(((Map<?, ?>) item).get("id"))) current = (Map<String, Object>) item;
        }
        long revision = current == null ? 0 : ((Number) current.get("revision")).longValue();
        if (operation.get("baseRevision") instanceof Number base && base.longValue() != revision) return false;
        String op = String.valueOf(operation.get("op"));
        if (op.equals("preferences") && operation.get("patch") instanceof Map<?, ?> patch) {
            Map<String, Object> bags = (Map<String, Object>) state.get("preferences");
            ((Map<String, Object>) bags.computeIfAbsent(String.valueOf(operation.get("app")), app -> new LinkedHashMap<>()))
                    .putAll((Map<String, Object>) patch);
        } else if (op.equals("put") && operation.get("collection") instanceof Map<?, ?> fields) {
            Map<String, Object> collection = new LinkedHashMap<>((Map<String, Object>) fields);
            collection.put("id", id);
            collection.put("members", current == null ? new ArrayList<>() : current.get("members"));
            collection.put("revision", revision + 1);
            if (current == null) collections.add(collection);
            else collections.set(collections.indexOf(current), collection);
        } else if (op.equals("delete") && current != null) {
            collections.remove(current);
        } else if (op.equals("member") && current != null) {
            List<Object> members = new ArrayList<>((List<Object>) current.get("members"));
            members.removeIf(member -> member.equals(operation.get("member")));
            if (Boolean.TRUE.equals(operation.get("present"))) members.add(operation.get("member"));
            current.put("members", members);
            current.put("revision", revision + 1);
        } else {
            return true;
        }
        state.put("revision", ((Number) state.get("revision")).longValue() + 1);
        return true;
    }
}
