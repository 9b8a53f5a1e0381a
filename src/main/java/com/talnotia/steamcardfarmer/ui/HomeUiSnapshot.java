/*
 * Everything the home screen shows, read at one moment on the CardsUiWork worker. Request captures
 * the owner's rows (queue, catalog, farm status, control and discovery, service session state and
 * card snapshots) with the pending login and the attempt counters read before it, builds the queue
 * plan through the shared cache and picks the current app's badge readiness and poster. The
 * nested views answer with the same rules as the stores they mirror (FarmQueueStore,
 * FarmCatalogStore, FarmStatusStore, FarmControlStore, DiscoveryStateStore, SessionStateStore),
 * run over the captured rows, so the screen never reads the live stores while rendering.
 */
package com.talnotia.steamcardfarmer.ui;

import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.steamcardfarmer.data.CardsRows;
import com.talnotia.steamcardfarmer.farm.BadgeReadiness;
import com.talnotia.steamcardfarmer.farm.CardDetailsRepository;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmMode;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import com.talnotia.steamcardfarmer.farm.FarmUiSnapshot;
import com.talnotia.steamcardfarmer.service.SessionStateStore;
import com.talnotia.steamcardfarmer.steam.AuthAttemptBoundary;
import com.talnotia.steamcardfarmer.update.RuntimeControl;

import java.util.List;

public final class HomeUiSnapshot {
    public final CardsUiSource.Snapshot source;
    public final CardsUiWork.Binding binding;
    public final FarmUiSnapshot.Plan plan;
    /** The saved pending login, or null when none is waiting. */
    public final PendingAuthStore.SavedPendingAuth pending;
    public final long pendingAttemptEpoch;
    public final long pendingGeneration;
    public final boolean signedIn;
    public final boolean farmingAllowed;
    /** Readiness and poster of the current app; null readiness and "" refs when there is none. */
    public final BadgeReadiness normal, foil;
    public final String posterRef, posterFallback;
    public final Service service;
    public final Queue queue;
    public final Catalog catalog;
    public final Control control;
    public final Status status;
    public final Settings settings;
    public final Discovery discovery;
    /** The app that normal, foil and the poster belong to; -1 for none. */
    private final int currentAppId;

    private HomeUiSnapshot(CardsUiSource.Snapshot source, FarmUiSnapshot.Plan plan,
                           PendingAuthStore.SavedPendingAuth pending, long pendingAttemptEpoch,
                           long pendingGeneration, boolean farmingAllowed, Settings settings,
                           HomeUiSnapshot previous, CardDetailsRepository details) throws Exception {
        CardsRows rows = source.rows();
        this.source = source;
        this.binding = source.binding();
        this.plan = plan;
        this.pending = pending;
        this.pendingAttemptEpoch = pendingAttemptEpoch;
        this.pendingGeneration = pendingGeneration;
        this.signedIn = binding.login.tokens != null && binding.login.tokens.isUsable();
        this.farmingAllowed = farmingAllowed;
        this.settings = settings;
        this.queue = new Queue(new FarmQueueStore(rows));
        this.catalog = new Catalog(new FarmCatalogStore(rows));
        this.control = new Control(new FarmControlStore(rows).mode());
        SessionStateStore session = new SessionStateStore(rows);
        this.service = new Service(session.state(), session.desired(), session.lastError(),
                session.stateChangedAt(), session.lastConnectedAt(), session.nextReconnectAt());
        FarmStatusStore farm = new FarmStatusStore(rows);
        this.status = new Status(farm.activeApps(), farm.lastDiscoveryAt(), farm.lastDiscoveredCount(),
                farm.observedDrops(), farm.completedCount(), farm.queueObtainedDrops(),
                farm.queueInitialDrops(), farm.nextDropCheckAt(), farm.lastDropCheckAt(),
                farm.lastPlanAt(), farm.lastDropAt(), farm.lastDropAppId());
        DiscoveryStateStore scan = new DiscoveryStateStore(rows);
        this.discovery = new Discovery(scan.running(), scan.active(), scan.nextPage(), scan.foundIds(),
                scan.lastError(), scan.finalVerification(), scan.nextAttemptAt());
        // The current app as the screen picks it: the first active id, else the first ordered id.
        int[] active = queue.activeAppIds(catalog, settings);
        List<Integer> ordered = queue.orderedAppIds(catalog, settings);
        this.currentAppId = active.length > 0 ? active[0] : ordered.isEmpty() ? -1 : ordered.get(0);
        if (currentAppId <= 0) {
            normal = foil = null;
            posterRef = posterFallback = "";
        } else if (previous != null && previous.currentAppId == currentAppId
                && previous.binding.epoch == binding.epoch
                && previous.source.revision() == source.revision()) {
            // Nothing was written since the previous load, so its badge and poster still hold.
            normal = previous.normal;
            foil = previous.foil;
            posterRef = previous.posterRef;
            posterFallback = previous.posterFallback;
        } else {
            CardDetailsRepository.Details cached = details.loadCached(currentAppId, binding.login);
            normal = BadgeReadiness.from(cached.normal);
            foil = BadgeReadiness.from(cached.foil);
            posterRef = cached.posterRef();
            posterFallback = cached.posterFallback;
        }
    }

    /** Runs under CardsUiWork with the binding of the session current at submit time. */
    public record Request(FarmUiSnapshot.Cache cache, HomeUiSnapshot previous)
            implements CardsUiWork.Producer<HomeUiSnapshot> {
        @Override public HomeUiSnapshot load(CardsUiWork.Binding binding) throws Exception {
            // The attempt counters are read before the pending login, so a login that moves on
            // during the load leaves a snapshot the screen rejects.
            long attempt = AuthAttemptBoundary.epoch();
            long generation = AuthAttemptBoundary.pendingGeneration();
            PendingAuthStore.SavedPendingAuth pending =
                    new PendingAuthStore(binding.app).load(System.currentTimeMillis());
            CardsUiSource.Snapshot source = CardsUiSource.capture(binding, "queue.",
                    "farm.catalog.", "farm.status.", "farm.control.", "farm.discovery.",
                    "service.session.", "snapshot.");
            FarmSettingsStore device = new FarmSettingsStore(binding.app);
            FarmUiSnapshot.Options options = FarmUiSnapshot.Options.read(device);
            FarmUiSnapshot.Plan plan = cache.prepare(binding.owner(), binding.epoch,
                    source.rows(), options);
            Settings settings = new Settings(device.autoStart(), device.autoStopWhenComplete(),
                    options.autoStrategy(), options);
            return new HomeUiSnapshot(source, plan, pending, attempt, generation,
                    new RuntimeControl(binding.app).farmingAllowed(), settings, previous,
                    new CardDetailsRepository(binding.app));
        }
    }

    /** The session service's state (SessionStateStore). */
    public record Service(String state, boolean desired, String lastError, long stateChangedAt,
                          long lastConnectedAt, long nextReconnectAt) { }

    /** The queue's order and active apps (FarmQueueStore). */
    public static final class Queue {
        private final FarmQueueStore store;

        Queue(FarmQueueStore store) { this.store = store; }

        public List<Integer> orderedAppIds(Catalog catalog, Settings settings) {
            return store.orderedAppIds(catalog.store, settings.options);
        }
        public int[] activeAppIds(Catalog catalog, Settings settings) {
            return store.activeAppIds(catalog.store, settings.options);
        }
        public int maxConcurrent() { return store.maxConcurrent(); }
    }

    /** Names and drop counts per app (FarmCatalogStore). */
    public static final class Catalog {
        private final FarmCatalogStore store;

        Catalog(FarmCatalogStore store) { this.store = store; }

        public int dropsRemaining(int appId) { return store.dropsRemaining(appId); }
        public int initialDrops(int appId) { return store.initialDrops(appId); }
        public String displayName(int appId) { return store.displayName(appId); }
        public int totalRemaining(List<Integer> appIds) { return store.totalRemaining(appIds); }
        public int totalInitial(List<Integer> appIds) { return store.totalInitial(appIds); }
        public String describeQueue(List<Integer> appIds) { return store.describeQueue(appIds); }
    }

    /** The owner's farm mode (FarmControlStore). */
    public record Control(FarmMode mode) { }

    /** Farm status and counters (FarmStatusStore). */
    public record Status(String activeApps, long lastDiscoveryAt, int lastDiscoveredCount,
                         int observedDrops, int completedCount, int queueObtainedDrops,
                         int queueInitialDrops, long nextDropCheckAt, long lastDropCheckAt,
                         long lastPlanAt, long lastDropAt, int lastDropAppId) { }

    /** The device's farm settings (FarmSettingsStore), with the order options they give. */
    public record Settings(boolean autoStart, boolean autoStopWhenComplete, boolean autoStrategy,
                           FarmUiSnapshot.Options options) { }

    /** The resumable discovery scan (DiscoveryStateStore). */
    public record Discovery(boolean running, boolean active, int nextPage, List<Integer> foundIds,
                            String lastError, boolean finalVerification, long nextAttemptAt) { }
}
