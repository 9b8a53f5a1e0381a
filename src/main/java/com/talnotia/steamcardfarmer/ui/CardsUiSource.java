/*
 * Reads the key-value rows for the logged-in owner and tags them with the data-store revision at
 * read time. A read counts only if the global revision did not move during the scan and the
 * binding still matches the current session. Otherwise it retries once and then fails.
 */
package com.talnotia.steamcardfarmer.ui;

import com.talnotia.steamcardfarmer.data.CardsDataStore;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsRows;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;

import java.io.IOException;
import java.util.Map;

public final class CardsUiSource {
    public record Snapshot(CardsUiWork.Binding binding, long revision, CardsRows rows) {}

    private CardsUiSource() {}

    public static Snapshot capture(CardsUiWork.Binding binding, String... keys) throws Exception {
        String owner = binding.owner();
        // A binding with no logged-in owner yields an empty snapshot instead of an error.
        if (owner.isEmpty()) return new Snapshot(binding, CardsDataStore.revision(), new CardsRows(Map.of()));
        if (!owner.matches("\\d{17}")) throw new IOException("snapshot_owner_invalid");
        CardsKeyValueStore database = OwnerCardsStore.forOwner(binding.app, owner);
        for (int attempt = 0; attempt < 2; attempt++) {
            if (Thread.currentThread().isInterrupted() || !binding.isCurrent())
                throw new IOException("snapshot_login_changed");
            try (CardsKeyValueStore.Scope ignored = database.operation()) {
                // Reading the revision on both sides of the scan detects a write that landed
                // mid-scan, and such a read is discarded.
                long before = CardsDataStore.revision();
                Map<String, String> rows = database.scan(keys);
                long after = CardsDataStore.revision();
                if (before == after && binding.isCurrent())
                    return new Snapshot(binding, after, new CardsRows(rows));
            }
        }
        // Reached when both attempts saw a revision change or a stale binding.
        throw new IOException("snapshot_changed_retry");
    }
}
