/*
 * Finds the badge image on a game's gamecards page: the src of the img with class badge_icon.
 * Returns "" when the page shows none.
 */
package com.talnotia.steamcardfarmer.farm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BadgeArtworkParser {
    private static final Pattern ICON = Pattern.compile("<img[^>]*class=\"badge_icon\"[^>]*>");
    private static final Pattern SRC = Pattern.compile("src=\"([^\"]+)\"");

    private BadgeArtworkParser() { }

    public static String badgeImageUrl(String html) {
        if (html == null) return "";
        Matcher icon = ICON.matcher(html);
        if (!icon.find()) return "";
        Matcher src = SRC.matcher(icon.group());
        return src.find() ? BadgePageParser.unescape(src.group(1)) : "";
    }
}
