/*
 * The owner's farm mode under "farm.control.mode". A missing or unknown value reads as STOPPED.
 * stageMode writes the mode into a batch so that it commits together with the caller's other
 * writes.
 */
package com.talnotia.steamcardfarmer.farm;

import android.content.Context;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;

public final class FarmControlStore {
    private static final String MODE = "farm.control.mode";
    private final CardsKeyValueStore data;

    public FarmControlStore(Context context) { this(context, null); }
    public FarmControlStore(Context context, String owner) { this(OwnerCardsStore.forOwner(context.getApplicationContext(), owner)); }
    public FarmControlStore(CardsKeyValueStore data) {
        if (data == null) throw new IllegalArgumentException("data");
        this.data = data;
    }

    public FarmMode mode() {
        try (var ignored = data.operation()) {
            String value = data.get(MODE);
            for (FarmMode mode : FarmMode.values()) if (mode.name().equals(value)) return mode;
            return FarmMode.STOPPED;
        }
    }

    public void setMode(FarmMode mode) {
        try (var ignored = data.operation()) { data.put(MODE, (mode == null ? FarmMode.STOPPED : mode).name()); }
    }

    public static void stageMode(CardsWriteBatch batch, FarmMode mode) { new FarmControlStore(batch).setMode(mode); }
}
