/*
 * Writes an owner's stopped-session state in one CardsWriteBatch: an empty farm plan in status,
 * history and lifetime stats dated at the stop (or at the earlier moment the network went away),
 * discovery paused, and the session state "stopped". An explicit stop (restart) also clears
 * desired; a session conflict (result 6 or 50) keeps its session_conflict state. The batch
 * commits only while the caller's guard holds, the boundary is still at authEpoch and the login
 * is still the stored one. request runs the same explicit stop on a background thread for callers
 * outside the service.
 */
package com.talnotia.steamcardfarmer.service;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmHistoryStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class OwnerSessionCleanup {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "cards-owner-stop");
        thread.setDaemon(true);
        return thread;
    });

    private OwnerSessionCleanup() {}

    /**
     * Completes with false when expected is null, the write is refused or it throws.
     */
    static CompletableFuture<Boolean> request(Context context, SteamSessionStore.Snapshot expected,
            long authEpoch, BooleanSupplier current, long offlineAt) {
        Context app = context.getApplicationContext();
        return CompletableFuture.supplyAsync(() -> {
            try {
                return apply(app, expected, authEpoch, true, current, 0, offlineAt);
            } catch (Exception ignored) {
                return false;
            }
        }, IO);
    }

    static boolean apply(Context context, SteamSessionStore.Snapshot login, long authEpoch, boolean restart,
            BooleanSupplier current, int conflictResult, long offlineAt) throws Exception {
        if (login == null || login.tokens == null) return false;
        SteamSessionStore tokens = new SteamSessionStore(context);
        long now = System.currentTimeMillis();
        long at = offlineAt > 0L ? Math.min(now, offlineAt) : now;
        CardsKeyValueStore cards = OwnerCardsStore.forOwner(context, login.tokens.steamId);
        try (CardsKeyValueStore.Scope ignored = cards.operation()) {
            CardsWriteBatch batch = new CardsWriteBatch(cards);
            SessionStateStore state = new SessionStateStore(batch);
            if (restart) state.setDesired(false);
            if (conflictResult != 6 && conflictResult != 50) state.clearRuntimeState();
            DiscoveryStateStore discovery = new DiscoveryStateStore(batch);
            if (discovery.active()) discovery.pause();
            new FarmStatusStore(batch).markPlan(new int[0], at);
            new FarmHistoryStore(batch).markPlan(new int[0], at);
            new FarmLifetimeStatsStore(batch).markFarmPlan(false, at);
            return batch.commitIf(() -> {
                try {
                    return current.getAsBoolean() && SessionBoundary.isEpoch(authEpoch) && tokens.isCurrent(login);
                } catch (Exception ignoredCurrent) {
                    return false;
                }
            }, () -> current.getAsBoolean() && SessionBoundary.isEpoch(authEpoch));
        }
    }
}
