/*
 * Starts a manual card-drop scan through DiscoveryCoordinator for the Steam account in the
 * expected session snapshot. The coordinator receives the owner, the MANUAL purpose, a check that
 * the session is still current, and the work itself. The work runs DiscoveryScan, counts the
 * targets the farm queue accepts, and reports to Observability. A finished scan with targets then
 * asks SteamSessionService to refresh the farm plan. Failures are recorded in DiscoveryStateStore,
 * and the observer is told once at the end in every case.
 */
package com.talnotia.steamcardfarmer;

import android.content.Context;
import android.content.Intent;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.farm.CardDropDiscoveryResult;
import com.talnotia.steamcardfarmer.farm.DiscoveryCommitStore;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.DiscoveryScan;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.service.SessionStateStore;
import com.talnotia.steamcardfarmer.service.SteamSessionService;

public final class ManualCardDiscovery {
    private ManualCardDiscovery() {
    }

    public static DiscoveryCoordinator.Operation start(
            Context input,
            SteamSessionStore.Snapshot expected,
            Observer observer
    ) {
        // Uses the application context, so the background work holds no reference to the caller's
        // activity.
        Context context = input.getApplicationContext();
        SteamSessionStore sessions = new SteamSessionStore(context);
        // With no tokens in the snapshot, the owner is the empty string.
        String owner = expected.tokens == null ? "" : expected.tokens.steamId;
        return DiscoveryCoordinator.submit(
                owner,
                DiscoveryCoordinator.Purpose.MANUAL,
                () -> {
                    // An exception while checking the session counts as not current.
                    try {
                        return sessions.isCurrent(expected);
                    } catch (Exception ignored) {
                        return false;
                    }
                },
                operation -> {
                    CardDropDiscoveryResult result = null;
                    int queued = 0;
                    Exception error = null;
                    try {
                        result = new DiscoveryScan(context, expected, observer)
                                .run(operation);
                        // A missing result or an invalidated operation ends the work quietly; the
                        // finally block still reports, with 0 queued.
                        if (result == null || !operation.valid()) return;
                        // Counts only targets that pass the auto-flow filter; for example, 10
                        // targets of which 7 pass give queued 7, while the total passed to
                        // Observability comes from DiscoveryCommitStore.total on all 10.
                        queued = new FarmQueueStore(context, owner)
                                .filterAutoFlowTargets(result.targets).size();
                        Observability.discovery(
                                context,
                                result.pagesScanned,
                                queued,
                                DiscoveryCommitStore.total(result.targets),
                                "ok"
                        );
                        // The service starts only for a finished scan with targets while the
                        // session is still wanted; operation.valid is checked last, just before
                        // starting.
                        if (result.completed
                                && !result.targets.isEmpty()
                                && new SessionStateStore(
                                        context,
                                        owner
                                ).desired()
                                && operation.valid()) {
                            // The intent carries the owner and this operation's generation along
                            // with the refresh action.
                            context.startForegroundService(new Intent(
                                    context,
                                    SteamSessionService.class
                            ).setAction(
                                    SteamSessionService.ACTION_REFRESH_FARM_PLAN
                            ).putExtra(
                                    SteamSessionService.EXTRA_DISCOVERY_OWNER,
                                    owner
                            ).putExtra(
                                    SteamSessionService.EXTRA_DISCOVERY_GENERATION,
                                    operation.generation
                            ));
                        }
                    } catch (Exception e) {
                        error = e;
                        // A failure is recorded only while the operation is still valid; the
                        // attempt number is one more than the stored one.
                        if (operation.valid()) {
                            DiscoveryStateStore state =
                                    new DiscoveryStateStore(context, owner);
                            state.markFailure(
                                    "discovery: "
                                            + e.getClass().getSimpleName(),
                                    state.failureAttempt() + 1,
                                    0L
                            );
                            Observability.failure(
                                    context,
                                    "card_drop_scan",
                                    e
                            );
                        }
                    } finally {
                        // Always runs, even after an early return: with no result, it reports 0
                        // pages and not completed, and failure is null unless an exception was
                        // caught.
                        observer.finished(
                                operation,
                                result == null ? 0 : result.pagesScanned,
                                queued,
                                result != null && result.completed,
                                error
                        );
                    }
                }
        );
    }

    /**
     * Adds one final callback to the scan's progress reports, giving pages scanned, queued
     * candidates, completion and any failure.
     */
    public interface Observer extends DiscoveryScan.Progress {
        void finished(
                DiscoveryCoordinator.Operation operation,
                int pagesScanned,
                int queuedCandidates,
                boolean completed,
                Exception failure
        );
    }
}
