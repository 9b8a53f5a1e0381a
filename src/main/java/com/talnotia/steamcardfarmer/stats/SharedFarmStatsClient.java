/*
 * Talks to a farm statistics web service over HTTPS to link a Steam account, fetch stored stats
 * and post local counters. Every public method first validates the steamId, then goes through
 * request. request sets the common headers, has NodeIdentityCore authorize the connection, writes
 * an optional JSON body and reads a size-capped reply. A ConnectionLifecycle is told when the
 * connection opens and closes, and its beforeOpen is called again between steps; the overloads
 * without one pass NOOP.
 */
package com.talnotia.steamcardfarmer.stats;

import android.content.Context;
import android.os.Build;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.steamcardfarmer.core.BuildInfo;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class SharedFarmStatsClient {
    private static final String ENDPOINT =
            "https://farm-hub.example/api/steam-farm-stats";
    private static final HttpTransferClient.ConnectionLifecycle NOOP =
            new HttpTransferClient.ConnectionLifecycle() {
            };

    public String beginAccountLink(Context context, String steamId) throws Exception {
        return beginAccountLink(context, steamId, NOOP);
    }

    public String beginAccountLink(
            Context context,
            String steamId,
            HttpTransferClient.ConnectionLifecycle lifecycle
    ) throws Exception {
        identity(steamId);
        String response = request(
                context,
                "https://farm-hub.example/api/v1/steam-account/link",
                new JSONObject().put("steamId", steamId),
                lifecycle,
                "steam_link"
        );
        // A reply without an authUrl string makes getString throw before the prefix check.
        String authUrl = new JSONObject(response).getString("authUrl");
        lifecycle.beforeOpen(URI.create(
                "https://farm-hub.example/api/v1/steam-account/link"
        ));
        // Only an authUrl starting with the Steam OpenID login prefix is returned; anything else
        // fails with steam_link_url.
        if (!authUrl.startsWith("https://steamcommunity.com/openid/login?")) {
            throw new IOException("steam_link_url");
        }
        return authUrl;
    }

    public JSONObject fetch(Context context, String steamId) throws Exception {
        return fetch(context, steamId, NOOP);
    }

    public JSONObject fetch(
            Context context,
            String steamId,
            HttpTransferClient.ConnectionLifecycle lifecycle
    ) throws Exception {
        identity(steamId);
        // identity has already required exactly 17 digits, so appending steamId to the query
        // unencoded keeps the URL well formed.
        String url = ENDPOINT + "?steamId=" + steamId;
        // The payload is null here, so request sends a GET, and a reply lacking a stats object
        // makes getJSONObject throw.
        JSONObject response = new JSONObject(request(context, url, null, lifecycle, "steam_stats"));
        JSONObject stats = response.getJSONObject("stats");
        lifecycle.beforeOpen(URI.create(url));
        return stats;
    }

    public void sync(Context context, String steamId, int observedDrops, int completedGames)
            throws Exception {
        sync(context, steamId, observedDrops, completedGames, null, NOOP);
    }

    public void sync(
            Context context,
            String steamId,
            int observedDrops,
            int completedGames,
            FarmLifetimeStatsStore.Snapshot stats
    ) throws Exception {
        sync(context, steamId, observedDrops, completedGames, stats, NOOP);
    }

    public void sync(
            Context context,
            String steamId,
            int observedDrops,
            int completedGames,
            FarmLifetimeStatsStore.Snapshot stats,
            HttpTransferClient.ConnectionLifecycle lifecycle
    ) throws Exception {
        identity(steamId);
        // Negative counters are clamped to zero, so for example observedDrops of -3 is sent as 0.
        JSONObject payload = new JSONObject()
                .put("steamId", steamId)
                .put("observedDrops", Math.max(0, observedDrops))
                .put("completedGames", Math.max(0, completedGames));
        // When a snapshot is given, its values replace the two counters passed in, and the clamp
        // above does not apply to them.
        if (stats != null) {
            // Minutes to milliseconds, saturating instead of overflowing.
            payload.put("observedDrops", stats.cardsReceived)
                    .put("completedGames", stats.completedGames)
                    .put("processedGames", stats.processedGames)
                    .put("farmingMs", stats.farmingMinutes > (Long.MAX_VALUE / 60_000L)
                            ? Long.MAX_VALUE
                            : stats.farmingMinutes * 60_000L)
                    .put("retries", stats.retries)
                    .put("errors", stats.errors);
        }
        request(context, ENDPOINT, payload, lifecycle, "steam_stats");
    }

    private static void identity(String steamId) {
        // matches needs the whole string to be 17 digits 0-9, so null, 16 digits or a leading plus
        // sign all raise IllegalArgumentException.
        if (steamId == null || !steamId.matches("\\d{17}")) {
            throw new IllegalArgumentException("steamId");
        }
    }

    public static String request(
            Context context,
            String url,
            JSONObject payload,
            HttpTransferClient.ConnectionLifecycle lifecycle,
            String errorPrefix
    ) throws Exception {
        URI target = URI.create(url);
        lifecycle.beforeOpen(target);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            lifecycle.opened(target, connection);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply reaches the status check and fails as
            // errorPrefix_http_ followed by the code.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Skazka-Client", "steam-card-farmer");
            connection.setRequestProperty("X-Skazka-Package", context.getPackageName());
            connection.setRequestProperty("X-Skazka-App-Version", BuildInfo.VERSION_NAME);
            connection.setRequestProperty("X-Skazka-App-Code", Integer.toString(BuildInfo.VERSION_CODE));
            connection.setRequestProperty("X-Skazka-Android-Api", Integer.toString(Build.VERSION.SDK_INT));
            connection.setRequestProperty("X-Skazka-Node-Core", Integer.toString(NodeIdentityCore.coreVersion()));
            byte[] body = null;
            // A payload switches the request to POST with fixed-length streaming, so the full byte
            // count is known before any writing.
            if (payload != null) {
                body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
            }
            lifecycle.beforeOpen(target);
            // Authorization runs after the method and all headers are set and before the output
            // stream is opened, since opening it connects and request properties can no longer
            // change.
            NodeIdentityCore.authorizeConnection(context, connection);
            lifecycle.beforeOpen(target);
            if (body != null) {
                try (OutputStream output = connection.getOutputStream()) {
                    lifecycle.beforeOpen(target);
                    // The body goes out in 8192-byte slices with a beforeOpen call before each
                    // one; a 20000-byte body is written as 8192, 8192 and 3616 bytes.
                    for (int offset = 0; offset < body.length; offset += 8192) {
                        lifecycle.beforeOpen(target);
                        output.write(
                                body,
                                offset,
                                Math.min(8192, body.length - offset)
                        );
                    }
                }
            }
            lifecycle.beforeOpen(target);
            int status = connection.getResponseCode();
            lifecycle.beforeOpen(target);
            // Any 2xx reply is read from the input stream and other statuses from the error
            // stream, but only 200 passes the check below, so a 204 still raises
            // errorPrefix_http_204.
            String text = readText(
                    status >= 200 && status < 300
                            ? connection.getInputStream() : connection.getErrorStream(),
                    lifecycle,
                    target
            );
            if (status != 200) throw new IOException(errorPrefix + "_http_" + status);
            lifecycle.beforeOpen(target);
            return text;
        } finally {
            // The nested finally makes closed run even if disconnect throws.
            try {
                connection.disconnect();
            } finally {
                lifecycle.closed(target, connection);
            }
        }
    }

    private static String readText(
            InputStream input,
            HttpTransferClient.ConnectionLifecycle lifecycle,
            URI target
    ) throws Exception {
        lifecycle.beforeOpen(target);
        // getErrorStream can return null when there is no error body. That case is read as an
        // empty string, and the caller's status check then throws.
        if (input == null) return "";
        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             InputStream stream = input) {
            byte[] buffer = new byte[2048];
            while (true) {
                lifecycle.beforeOpen(target);
                int read = stream.read(buffer);
                lifecycle.beforeOpen(target);
                if (read < 0) break;
                // The reply is capped at 65536 bytes. For example, with 65000 bytes already
                // buffered, a 2048-byte read exceeds the 536 bytes left and fails before writing.
                if (read > 65536 - output.size()) {
                    throw new IOException("stats_response_too_large");
                }
                output.write(buffer, 0, read);
            }
            // Decoding happens only after the whole reply is buffered, so a multibyte UTF-8
            // character split across two reads still decodes correctly.
            return output.toString(StandardCharsets.UTF_8);
        }
    }
}
