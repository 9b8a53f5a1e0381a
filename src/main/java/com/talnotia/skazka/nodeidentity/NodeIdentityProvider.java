/*
 * Serves this app's node identity to other accepted packages through ContentProvider.call; query,
 * insert, delete and update always throw. The caller must first pass
 * NodeIdentityTrust.isTrustedCaller. Only the identity_v1 method is answered, with a bundle
 * holding schema 1, core version 3, node id, secret and creation time. NodeIdentityCoordinator
 * reads exactly these keys and rejects any schema other than 1.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public final class NodeIdentityProvider extends ContentProvider {
    /**
     * These key strings are shared with the coordinator in every sibling package, so renaming one
     * breaks the exchange between installed apps.
     */
    public static final String KEY_SCHEMA = "schema";
    public static final String KEY_CORE_VERSION = "coreVersion";
    public static final String KEY_NODE_ID = "nodeId";
    public static final String KEY_SECRET = "secret";
    public static final String KEY_CREATED_AT = "createdAt";
    public static final String METHOD_IDENTITY_V1 = "identity_v1";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(
            Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = providerContext();
        // Trust is checked before the method name, so an untrusted caller gets a SecurityException
        // whatever method it names.
        if (!NodeIdentityTrust.isTrustedCaller(context)) {
            throw new SecurityException(
                    "Untrusted Skazka Node Identity caller");
        }
        if (!METHOD_IDENTITY_V1.equals(method)) {
            throw new IllegalArgumentException(
                    "Unknown Skazka Node Identity method");
        }
        // Reads from credential storage and creates and saves an identity when none is stored, so
        // a caller always receives a complete identity.
        NodeIdentity identity = NodeIdentityStore.loadOrCreate(context);
        Bundle result = new Bundle();
        result.putInt(KEY_SCHEMA, NodeIdentity.SCHEMA);
        result.putInt(
                KEY_CORE_VERSION, NodeIdentity.CORE_VERSION);
        result.putString(KEY_NODE_ID, identity.nodeId);
        result.putString(KEY_SECRET, identity.secret);
        result.putLong(KEY_CREATED_AT, identity.createdAt);
        return result;
    }

    private Context providerContext() {
        // getContext returns null before the provider is attached.
        Context context = getContext();
        if (context == null) throw new IllegalStateException(
                "Provider context unavailable");
        return context;
    }
}
