/*
 * Holds the fixed update endpoints and validates update URIs and release channel metadata. It
 * throws SecurityException with short reason codes when a channel points somewhere unexpected or
 * two channel snapshots disagree. canonical is the base check shared by the narrower public and
 * private predicates.
 */
package com.talnotia.steamcardfarmer.update;

import java.net.URI;

public final class CardsUpdatePolicy {

    public static final String APP_ID = "steam-card-farmer";
    public static final String PACKAGE_ID = "com.talnotia.steamcardfarmer";
    public static final URI REGISTRY =
            URI.create("https://updates.example/api/releases");
    public static final URI PRIVATE_ENDPOINT =
            URI.create("https://updates.example/api/steam-card-farmer/private-update");
    public static final String ASSET_ROOT =
            "https://updates.example/open-source/releases/steam-card-farmer-releases/";

    private CardsUpdatePolicy() {
    }

    /**
     * Requires exactly lowercase https, a host, no explicit port, no user info or fragment, no
     * percent-encoded path characters, and an already normalized path, so /a/../b fails.
     */
    public static boolean canonical(URI uri) {
        return uri != null
                && "https".equals(uri.getScheme())
                && uri.getHost() != null
                && uri.getPort() == -1
                && uri.getUserInfo() == null
                && uri.getFragment() == null
                && uri.getRawPath().equals(uri.getPath())
                && uri.normalize().equals(uri);
    }

    /**
     * Compared as text against ASSET_ROOT, so host and root must match exactly, including case.
     * The rest must be v, a dotted numeric version, and an .apk name: v1.2.3/app.apk passes,
     * 1.2.3/app.apk fails.
     */
    public static boolean publicArtifact(URI uri) {
        if (!canonical(uri) || uri.getRawQuery() != null) return false;
        String s = uri.toString();
        return s.startsWith(ASSET_ROOT)
                && s.substring(ASSET_ROOT.length())
                        .matches("v[0-9]+(?:\\.[0-9]+)*/[A-Za-z0-9._-]+\\.apk");
    }

    /**
     * Same rule as publicArtifact, but for a file in the version's screenshots directory with a
     * png, jpg, jpeg or webp extension.
     */
    public static boolean publicImage(URI uri) {
        if (!canonical(uri) || uri.getRawQuery() != null) return false;
        String s = uri.toString();
        return s.startsWith(ASSET_ROOT)
                && s.substring(ASSET_ROOT.length())
                        .matches("v[0-9]+(?:\\.[0-9]+)*/screenshots/[A-Za-z0-9._-]+\\.(?:png|jpg|jpeg|webp)");
    }

    /**
     * The query must be exactly ticket= followed by 43 URL-safe Base64 characters, with nothing
     * else.
     */
    public static boolean privateTicket(URI uri) {
        return canonical(uri)
                && "updates.example".equals(uri.getHost())
                && "/api/steam-card-farmer/private-apk".equals(uri.getPath())
                && uri.getRawQuery() != null
                && uri.getRawQuery().matches("ticket=[A-Za-z0-9_-]{43}");
    }

    /**
     * Version must be dotted digits, code positive and digest lowercase hex before the URL is
     * examined. A private channel must then name the private APK path with no query, and a public
     * channel must satisfy publicArtifact.
     */
    public static void metadata(ReleaseChannel channel) {
        if (channel == null
                || !channel.currentVersion.matches("[0-9]+(?:\\.[0-9]+)*")
                || channel.currentCode < 1
                || !channel.currentSha256.matches("[a-f0-9]{64}")) {
            throw new SecurityException("update_identity_invalid");
        }
        final URI uri;
        try {
            // Any parse failure, including a null URL, becomes a SecurityException.
            uri = URI.create(channel.currentUrl);
        } catch (RuntimeException e) {
            throw new SecurityException("update_location_invalid");
        }
        if (channel.privateChannel) {
            if (!"private".equals(channel.channel)
                    || !canonical(uri)
                    || uri.getRawQuery() != null
                    || !"updates.example".equals(uri.getHost())
                    || !"/api/steam-card-farmer/private-apk".equals(uri.getPath())) {
                throw new SecurityException("private_metadata_invalid");
            }
        } else if (!"public".equals(channel.channel) || !publicArtifact(uri)) {
            throw new SecurityException("public_metadata_invalid");
        }
    }

    /**
     * Compares identity fields only and ignores currentUrl, so a new download location for the
     * same version, code and digest still passes.
     */
    public static void sameArtifact(ReleaseChannel expected, ReleaseChannel actual) {
        if (expected == null || actual == null
                || expected.privateChannel != actual.privateChannel
                || !expected.channel.equals(actual.channel)
                || expected.currentCode != actual.currentCode
                || !expected.currentVersion.equals(actual.currentVersion)
                || !expected.currentSha256.equals(actual.currentSha256)) {
            throw new SecurityException("update_assignment_changed");
        }
    }
}
