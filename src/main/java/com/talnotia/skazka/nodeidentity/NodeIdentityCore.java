/*
 * Holds the single node identity for this process and uses it to sign outgoing HTTP connections
 * and to schedule registry registration. The first resolve runs the coordinator under LOCK in the
 * current storage mode and publishes the result in the volatile field, and later calls read the
 * field without locking. useDeviceProtectedStorage overwrites any cached identity, and resolves
 * that run after it use the device-protected path. Every public entry point except coreVersion,
 * usesDeviceProtectedStorage and useDeviceProtectedStorage resolves the identity and then queues a
 * registration.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NodeIdentityCore {
    /**
     * Stays null until the first resolve or useDeviceProtectedStorage; volatile so the unlocked
     * fast-path read sees a fully published value.
     */
    private static volatile NodeIdentity current;
    private static volatile boolean deviceProtectedStorage;
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor();
    /**
     * Allows at most one initialize task to be pending; it is cleared when the task finishes, so a
     * later initialize can run again.
     */
    private static final AtomicBoolean INITIALIZING =
            new AtomicBoolean();
    private static final Object LOCK = new Object();

    private NodeIdentityCore() {
    }

    /**
     * Switches identity storage to device-protected storage and prepares
     * the identity there.
     */
    public static void useDeviceProtectedStorage(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            deviceProtectedStorage = true;
            current = NodeIdentityStore.prepareDeviceProtected(app);
        }
    }

    public static boolean usesDeviceProtectedStorage() {
        return deviceProtectedStorage;
    }

    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        // A call made while an earlier initialize task is still queued or running returns without
        // doing anything.
        if (!INITIALIZING.compareAndSet(false, true)) return;
        IO.execute(() -> {
            try {
                // Resolving may make provider calls to sibling packages, so it runs on the
                // background thread rather than the caller's.
                NodeRegistryClient.registerAsync(app, resolve(app));
            } finally {
                INITIALIZING.set(false);
            }
        });
    }

    public static String nodeRef(Context context) {
        Context app = context.getApplicationContext();
        NodeIdentity identity = resolve(app);
        NodeRegistryClient.registerAsync(app, identity);
        return identity.nodeId;
    }

    public static int coreVersion() {
        // The same version number is sent as KEY_CORE_VERSION by the provider and as
        // identityCoreVersion to the registry.
        return NodeIdentity.CORE_VERSION;
    }

    /**
     * Adds the node authorization headers to the connection and schedules
     * registration.
     */
    public static void authorizeConnection(
            Context context,
            HttpURLConnection connection) {
        if (connection == null) throw new IllegalArgumentException("connection");
        Context app = context.getApplicationContext();
        NodeIdentity identity = resolve(app);
        // The header value is the node id and secret joined by a dot, the same format
        // NodeRegistryClient sends.
        connection.setRequestProperty(
                "Authorization",
                "SkazkaNode " + identity.nodeId + "." + identity.secret);
        connection.setRequestProperty("X-Skazka-Node", identity.nodeId);
        NodeRegistryClient.registerAsync(app, identity);
    }

    private static NodeIdentity resolve(Context context) {
        NodeIdentity cached = current;
        if (cached != null) return cached;
        synchronized (LOCK) {
            // Re-reading under the lock stops two threads that both saw null from running the
            // coordinator twice.
            cached = current;
            if (cached == null) {
                cached = NodeIdentityCoordinator.resolve(
                        context,
                        deviceProtectedStorage);
                current = cached;
            }
            return cached;
        }
    }
}
