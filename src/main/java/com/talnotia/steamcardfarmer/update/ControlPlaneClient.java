/*
 * Fetches the current files of a signed pack from the control-plane routes: the usable routes of
 * the runtime registry first, then the built-in bootstrap routes, each URL checked by
 * CardsUpdateUris.pack against its route. The first route that serves all three files within their
 * size caps wins; verification is the caller's job. The default fetcher reads https only, follows
 * no redirects and accepts only status 200.
 */
package com.talnotia.steamcardfarmer.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ControlPlaneClient {

    public interface Fetcher {
        byte[] fetch(String url, int limit) throws Exception;
    }

    private final Fetcher fetcher;

    public ControlPlaneClient() {
        this(ControlPlaneClient::httpsGet);
    }

    public ControlPlaneClient(Fetcher fetcher) {
        this.fetcher = fetcher;
    }

    /** Built-in routes, used when the registry pack names none that work. */
    public static List<RouteEndpoint> bootstrapRoutes() {
        return List.of(new RouteEndpoint("control", "https://control.example", true));
    }

    public DownloadedPack fetch(String packType, RuntimeRegistry registry) throws Exception {
        // Registry routes first; a bootstrap route whose name is already taken is skipped.
        Map<String, RouteEndpoint> routes = new LinkedHashMap<>();
        if (registry != null) for (RouteEndpoint route : registry.routes) routes.putIfAbsent(route.name, route);
        for (RouteEndpoint route : bootstrapRoutes()) routes.putIfAbsent(route.name, route);
        String type = packType.toLowerCase(Locale.ROOT);
        Exception last = null;
        for (RouteEndpoint route : routes.values()) {
            if (!route.usable()) continue;
            try {
                String base = route.baseUrl.endsWith("/") ? route.baseUrl : route.baseUrl + "/";
                String prefix = base + "packs/" + type + "/current/";
                return new DownloadedPack(
                        get(base, prefix + "manifest.properties", 64 * 1024),
                        get(base, prefix + "manifest.p256.sig", 4 * 1024),
                        get(base, prefix + "payload.bin", 4 * 1024 * 1024),
                        route.name);
            } catch (Exception e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("No usable control-plane route");
    }

    private byte[] get(String base, String url, int limit) throws Exception {
        if (!CardsUpdateUris.pack(URI.create(url), List.of(URI.create(base)))) {
            throw new SecurityException("pack_uri_rejected");
        }
        byte[] value = fetcher.fetch(url, limit);
        if (value == null || value.length > limit) throw new IOException("Pack file too large");
        return value;
    }

    private static byte[] httpsGet(String url, int limit) throws Exception {
        URI uri = URI.create(url);
        if (!"https".equals(uri.getScheme())) throw new SecurityException("https_required");
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > limit) {
                throw new IOException("Pack fetch failed: HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16384];
                for (int n; (n = input.read(chunk)) != -1; ) {
                    if (output.size() + n > limit) throw new IOException("Pack file too large");
                    output.write(chunk, 0, n);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
