/*
 * Stores one JSON snapshot per owner, app and foil flag in the owner's key-value store, and reads
 * it back as a CardSetSnapshot. save writes schema 2 records with the cards and flags. load checks
 * that the record matches the requested app and foil, rebuilds the card list, and returns null
 * when anything is missing or unreadable. Both methods are synchronized and run inside an
 * operation scope of the store.
 */
package com.talnotia.steamcardfarmer.analytics;

import android.content.Context;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.CardSetSnapshot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Durable last-known owner state for a namespaced card set.
 */
public final class CardSetSnapshotStore {
    private final CardsKeyValueStore data;

    public CardSetSnapshotStore(Context context) {
        this(context, null);
    }

    public CardSetSnapshotStore(Context context, String ownerSteamId) {
        this(OwnerCardsStore.forOwner(context, ownerSteamId));
    }

    public CardSetSnapshotStore(CardsKeyValueStore data) {
        this.data = data;
    }

    public synchronized CardSetSnapshot load(int appId, boolean foil) {
        try (CardsKeyValueStore.Scope ignored = data.operation()) {
            try {
                String raw = data.get(key(appId, foil));
                if (raw.isBlank()) return null;
                JSONObject o = new JSONObject(raw);
                // A stored record whose app id or foil flag differs from the key it was read under
                // is treated as absent.
                if (o.optInt("appId", 0) != appId ||
                        o.optBoolean("foil", false) != foil) return null;
                JSONArray array = o.optJSONArray("cards");
                if (array == null) return null;
                ArrayList<CardSetSnapshot.Card> cards = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) continue;
                    String hash = item.optString("marketHash", "");
                    // Cards without a market hash are dropped, and negative owned counts become 0.
                    if (hash.isBlank()) continue;
                    cards.add(new CardSetSnapshot.Card(
                            hash, item.optString("name", ""),
                            Math.max(0, item.optInt("owned", 0)),
                            item.optString("imageUrl", "")));
                }
                // The two flags are trusted only from records of schema 2 or later, so a record
                // without a schema gets false for both. observedAt falls back to savedAt, then to
                // 0.
                return new CardSetSnapshot(appId, foil, cards,
                        o.optInt("schema", 1) >= 2 &&
                                o.optBoolean("compositionComplete", false),
                        o.optInt("schema", 1) >= 2 &&
                                o.optBoolean("ownershipKnown", false),
                        o.optLong("observedAt", o.optLong("savedAt", 0L)))
                        .asCached();
            } catch (Exception ignoredError) {
                // Any parse or construction failure reads as no snapshot instead of an error.
                return null;
            }
        }
    }

    public synchronized void save(CardSetSnapshot snapshot) {
        try (CardsKeyValueStore.Scope ignored = data.operation()) {
            // Null snapshots, app ids of zero or less, and empty card lists are not saved, so an
            // existing record for that key is kept.
            if (snapshot == null || snapshot.appId <= 0 || snapshot.cards.isEmpty()) return;
            try {
                // observedAt is the snapshot's own time. savedAt is the wall-clock write time,
                // which load uses only when observedAt is absent.
                JSONObject o = new JSONObject()
                        .put("appId", snapshot.appId)
                        .put("foil", snapshot.foil)
                        .put("schema", 2)
                        .put("compositionComplete", snapshot.compositionComplete)
                        .put("ownershipKnown", snapshot.ownershipKnown)
                        .put("observedAt", snapshot.observedAt)
                        .put("savedAt", System.currentTimeMillis());
                JSONArray array = new JSONArray();
                for (CardSetSnapshot.Card card : snapshot.cards) {
                    array.put(new JSONObject()
                            .put("marketHash", card.marketHash)
                            .put("name", card.name)
                            .put("owned", card.owned)
                            .put("imageUrl", card.imageUrl));
                }
                o.put("cards", array);
                data.put(key(snapshot.appId, snapshot.foil), o.toString());
            } catch (Exception ignoredError) {
                // Saving a snapshot is best effort; failures are ignored.
            }
        }
    }

    private static String key(int appId, boolean foil) {
        // Keys take the form snapshot.app.440.foil or snapshot.app.440.normal, so the foil and
        // normal sets of one app are stored apart.
        return "snapshot.app." + appId + "." + (foil ? "foil" : "normal");
    }
}
