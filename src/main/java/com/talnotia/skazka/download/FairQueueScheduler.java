/*
 * Picks at most one task to start next from a caller-supplied snapshot of tasks at a given time.
 * It counts running and verifying tasks against global and per-group limits. It then keeps the
 * eligible tasks with the highest aged rank and uses round-robin across groups within that rank.
 * The only state kept between calls is the last group chosen at each rank, so repeated calls with
 * tied ranks rotate between groups instead of always favouring the first. The plan also reports
 * the earliest future retry time and whether every task has finished.
 */
package com.talnotia.skazka.download;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateful fair queue scheduler.
 *
 * <p>The scheduler owns no task records, worker pools, timers, or network
 * resources. Callers provide a task snapshot and the current time explicitly.
 * Identical inputs, clock values, and scheduler state therefore always produce
 * the same plan.</p>
 */
public final class FairQueueScheduler {

    private final QueueSchedulerConfig config;
    /**
     * Last group picked for each effective rank; guarded by this and cleared by reset.
     */
    private final Map<Integer, String> lastGroupByRank = new LinkedHashMap<>();

    public FairQueueScheduler(QueueSchedulerConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Scheduler config is required");
        }
        this.config = config;
    }

    public FairQueueScheduler() {
        this(QueueSchedulerConfig.defaults());
    }

    /**
     * Synchronized because round-robin reads and writes lastGroupByRank; snapshot tasks are read
     * but never modified.
     */
    public synchronized QueuePlan plan(Iterable<DownloadTask> tasks, long now) {
        List<DownloadTask> snapshot = new ArrayList<>();
        Map<String, Integer> runningByGroup = new LinkedHashMap<>();
        int globalRunning = 0;
        long nextRetry = Long.MAX_VALUE;
        boolean allTerminal = true;
        if (tasks != null) {
            for (DownloadTask task : tasks) {
                if (task == null) {
                    continue;
                }
                snapshot.add(task);
                // Only running and verifying tasks occupy a concurrency slot; retry-waiting and
                // queued tasks do not.
                if (isConcurrent(task.state())) {
                    globalRunning++;
                    runningByGroup.merge(task.groupId(), 1, Integer::sum);
                }
                // Only retries still in the future count, since retries already due may be chosen
                // by this very plan.
                if (task.state() == DownloadState.RETRY && task.retryAt() > now) {
                    nextRetry = Math.min(nextRetry, task.retryAt());
                }
                if (!QueuePolicy.isTerminal(task.state())) {
                    allTerminal = false;
                }
            }
        }
        if (globalRunning >= config.globalMaxConcurrent()) {
            // When global slots are full, nothing starts, but the plan still reports the next
            // retry time (0 when none is pending) and the terminal flag.
            return new QueuePlan(null, nextRetry == Long.MAX_VALUE ? 0L : nextRetry, allTerminal);
        }

        int bestRank = Integer.MIN_VALUE;
        List<DownloadTask> eligible = new ArrayList<>();
        for (DownloadTask task : snapshot) {
            if (!QueuePolicy.isEligible(task, now)) {
                continue;
            }
            int groupRunning = runningByGroup.getOrDefault(task.groupId(), 0);
            // A full group is skipped without affecting other groups, so one busy group cannot
            // block a lower-ranked task from another group.
            if (groupRunning >= config.groupMaxConcurrent(task.groupId())) {
                continue;
            }
            int rank = PriorityPolicy.effectiveRank(task, now, config.agingIntervalMillis());
            // A higher rank discards the tied candidates gathered so far; equal ranks accumulate
            // in snapshot order.
            if (rank > bestRank) {
                bestRank = rank;
                eligible.clear();
                eligible.add(task);
            } else if (rank == bestRank) {
                eligible.add(task);
            }
        }

        DownloadTask selected = selectRoundRobin(eligible, bestRank);
        return new QueuePlan(selected, nextRetry == Long.MAX_VALUE ? 0L : nextRetry, allTerminal);
    }

    public synchronized void reset() {
        lastGroupByRank.clear();
    }

    /**
     * Groups are ordered by first appearance among the eligible tasks. Example: groups [a, b, c]
     * with last=b start at index 2 and pick c; with last=c they wrap to a; if last is absent from
     * the list, a is picked. The first eligible task of the chosen group is returned.
     */
    private DownloadTask selectRoundRobin(List<DownloadTask> eligible, int rank) {
        if (eligible.isEmpty()) {
            return null;
        }
        List<String> groups = new ArrayList<>();
        for (DownloadTask task : eligible) {
            if (!groups.contains(task.groupId())) {
                groups.add(task.groupId());
            }
        }
        int start = 0;
        String last = lastGroupByRank.get(rank);
        if (last != null) {
            int index = groups.indexOf(last);
            if (index >= 0) {
                start = (index + 1) % groups.size();
            }
        }
        String selectedGroup = groups.get(start);
        lastGroupByRank.put(rank, selectedGroup);
        for (DownloadTask task : eligible) {
            if (selectedGroup.equals(task.groupId())) {
                return task;
            }
        }
        return eligible.get(0);
    }

    /**
     * States that occupy a concurrency slot in plan.
     */
    private static boolean isConcurrent(DownloadState state) {
        return state == DownloadState.RUNNING || state == DownloadState.VERIFYING;
    }
}
