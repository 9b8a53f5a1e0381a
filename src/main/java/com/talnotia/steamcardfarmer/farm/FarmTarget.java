/*
 * One game that can drop cards: its app id, name, drops left (negative when unknown), minutes
 * played and whether it was seeded from the local catalog rather than read from a badge page.
 */
package com.talnotia.steamcardfarmer.farm;

public final class FarmTarget {
    public final int appId;
    public final String name;
    public final int dropsRemaining;
    public final int playtimeMinutes;
    public final boolean seeded;

    public FarmTarget(int appId, String name, int dropsRemaining, int playtimeMinutes, boolean seeded) {
        this.appId = appId;
        this.name = name == null ? "" : name;
        this.dropsRemaining = dropsRemaining;
        this.playtimeMinutes = Math.max(0, playtimeMinutes);
        this.seeded = seeded;
    }
}
