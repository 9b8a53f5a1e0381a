/*
 * Captures the stored session snapshot together with the SessionBoundary epoch under the shared
 * lock, so a later check can tell whether the account changed since. owner is the snapshot's
 * steamId, or empty when no tokens were stored.
 */
package com.talnotia.steamcardfarmer.steam;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;

/** Complete Steam account-session identity captured with its session epoch. */
public final class BackupSession {
    private final SteamSessionStore.Snapshot snapshot;
    private final long epoch;
    public final String owner;

    private BackupSession(SteamSessionStore.Snapshot snapshot, long epoch) {
        this.snapshot = snapshot;
        this.epoch = epoch;
        owner = snapshot.tokens == null ? "" : snapshot.tokens.steamId;
    }

    public static BackupSession capture(Context context) throws Exception {
        synchronized (SessionBoundary.LOCK) {
            return new BackupSession(new SteamSessionStore(context).snapshot(),
                    SessionBoundary.epoch());
        }
    }

    public boolean currentEpoch() {
        return SessionBoundary.isEpoch(epoch);
    }

    /**
     * True only when the epoch is unchanged and stable and the store still holds the same session.
     * A capture with no tokens instead requires the store to still hold none. Any store error
     * counts as false.
     */
    public boolean isCurrent(Context context) {
        if (!SessionBoundary.isEpoch(epoch)) {
            return false;
        }
        try {
            SteamSessionStore store = new SteamSessionStore(context);
            return snapshot.tokens == null
                    ? store.load() == null
                    : store.isCurrent(snapshot);
        } catch (Exception e) {
            return false;
        }
    }
}
