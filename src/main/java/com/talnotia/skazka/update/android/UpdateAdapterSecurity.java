/*
 * Checks whether update URIs may be fetched and whether an artifact location still matches the
 * current selection. The location check picks a purpose from the install mode, then applies the
 * URI rules for that purpose.
 */
package com.talnotia.skazka.update.android;

import java.net.URI;
import java.util.Locale;

final class UpdateAdapterSecurity {

    private UpdateAdapterSecurity() {}

    static boolean allowedUri(URI uri, UpdateAdapter.Purpose purpose) {
        // A URI passes only if it uses https with a host and no user info or fragment, has no port
        // or port 443, and has no dot segments, percent-encoded path characters or backslashes.
        if (uri == null
                || !"https".equals(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getFragment() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || !uri.normalize().equals(uri)
                || !uri.getRawPath().equals(uri.getPath())
                || uri.getPath().contains("\\")) {
            return false;
        }
        String query = uri.getRawQuery();
        if (query == null) {
            return true;
        }
        // A URI with no query passes for every purpose. A query must match its purpose exactly,
        // and any other purpose rejects all queries.
        return switch (purpose) {
            case APK, EXTERNAL_HANDOFF ->
                    query.matches("ticket=[A-Za-z0-9_-]{43}");
            case EXTERNAL_HANDOFF_METADATA -> query.equals("handoff=external");
            default -> false;
        };
    }

    static URI origin(URI uri) {
        // Keeps only the lowercased host. Path, query and port are dropped.
        return URI.create("https://" + uri.getHost().toLowerCase(Locale.ROOT));
    }

    static void location(UpdateAdapter.Location location, UpdateAdapter.Selection selection, long now) {
        URI uri = location.uri();
        UpdateAdapter.Purpose purpose = selection.mode() == UpdateAdapter.InstallMode.EXTERNAL_HANDOFF
                ? UpdateAdapter.Purpose.EXTERNAL_HANDOFF : UpdateAdapter.Purpose.APK;
        // The location must belong to the selected identity and not yet be expired. A location
        // with a query must also expire no more than 120000 clock units after now.
        if (!location.identity().equals(selection.identity())
                || location.expiresAt() <= now
                || !allowedUri(uri, purpose)
                || uri.getRawQuery() != null && location.expiresAt() - now > 120_000) {
            throw new IllegalArgumentException("Invalid or expired artifact location");
        }
    }
}
