/*
 * Commits what discovery decides, each in one batch that lands only while its operation is still
 * valid. commitScan writes a finished scan: the found games go into the catalog and the queue, the
 * status starts a new queue run with their drops, and the discovery state is cleared.
 * completeAutoFlow ends the auto flow once the final pass found nothing: mode STOPPED, session
 * not desired, empty plan, discovery cleared.
 */
package com.talnotia.steamcardfarmer.farm;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.service.SessionStateStore;

import java.util.List;
import java.util.function.BooleanSupplier;

public final class DiscoveryCommitStore {
    private final CardsKeyValueStore data;

    public DiscoveryCommitStore(CardsKeyValueStore data) {
        if (data == null) throw new IllegalArgumentException("data");
        this.data = data;
    }

    /** Adds only positive counts, so drops of 3, -1 and 2 sum to 5. */
    public static int total(List<FarmTarget> targets) {
        int total = 0;
        if (targets == null) return total;
        for (FarmTarget target : targets) if (target != null && target.dropsRemaining > 0) total += target.dropsRemaining;
        return total;
    }

    /**
     * Every target is kept in the catalog and queued; the queue rules decide which of them play,
     * and only those count for the status. The catalog revision moves, so drop checks that read
     * counts before this commit are refused.
     */
    public boolean commitScan(DiscoveryCoordinator.Operation operation, List<FarmTarget> targets, long now) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            CardsWriteBatch batch = new CardsWriteBatch(data);
            FarmCatalogStore catalog = new FarmCatalogStore(batch);
            FarmQueueStore queue = new FarmQueueStore(batch);
            for (FarmTarget target : targets) {
                if (target == null || target.appId <= 0) continue;
                catalog.putTarget(target);
                queue.add(target.appId);
            }
            catalog.bumpRevision();
            queue.clearSkipped();
            List<FarmTarget> admitted = queue.filterAutoFlowTargets(targets);
            new FarmStatusStore(batch).markDiscovery(admitted.size(), total(admitted), now);
            new DiscoveryStateStore(batch).clear();
            return batch.commitIf(operation::valid, operation::generationCurrent);
        } }
    }

    public boolean completeAutoFlow(DiscoveryCoordinator.Operation operation, BooleanSupplier shouldRun) {
        long now = System.currentTimeMillis();
        try (var ignored = data.operation()) {
            CardsWriteBatch batch = new CardsWriteBatch(data);
            FarmControlStore.stageMode(batch, FarmMode.STOPPED);
            new SessionStateStore(batch).setDesired(false);
            new FarmStatusStore(batch).markPlan(new int[0], now);
            new FarmLifetimeStatsStore(batch).markAutoFlowStopped(now);
            new DiscoveryStateStore(batch).clear();
            return batch.commitIf(() -> operation.valid() && shouldRun.getAsBoolean(), operation::generationCurrent);
        }
    }
}
