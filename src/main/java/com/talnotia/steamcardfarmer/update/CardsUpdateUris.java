/*
 * Predicates that accept update-related URIs only in exact, canonical forms. https is the shared
 * base and core adds the fixed update host. Each public method then pins the path and query for
 * one kind of resource: registry, private metadata, private download ticket, resource packs,
 * screenshots, or an exact external request.
 */
package com.talnotia.steamcardfarmer.update;

import java.net.URI;
import java.util.List;

public final class CardsUpdateUris {

    private CardsUpdateUris() {
    }

    /**
     * Scheme case is ignored, and the port may be absent or 443. A null raw path, encoded path
     * characters and non-normalized paths all fail.
     */
    private static boolean https(URI value) {
        return value != null
                && "https".equalsIgnoreCase(value.getScheme())
                && value.getHost() != null
                && value.getUserInfo() == null
                && value.getFragment() == null
                && (value.getPort() == -1 || value.getPort() == 443)
                && value.getRawPath() != null
                && value.getRawPath().equals(value.getPath())
                && value.normalize().equals(value);
    }

    /**
     * Unlike https, this also rejects an explicit :443.
     */
    private static boolean core(URI value) {
        return https(value)
                && "updates.example".equalsIgnoreCase(value.getHost())
                && value.getPort() == -1;
    }

    public static boolean registry(URI value) {
        return core(value) && "/api/releases".equals(value.getPath())
                && value.getRawQuery() == null;
    }

    /**
     * The query must be absent or exactly handoff=external.
     */
    public static boolean privateMetadata(URI value) {
        return core(value)
                && "/api/steam-card-farmer/private-update".equals(value.getPath())
                && (value.getRawQuery() == null
                || "handoff=external".equals(value.getRawQuery()));
    }

    public static boolean privateTicket(URI value) {
        return core(value)
                && "/api/steam-card-farmer/private-apk".equals(value.getPath())
                && value.getRawQuery() != null
                && value.getRawQuery().matches("ticket=[A-Za-z0-9_-]{43}");
    }

    private static int port(URI value) {
        return value.getPort() == -1 ? 443 : value.getPort();
    }

    /**
     * A source must be a query-free directory URI ending in a slash, on the same host and
     * effective port. The value's remaining path must name one of three files of a known pack:
     * with source /cdn/, the path /cdn/packs/cfg/current/payload.bin passes. An empty source list
     * always fails.
     */
    public static boolean pack(URI value, List<URI> sources) {
        if (!https(value) || value.getRawQuery() != null) return false;
        for (URI source : sources) {
            if (https(source)
                    && source.getRawQuery() == null
                    && source.getPath().endsWith("/")
                    && source.getHost().equalsIgnoreCase(value.getHost())
                    && port(source) == port(value)
                    && value.getPath().startsWith(source.getPath())
                    && value.getPath().substring(source.getPath().length())
                    .matches("packs/(reg|cfg|release|i18n_en|i18n_ru)/current/"
                            + "(manifest\\.properties|manifest\\.p256\\.sig|payload\\.bin)")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only .png files under either release root; the version segment starts with a digit or v and
     * is at most 80 characters.
     */
    public static boolean publicMedia(URI value) {
        return core(value)
                && value.getRawQuery() == null
                && value.getPath().matches(
                        "/(?:open-source/releases/steam-card-farmer-releases"
                                + "|steam-card-farmer/releases)/"
                                + "[0-9v][0-9A-Za-z._-]{0,79}/screenshots/"
                                + "[A-Za-z0-9][A-Za-z0-9._-]{0,159}\\.png");
    }

    /**
     * Passes only when the requested URI is https with no query and equals the analyzed one
     * exactly.
     */
    public static boolean exactExternal(URI requested, URI analyzed) {
        return https(requested) && requested.getRawQuery() == null
                && requested.equals(analyzed);
    }
}
