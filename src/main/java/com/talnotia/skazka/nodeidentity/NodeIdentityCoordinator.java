/*
 * Makes this app agree with the listed sibling packages on one node identity. resolve loads or
 * creates the local identity, then asks each other listed package for its identity through that
 * package's content provider. A package is asked only when its authority resolves to that same
 * package and it carries an accepted signing certificate. Among the local identity and every valid
 * reply, the one with the oldest creation time wins, and ties go to the smaller node id. The
 * winner is stored locally when it differs, so every participant converges on the same oldest
 * identity.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class NodeIdentityCoordinator {
    private NodeIdentityCoordinator() {
    }

    static NodeIdentity resolve(Context context) {
        return resolve(context, false);
    }

    static NodeIdentity resolve(Context context, boolean deviceProtected) {
        Context app = context.getApplicationContext();
        // Device-protected mode never asks sibling packages; the store reconciles its own device
        // and credential copies instead.
        if (deviceProtected) {
            return NodeIdentityStore.loadOrCreate(app, true);
        }
        NodeIdentity local = NodeIdentityStore.loadOrCreate(app);
        List<NodeIdentity> trusted = new ArrayList<>();
        // The local identity is always a candidate, so the list is never empty and the orElse
        // fallback is not reached in practice.
        trusted.add(local);
        PackageManager packageManager = app.getPackageManager();
        for (String packageName : NodeIdentityTrust.PACKAGES) {
            // Skips this app's own package because its identity is already the local candidate.
            if (packageName.equals(app.getPackageName())) continue;
            String authority = NodeIdentityTrust.authority(packageName);
            try {
                ProviderInfo provider = packageManager.resolveContentProvider(authority, 0);
                // A listed package counts only when the authority's owner is that exact package
                // and the package has an accepted signing certificate; otherwise it is skipped
                // without a call.
                if (provider == null || !packageName.equals(provider.packageName)
                        || !NodeIdentityTrust.isTrustedPackage(packageManager, packageName)) {
                    continue;
                }
                // Any RuntimeException, such as the SecurityException a sibling's provider throws
                // for an untrusted caller, drops only that candidate.
                Bundle result = app.getContentResolver().call(
                        Uri.parse("content://" + authority),
                        NodeIdentityProvider.METHOD_IDENTITY_V1,
                        null,
                        null);
                NodeIdentity candidate = fromBundle(result);
                if (candidate != null) trusted.add(candidate);
            } catch (RuntimeException ignored) {
            }
        }
        // Worked example: local created at 2000 and a sibling at 1500 gives the sibling; with
        // equal times, the lexically smaller nodeId wins, the same rule NodeIdentityStore.earlier
        // applies.
        NodeIdentity winner = trusted.stream()
                .min(Comparator
                        .comparingLong((NodeIdentity identity) -> identity.createdAt)
                        .thenComparing(identity -> identity.nodeId))
                .orElse(local);
        // Persisting the adopted winner makes later loadOrCreate calls return it directly.
        if (!local.sameCredentials(winner)) {
            NodeIdentityStore.save(app, winner);
        }
        return winner;
    }

    /**
     * A reply is accepted only with schema 1, a nodeId and secret that pass validation, and a
     * positive createdAt; a missing createdAt defaults to 0 and is rejected.
     */
    private static NodeIdentity fromBundle(Bundle result) {
        if (result == null
                || result.getInt(NodeIdentityProvider.KEY_SCHEMA, 0) != NodeIdentity.SCHEMA) {
            return null;
        }
        String nodeId = result.getString(NodeIdentityProvider.KEY_NODE_ID, "");
        String secret = result.getString(NodeIdentityProvider.KEY_SECRET, "");
        long createdAt = result.getLong(NodeIdentityProvider.KEY_CREATED_AT, 0L);
        return NodeIdentity.validNodeId(nodeId)
                && NodeIdentity.validSecret(secret)
                && createdAt > 0L
                ? new NodeIdentity(nodeId, secret, createdAt)
                : null;
    }
}
