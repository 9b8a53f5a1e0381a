/*
 * Resumable discovery state of one owner under "farm.discovery.": whether a scan is active
 * (unfinished or retrying) and running now, the next badge page to read, the app ids found so
 * far, whether it is the final verification pass, the consecutive failures with the last error,
 * and when the next attempt is due. A scan that fails or pauses stays active and resumes at its
 * page; a committed scan (DiscoveryCommitStore) clears it.
 */
package com.talnotia.steamcardfarmer.farm;

import android.content.Context;

import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;

import java.util.List;
import java.util.Map;

public final class DiscoveryStateStore {
    private static final String ACTIVE = "farm.discovery.active";
    private static final String RUNNING = "farm.discovery.running";
    private static final String NEXT_PAGE = "farm.discovery.next_page";
    private static final String FOUND = "farm.discovery.found";
    private static final String FINAL = "farm.discovery.final";
    private static final String FAILURES = "farm.discovery.failures";
    private static final String LAST_ERROR = "farm.discovery.last_error";
    private static final String NEXT_ATTEMPT_AT = "farm.discovery.next_attempt_at";
    private final CardsKeyValueStore data;

    public DiscoveryStateStore(Context context) { this(context, null); }
    public DiscoveryStateStore(Context context, String owner) { this(OwnerCardsStore.forOwner(context.getApplicationContext(), owner)); }
    public DiscoveryStateStore(CardsKeyValueStore data) {
        if (data == null) throw new IllegalArgumentException("data");
        this.data = data;
    }

    public boolean active() { return flag(ACTIVE); }
    public boolean running() { return flag(RUNNING); }
    public boolean finalVerification() { return flag(FINAL); }
    /** Pages count from 1. */
    public int nextPage() { return Math.max(1, (int) number(NEXT_PAGE)); }
    public List<Integer> foundIds() { return FarmData.ids(text(FOUND)); }
    public int failureAttempt() { return (int) number(FAILURES); }
    public String lastError() { return text(LAST_ERROR); }
    public long nextAttemptAt() { return number(NEXT_ATTEMPT_AT); }

    /** Stops the running mark but keeps the scan active at its page. */
    public void pause() { try (var ignored = data.operation()) { data.put(RUNNING, "false"); } }
    public void markScheduled(long at) { try (var ignored = data.operation()) { data.put(NEXT_ATTEMPT_AT, Long.toString(Math.max(0L, at))); } }
    public void markFailure(String error, int attempt, long nextAttemptAt) {
        try (var ignored = data.operation()) {
            data.putAll(Map.of(ACTIVE, "true", RUNNING, "false", FAILURES, Integer.toString(Math.max(0, attempt)),
                    LAST_ERROR, error == null ? "" : error, NEXT_ATTEMPT_AT, Long.toString(Math.max(0L, nextAttemptAt))));
        }
    }

    /**
     * A scan starts or resumes: an inactive state starts over at page 1 with nothing found, an
     * active one keeps its page and ids. The final flag follows the pass that runs now.
     */
    public void begin(boolean finalPass) {
        try (var ignored = data.operation()) { synchronized (FarmData.LOCK) {
            if (!active()) data.putAll(Map.of(NEXT_PAGE, "1", FOUND, ""));
            data.putAll(Map.of(ACTIVE, "true", RUNNING, "true", FINAL, Boolean.toString(finalPass)));
        } }
    }

    /** Saves the progress after a page, so an interrupted scan resumes at nextPage. */
    public void savePage(int nextPage, List<Integer> found) {
        try (var ignored = data.operation()) {
            data.putAll(Map.of(NEXT_PAGE, Integer.toString(Math.max(1, nextPage)), FOUND, FarmData.join(found)));
        }
    }

    /** Leaves nothing active: the state after a committed scan or a completed auto flow. */
    void clear() {
        try (var ignored = data.operation()) {
            data.putAll(Map.of(ACTIVE, "false", RUNNING, "false", NEXT_PAGE, "1", FOUND, "", FINAL, "false",
                    FAILURES, "0", LAST_ERROR, ""));
        }
    }

    private String text(String key) { try (var ignored = data.operation()) { return data.get(key); } }
    private boolean flag(String key) { return Boolean.parseBoolean(text(key)); }
    private long number(String key) { return Math.max(0L, FarmData.longValue(text(key), 0L)); }
}
