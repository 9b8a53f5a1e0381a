/*
 * Stand-in for card-registry.example, the app's shared card registry (stats/SteamCardRegistryClient).
 * It keeps in memory what clients post to /api/v1/steam-cards/{app}: card facts per foil flag and
 * market hash, quotes per currency, and artwork. A card row is accepted only if its market hash
 * belongs to the app ("{app}-..."), as Steam's trading card hashes do; other rows are rejected.
 * Artwork is ingested after the reply: the first delivery of a source gets the receipt status
 * "queued" (the client keeps it and sends it again later), a later one is accepted and listed
 * as media. Card images and artwork are served as cards-media.example asset refs named by the
 * SHA-256 of their source. GET answers the stored facts with the quotes of the currency asked for.
 * Replies and receipts are schema 2, as the client reads them.
 */
package com.talnotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CardRegistryStub implements HttpHandler {
    private static final String ASSETS = "https://cards-media.example/api/v1/media/assets/";
    /** app id to "foil\nhash" to card facts, and to "foil\nhash\ncurrency" to quotes. */
    private final Map<Integer, Map<String, Map<String, Object>>> cards = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Map<String, Object>>> quotes = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Map<String, Object>>> media = new LinkedHashMap<>();
    private final Set<String> ingesting = new HashSet<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!path.matches("/api/v1/steam-cards/[1-9][0-9]{0,9}")) { send(exchange, 404, Map.of("ok", false)); return; }
            int appId = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            if ("GET".equals(exchange.getRequestMethod())) {
                String query = exchange.getRequestURI().getRawQuery();
                int currency = query != null && query.matches("currencyId=[0-9]{1,9}") ? Integer.parseInt(query.substring(11)) : 0;
                send(exchange, 200, reply(appId, currency));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                Object parsed;
                try { parsed = new Json(Exchanges.body(exchange)).value(); }
                catch (RuntimeException malformed) { send(exchange, 400, Map.of("ok", false)); return; }
                if (!(parsed instanceof Map<?, ?> body) || number(body.get("appId")) != appId
                        || !(body.get("cards") instanceof List<?>) || !(body.get("artwork") instanceof List<?>)) {
                    send(exchange, 422, Map.of("ok", false));
                    return;
                }
                send(exchange, 200, post(appId, body));
            } else {
                send(exchange, 405, Map.of("ok", false));
            }
        }
    }

    private Map<String, Object> post(int appId, Map<?, ?> body) {
        int currency = currency(number(body.get("currencyId")));
        Set<String> cardsOk = new HashSet<>(), cardsBad = new HashSet<>(), quotesOk = new HashSet<>(), quotesBad = new HashSet<>();
        for (Object item : (List<?>) body.get("cards")) {
            if (!(item instanceof Map<?, ?> row)) continue;
            boolean foil = Boolean.TRUE.equals(row.get("foil"));
            String hash = text(row.get("marketHash"));
            String key = foil + "\n" + hash;
            boolean priced = !text(row.get("lowestPrice")).isEmpty() || !text(row.get("medianPrice")).isEmpty();
            String quoteKey = key + "\n" + number(row.get("currencyId"));
            if (!hash.startsWith(appId + "-")) {
                cardsBad.add(key);
                if (priced) quotesBad.add(quoteKey);
                continue;
            }
            cardsOk.add(key);
            String image = text(row.get("imageUrl"));
            Map<String, Object> card = new LinkedHashMap<>();
            card.put("foil", foil);
            card.put("marketHash", hash);
            card.put("name", text(row.get("name")));
            card.put("setSize", Math.max(0, number(row.get("setSize"))));
            card.put("gemValue", Math.max(0, number(row.get("gemValue"))));
            card.put("imageRef", image.isEmpty() ? "" : ASSETS + CardsMediaStub.sha256(image));
            cards.computeIfAbsent(appId, k -> new LinkedHashMap<>()).merge(key, card, (old, fresh) -> {
                if (((String) fresh.get("imageRef")).isEmpty()) fresh.put("imageRef", old.get("imageRef"));
                return fresh;
            });
            if (priced) {
                quotesOk.add(quoteKey);
                Map<String, Object> quote = new LinkedHashMap<>();
                quote.put("currencyId", number(row.get("currencyId")));
                quote.put("currency", text(row.get("currency")));
                quote.put("lowestPrice", text(row.get("lowestPrice")));
                quote.put("medianPrice", text(row.get("medianPrice")));
                quote.put("volume", text(row.get("volume")));
                quote.put("observedAt", text(row.get("priceObservedAt")));
                quotes.computeIfAbsent(appId, k -> new LinkedHashMap<>()).put(quoteKey, quote);
            }
        }
        Set<String> artOk = new HashSet<>(), artBad = new HashSet<>(), artQueued = new HashSet<>();
        for (Object item : (List<?>) body.get("artwork")) {
            if (!(item instanceof Map<?, ?> row)) continue;
            String role = text(row.get("role")).toUpperCase(Locale.ROOT), source = text(row.get("sourceUrl"));
            String key = role + "\n" + source;
            if (!source.startsWith("https://") || role.isEmpty()) { artBad.add(key); continue; }
            if (ingesting.add(appId + "\n" + key)) { artQueued.add(key); continue; }
            artOk.add(key);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("role", role);
            entry.put("deliveryRef", ASSETS + CardsMediaStub.sha256(source));
            entry.put("metadata", Map.of("foil", Boolean.TRUE.equals(row.get("foil")), "marketHash", text(row.get("marketHash"))));
            entry.put("lastChecked", Instant.now().toString());
            media.computeIfAbsent(appId, k -> new LinkedHashMap<>()).put(key, entry);
        }
        Map<String, Object> reply = reply(appId, currency);
        Map<String, Object> receipts = new LinkedHashMap<>();
        receipts.put("cards", receipt(cardsOk.size(), cardsBad.size(), false));
        receipts.put("quotes", receipt(quotesOk.size(), quotesBad.size(), false));
        receipts.put("artwork", receipt(artOk.size(), artBad.size(), !artQueued.isEmpty()));
        reply.put("receipts", receipts);
        return reply;
    }

    private static Map<String, Object> receipt(int accepted, int rejected, boolean queued) {
        String status = queued ? "queued" : rejected == 0 ? "accepted" : accepted == 0 ? "rejected" : "partial";
        return Map.of("status", status, "accepted", accepted, "rejected", rejected);
    }

    private Map<String, Object> reply(int appId, int requested) {
        int currency = currency(requested);
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : cards.getOrDefault(appId, Map.of()).entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>(entry.getValue());
            Map<String, Object> quote = quotes.getOrDefault(appId, Map.of()).get(entry.getKey() + "\n" + currency);
            if (quote != null) row.put("quote", quote);
            rows.add(row);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("schema", 2);
        reply.put("ok", true);
        reply.put("appId", appId);
        reply.put("currencyId", currency);
        reply.put("media", new ArrayList<Object>(media.getOrDefault(appId, Map.of()).values()));
        reply.put("cards", rows);
        return reply;
    }

    /** Steam's currency ids run 1 to 41; anything else is no currency. */
    private static int currency(int id) { return id > 41 ? 0 : Math.max(0, id); }
    private static int number(Object value) { return value instanceof Number n ? n.intValue() : 0; }
    private static String text(Object value) { return value instanceof String s ? s.trim() : ""; }

    private static void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        Exchanges.json(exchange, status, Json.write(body));
    }

    /** The little JSON this stand-in reads and writes: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) { this.text = text; }

        Object value() {
            Object value = read();
            space();
            if (at != text.length()) throw new IllegalArgumentException("json");
            return value;
        }

        private Object read() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') { at++; return object; }
                do {
                    space();
                    String key = (String) read();
                    space();
                    expect(':');
                    object.put(key, read());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') throw new IllegalArgumentException("json");
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == ']') { at++; return array; }
                do { array.add(read()); space(); } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != ']') throw new IllegalArgumentException("json");
                return array;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                at++;
                for (char next; (next = text.charAt(at++)) != '"'; ) {
                    // Characters other than a backslash are copied as they stand, so raw control
                    // characters inside a string are kept, whereas JSON requires characters U+0000
                    // to U+001F to be escaped and a strict parser rejects them.
                    if (next != '\\') { out.append(next); continue; }
                    char escape = text.charAt(at++);
                    switch (escape) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'r' -> out.append('\r');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'u' -> { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                        // Any other escaped character is kept as itself, so "\x" reads as "x";
                        // JSON defines only the escapes for quote, backslash, slash, b, f, n, r, t
                        // and u, and rejects the rest.
                        default -> out.append(escape);
                    }
                }
                return out.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) { at += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            // The scan takes any run of sign, digit, point and exponent characters and hands it to
            // Double.parseDouble, so "+1", "01" and "1." are read as numbers, though JSON forbids
            // a leading plus, leading zeros and a point with no digits after it.
            double number = Double.parseDouble(text.substring(start, at));
            return number == Math.rint(number) && Math.abs(number) < 1e15 ? (Number) (long) number : (Number) number;
        }

        private void space() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }
        private void expect(char c) { if (text.charAt(at++) != c) throw new IllegalArgumentException("json"); }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof String s) return Exchanges.quote(s);
            if (value instanceof Map<?, ?> map) {
                List<String> parts = new ArrayList<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) parts.add(write(String.valueOf(entry.getKey())) + ":" + write(entry.getValue()));
                return "{" + String.join(",", parts) + "}";
            }
            if (value instanceof List<?> list) {
                List<String> parts = new ArrayList<>();
                for (Object item : list) parts.add(write(item));
                return "[" + String.join(",", parts) + "]";
            }
            return String.valueOf(value);
        }
    }
}
