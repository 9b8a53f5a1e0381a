/*
 * Builds the badge detail model of one game for the signed-in owner. load reads the normal and
 * foil gamecards pages from Steam (card sets, badge art, and the wallet's currency and country,
 * which it keeps for later), saves the sets in CardSetSnapshotStore and asks the card registry for
 * the shared facts and quotes in that currency. loadCached answers from the saved sets and the
 * registry's cached reply alone. A registry that cannot answer leaves shared null. close() aborts
 * the requests in flight and refuses new ones.
 */
package com.talnotia.steamcardfarmer.farm;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.analytics.CardSetSnapshotStore;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.stats.SteamCardRegistryClient;
import com.talnotia.steamcardfarmer.steam.SteamAuthClients;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CardDetailsRepository {
    /**
     * Key under which load saves the wallet currency id in the owner's store, and from which
     * loadCached reads it back.
     */
    private static final String CURRENCY = "snapshot.wallet.currency";
    private static final String COUNTRY = "snapshot.wallet.country";
    /**
     * Captures the digits after "wallet_currency" and the two letters assigned to
     * g_strCountryCode; load searches only the normal gamecards page for both.
     */
    private static final Pattern WALLET_CURRENCY = Pattern.compile("\"wallet_currency\"\\s*:\\s*(\\d+)");
    private static final Pattern COUNTRY_CODE = Pattern.compile("g_strCountryCode\\s*=\\s*\"([A-Za-z]{2})\"");

    private final Context context;
    private final SteamCardRegistryClient registry = new SteamCardRegistryClient();
    /**
     * The requests now in flight, so close can abort them from another thread while load removes
     * its own; a concurrent set allows both.
     */
    private final Set<AuthRequest> requests = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so a close on one thread is seen by open and loadCached on another.
     */
    private volatile boolean closed;

    /**
     * Keeps the application context, so holding the repository does not hold the caller's own
     * context.
     */
    public CardDetailsRepository(Context context) { this.context = context.getApplicationContext(); }

    public static final class Details {
        public final String country;
        public final int currencyId;
        public final SteamCardRegistryClient.Registry shared;
        public final boolean steamRefreshed;
        public final String posterFallback, normalBadgeFallback, foilBadgeFallback;
        public final CardSetSnapshot normal, foil;

        Details(String country, int currencyId, SteamCardRegistryClient.Registry shared, boolean steamRefreshed,
                String posterFallback, String normalBadgeFallback, String foilBadgeFallback,
                CardSetSnapshot normal, CardSetSnapshot foil) {
            this.country = country; this.currencyId = currencyId; this.shared = shared;
            this.steamRefreshed = steamRefreshed; this.posterFallback = posterFallback;
            this.normalBadgeFallback = normalBadgeFallback; this.foilBadgeFallback = foilBadgeFallback;
            this.normal = normal; this.foil = foil;
        }

        /**
         * Empty when the registry gave no reply; the fallback fields carry what Steam's own pages
         * showed.
         */
        public String posterRef() { return shared == null ? "" : shared.posterRef(); }
        public String badgeRef(boolean foil) { return shared == null ? "" : shared.badgeRef(foil); }

        /** The card as this account's own Steam read shows it; null when the set does not list it. */
        public SteamCardRegistryClient.PublicCard observation(boolean foil, String hash) {
            // Linear search of the chosen set; the first card whose market hash matches wins.
            CardSetSnapshot set = foil ? this.foil : normal;
            if (set == null) return null;
            for (CardSetSnapshot.Card card : set.cards) {
                if (card.marketHash.equals(hash)) {
                    // observedAt in epoch milliseconds becomes an ISO-8601 instant, the form
                    // CardQuotePolicy parses.
                    return new SteamCardRegistryClient.PublicCard(card.marketHash, card.name, foil, set.setSize(), 0,
                            card.imageUrl, currencyId, "", "", "", "", java.time.Instant.ofEpochMilli(set.observedAt).toString());
                }
            }
            return null;
        }

        /** The shared registry's quote for the card, judged by CardQuotePolicy. */
        public CardQuotePolicy.Price price(boolean foil, String hash) {
            // A missing registry, card or quote all end in an empty lowest price, which the policy
            // reports as MISSING.
            SteamCardRegistryClient.Card card = shared == null ? null : shared.card(foil, hash);
            SteamCardRegistryClient.Quote quote = card == null ? null : card.quote;
            return quote == null ? CardQuotePolicy.price("", "", "", System.currentTimeMillis())
                    : CardQuotePolicy.price(quote.lowestPrice, quote.medianPrice, quote.observedAt, System.currentTimeMillis());
        }
    }

    public Details load(int appId, boolean refresh, SteamSessionStore.Snapshot login) throws Exception {
        // Without refresh nothing is fetched; loadCached checks appId itself and accepts a null
        // login.
        if (!refresh) return loadCached(appId, login);
        if (appId <= 0) throw new IllegalArgumentException("appId");
        if (login == null || login.tokens == null) throw new IOException("card_details_signed_out");
        CardsKeyValueStore data = OwnerCardsStore.forOwner(context, login.tokens.steamId);
        // Registered before any network call, so a concurrent close can abort it.
        AuthRequest request = open(login);
        try {
            AuthTokens tokens = SteamAuthClients.create(request).ensureWebAccess(login.tokens);
            // New tokens are kept only if this login is still the current session; otherwise the
            // result would belong to a replaced login, so load fails.
            if (tokens != login.tokens && !new SteamSessionStore(context).refreshIfCurrent(login, tokens)) {
                throw new IOException("card_details_obsolete");
            }
            SteamCommunityClient community = new SteamCommunityClient(tokens.steamId, tokens.accessToken, request);
            // Both pages are read before anything is saved; a failure on either throws and leaves
            // the store unchanged.
            String normalPage = community.gameCardsPage(appId, false);
            String foilPage = community.gameCardsPage(appId, true);
            CardSetSnapshot normal = SteamCommunityClient.cardSet(appId, false, normalPage);
            CardSetSnapshot foil = SteamCommunityClient.cardSet(appId, true, foilPage);
            Matcher currency = WALLET_CURRENCY.matcher(normalPage), country = COUNTRY_CODE.matcher(normalPage);
            // Without a match the currency id is 0 and the country is empty, and those values are
            // still saved.
            int currencyId = currency.find() ? Integer.parseInt(currency.group(1)) : 0;
            String countryCode = country.find() ? country.group(1).toUpperCase(java.util.Locale.ROOT) : "";
            try (var ignored = data.operation()) {
                data.putAll(Map.of(CURRENCY, Integer.toString(currencyId), COUNTRY, countryCode));
            }
            CardSetSnapshotStore sets = new CardSetSnapshotStore(data);
            // Both sets are saved before the registry is asked, so loadCached has them even when
            // the registry fails.
            sets.save(normal);
            sets.save(foil);
            SteamCardRegistryClient.Registry shared;
            try {
                shared = registry.get(context, appId, currencyId, request);
            } catch (Exception unavailable) {
                // A registry failure is ignored only after request.check() returns; if check
                // throws, load fails instead.
                request.check();
                shared = null;
            }
            // A set with no cards is passed on as null, as observation expects.
            return new Details(countryCode, currencyId, shared, true, poster(appId),
                    BadgeArtworkParser.badgeImageUrl(normalPage), BadgeArtworkParser.badgeImageUrl(foilPage),
                    normal.cards.isEmpty() ? null : normal, foil.cards.isEmpty() ? null : foil);
        } finally {
            // Runs on every path, so close never aborts a request this call already finished.
            requests.remove(request);
            request.close();
        }
    }

    public Details loadCached(int appId, SteamSessionStore.Snapshot login) throws Exception {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        if (closed) throw new IOException("card_details_closed");
        // A null login or missing tokens select the store for owner "".
        CardsKeyValueStore data = OwnerCardsStore.forOwner(context, login == null || login.tokens == null ? "" : login.tokens.steamId);
        String countryCode;
        int currencyId;
        try (var ignored = data.operation()) {
            countryCode = data.get(COUNTRY);
            // Integer.parseInt throws NumberFormatException on null as well as on non-digits, so
            // an absent key also gives currency 0.
            try { currencyId = Integer.parseInt(data.get(CURRENCY)); } catch (NumberFormatException none) { currencyId = 0; }
        }
        CardSetSnapshotStore sets = new CardSetSnapshotStore(data);
        SteamCardRegistryClient.Registry shared;
        try {
            // Uses only the registry's cached reply and makes no request, so close cannot
            // interrupt it.
            shared = registry.cached(context, appId, currencyId);
        } catch (Exception unreadable) {
            shared = null;
        }
        // No page was read, so the badge fallbacks are empty and steamRefreshed is false.
        return new Details(countryCode, currencyId, shared, false, poster(appId), "", "",
                sets.load(appId, false), sets.load(appId, true));
    }

    public void close() {
        // The flag is set before the loop; open adds its request before reading the flag, so a
        // request is either aborted here or refused by open.
        closed = true;
        for (AuthRequest request : requests) request.close();
    }

    private AuthRequest open(SteamSessionStore.Snapshot login) throws IOException {
        AuthRequest request = SteamAuthClients.request(context, login, 30_000L);
        requests.add(request);
        // A close that ran between creating and adding the request would have missed it; this
        // check catches that case.
        if (closed) {
            requests.remove(request);
            request.close();
            throw new IOException("card_details_closed");
        }
        return request;
    }

    /** The game's portrait library art on the Steam CDN. */
    private static String poster(int appId) {
        // Built from appId alone; no request checks that the image exists.
        return "https://cdn.akamai.steamstatic.com/steam/apps/" + appId + "/library_600x900.jpg";
    }
}
