/*
 * Watches the default network for the session service. start registers a default-network
 * callback; when a network with internet capability becomes the default, onReady runs with
 * probe=true if it replaced another one without a loss in between (the old socket may be dead
 * without knowing it) and probe=false otherwise. Losing the default network runs onUnavailable.
 * usable tells whether the active network can reach the internet right now; close unregisters.
 */
package com.talnotia.steamcardfarmer.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

final class NetworkRecoveryMonitor {
    /** Receives the return of a usable default network. */
    interface ReadyListener {
        void onReady(boolean probe);
    }

    private final ConnectivityManager connectivity;
    private final ReadyListener onReady;
    private final Runnable onUnavailable;
    /**
     * The default network last reported ready, or null after a loss; only the callback thread
     * writes it.
     */
    private Network current;
    private ConnectivityManager.NetworkCallback callback;

    NetworkRecoveryMonitor(Context context, ReadyListener onReady, Runnable onUnavailable) {
        connectivity = context.getSystemService(ConnectivityManager.class);
        this.onReady = onReady;
        this.onUnavailable = onUnavailable;
    }

    synchronized void start() {
        if (callback != null || connectivity == null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Repeated capability updates of the same default network report nothing.
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || network.equals(current)) return;
                Network previous = current;
                current = network;
                onReady.onReady(previous != null);
            }

            @Override
            public void onLost(Network network) {
                if (!network.equals(current)) return;
                current = null;
                onUnavailable.run();
            }
        };
        connectivity.registerDefaultNetworkCallback(callback);
    }

    boolean usable() {
        if (connectivity == null) return false;
        Network active = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : connectivity.getNetworkCapabilities(active);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    synchronized void close() {
        if (callback == null) return;
        try {
            connectivity.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered.
        }
        callback = null;
    }
}
