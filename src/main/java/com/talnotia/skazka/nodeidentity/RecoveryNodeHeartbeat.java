/*
 * Builds the health object sent with a heartbeat: the caller's role names and readiness flags,
 * plus battery level, charging state, thermal status, storage, network type and API level read
 * from system services. Each reading falls back to 0, false or "none" when its service is missing.
 * Role and version strings are capped in count and length, which keeps the report bounded. The
 * returned object is plain and mutable, so fields can still be added before it is sent.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Collects the bounded, non-identifying device health report sent with heartbeats. */
public final class RecoveryNodeHeartbeat {
    private RecoveryNodeHeartbeat() {}

    public static JSONObject collect(
        Context context,
        Collection<String> runningRoles,
        boolean runtimeReady,
        boolean tunnelConnected,
        boolean bundleVerified,
        long bundleAgeSeconds,
        String appVersion
    ) throws Exception {
        Context app = context.getApplicationContext();
        JSONObject value = new JSONObject();
        value.put("schema", 1);
        value.put("roles", rolesJson(runningRoles));
        value.put("runtimeReady", runtimeReady);
        value.put("tunnelConnected", tunnelConnected);
        value.put("recoveryBundleVerified", bundleVerified);
        // A negative age, e.g. -5, is reported as 0.
        value.put("recoveryBundleAgeSeconds", Math.max(0, bundleAgeSeconds));
        value.put("batteryPercent", batteryPercent(app));
        value.put("charging", charging(app));
        value.put("thermalStatus", thermalStatus(app));
        // Measures the volume that holds the app's private files directory, not the whole device.
        StatFs stat = new StatFs(app.getFilesDir().getAbsolutePath());
        value.put("freeBytes", stat.getAvailableBytes());
        value.put("totalBytes", stat.getTotalBytes());
        value.put("network", network(app));
        value.put("androidApi", Build.VERSION.SDK_INT);
        if (appVersion != null && !appVersion.isBlank()) {
            // The version string is cut to its first 80 characters.
            value.put("appVersion", appVersion.substring(0, Math.min(80, appVersion.length())));
        }
        return value;
    }

    private static JSONArray rolesJson(Collection<String> roles) {
        JSONArray out = new JSONArray();
        if (roles == null) return out;
        // Skips null or blank roles, cuts each one to 40 characters and keeps the first 16
        // accepted, in iteration order. Duplicates are not removed.
        for (String role : roles) {
            if (role == null || role.isBlank()) continue;
            out.put(role.substring(0, Math.min(40, role.length())));
            if (out.length() >= 16) break;
        }
        return out;
    }

    private static int batteryPercent(Context context) {
        BatteryManager manager = context.getSystemService(BatteryManager.class);
        if (manager == null) return 0;
        // Clamped to the range 0 to 100, so a negative reading becomes 0.
        return Math.max(0, Math.min(100, manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)));
    }

    private static boolean charging(Context context) {
        // Registering a null receiver only returns the current sticky battery intent and registers
        // nothing.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return false;
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private static int thermalStatus(Context context) {
        PowerManager manager = context.getSystemService(PowerManager.class);
        return manager == null ? 0 : manager.getCurrentThermalStatus();
    }

    private static String network(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return "none";
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) return "none";
        // The first match wins, in the order wifi, cellular, ethernet. A network with several
        // transports, such as wifi together with a VPN, reports wifi, and a network with none of
        // the three reports other.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "other";
    }
}
