/*
 * Fetches per-app card registry snapshots from a fixed HTTPS service, and submits observed card
 * rows, quotes and artwork to it. A GET reply is validated, stripped of any account sections and
 * cached under a snapshot key; if anything fails, the last cached snapshot is returned when one
 * exists. A POST is first written to a persistent pending queue and then sent under one global
 * lock. The reply's receipts decide whether the queue entry is removed, or rewritten with only the
 * unconfirmed parts and deferred with exponential backoff. retryPending later drains due entries
 * under the same lock, and every outcome updates a rate-limited diagnostic record.
 */
package com.talnotia.steamcardfarmer.stats;

import android.content.Context;
import android.os.Build;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.steamcardfarmer.Observability;
import com.talnotia.steamcardfarmer.core.BuildInfo;
import com.talnotia.steamcardfarmer.data.CardsDataStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Typed, bounded client for the fixed card registry service. */
public final class SteamCardRegistryClient {
    /**
     * Every request goes under this base: GET appends the app id and an optional currencyId query,
     * while POST appends only the app id.
     */
    private static final String BASE = "https://card-registry.example/api/v1/steam-cards/";
    /**
     * 2 << 20 is 2,097,152 bytes, and readText throws once a body would grow past this.
     */
    private static final int MAX_RESPONSE = 2 << 20;
    /**
     * The lock is static, so post and retryPending across all instances send one delivery at a
     * time and never touch queue entries concurrently.
     */
    private static final Object DELIVERY_LOCK = new Object();
    /**
     * Queue keys are this prefix plus the creation millis, a dot and a random UUID, so sorting
     * keys roughly orders entries by creation time.
     */
    private static final String PENDING = "card_registry.pending.";

    /**
     * Media row built by parse, which substitutes an empty object when metadata is missing, so
     * metadata is never null.
     */
    public static final class Media {
        public final String role, deliveryRef, lastChecked;
        public final JSONObject metadata;
        Media(String role, String deliveryRef, JSONObject metadata, String lastChecked) {
            this.role = role; this.deliveryRef = deliveryRef; this.metadata = metadata; this.lastChecked = lastChecked;
        }
    }

    /**
     * Prices and volume stay as the strings received, and parse fills missing ones with empty
     * strings.
     */
    public static final class Quote {
        public final int currencyId;
        public final String currency, lowestPrice, medianPrice, volume, observedAt;
        Quote(int currencyId, String currency, String lowestPrice, String medianPrice, String volume, String observedAt) {
            this.currencyId = currencyId; this.currency = currency; this.lowestPrice = lowestPrice;
            this.medianPrice = medianPrice; this.volume = volume; this.observedAt = observedAt;
        }
    }

    /**
     * The quote is null when the reply row carries no quote object.
     */
    public static final class Card {
        public final boolean foil;
        public final String marketHash, name, imageRef;
        public final int setSize, gemValue;
        public final Quote quote;
        Card(boolean foil, String marketHash, String name, int setSize, int gemValue, String imageRef, Quote quote) {
            this.foil = foil; this.marketHash = marketHash; this.name = name; this.setSize = setSize;
            this.gemValue = gemValue; this.imageRef = imageRef; this.quote = quote;
        }
    }

    /**
     * Snapshot built by parse; both lists are unmodifiable copies.
     */
    public static final class Registry {
        public final int appId, currencyId;
        /**
         * Set from accountStatus after a POST, and "not_submitted" for snapshots from get or
         * cached.
         */
        public final String accountDeliveryStatus;
        public final List<Media> media;
        public final List<Card> cards;

        Registry(int appId, int currencyId, List<Media> media, List<Card> cards) {
            this(appId, currencyId, media, cards, "not_submitted");
        }

        Registry(int appId, int currencyId, List<Media> media, List<Card> cards, String accountDeliveryStatus) {
            this.appId = appId; this.currencyId = currencyId; this.media = media; this.cards = cards;
            this.accountDeliveryStatus = accountDeliveryStatus;
        }

        /**
         * Searches by role priority COVER, then CAPSULE, then HEADER, skipping blank refs, so a
         * blank COVER falls through to CAPSULE; returns an empty string rather than null.
         */
        public String posterRef() {
            for (String role : new String[]{"COVER", "CAPSULE", "HEADER"}) {
                for (Media item : media) if (role.equals(item.role) && !item.deliveryRef.isBlank()) return item.deliveryRef;
            }
            return "";
        }

        /**
         * A BADGE_ART row with no foil flag in its metadata counts as non-foil.
         */
        public String badgeRef(boolean foil) {
            for (Media item : media) {
                if ("BADGE_ART".equals(item.role) && !item.deliveryRef.isBlank()
                    && item.metadata.optBoolean("foil", false) == foil) return item.deliveryRef;
            }
            return "";
        }

        /**
         * Foil and non-foil copies of the same hash are distinct entries, and no match yields
         * null.
         */
        public Card card(boolean foil, String marketHash) {
            for (Card card : cards) if (card.foil == foil && card.marketHash.equals(marketHash)) return card;
            return null;
        }
    }

    /**
     * Input row for post; the constructor turns nulls into empty strings and negatives into zero,
     * so post can call isBlank without null checks.
     */
    public static final class PublicCard {
        public final String marketHash, name, imageUrl, currency, lowestPrice, medianPrice, volume,
            observedAt, priceObservedAt;
        public final boolean foil;
        public final int currencyId, setSize, gemValue;

        /**
         * Uses observedAt for both the facts and the price timestamps.
         */
        public PublicCard(String marketHash, String name, boolean foil, int setSize, int gemValue,
            String imageUrl, int currencyId, String currency, String lowestPrice, String medianPrice,
            String volume, String observedAt) {
            this(marketHash, name, foil, setSize, gemValue, imageUrl, currencyId, currency, lowestPrice,
                medianPrice, volume, observedAt, observedAt);
        }

        public PublicCard(String marketHash, String name, boolean foil, int setSize, int gemValue,
            String imageUrl, int currencyId, String currency, String lowestPrice, String medianPrice,
            String volume, String observedAt, String priceObservedAt) {
            this.marketHash = marketHash == null ? "" : marketHash;
            this.priceObservedAt = priceObservedAt == null ? "" : priceObservedAt;
            this.name = name == null ? "" : name;
            this.foil = foil;
            this.setSize = Math.max(0, setSize);
            this.gemValue = Math.max(0, gemValue);
            this.imageUrl = imageUrl == null ? "" : imageUrl;
            this.currencyId = Math.max(0, currencyId);
            this.currency = currency == null ? "" : currency;
            this.lowestPrice = lowestPrice == null ? "" : lowestPrice;
            this.medianPrice = medianPrice == null ? "" : medianPrice;
            this.volume = volume == null ? "" : volume;
            this.observedAt = observedAt == null ? "" : observedAt;
        }
    }

    /**
     * Artwork input for post, normalised the same way as PublicCard.
     */
    public static final class Artwork {
        public final String role, sourceUrl, marketHash, name;
        public final boolean foil;
        public final int setSize;
        public Artwork(String role, String sourceUrl, String marketHash, String name, boolean foil, int setSize) {
            this.role = role == null ? "" : role; this.sourceUrl = sourceUrl == null ? "" : sourceUrl;
            this.marketHash = marketHash == null ? "" : marketHash; this.name = name == null ? "" : name;
            this.foil = foil; this.setSize = Math.max(0, setSize);
        }
    }

    /** Returns the last complete validated registry retained for the same app and selected currency. */
    public Registry cached(Context context, int appId, int currencyId) throws Exception {
        // Re-validates the stored snapshot against the same app and currency rules, so stored text
        // that now fails validation throws instead of being returned; blank storage means no
        // snapshot and yields null.
        if (appId <= 0) throw new IllegalArgumentException("appId");
        CardsDataStore store = CardsDataStore.get(context);
        String json = store.get(cacheKey(appId, currencyId));
        return json.isBlank() ? null
            : validated(publicReply(json), appId, currencyId, null);
    }

    /**
     * Same as the lifecycle overload with no lifecycle, so nothing can abort the request early.
     */
    public Registry get(Context context, int appId, int currencyId) throws Exception {
        return get(context, appId, currencyId, null);
    }

    public Registry get(Context context, int appId, int currencyId,
            HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        // For example app 440 with currency 3 requests "440?currencyId=3", while currency 0 or
        // negative requests just "440".
        String path = appId + (currencyId > 0 ? "?currencyId=" + currencyId : "");
        HttpsURLConnection connection = open(context, BASE + path, "GET", lifecycle);
        try {
            check(lifecycle, connection);
            int status = connection.getResponseCode();
            check(lifecycle, connection);
            // Non-2xx replies are drained from the error stream, within the same size bound,
            // before the status check throws.
            String text = readText(status >= 200 && status < 300 ? connection.getInputStream()
                : connection.getErrorStream(), lifecycle, connection);
            // Only exactly 200 is accepted; any other 2xx status also fails here.
            if (status != 200) throw new IOException("card_registry_http_" + status);
            Registry registry = validated(text, appId, currencyId, null);
            check(lifecycle, connection);
            // The snapshot is stored only after validation and a last lifecycle check, so an
            // aborted or invalid reply never replaces it, and account data is removed first.
            CardsDataStore.get(context).put(cacheKey(appId, currencyId), publicReply(text));
            return registry;
        } catch (Exception e) {
            // Transport, status and validation failures are all recorded and then answered from
            // the cached snapshot; the original exception is rethrown only when there is none, and
            // a lifecycle abort raised by check skips the fallback.
            diagnostic(context, "get", e);
            check(lifecycle, connection);
            Registry last = cached(context, appId, currencyId);
            if (last != null) return last;
            throw e;
        } finally {
            // Runs on every path, including the cached fallback, so the connection is always
            // released.
            finish(lifecycle, connection);
        }
    }

    /**
     * Convenience overloads with no account choice and no lifecycle.
     */
    public Registry post(Context context, int appId, int currencyId, List<PublicCard> cards,
        List<Artwork> artwork) throws Exception {
        return post(context, appId, currencyId, cards, artwork, null);
    }

    public Registry post(Context context, int appId, int currencyId, List<PublicCard> cards,
        List<Artwork> artwork, JSONObject choice) throws Exception {
        return post(context, appId, currencyId, cards, artwork, choice, null);
    }

    public Registry post(Context context, int appId, int currencyId, List<PublicCard> cards,
            List<Artwork> artwork, JSONObject choice,
            HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        // Lets the lifecycle abort before anything is built or queued.
        check(lifecycle, URI.create(BASE + appId));
        JSONObject body = new JSONObject()
            .put("appId", appId).put("currencyId", Math.max(0, currencyId));
        JSONArray cardRows = new JSONArray();
        if (cards != null) for (PublicCard card : cards) {
            // Rows without a market hash are skipped, so neither the request nor the expected
            // receipt counts include them.
            if (card == null || card.marketHash.isBlank()) continue;
            // observedAt and priceObservedAt both carry the price timestamp; factsObservedAt
            // carries the card-facts timestamp.
            cardRows.put(new JSONObject()
                .put("marketHash", card.marketHash).put("name", card.name).put("foil", card.foil)
                .put("setSize", Math.max(0, card.setSize)).put("gemValue", Math.max(0, card.gemValue))
                .put("imageUrl", card.imageUrl).put("currencyId", Math.max(0, card.currencyId))
                .put("currency", card.currency).put("lowestPrice", card.lowestPrice)
                .put("medianPrice", card.medianPrice).put("volume", card.volume)
                .put("observedAt", card.priceObservedAt)
                .put("factsObservedAt", card.observedAt)
                .put("priceObservedAt", card.priceObservedAt));
        }
        JSONArray artworkRows = new JSONArray();
        if (artwork != null) for (Artwork item : artwork) {
            // Artwork without a source URL is skipped.
            if (item == null || item.sourceUrl.isBlank()) continue;
            artworkRows.put(new JSONObject()
                .put("appId", appId).put("role", item.role).put("sourceUrl", item.sourceUrl)
                .put("marketHash", item.marketHash).put("name", item.name).put("foil", item.foil)
                .put("setSize", Math.max(0, item.setSize)));
        }
        body.put("cards", cardRows).put("artwork", artworkRows);
        // Persist first, then serialize one complete logical delivery.
        synchronized (DELIVERY_LOCK) {
            // enqueue writes the account-free body before any network step, and only then is the
            // choice added to the in-memory body, so it is sent once but never stored; enqueue can
            // throw too-large or store errors before anything is sent.
            String id = enqueue(context, body);
            if (choice != null) body.put("account", choice);
            Delivery delivery;
            try {
                delivery = deliver(context, body, lifecycle);
            } catch (Exception e) {
                // Terminal statuses drop the entry, and all other failures leave it queued with a
                // later due time; in both cases the exception is recorded and rethrown.
                if (e instanceof HttpFailure && ((HttpFailure) e).terminal) {
                    CardsDataStore.get(context).remove(id);
                } else defer(context, id);
                diagnostic(context, "post", e);
                throw e;
            }
            // settle sits outside the try, so an incomplete receipt, which settle itself defers,
            // is not deferred a second time; post can therefore throw even after a 200 reply.
            settle(context, id, delivery);
            return delivery.registry;
        }
    }

    private Delivery deliver(Context context, JSONObject envelope,
            HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        // The envelope comes from post or from the queue, and getInt throws if either field is
        // missing.
        int appId = envelope.getInt("appId"), currencyId = envelope.getInt("currencyId");
        byte[] payload = envelope.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = open(context, BASE + appId, "POST", lifecycle);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode sends a Content-Length header, and the body is streamed in slices
            // without buffering it again.
            connection.setFixedLengthStreamingMode(payload.length);
            check(lifecycle, connection);
            try (OutputStream outputStream = connection.getOutputStream()) {
                check(lifecycle, connection);
                // Writes 8192-byte slices with a lifecycle check before each, so a cancel takes
                // effect mid-upload; a 20,000-byte payload goes out as 8192, 8192 and 3616.
                for (int offset = 0; offset < payload.length; offset += 8192) {
                    check(lifecycle, connection);
                    outputStream.write(payload, offset, Math.min(8192, payload.length - offset));
                }
                check(lifecycle, connection);
            }
            check(lifecycle, connection);
            int status = connection.getResponseCode();
            check(lifecycle, connection);
            // A non-200 status becomes an HttpFailure without reading the body, and its terminal
            // flag decides whether the queue entry is dropped.
            if (status != 200) throw new HttpFailure(status);
            String body = readText(connection.getInputStream(), lifecycle, connection);
            // Passing the envelope makes validated derive the account status, whereas get passes
            // null.
            Registry registry = validated(body, appId, currencyId, envelope);
            Delivery delivery = acknowledge(envelope, new JSONObject(body), registry);
            check(lifecycle, connection);
            // The snapshot is cached only after both validation and acknowledge succeed, so a
            // malformed receipt leaves the cache unchanged.
            CardsDataStore.get(context).put(cacheKey(appId, currencyId), publicReply(body));
            return delivery;
        } finally {
            finish(lifecycle, connection);
        }
    }

    /**
     * Throws card_registry_invalid_response unless the reply passes every header and card check;
     * parse itself tolerates missing fields.
     */
    private static Registry validated(String text, int appId, int currencyId, JSONObject envelope)
            throws Exception {
        JSONObject reply = new JSONObject(text);
        Integer schema = reply.has("schema") ? count(reply, "schema") : Integer.valueOf(1);
        // The schema defaults to 1 and must be 1 or 2, and ok must be true. appId must echo the
        // request, and currencyId must echo it after normalisation: a request of 3 expects 3,
        // while 50 or -2 expects 0.
        if (schema == null || schema < 1 || schema > 2 || !Boolean.TRUE.equals(reply.opt("ok"))
                || !Integer.valueOf(appId).equals(count(reply, "appId"))
                || !Integer.valueOf(currencyId > 41 ? 0 : Math.max(0, currencyId))
                    .equals(count(reply, "currencyId"))) throw new IOException("card_registry_invalid_response");
        // A cards array is required even when empty, and every element must be an object whose
        // trimmed marketHash is non-empty.
        JSONArray cards = reply.optJSONArray("cards");
        if (cards == null) throw new IOException("card_registry_invalid_response");
        for (int index = 0; index < cards.length(); index++) {
            JSONObject card = cards.optJSONObject(index);
            if (card == null || text(card, "marketHash", 500).isEmpty()) {
                throw new IOException("card_registry_invalid_response");
            }
        }
        return parse(text, envelope != null ? accountStatus(reply, envelope) : "not_submitted");
    }

    /**
     * Returns not_submitted when the reply has no account section. Otherwise it reads the status
     * from the account receipt under the reply's receipts, and maps anything outside the
     * four known values, or a missing value, to unconfirmed.
     */
    private static String accountStatus(JSONObject reply, JSONObject envelope) {
        if (!reply.has("account")) return "not_submitted";
        JSONObject receipts = reply.optJSONObject("receipts");
        JSONObject account = receipts == null ? null : receipts.optJSONObject("account");
        String status = account == null ? "unconfirmed" : account.optString("status", "unconfirmed");
        return Set.of("accepted", "not_submitted", "proof_required", "rejected").contains(status)
            ? status : "unconfirmed";
    }

    /**
     * Removes the account section at the top level and inside receipts and accepted, keeping all
     * other fields, so cached snapshots never hold account data.
     */
    private static String publicReply(String text) throws Exception {
        JSONObject reply = new JSONObject(text);
        reply.remove("account");
        JSONObject receipts = reply.optJSONObject("receipts");
        if (receipts != null) receipts.remove("account");
        JSONObject accepted = reply.optJSONObject("accepted");
        if (accepted != null) accepted.remove("account");
        return reply.toString();
    }

    /**
     * Accepts only JSON numbers that are finite, integral, non-negative and within int range: 3.0
     * gives 3, while 3.5, -1 or the string "3" give null.
     */
    private static Integer count(JSONObject source, String name) {
        if (source == null) return null;
        Object value = source.opt(name);
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 0 && number <= Integer.MAX_VALUE
            && number == Math.floor(number) ? (int) number : null;
    }

    /**
     * resolved means the receipt accounts for every requested row; rejected means some rows were
     * refused.
     */
    private static final class Ack {
        final boolean resolved, rejected;
        Ack(boolean resolved, boolean rejected) { this.resolved = resolved; this.rejected = rejected; }
    }

    /**
     * An empty section needs no receipt; a missing section or missing counts leaves it unresolved
     * but not rejected.
     */
    private static Ack receipt(JSONObject receipts, String section, int expected) {
        if (expected == 0) return new Ack(true, false);
        JSONObject item = receipts == null ? null : receipts.optJSONObject(section);
        Integer accepted = count(item, "accepted"), rejected = count(item, "rejected");
        if (item == null || accepted == null || rejected == null) return new Ack(false, false);
        String status = item.optString("status");
        // Whole-section rejection: with 3 expected, 3 rejected is resolved and rejected, while 2
        // rejected is unresolved but still flagged rejected.
        if ("rejected".equals(status) && accepted == 0 && rejected > 0) {
            return new Ack(rejected == expected, true);
        }
        // An empty receipt for a non-empty section is unresolved.
        boolean resolved = (long) accepted + rejected == expected;
        // The long cast keeps the sum from overflowing. "accepted" needs every row accepted and
        // none rejected: with 4 expected, 4 and 0 resolves, but 3 and 0 does not.
        if ("accepted".equals(status)) return new Ack(resolved && accepted == expected && rejected == 0, false);
        // "partial" resolves only when both counts are positive and sum to the expected count, for
        // example 3 plus 2 for 5. Any other status is unresolved.
        if ("partial".equals(status)) return new Ack(resolved && accepted > 0 && rejected > 0, rejected > 0);
        return new Ack(false, false);
    }

    /**
     * A missing key gives an empty string, and the value is trimmed before being capped at the
     * maximum length.
     */
    private static String text(JSONObject object, String name, int maximum) {
        String value = object.optString(name, "").trim();
        return value.length() > maximum ? value.substring(0, maximum) : value;
    }

    /**
     * retry is the request minus the account choice and resolved parts; a non-empty pendingError
     * keeps the entry queued, and rejection is only recorded.
     */
    private static final class Delivery {
        final Registry registry;
        final JSONObject retry;
        final String pendingError, rejection;
        Delivery(Registry registry, JSONObject retry, String pendingError, String rejection) {
            this.registry = registry; this.retry = retry; this.pendingError = pendingError;
            this.rejection = rejection;
        }
    }

    /** A schema-2 receipt keeps each collection independent instead of collapsing to HTTP 200. */
    private static Delivery acknowledge(JSONObject requested, JSONObject reply, Registry registry)
            throws Exception {
        // Expected counts use distinct keys: foil flag plus trimmed hash for cards, so duplicate
        // rows count once, and that key plus the currency id for priced rows, so quotes in two
        // currencies count twice.
        Set<String> cards = new HashSet<>(), priced = new HashSet<>(), artwork = new HashSet<>();
        JSONArray requestedCards = requested.getJSONArray("cards"),
            requestedArtwork = requested.getJSONArray("artwork");
        for (int index = 0; index < requestedCards.length(); index++) {
            JSONObject card = requestedCards.getJSONObject(index);
            String key = card.optBoolean("foil") + "\n" + text(card, "marketHash", 500);
            cards.add(key);
            if (!text(card, "lowestPrice", 80).isEmpty() || !text(card, "medianPrice", 80).isEmpty()) {
                priced.add(key + "\n" + card.optInt("currencyId"));
            }
        }
        for (int index = 0; index < requestedArtwork.length(); index++) {
            JSONObject item = requestedArtwork.getJSONObject(index);
            // The role is upper-cased, so "cover" and "COVER" with the same URL count as one
            // artwork item.
            artwork.add(text(item, "role", 40).toUpperCase(Locale.ROOT)
                + "\n" + text(item, "sourceUrl", 1000));
        }
        JSONObject receipts = reply.optJSONObject("receipts"),
            accepted = reply.optJSONObject("accepted");
        Ack cardAck, quoteAck, artworkAck;
        // validated has already limited the schema to 1 or 2.
        if (reply.optInt("schema", 1) >= 2) {
            cardAck = receipt(receipts, "cards", cards.size());
            quoteAck = receipt(receipts, "quotes", priced.size());
            artworkAck = receipt(receipts, "artwork", artwork.size());
        } else {
            // Schema 1 has only aggregate counts; without a quote count the card count decides.
            Integer cardCount = count(accepted, "cards"), quoteCount = count(accepted, "quotes"),
                artworkCount = count(accepted, "artwork");
            // Schema 1 can only resolve a section by an exact count match, and never flags
            // rejection.
            boolean cardsExact = cardCount != null && cardCount == cards.size();
            cardAck = new Ack(cards.isEmpty() || cardsExact, false);
            // When accepted exists but has no quotes field, quotes follow the card match; when
            // accepted is missing, quoteCount is null, so priced rows stay unresolved.
            quoteAck = new Ack(priced.isEmpty() || (accepted != null
                && !accepted.has("quotes") ? cardsExact
                : quoteCount != null && quoteCount == priced.size()), false);
            artworkAck = new Ack(artwork.isEmpty()
                || (artworkCount != null && artworkCount == artwork.size()), false);
        }
        // Deep copy through the string form, so edits below leave requested intact.
        JSONObject retry = new JSONObject(requested.toString());
        retry.remove("account");
        JSONArray retryCards = new JSONArray();
        // All requested card rows are resent while cards or quotes are unresolved; if both
        // resolve, the retry carries an empty cards array.
        if (!cardAck.resolved || !quoteAck.resolved) {
            // Resend card rows while cards or quotes are unresolved; price fields go once quotes are confirmed.
            for (int index = 0; index < requestedCards.length(); index++) {
                JSONObject card = new JSONObject(requestedCards.getJSONObject(index).toString());
                // If quotes are confirmed but cards are not, the price fields are removed so
                // confirmed quotes are not sent again.
                if (quoteAck.resolved) {
                    for (String name : new String[]{"currencyId", "currency", "lowestPrice",
                            "medianPrice", "volume", "observedAt", "priceObservedAt"}) card.remove(name);
                }
                retryCards.put(card);
            }
        }
        // Artwork is resent whole or not at all.
        retry.put("cards", retryCards)
            .put("artwork", artworkAck.resolved ? new JSONArray() : requestedArtwork);
        // The first unresolved section wins, in card, quote, artwork order; an empty result means
        // everything resolved.
        String pending = !cardAck.resolved ? "card_registry_incomplete_ack"
            : !quoteAck.resolved ? "card_registry_incomplete_quote_ack"
            : !artworkAck.resolved ? "card_registry_incomplete_artwork_ack" : "";
        // A rejection does not keep the entry; settle only reports it through the diagnostic.
        String rejection = cardAck.rejected ? "card_registry_cards_rejected"
            : quoteAck.rejected ? "card_registry_quotes_rejected"
            : artworkAck.rejected ? "card_registry_artwork_rejected" : "";
        return new Delivery(registry, retry, pending, rejection);
    }

    private static void settle(Context context, String id, Delivery delivery) throws Exception {
        CardsDataStore store = CardsDataStore.get(context);
        // Fully resolved: the entry is removed and the diagnostic records either success or the
        // rejection code.
        if (delivery.pendingError.isEmpty()) {
            store.remove(id);
            diagnostic(context, "post", delivery.rejection.isEmpty() ? null
                : new IOException(delivery.rejection));
            return;
        }
        // When the entry is already gone, nothing is rewritten, but the error is still thrown
        // below.
        String stored = store.get(id);
        if (!stored.isBlank()) {
            JSONObject item = new JSONObject(stored);
            item.put("payload", delivery.retry.toString());
            store.put(id, item.toString());
            defer(context, id);
        }
        // The message starts with card_registry_incomplete, which retryPending checks so it does
        // not defer the entry again.
        IOException error = new IOException(delivery.pendingError);
        diagnostic(context, "post", error);
        throw error;
    }

    private static final class HttpFailure extends IOException {
        final boolean terminal;
        HttpFailure(int status) {
            super("card_registry_http_" + status);
            // Only 400, 413 and 422 drop a queued entry; every other status, 5xx included, leaves
            // it for a later retry.
            terminal = status == 400
                || status == 413 || status == 422;
        }
    }

    /** Durably persists a public delivery before any bounded transport attempt. */
    private static String enqueue(Context context, JSONObject envelope) throws Exception {
        // Any part of the document over 512 KiB of UTF-8, after removing the account, throws
        // before anything is queued or sent.
        CardsDataStore store = CardsDataStore.get(context);
        // The account choice is never persisted with a queued delivery.
        JSONObject document = new JSONObject(envelope.toString());
        document.remove("account");
        String payload = document.toString();
        if (payload.getBytes(StandardCharsets.UTF_8).length > 512 * 1024) {
            throw new IOException("card_registry_payload_too_large");
        }
        // At 32 or more entries, one entry is removed per call: the key that sorts first, which is
        // the earliest while the millis prefixes have the same digit count.
        Map<String, String> pending = store.scan(PENDING);
        if (pending.size() >= 32) {
            store.remove(pending.keySet().stream().sorted().findFirst().orElseThrow());
            // Queue is full: the oldest entry is dropped and the loss is recorded.
            diagnostic(context, "queue", new IOException("card_registry_queue_capacity"));
        }
        String id = PENDING + System.currentTimeMillis() + "." + UUID.randomUUID();
        // nextAttemptAt 0 makes the entry due at once for retryPending.
        store.put(id, new JSONObject().put("payload", payload).put("createdAt", System.currentTimeMillis())
            .put("nextAttemptAt", 0).put("attempts", 0).toString());
        return id;
    }

    private static void defer(Context context, String id) throws Exception {
        CardsDataStore store = CardsDataStore.get(context);
        // A missing entry is ignored.
        String stored = store.get(id);
        if (stored.isBlank()) return;
        JSONObject item = new JSONObject(stored);
        // Attempts cap at 12, and the delay is 2^attempts × 30 s, capped at one hour: attempt 1
        // waits 60,000 ms and attempt 7 computes 3,840,000 ms, cut to 3,600,000 ms.
        int attempts = Math.min(12, item.optInt("attempts") + 1);
        item.put("attempts", attempts)
            .put("nextAttemptAt", System.currentTimeMillis() + Math.min(60 * 60_000L, (1L << attempts) * 30_000L));
        store.put(id, item.toString());
    }

    /** Redelivers at most two due queued envelopes. */
    public void retryPending(Context context, int limit) {
        // Same as the lifecycle overload with no lifecycle.
        retryPending(context, limit, null);
    }

    public void retryPending(Context context, int limit,
            HttpTransferClient.ConnectionLifecycle lifecycle) {
        // Same lock as post, so a retry pass never overlaps a fresh delivery.
        synchronized (DELIVERY_LOCK) {
            CardsDataStore store = CardsDataStore.get(context);
            int delivered = 0;
            for (Map.Entry<String, String> entry : store.scan(PENDING).entrySet()) {
                // A lifecycle abort ends the pass quietly instead of throwing.
                try { check(lifecycle, URI.create(BASE)); } catch (Exception lifecycleStopped) { break; }
                // The limit is clamped to 0..2: 5 sends at most 2, and -1 sends none.
                if (delivered >= Math.max(0, Math.min(2, limit))) break;
                try {
                    JSONObject item = new JSONObject(entry.getValue());
                    // Entries older than seven days, or created in the future, are removed and
                    // recorded; they do not count toward the limit.
                    long age = System.currentTimeMillis() - item.getLong("createdAt");
                    if (age > 7L * 24 * 60 * 60_000L || age < 0) {
                        store.remove(entry.getKey());
                        diagnostic(context, "queue", new IOException("card_registry_queue_expired"));
                        continue;
                    }
                    // Entries that are not yet due are skipped without counting.
                    if (item.optLong("nextAttemptAt") > System.currentTimeMillis()) continue;
                    JSONObject envelope = new JSONObject(item.getString("payload"));
                    // Queued envelopes never carry the account choice.
                    envelope.remove("account");
                    // The stored payload is rewritten without the account, and the counter rises
                    // before sending, so failed attempts use up the limit too.
                    item.put("payload", envelope.toString());
                    store.put(entry.getKey(), item.toString());
                    delivered++;
                    // deliver caches the snapshot on success, and settle then removes the entry or
                    // rewrites it with the retry payload.
                    Delivery delivery = deliver(context, envelope, lifecycle);
                    settle(context, entry.getKey(), delivery);
                } catch (Exception e) {
                    try {
                        // Terminal HTTP rejections drop the entry; incomplete receipts were already
                        // deferred by settle.
                        if (e instanceof HttpFailure && ((HttpFailure) e).terminal) {
                            store.remove(entry.getKey());
                        } else if (e.getMessage() == null || !e.getMessage()
                                .startsWith("card_registry_incomplete")) defer(context, entry.getKey());
                    } catch (Exception ignored) {}
                    // Failures while dropping or deferring are swallowed, each entry's error is
                    // recorded, and the loop moves on to the next entry.
                    diagnostic(context, "retry", e);
                }
            }
        }
    }

    /**
     * Keeps one summary record of the latest operation under a fixed key; a null error means
     * success, and all exceptions are swallowed.
     */
    private static void diagnostic(Context context, String operation, Exception error) {
        try {
            CardsDataStore store = CardsDataStore.get(context);
            String code = error == null ? "delivered" : error.getMessage();
            // Only codes shaped like card_registry_ plus 1–80 lowercase letters, digits or
            // underscores survive; any other message collapses to card_registry_transport_failed,
            // so raw exception text is never stored or reported.
            if (code == null || !code.matches("card_registry_[a-z0-9_]{1,80}")) {
                code = error == null ? "delivered" : "card_registry_transport_failed";
            }
            JSONObject previous = new JSONObject(store.get("diagnostic.card_registry").isBlank() ? "{}"
                : store.get("diagnostic.card_registry"));
            // A failure is emitted when its code differs from the stored one, or when the last
            // report is over an hour old. The same code at minute 0 and minute 30 emits only once,
            // and a success overwrites the code, so the next failure emits.
            long now = System.currentTimeMillis();
            // Report a failure at most hourly unless its code changes.
            boolean emit = error != null && (!code.equals(previous.optString("code"))
                || now - previous.optLong("lastReportedAt") > 60L * 60_000L);
            store.put("diagnostic.card_registry", new JSONObject().put("at", now)
                .put("operation", operation).put("code", code)
                .put("pending", store.scan(PENDING).size())
                .put("lastReportedAt", emit ? now : previous.optLong("lastReportedAt")).toString());
            // Observability receives a fresh exception carrying only the sanitised code.
            if (emit) Observability.failure(context, "card_registry." + operation, new IOException(code));
        } catch (Exception ignored) {}
    }

    /**
     * Notifies the lifecycle through opened as soon as the connection object exists, and any setup
     * failure closes it through finish before rethrowing.
     */
    private static HttpsURLConnection open(Context context, String url, String method,
            HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        check(lifecycle, URI.create(url));
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            if (lifecycle != null) lifecycle.opened(URI.create(url), connection);
            check(lifecycle, connection);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply fails as a non-200 status.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Skazka-Client", "steam-card-farmer");
            connection.setRequestProperty("X-Skazka-Package", context.getPackageName());
            connection.setRequestProperty("X-Skazka-App-Version", BuildInfo.VERSION_NAME);
            connection.setRequestProperty("X-Skazka-App-Code", Integer.toString(BuildInfo.VERSION_CODE));
            connection.setRequestProperty("X-Skazka-Android-Api", Integer.toString(Build.VERSION.SDK_INT));
            connection.setRequestProperty("X-Skazka-Node-Core",
                Integer.toString(NodeIdentityCore.coreVersion()));
            // Authorisation runs after the fixed headers are set and before the last lifecycle
            // check.
            NodeIdentityCore.authorizeConnection(context, connection);
            check(lifecycle, connection);
            return connection;
        } catch (Exception e) {
            finish(lifecycle, connection);
            throw e;
        }
    }

    /**
     * beforeOpen works as a cancellation probe: throwing aborts the current step, and a null
     * lifecycle never aborts.
     */
    private static void check(HttpTransferClient.ConnectionLifecycle lifecycle,
            HttpsURLConnection connection) throws Exception {
        check(lifecycle, connection.getURL().toURI());
    }

    private static void check(HttpTransferClient.ConnectionLifecycle lifecycle,
            URI uri) throws Exception {
        if (lifecycle != null) lifecycle.beforeOpen(uri);
    }

    private static void finish(HttpTransferClient.ConnectionLifecycle lifecycle,
            HttpsURLConnection connection) {
        // Errors from the closed notification are swallowed, so disconnect always runs.
        if (lifecycle != null) {
            try { lifecycle.closed(connection.getURL().toURI(), connection); }
            catch (Exception ignored) { }
        }
        connection.disconnect();
    }

    private static Registry parse(String text) throws Exception {
        return parse(text, "not_submitted");
    }

    /**
     * Non-object rows are skipped, missing fields default to empty strings or zero, and negative
     * ints are clamped; only validated enforces required fields.
     */
    private static Registry parse(String text, String accountStatus) throws Exception {
        JSONObject source = new JSONObject(text);
        List<Media> media = new ArrayList<>();
        JSONArray mediaRows = source.optJSONArray("media");
        if (mediaRows != null) for (int index = 0; index < mediaRows.length(); index++) {
            JSONObject item = mediaRows.optJSONObject(index);
            if (item != null) media.add(new Media(item.optString("role", ""), item.optString("deliveryRef", ""),
                item.optJSONObject("metadata") == null ? new JSONObject() : item.optJSONObject("metadata"),
                item.optString("lastChecked", "")));
        }
        List<Card> cards = new ArrayList<>();
        JSONArray cardRows = source.optJSONArray("cards");
        if (cardRows != null) for (int index = 0; index < cardRows.length(); index++) {
            JSONObject item = cardRows.optJSONObject(index);
            if (item == null) continue;
            JSONObject quote = item.optJSONObject("quote");
            cards.add(new Card(item.optBoolean("foil", false), item.optString("marketHash", ""),
                item.optString("name", ""), Math.max(0, item.optInt("setSize", 0)),
                Math.max(0, item.optInt("gemValue", 0)), item.optString("imageRef", ""),
                quote == null ? null : new Quote(Math.max(0, quote.optInt("currencyId", 0)),
                    quote.optString("currency", ""), quote.optString("lowestPrice", ""),
                    quote.optString("medianPrice", ""), quote.optString("volume", ""),
                    quote.optString("observedAt", ""))));
        }
        // List.copyOf makes the registry lists unmodifiable.
        return new Registry(source.optInt("appId", 0), source.optInt("currencyId", 0),
            List.copyOf(media), List.copyOf(cards), accountStatus);
    }

    private static String readText(InputStream stream,
            HttpTransferClient.ConnectionLifecycle lifecycle, HttpsURLConnection connection)
            throws Exception {
        // A null stream, for example an error reply with no body, reads as an empty string.
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            while (true) {
                // The lifecycle is checked around every blocking read, so a cancel lands between
                // chunks.
                check(lifecycle, connection);
                int read = input.read(buffer);
                check(lifecycle, connection);
                if (read < 0) break;
                // The check runs before writing, so the buffer never exceeds MAX_RESPONSE: at
                // 2,095,000 bytes, a 4,096-byte read would reach 2,099,096 and throws.
                if (output.size() + read > MAX_RESPONSE) throw new IOException("card_registry_response_too_large");
                output.write(buffer, 0, read);
            }
            check(lifecycle, connection);
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * App 440 with currency 3 maps to snapshot.card_registry.440.3, and any negative currency maps
     * to .0.
     */
    private static String cacheKey(int appId, int currencyId) {
        return "snapshot.card_registry." + appId + "." + Math.max(0, currencyId);
    }
}
