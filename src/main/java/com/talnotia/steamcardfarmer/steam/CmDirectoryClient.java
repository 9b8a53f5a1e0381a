/*
 * Fetches the public CM directory over HTTPS and returns websocket servers sorted by weighted
 * load. The request runs inside a ConnectionAttempt that supplies the timeouts and is bound to the
 * connection's disconnect. The two-argument variant lets a caller run it inside a larger attempt
 * it already owns. Parsing is a separate static step on the raw body.
 */
package com.talnotia.steamcardfarmer.steam;

import com.talnotia.steamcardfarmer.core.BuildInfo;
import com.talnotia.steamcardfarmer.steam.ws.ConnectionAttempt;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the current Steam CM directory.
 *
 * This is unauthenticated public service metadata, so it does not attach the logged-in session.
 */
public final class CmDirectoryClient {
    private static final String DIRECTORY_URL =
        "https://api.steampowered.com/ISteamDirectory/GetCMListForConnect/v1/?cellid=0&cmtype=websockets&format=json";
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;

    /**
     * fetchCandidates throws when no server qualifies, so get(0) always has an element.
     */
    public CmServer fetchBest() throws Exception {
        return fetchCandidates(1).get(0);
    }

    /**
     * Fetches a bounded, ordered candidate set from a single public directory response.
     */
    public List<CmServer> fetchCandidates(int max) throws Exception {
        // The whole fetch gets a 15-second budget. complete is reached only after a result is
        // produced, so any exception skips it before the attempt closes.
        try (ConnectionAttempt connection = new ConnectionAttempt(15_000L)) {
            List<CmServer> result = connection.execute(() -> fetchCandidates(max, connection));
            connection.complete();
            return result;
        }
    }

    /**
     * Variant for a caller that already owns the bounded connection attempt.
     */
    public List<CmServer> fetchCandidates(int max, ConnectionAttempt attempt) throws Exception {
        if (max <= 0) throw new IllegalArgumentException("max");
        HttpsURLConnection conn = (HttpsURLConnection) new URL(DIRECTORY_URL).openConnection();
        // Each timeout is at most 5 seconds, and less when the attempt has less time left.
        conn.setConnectTimeout(attempt.remainingMillis(5_000));
        conn.setReadTimeout(attempt.remainingMillis(5_000));
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "SkazkaCards/" + BuildInfo.VERSION_NAME);
        // Redirects are not followed, so a 3xx response shows up as a non-200 status and fails.
        conn.setInstanceFollowRedirects(false);
        // The same disconnect handle is bound to the attempt while the request runs and released
        // on success. The finally block disconnects on every path.
        Closeable current = conn::disconnect;
        try {
            attempt.bind(current);
            attempt.phase(10_000);
            int status = conn.getResponseCode();
            if (status != 200) throw new IllegalStateException("Directory HTTP " + status);
            byte[] body = readLimited(conn.getInputStream());
            List<CmServer> result = parseCandidates(body, max);
            attempt.release(current);
            return result;
        } finally {
            conn.disconnect();
        }
    }

    static List<CmServer> parseCandidates(byte[] body, int max) throws Exception {
        JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject response = root.getJSONObject("response");
        // A missing success flag counts as failure.
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException("Steam directory returned failure");
        }
        JSONArray servers = response.getJSONArray("serverlist");
        ArrayList<CmServer> ranked = new ArrayList<>();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            // Only entries of type websockets in realm steamglobal with a non-blank endpoint are
            // kept. A missing wtd_load becomes Double.MAX_VALUE, so such servers sort last.
            if (!"websockets".equals(server.optString("type"))) continue;
            if (!"steamglobal".equals(server.optString("realm"))) continue;
            String endpoint = server.optString("endpoint", "");
            if (endpoint.isBlank()) continue;
            double load = server.optDouble("wtd_load", Double.MAX_VALUE);
            ranked.add(new CmServer(
                endpoint,
                server.optString("dc", ""),
                server.optString("realm", ""),
                load
            ));
        }
        // Ascending load. For example, loads 40, 12 and one missing sort to 12, 40, then the
        // missing one. With max 2 the result is the first two, as an unmodifiable copy.
        ranked.sort(Comparator.comparingDouble(server -> server.weightedLoad));
        if (ranked.isEmpty()) throw new IllegalStateException("No WebSocket CM available");
        return List.copyOf(ranked.subList(0, Math.min(max, ranked.size())));
    }

    private static byte[] readLimited(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        // The total is checked before writing, so a body over 512 KiB fails as soon as the limit
        // is crossed rather than being buffered whole.
        for (int read; (read = stream.read(buffer)) != -1; ) {
            total += read;
            if (total > MAX_RESPONSE_BYTES) throw new IllegalStateException("Directory response too large");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
