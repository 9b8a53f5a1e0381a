/*
 * Reports this node to a remote registry with an HTTPS POST. registerAsync queues the work on a
 * single background thread, so posts run one at a time in submission order and any exception is
 * swallowed. register builds a JSON body from an app id and edition chosen by a fixed package-name
 * mapping, the package version, the API level and a device class. It authenticates with the same
 * header format NodeIdentityCore sets. The response body is read up to 16 KiB and discarded, and
 * any non-2xx status counts as a failure. A package outside the mapping sends nothing.
 */
package com.talnotia.skazka.nodeidentity;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NodeRegistryClient {
    private static final String ENDPOINT =
            "https://node-registry.example/api/node/register";
    /**
     * This is a separate single thread from NodeIdentityCore.IO, so registrations do not wait
     * behind identity resolution.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor();

    private NodeRegistryClient() {
    }

    static void registerAsync(Context context, NodeIdentity identity) {
        Context app = context.getApplicationContext();
        // Every call queues another post with no deduplication, so each nodeRef or
        // authorizeConnection call results in one more registration attempt.
        IO.execute(() -> {
            try {
                register(app, identity);
            } catch (Exception ignored) {
                // Registration failures are ignored; the next call registers again.
            }
        });
    }

    private static void register(Context context, NodeIdentity identity)
            throws Exception {
        AppDescriptor descriptor = describeApp(context);
        // An unmapped package returns before any package lookup or network access.
        if (descriptor == null) return;

        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        long versionCode = info.getLongVersionCode();
        // versionName may be null, in which case the placeholder "-" is sent.
        String versionName = info.versionName == null ? "-" : info.versionName;

        JSONObject body = new JSONObject()
                .put("schema", 1)
                .put("appId", descriptor.appId)
                .put("edition", descriptor.edition)
                .put("packageName", context.getPackageName())
                .put("appVersion", versionName)
                .put("versionCode", versionCode)
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("platform", "android")
                .put("nodeClass", nodeClass(context))
                .put("identityCoreVersion", NodeIdentity.CORE_VERSION);

        HttpURLConnection connection =
                (HttpURLConnection) new URL(ENDPOINT).openConnection();
        // Timeouts are in milliseconds: 8 seconds to connect and 12 seconds to read.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty(
                "Authorization",
                "SkazkaNode " + identity.nodeId + "." + identity.secret);
        connection.setRequestProperty("X-Skazka-Client", descriptor.appId);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode declares the exact body size up front, so the bytes written must match
        // bytes.length.
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            // Non-2xx responses carry their body on the error stream, which may be null;
            // readLimited treats null as empty.
            try (InputStream response = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream()) {
                readLimited(response, 16 * 1024);
            }
            // The status is checked only after the response is drained; the resulting IOException
            // is swallowed by registerAsync.
            if (status < 200 || status >= 300) {
                throw new IOException("Node Registry HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String nodeClass(Context context) {
        UiModeManager uiModeManager = context.getSystemService(UiModeManager.class);
        // TV mode is checked first; otherwise the smallest width decides, so 599 dp gives phone
        // and 600 dp gives tablet.
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType()
                        == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "tv";
        }
        int smallestWidth = context.getResources()
                .getConfiguration()
                .smallestScreenWidthDp;
        return smallestWidth >= 600 ? "tablet" : "phone";
    }

    /**
     * These package names repeat the list in NodeIdentityTrust; a package added there without an
     * entry here is never registered.
     */
    private static AppDescriptor describeApp(Context context) {
        String packageName = context.getPackageName();
        if ("com.talnotia.skazkahub".equals(packageName)) {
            return new AppDescriptor("skazka-hub", "standard");
        }
        if ("com.talnotia.screenawake".equals(packageName)) {
            return new AppDescriptor("screen-awake", "full");
        }
        if ("com.talnotia.screenawake.lite".equals(packageName)) {
            return new AppDescriptor("screen-awake", "lite");
        }
        if ("com.talnotia.steamcardfarmer".equals(packageName)) {
            return new AppDescriptor("steam-card-farmer", "standard");
        }
        if ("com.talnotia.skazkanexus".equals(packageName)) {
            return new AppDescriptor("skazka-nexus", "standard");
        }
        return null;
    }

    /**
     * Copies at most limit bytes and trims the last chunk to fit. Worked example: with 15000 bytes
     * held and 2048 read, only 1384 are written, reaching 16384, and the loop then stops.
     */
    private static byte[] readLimited(InputStream input, int limit)
            throws Exception {
        if (input == null) return new byte[0];
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) >= 0 && output.size() < limit) {
                output.write(buffer, 0, Math.min(read, limit - output.size()));
            }
            return output.toByteArray();
        }
    }

    /**
     * Carries the app id and edition for one mapped package; both values are sent in the body, and
     * the app id also goes in X-Skazka-Client.
     */
    private static final class AppDescriptor {
        final String appId;
        final String edition;

        AppDescriptor(String appId, String edition) {
            this.appId = appId;
            this.edition = edition;
        }
    }
}
