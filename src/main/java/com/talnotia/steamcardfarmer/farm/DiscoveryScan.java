/*
 * Scans the owner's Steam badges list, a page at a time, for each game's card drops left, and
 * resumes where an interrupted scan stopped. Each page is one short AuthRequest (web access
 * token, then the page) that fails once the operation or the login is no longer current. After
 * each page the games it found go into the catalog and the next page and found ids into
 * DiscoveryStateStore, in one batch that lands only while the operation is valid; Progress hears
 * the page, the games found so far and their drops. After the last page the whole result is
 * committed through DiscoveryCommitStore. A scan that stops early stays active at its page.
 */
package com.talnotia.steamcardfarmer.farm;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.steam.SteamAuthClients;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DiscoveryScan {
    /** The UI shows progress as page x of 100, and the scan reads no further. */
    static final int MAX_PAGES = 100;

    @FunctionalInterface
    public interface Progress {
        void page(DiscoveryCoordinator.Operation operation, int page, int packages, int drops);
    }

    private final Context context;
    private final SteamSessionStore.Snapshot login;
    private final SteamSessionStore.Snapshot credentials;
    private final Progress progress;

    public DiscoveryScan(Context context, SteamSessionStore.Snapshot login, Progress progress) {
        this(context, login, login, progress);
    }

    /** credentials may hold tokens refreshed since login was read; both must stay current. */
    public DiscoveryScan(Context context, SteamSessionStore.Snapshot login,
                         SteamSessionStore.Snapshot credentials, Progress progress) {
        this.context = context.getApplicationContext();
        this.login = login;
        this.credentials = credentials;
        this.progress = progress;
    }

    /** Returns null when the operation is no longer valid before the first page. */
    public CardDropDiscoveryResult run(DiscoveryCoordinator.Operation operation) throws Exception {
        if (login == null || login.tokens == null || credentials == null || credentials.tokens == null) {
            throw new IOException("discovery_signed_out");
        }
        if (!operation.valid()) return null;
        CardsKeyValueStore data = OwnerCardsStore.forOwner(context, login.tokens.steamId);
        DiscoveryStateStore state = new DiscoveryStateStore(data);
        state.begin(operation.finalPass());
        int page = state.nextPage();
        FarmCatalogStore catalog = new FarmCatalogStore(data);
        Map<Integer, FarmTarget> found = new LinkedHashMap<>();
        for (int appId : state.foundIds()) {
            found.put(appId, new FarmTarget(appId, catalog.name(appId), catalog.dropsRemaining(appId),
                    catalog.playtimeMinutes(appId), false));
        }
        SteamSessionStore sessions = new SteamSessionStore(context);
        AuthTokens tokens = credentials.tokens;
        int read = page - 1;
        boolean completed = false;
        try {
            while (operation.valid()) {
                String html;
                try (AuthRequest request = new AuthRequest(() -> {
                    if (!operation.valid() || !sessions.isCurrent(login)) throw new IOException("discovery_obsolete");
                }, 30_000L)) {
                    operation.bind(request);
                    AuthTokens web = SteamAuthClients.create(request).ensureWebAccess(tokens);
                    if (web != tokens && !sessions.refreshIfCurrent(credentials, web)) break;
                    tokens = web;
                    html = new SteamCommunityClient(tokens.steamId, tokens.accessToken, request).badgesPage(page);
                } finally {
                    operation.bind(null);
                }
                if (!BadgePageParser.badgesPage(html)) throw new IOException("discovery_unparseable_page");
                CardsWriteBatch batch = new CardsWriteBatch(data);
                FarmCatalogStore staged = new FarmCatalogStore(batch);
                for (FarmTarget row : BadgePageParser.rows(html)) {
                    staged.putTarget(row);
                    found.put(row.appId, row);
                }
                new DiscoveryStateStore(batch).savePage(page + 1, new ArrayList<>(found.keySet()));
                if (!batch.commitIf(operation::valid, operation::generationCurrent)) break;
                read = page;
                List<FarmTarget> targets = new ArrayList<>(found.values());
                progress.page(operation, page, targets.size(), DiscoveryCommitStore.total(targets));
                if (page >= Math.min(MAX_PAGES, BadgePageParser.lastPage(html))) {
                    completed = true;
                    break;
                }
                page++;
            }
            List<FarmTarget> targets = new ArrayList<>(found.values());
            if (completed) completed = new DiscoveryCommitStore(data).commitScan(operation, targets, System.currentTimeMillis());
            return new CardDropDiscoveryResult(targets, read, completed);
        } finally {
            if (!completed) {
                try { state.pause(); } catch (RuntimeException ignored) { }
            }
        }
    }
}
