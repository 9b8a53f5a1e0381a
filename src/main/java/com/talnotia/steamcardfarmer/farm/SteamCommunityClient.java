/*
 * Reads the signed-in owner's Steam community pages: the badges list a page at a time, one game's
 * gamecards page (the foil set with ?border=1) read into a CardSetSnapshot, and the Steam
 * inventory's trading cards (app 753, context 6). Requests carry the web session cookie built from
 * the SteamID and access token, run under the caller's AuthRequest (which bounds and cancels them)
 * and fail with an IOException on any status but 200; redirects, such as to a login page, are not
 * followed.
 */
package com.talnotia.steamcardfarmer.farm;

import com.talnotia.steamcardfarmer.net.AuthRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SteamCommunityClient {
    private static final String COMMUNITY = "https://steamcommunity.com/";
    private static final int MAX_RESPONSE = 4 << 20;
    /**
     * A card block starts where this class name ends in a space or closing quote, so class names
     * that only begin with it are not taken as new cards.
     */
    private static final Pattern CARD = Pattern.compile("class=\"badge_card_set_card[ \"]");
    /**
     * The caret anchors this to the start of a card slice, so only the card's own class attribute
     * is tested for the whole word "owned", not any later markup inside the card.
     */
    private static final Pattern OWNED = Pattern.compile("^class=\"badge_card_set_card[^\"]*\\bowned\\b");
    /**
     * The count shown in parentheses, so "(3)" gives 3 copies owned.
     */
    private static final Pattern QTY = Pattern.compile("class=\"badge_card_set_text_qty\">\\s*\\((\\d+)\\)");
    private static final Pattern TITLE = Pattern.compile("class=\"badge_card_set_title\">\\s*([^<]*?)\\s*<");
    /**
     * Either attribute order is accepted; the source lands in group 1 or group 2, depending on
     * which alternative matched.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]*class=\"gamecard\"[^>]*src=\"([^\"]+)\"|<img[^>]*src=\"([^\"]+)\"[^>]*class=\"gamecard\"");
    /**
     * Captures the still-encoded market hash up to the closing quote, query or fragment.
     */
    private static final Pattern MARKET = Pattern.compile("/market/listings/753/([^\"?#]+)");

    private final String steamId;
    private final String accessToken;
    private final AuthRequest lifecycle;

    public SteamCommunityClient(String steamId, String accessToken, AuthRequest lifecycle) {
        // Null ids become empty strings, so building URLs and the cookie never meets null.
        this.steamId = steamId == null ? "" : steamId;
        this.accessToken = accessToken == null ? "" : accessToken;
        this.lifecycle = lifecycle;
    }

    /** One card of the inventory, with the game it belongs to. */
    public static final class InventoryItem {
        public final int appId;
        public final String classId, instanceId, marketHash, name;
        public final boolean foil;

        InventoryItem(int appId, String classId, String instanceId, String marketHash, String name, boolean foil) {
            this.appId = appId; this.classId = classId; this.instanceId = instanceId;
            this.marketHash = marketHash; this.name = name; this.foil = foil;
        }
    }

    /** Pages count from 1. */
    public String badgesPage(int page) throws Exception {
        // A page below 1, including 0 or negative, is sent as page 1.
        return get(COMMUNITY + "profiles/" + steamId + "/badges/?p=" + Math.max(1, page));
    }

    /** Null when Steam answers with an error status (no card page for the game): an unparseable page. */
    public String gameCardsPage(int appId) throws Exception {
        // Only a StatusException, meaning a non-200 answer or a redirect, turns into null;
        // timeouts, oversize bodies and other I/O failures still propagate.
        try {
            return gameCardsPage(appId, false);
        } catch (StatusException refused) {
            return null;
        }
    }

    public String gameCardsPage(int appId, boolean foil) throws Exception {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        return get(COMMUNITY + "profiles/" + steamId + "/gamecards/" + appId + "/" + (foil ? "?border=1" : ""));
    }

    /**
     * A card without a market listing link gets the hash Steam gives trading cards, the app id and
     * the card name ("440-Scout", foil "440-Scout (Foil)").
     */
    public CardSetSnapshot cardSet(int appId, boolean foil) throws Exception {
        // Unlike the one-argument overload, a refused status throws here instead of giving null.
        return cardSet(appId, foil, gameCardsPage(appId, foil));
    }

    /**
     * Parsing without network access, given the page text.
     */
    static CardSetSnapshot cardSet(int appId, boolean foil, String html) {
        List<CardSetSnapshot.Card> cards = new ArrayList<>();
        Matcher start = CARD.matcher(html);
        List<Integer> starts = new ArrayList<>();
        while (start.find()) starts.add(start.start());
        for (int index = 0; index < starts.size(); index++) {
            // Each card slice runs from its start to the next card's start, or to the page end, so
            // a card's patterns never read fields of the card after it.
            String card = html.substring(starts.get(index), index + 1 < starts.size() ? starts.get(index + 1) : html.length());
            Matcher title = TITLE.matcher(card), qty = QTY.matcher(card), image = IMAGE.matcher(card), market = MARKET.matcher(card);
            String name = title.find() ? BadgePageParser.unescape(title.group(1)) : "";
            // An explicit quantity wins; without one, an "owned" class counts as 1, else 0.
            int owned = qty.find() ? Integer.parseInt(qty.group(1)) : OWNED.matcher(card).find() ? 1 : 0;
            // URLDecoder turns %xx escapes into characters and "+" into spaces; with no link and
            // no name the hash stays empty.
            String hash = market.find() ? URLDecoder.decode(market.group(1), StandardCharsets.UTF_8)
                    : name.isEmpty() ? "" : appId + "-" + name + (foil ? " (Foil)" : "");
            String url = image.find() ? BadgePageParser.unescape(image.group(1) != null ? image.group(1) : image.group(2)) : "";
            cards.add(new CardSetSnapshot.Card(hash, name, owned, url));
        }
        // Both flags passed to CardSetSnapshot are true only when at least one card block was
        // found, so a page without card blocks yields an empty set with both false.
        boolean read = !cards.isEmpty();
        return new CardSetSnapshot(appId, foil, cards, read, read, System.currentTimeMillis());
    }

    /** Reads the inventory in pages of 2000 until Steam reports no more items. */
    public List<InventoryItem> cardInventory() throws Exception {
        List<InventoryItem> items = new ArrayList<>();
        String after = "";
        // At most 20 pages are read, so no more than 40,000 assets per call.
        for (int page = 0; page < 20; page++) {
            JSONObject reply = new JSONObject(get(COMMUNITY + "inventory/" + steamId + "/753/6?l=english&count=2000"
                    + (after.isEmpty() ? "" : "&start_assetid=" + after)));
            Map<String, JSONObject> descriptions = new HashMap<>();
            JSONArray rows = reply.optJSONArray("descriptions");
            if (rows != null) for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                // Rows are keyed as classid_instanceid, with a missing instance id counted as "0"
                // here and for assets, so both sides build the same key.
                if (row != null) descriptions.put(row.optString("classid") + "_" + row.optString("instanceid", "0"), row);
            }
            JSONArray assets = reply.optJSONArray("assets");
            if (assets != null) for (int index = 0; index < assets.length(); index++) {
                JSONObject asset = assets.optJSONObject(index);
                if (asset == null) continue;
                String classId = asset.optString("classid"), instanceId = asset.optString("instanceid", "0");
                JSONObject description = descriptions.get(classId + "_" + instanceId);
                // Assets without a matching description, or whose market_fee_app is missing or not
                // positive, are skipped; that app id becomes the item's game.
                if (description == null || description.optInt("market_fee_app", 0) <= 0) continue;
                items.add(new InventoryItem(description.optInt("market_fee_app"), classId, instanceId,
                        description.optString("market_hash_name", ""), description.optString("name", ""), foil(description)));
            }
            after = reply.optString("last_assetid", "");
            // Stops when Steam reports no further items or gives no last asset id, since paging
            // without a start id would fetch the first page again.
            if (reply.optInt("more_items", 0) != 1 || after.isEmpty()) break;
        }
        return items;
    }

    /**
     * The first cardborder tag decides: internal name cardborder_1 is foil, any other value is
     * not, and an item with no such tag counts as not foil.
     */
    private static boolean foil(JSONObject description) {
        JSONArray tags = description.optJSONArray("tags");
        if (tags != null) for (int index = 0; index < tags.length(); index++) {
            JSONObject tag = tags.optJSONObject(index);
            if (tag != null && "cardborder".equals(tag.optString("category"))) return "cardborder_1".equals(tag.optString("internal_name"));
        }
        return false;
    }

    private String get(String url) throws Exception {
        URI uri = URI.create(url);
        // The caller's AuthRequest sees the URI before the connection opens and again, through
        // check, before and after the status read and before each chunk is kept.
        if (lifecycle != null) lifecycle.beforeOpen(uri);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            if (lifecycle != null) lifecycle.opened(uri, connection);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            // A redirect status is therefore not 200 and fails as a StatusException.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "text/html,application/json");
            // %7C%7C is the URL-encoded "||" between the SteamID and the access token.
            connection.setRequestProperty("Cookie", "steamLoginSecure=" + steamId + "%7C%7C" + accessToken);
            check(uri);
            int status = connection.getResponseCode();
            check(uri);
            if (status != 200) throw new StatusException("steam_community_http_" + status);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    check(uri);
                    // The size is checked before writing, so a body over 4 MiB (4,194,304 bytes)
                    // fails without growing the buffer past that limit.
                    if (output.size() + read > MAX_RESPONSE) throw new IOException("steam_community_response_too_large");
                    output.write(buffer, 0, read);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return output.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // Runs for success and failure alike, so the AuthRequest always sees the close before
            // the connection is dropped.
            if (lifecycle != null) lifecycle.closed(uri, connection);
            connection.disconnect();
        }
    }

    private void check(URI uri) throws IOException { if (lifecycle != null) lifecycle.beforeOpen(uri); }

    /**
     * A separate subtype lets gameCardsPage tell a refused status apart from other I/O failures.
     */
    private static final class StatusException extends IOException {
        StatusException(String message) { super(message); }
    }
}
