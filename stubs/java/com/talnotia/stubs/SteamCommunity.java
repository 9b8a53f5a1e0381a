/*
 * Stands in for the Steam community pages (steamcommunity.com) that farm.SteamCommunityClient reads, made from
 * the stand-in account as it stands now (drops fall while the CM stand-in reports a game as played). Every page
 * needs the cookie steamLoginSecure=<steamid>%7C%7C<access token with the "web" audience>; without it the reply
 * is a 302 to the sign-in page, and another profile's pages are 404. The shapes, kept plain:
 *   /profiles/<id>/badges/?p=N   <div class="badges_sheet"> then, per game, badges.perPage a page:
 *     <div class="badge_row is_link"><a class="badge_row_overlay" href="https://steamcommunity.com/profiles/<id>/gamecards/<app>/"></a>
 *     <div class="badge_title">Name&nbsp;</div><div class="badge_title_stats_playtime">1.5 hrs on record</div>
 *     <span class="progress_info_bold">3 card drops remaining</span> (or No card drops remaining)</div>
 *     and <a class="pagelink" href="?p=N">N</a> for every page when there are several
 *   /profiles/<id>/gamecards/<app>/ (foil set: ?border=1)   the same drops line, <img class="badge_icon" src=...>,
 *     per card <div class="badge_card_set_card owned|unowned"><img class="gamecard" src=...>
 *     <div class="badge_card_set_text_qty">(N)</div><div class="badge_card_set_title">Card</div>
 *     <a href="https://steamcommunity.com/market/listings/753/<app>-<Card>[ (Foil)]">, and the wallet line
 *     g_rgWalletInfo = {"wallet_currency":N}; g_strCountryCode = "XX";
 *   /inventory/<id>/753/6?count=N&start_assetid=A   Steam's inventory JSON: assets (assetid, classid,
 *     instanceid 0), descriptions (market_hash_name <app>-<Card>[ (Foil)], market_fee_app, tags cardborder_0|1),
 *     more_items and last_assetid when more follow, total_inventory_count, success 1.
 */
package com.talnotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SteamCommunity implements HttpHandler {
    private static final String SITE = "https://steamcommunity.com";
    private static final String IMAGES = "https://cdn.steamstatic.com/steamcommunity/public/images/items/";
    private static final Pattern COOKIE = Pattern.compile("steamLoginSecure=(\\d+)%7C%7C([^;\\s]+)");
    private static final Pattern PAGE = Pattern.compile("/profiles/(\\d+)/(badges/|gamecards/(\\d+)/)");
    private static final Pattern INVENTORY = Pattern.compile("/inventory/(\\d+)/753/6");
    private final SteamAccount account;

    SteamCommunity(SteamAccount account) {
        this.account = account;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Exchanges.query(exchange);
        Matcher cookie = COOKIE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        if (!cookie.find() || !cookie.group(1).equals(account.steamId) || !account.accepts(cookie.group(2), "web")) {
            exchange.getResponseHeaders().set("Location", SITE + "/login/home/?goto=" + URLEncoder.encode(path.substring(1), StandardCharsets.UTF_8));
            Exchanges.send(exchange, 302, "text/html", "");
            return;
        }
        Matcher page = PAGE.matcher(path);
        Matcher inventory = INVENTORY.matcher(path);
        synchronized (account) {
            account.tick();
            if (page.matches() && page.group(1).equals(account.steamId) && page.group(3) == null) {
                Exchanges.send(exchange, 200, "text/html; charset=utf-8", badges(parse(query.get("p"), 1)));
            } else if (page.matches() && page.group(1).equals(account.steamId)
                    && account.games.containsKey(Integer.parseInt(page.group(3)))) {
                Exchanges.send(exchange, 200, "text/html; charset=utf-8",
                        gameCards(account.games.get(Integer.parseInt(page.group(3))), "1".equals(query.get("border"))));
            } else if (inventory.matches() && inventory.group(1).equals(account.steamId)) {
                Exchanges.json(exchange, 200, inventory(parse(query.get("count"), 5000), query.getOrDefault("start_assetid", "")));
            } else {
                Exchanges.send(exchange, 404, "text/html", "<html><body>The specified profile could not be found.</body></html>");
            }
        }
    }

    private String badges(int page) {
        List<SteamAccount.Game> games = new ArrayList<>(account.games.values());
        int pages = Math.max(1, (games.size() + account.badgesPerPage - 1) / account.badgesPerPage);
        StringBuilder html = new StringBuilder("<html><body><div class=\"badges_sheet\">\n");
        for (int i = (page - 1) * account.badgesPerPage; i >= 0 && i < Math.min(games.size(), page * account.badgesPerPage); i++) {
            SteamAccount.Game game = games.get(i);
            html.append("<div class=\"badge_row is_link\"><a class=\"badge_row_overlay\" href=\"").append(SITE).append("/profiles/")
                    .append(account.steamId).append("/gamecards/").append(game.appId).append("/\"></a>\n<div class=\"badge_title\">")
                    .append(escape(game.name)).append("&nbsp;</div>\n");
            if (game.playtimeMillis >= 360_000L) {
                html.append("<div class=\"badge_title_stats_playtime\">")
                        .append(String.format(java.util.Locale.ROOT, "%.1f", game.playtimeMillis / 3_600_000d)).append(" hrs on record</div>\n");
            }
            html.append(drops(game)).append("</div>\n");
        }
        html.append("</div>\n");
        for (int p = 1; pages > 1 && p <= pages; p++) html.append("<a class=\"pagelink\" href=\"?p=").append(p).append("\">").append(p).append("</a>\n");
        return html.append("</body></html>\n").toString();
    }

    private String gameCards(SteamAccount.Game game, boolean foil) {
        // The wallet object here carries only wallet_currency, while the real page's
        // g_rgWalletInfo also carries the balance and further wallet fields.
        StringBuilder html = new StringBuilder("<html><head><script>g_rgWalletInfo = {\"wallet_currency\":").append(account.currency)
                .append("}; g_strCountryCode = \"").append(account.country).append("\";</script></head><body>\n")
                .append("<div class=\"badge_title\">").append(escape(game.name)).append("</div>\n").append(drops(game))
                .append("<img class=\"badge_icon\" src=\"").append(IMAGES).append(game.appId).append(foil ? "/badge_foil.png" : "/badge_1.png").append("\">\n");
        for (int card = 0; card < game.cards.length; card++) {
            int owned = account.owned(game.appId, card, foil);
            html.append("<div class=\"badge_card_set_card ").append(owned > 0 ? "owned" : "unowned").append("\"><img class=\"gamecard\" src=\"")
                    .append(IMAGES).append(game.appId).append('/').append(card).append(foil ? "_foil" : "").append(".png\">")
                    .append(owned > 0 ? "<div class=\"badge_card_set_text_qty\">(" + owned + ")</div>" : "")
                    .append("<div class=\"badge_card_set_title\">").append(escape(game.cards[card])).append("</div><a href=\"")
                    .append(SITE).append("/market/listings/753/").append(URLEncoder.encode(hash(game, card, foil), StandardCharsets.UTF_8).replace("+", "%20"))
                    .append("\">Market</a></div>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    private String inventory(int count, String after) {
        List<SteamAccount.Item> items = new ArrayList<>();
        for (SteamAccount.Item item : account.inventory) {
            if (after.isEmpty() || item.assetId > Long.parseLong(after)) items.add(item);
        }
        List<SteamAccount.Item> page = items.subList(0, Math.min(Math.max(1, count), items.size()));
        StringBuilder assets = new StringBuilder();
        Map<String, String> descriptions = new TreeMap<>();
        for (SteamAccount.Item item : page) {
            SteamAccount.Game game = account.games.get(item.appId);
            // Class ids here are computed from app, card and border, while Steam hands out its own
            // class ids that follow no such formula.
            String classId = Long.toString(item.appId * 1000L + item.card * 2L + (item.foil ? 1 : 0));
            assets.append(assets.length() == 0 ? "" : ",").append("{\"appid\":753,\"contextid\":\"6\",\"assetid\":\"").append(item.assetId)
                    .append("\",\"classid\":\"").append(classId).append("\",\"instanceid\":\"0\",\"amount\":\"1\"}");
            // These descriptions lack the icon_url and other display fields that Steam's inventory
            // JSON includes for each class.
            descriptions.put(classId, "{\"appid\":753,\"classid\":\"" + classId + "\",\"instanceid\":\"0\",\"name\":"
                    + Exchanges.quote(game.cards[item.card] + (item.foil ? " (Foil)" : "")) + ",\"market_hash_name\":"
                    + Exchanges.quote(hash(game, item.card, item.foil)) + ",\"market_fee_app\":" + item.appId + ",\"type\":"
                    + Exchanges.quote(game.name + (item.foil ? " Foil Trading Card" : " Trading Card"))
                    + ",\"tradable\":1,\"marketable\":1,\"tags\":[{\"category\":\"Game\",\"internal_name\":\"app_" + item.appId
                    + "\"},{\"category\":\"item_class\",\"internal_name\":\"item_class_2\"},{\"category\":\"cardborder\",\"internal_name\":\"cardborder_"
                    + (item.foil ? 1 : 0) + "\"}]}");
        }
        boolean more = page.size() < items.size();
        return "{\"assets\":[" + assets + "],\"descriptions\":[" + String.join(",", descriptions.values()) + "]"
                + (more ? ",\"more_items\":1,\"last_assetid\":\"" + page.get(page.size() - 1).assetId + "\"" : "")
                + ",\"total_inventory_count\":" + account.inventory.size() + ",\"success\":1,\"rwgrsn\":-2}";
    }

    private static String drops(SteamAccount.Game game) {
        return "<span class=\"progress_info_bold\">" + (game.drops <= 0 ? "No card drops remaining"
                : game.drops + (game.drops == 1 ? " card drop remaining" : " card drops remaining")) + "</span>\n";
    }

    private static String hash(SteamAccount.Game game, int card, boolean foil) {
        return game.appId + "-" + game.cards[card] + (foil ? " (Foil)" : "");
    }

    private static int parse(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
