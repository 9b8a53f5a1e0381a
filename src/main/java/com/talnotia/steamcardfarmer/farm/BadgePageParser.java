/*
 * Reads the Steam community badge pages. parseGameDrops takes one game's gamecards page and gives
 * its card drops remaining: N from "N card drops remaining", 0 from "No card drops remaining",
 * -1 when the page says neither. rows takes one page of the badges list and gives a FarmTarget
 * per game badge (app id from its gamecards link, title, drops remaining, hours on record as
 * minutes); lastPage gives the highest page the list's page links name. A badges list page, even
 * an empty one, holds the badges_sheet block; any other page (a sign-in page) is not one.
 *
 * The shapes read (those of the community pages, kept plain):
 *   badges list  <div class="badges_sheet"> then per badge
 *                <div class="badge_row is_link"><a class="badge_row_overlay" href=".../gamecards/440/"></a>
 *                <div class="badge_title">Team Fortress 2&nbsp;</div>
 *                <div class="badge_title_stats_playtime">1.5 hrs on record</div>
 *                <span class="progress_info_bold">3 card drops remaining</span></div>
 *                and page links <a class="pagelink" href="?p=2">2</a>
 *   gamecards    <span class="progress_info_bold">No card drops remaining</span>,
 *                <img class="badge_icon" src="...">, per card (SteamCommunityClient)
 *                <div class="badge_card_set_card owned"><img class="gamecard" src="...">
 *                <div class="badge_card_set_text_qty">(2)</div><div class="badge_card_set_title">Scout</div></div>
 *                and the wallet line g_rgWalletInfo = {"wallet_currency":5}; g_strCountryCode = "RU";
 */
package com.talnotia.steamcardfarmer.farm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BadgePageParser {
    private static final Pattern DROPS = Pattern.compile("(\\d+) card drops? remaining", Pattern.CASE_INSENSITIVE);
    private static final Pattern NO_DROPS = Pattern.compile("No card drops remaining", Pattern.CASE_INSENSITIVE);
    private static final Pattern ROW = Pattern.compile("class=\"badge_row[ \"]");
    private static final Pattern APP = Pattern.compile("/gamecards/(\\d+)");
    private static final Pattern TITLE = Pattern.compile("class=\"badge_title\">\\s*([^<]*?)\\s*(?:&nbsp;|<)");
    private static final Pattern HOURS = Pattern.compile("([\\d.,]+) hrs on record");
    private static final Pattern PAGE = Pattern.compile("class=\"pagelink\"[^>]*>\\s*(\\d+)\\s*<");

    private BadgePageParser() { }

    public static int parseGameDrops(String html) {
        if (html == null) return -1;
        Matcher drops = DROPS.matcher(html);
        if (drops.find()) return Integer.parseInt(drops.group(1));
        return NO_DROPS.matcher(html).find() ? 0 : -1;
    }

    /** Badges that link to no game (community and event badges) are left out. */
    static List<FarmTarget> rows(String html) {
        List<FarmTarget> rows = new ArrayList<>();
        if (html == null) return rows;
        Matcher start = ROW.matcher(html);
        List<Integer> starts = new ArrayList<>();
        while (start.find()) starts.add(start.start());
        for (int index = 0; index < starts.size(); index++) {
            String row = html.substring(starts.get(index), index + 1 < starts.size() ? starts.get(index + 1) : html.length());
            Matcher app = APP.matcher(row);
            if (!app.find()) continue;
            Matcher title = TITLE.matcher(row);
            Matcher hours = HOURS.matcher(row);
            int minutes = 0;
            if (hours.find()) {
                try { minutes = (int) Math.round(Double.parseDouble(hours.group(1).replace(",", "")) * 60d); }
                catch (NumberFormatException ignored) { }
            }
            rows.add(new FarmTarget(Integer.parseInt(app.group(1)), title.find() ? unescape(title.group(1)) : "",
                    Math.max(0, parseGameDrops(row)), minutes, false));
        }
        return rows;
    }

    static boolean badgesPage(String html) { return html != null && html.contains("class=\"badges_sheet\""); }

    /** A list without page links is a single page. */
    static int lastPage(String html) {
        int last = 1;
        if (html == null) return last;
        Matcher page = PAGE.matcher(html);
        while (page.find()) last = Math.max(last, Integer.parseInt(page.group(1)));
        return last;
    }

    static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&").trim();
    }
}
