/*
 * Stores the node identity as three SharedPreferences entries, either in credential-encrypted
 * storage through the application context or in device-protected storage. Every entry point is
 * synchronized on the class, so a load-check-create sequence cannot interleave with another one in
 * the same process. In credential mode, loadOrCreate creates and saves a new identity only when
 * the stored values are missing or invalid. Device mode goes through prepareDeviceProtected
 * instead. It keeps the earlier of the device and credential copies and writes that copy back to
 * both areas whenever credential storage is readable.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;

final class NodeIdentityStore {
    /**
     * The same file name is used in both storage areas; only the Context decides which area is
     * read or written.
     */
    private static final String PREFS = "skazka_node_identity_v1";
    private static final String NODE_ID = "node_id";
    private static final String SECRET = "node_secret";
    private static final String CREATED_AT = "created_at";

    private NodeIdentityStore() {
    }

    static synchronized NodeIdentity loadOrCreate(Context context) {
        return loadOrCreate(context, false);
    }

    static synchronized NodeIdentity loadOrCreate(
            Context context, boolean deviceProtected) {
        if (deviceProtected) {
            return prepareDeviceProtected(context);
        }
        Context store = credentialContext(context);
        NodeIdentity stored = loadFrom(store);
        if (stored != null) return stored;
        // Reached only when no valid stored identity exists, including after a partial write.
        NodeIdentity created = NodeIdentity.create();
        saveTo(store, created);
        return created;
    }

    static synchronized NodeIdentity load(Context context) {
        return loadFrom(credentialContext(context));
    }

    static synchronized NodeIdentity load(
            Context context, boolean deviceProtected) {
        return loadFrom(
                deviceProtected
                        ? deviceContext(context)
                        : credentialContext(context));
    }

    static synchronized void save(Context context, NodeIdentity identity) {
        saveTo(credentialContext(context), identity);
    }

    static synchronized void save(
            Context context, NodeIdentity identity, boolean deviceProtected) {
        saveTo(
                deviceProtected
                        ? deviceContext(context)
                        : credentialContext(context),
                identity);
    }

    /**
     * Picks the earlier of the device and credential identities (creating one if
     * neither exists) and writes it to device storage and, when unlocked, to
     * credential storage.
     */
    static synchronized NodeIdentity prepareDeviceProtected(Context context) {
        Context app = context.getApplicationContext();
        Context device = deviceContext(app);
        Context credential = credentialContext(app);
        NodeIdentity deviceIdentity = loadFrom(device);
        // While the user is locked, credential storage cannot be read, so only the device copy is
        // considered.
        NodeIdentity credentialIdentity = userUnlocked(app)
                ? loadFrom(credential)
                : null;
        NodeIdentity winner = earlier(deviceIdentity, credentialIdentity);
        // A new identity is created only when neither storage area holds a valid one.
        if (winner == null) winner = NodeIdentity.create();
        saveTo(device, winner);
        // While locked, only the device copy is written; a later call after unlock copies the
        // winner into credential storage.
        if (userUnlocked(app)) saveTo(credential, winner);
        return winner;
    }

    private static NodeIdentity earlier(
            NodeIdentity left, NodeIdentity right) {
        // Null-tolerant, with the same ordering as the coordinator. Worked example: createdAt 100
        // against 200 gives the first, and equal times give the smaller nodeId, with left kept
        // when the ids are also equal.
        if (left == null) return right;
        if (right == null) return left;
        if (left.createdAt < right.createdAt) return left;
        if (right.createdAt < left.createdAt) return right;
        return left.nodeId.compareTo(right.nodeId) <= 0 ? left : right;
    }

    private static Context deviceContext(Context context) {
        return context.getApplicationContext().createDeviceProtectedStorageContext();
    }

    private static Context credentialContext(Context context) {
        return context.getApplicationContext();
    }

    private static boolean userUnlocked(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        // A missing UserManager is treated as unlocked.
        return userManager == null || userManager.isUserUnlocked();
    }

    private static NodeIdentity loadFrom(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String nodeId = preferences.getString(NODE_ID, "");
        String secret = preferences.getString(SECRET, "");
        long createdAt = preferences.getLong(CREATED_AT, 0L);
        // Any invalid field or a non-positive createdAt makes the whole record count as absent.
        if (!NodeIdentity.validNodeId(nodeId)
                || !NodeIdentity.validSecret(secret)
                || createdAt <= 0L) {
            return null;
        }
        return new NodeIdentity(nodeId, secret, createdAt);
    }

    private static void saveTo(Context context, NodeIdentity identity) {
        // commit writes synchronously, so the values are persisted before the synchronized method
        // returns and before another caller loads them.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(NODE_ID, identity.nodeId)
                .putString(SECRET, identity.secret)
                .putLong(CREATED_AT, identity.createdAt)
                .commit();
    }
}
