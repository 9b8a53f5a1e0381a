/*
 * Shows the farm history of the signed-in account: the lifetime totals from
 * FarmLifetimeStatsStore, the card drops seen while farming from CardObservationStore, and the
 * newest events of FarmHistoryStore's log. A load captures those rows through CardsUiWork and
 * renders them on the main thread; the screen reloads on every resume. clearHistory, after a
 * confirmation, removes the event log and the drop statistics of this account; the lifetime
 * totals and the play time the watchdog relies on stay.
 */
package com.talnotia.steamcardfarmer;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.steamcardfarmer.analytics.CardObservationStore;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmLifetimeStatsStore;
import com.talnotia.steamcardfarmer.i18n.LanguagePreferences;
import com.talnotia.steamcardfarmer.service.SteamSessionService;
import com.talnotia.steamcardfarmer.ui.CardsUiSource;
import com.talnotia.steamcardfarmer.ui.CardsUiWork;
import com.talnotia.steamcardfarmer.ui.SkazkaRows;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the history screen from one background capture per load: Request reads the event, stats,
 * observation and catalog rows for the current binding into an immutable Model, and show rebuilds
 * the summary text and both row lists from it. The active flag is set in onResume and cleared in
 * onStop, and every callback checks it, so results arriving after the screen stops are dropped.
 * The last shown Model also supplies the binding used for clearing, so a clear needs one
 * successful load first. A clear goes through CardsUiWork.mutate and is followed by a fresh load
 * whether it succeeds or fails.
 */
public final class HistoryActivity extends BaseActivity {
    /** The newest events shown; the store keeps up to 500. */
    private static final int SHOWN_EVENTS = 100;

    /**
     * Created only after the recovery check in onCreate passes; it stays null otherwise, which
     * onResume, onStop and onDestroy test before using it.
     */
    private CardsUiWork<HistoryActivity> work;
    private TextView summary;
    private LinearLayout stats;
    private LinearLayout events;
    /**
     * The last Model shown; it is null until the first successful load, and while null loadFailed
     * shows the retry button and confirmClear does nothing.
     */
    private Model model;
    /**
     * True between onResume and onStop; show and loadFailed check it so a result delivered after
     * onStop leaves the views alone.
     */
    private boolean active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While a recovery boot is pending the layout is never set and work stays null, so the
        // lifecycle methods below skip their work.
        if (recoveryBootPending()) return;
        setContentView(R.layout.activity_history);
        work = new CardsUiWork<>(this);
        summary = findViewById(R.id.historySummary);
        stats = findViewById(R.id.historyStatsList);
        events = findViewById(R.id.historyEventsList);
        findViewById(R.id.clearHistory).setOnClickListener(v -> confirmClear());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // work is null when onCreate returned early, and the recovery check is repeated here as
        // well before anything loads.
        if (work == null || recoveryBootPending()) return;
        active = true;
        load();
    }

    @Override
    protected void onStop() {
        active = false;
        // Cancels a load in flight; since active is already false, any late delivery is ignored
        // too.
        if (work != null) work.cancel();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (work != null) work.close();
        super.onDestroy();
    }

    private void load() {
        if (!active) return;
        // A false return from submit is treated as busy, so loadFailed shows the retry button, but
        // only when nothing has been shown yet.
        if (!work.submit(new Request(), HistoryActivity::show, HistoryActivity::loadFailed)) {
            loadFailed(new IllegalStateException("busy"));
        }
    }

    private void show(Model next) {
        if (!active) return;
        model = next;
        FarmLifetimeStatsStore.Snapshot totals = next.totals();
        // farmingMinutes passes through duration, so 125 minutes read through the
        // hours-and-minutes string as 2 and 5.
        StringBuilder text = new StringBuilder(getString(R.string.history_lifetime_totals,
                totals.cardsReceived, totals.completedGames, totals.processedGames,
                duration(totals.farmingMinutes), totals.retries, totals.errors));
        // Cards per hour needs some farming time to mean anything.
        if (totals.farmingMinutes > 0L) {
            // Cards per hour is cardsReceived * 60 / farmingMinutes; e.g. 30 cards over 90 minutes
            // give 20.0, formatted in the app's locale.
            text.append('\n').append(getString(R.string.history_lifetime_efficiency,
                    String.format(LanguagePreferences.locale(this), "%.1f",
                            totals.cardsReceived * 60.0 / totals.farmingMinutes)));
        }
        summary.setText(text.toString());
        // Both lists are rebuilt from scratch on every load, so a reload never duplicates rows.
        stats.removeAllViews();
        // An empty list gets a single placeholder row instead of nothing.
        if (next.drops().isEmpty()) {
            stats.addView(SkazkaRows.info(this, "", getString(R.string.history_drop_stats_empty)));
        }
        for (Drop drop : next.drops()) {
            // A drop whose card name is still blank shows the pending-identity text; the detail
            // line carries the game, foil or normal, and the count.
            stats.addView(SkazkaRows.info(this,
                    drop.card().isBlank() ? getString(R.string.history_card_identity_pending) : drop.card(),
                    getString(R.string.history_card_stats_detail, drop.game(),
                            getString(drop.foil() ? R.string.history_card_foil : R.string.history_card_normal),
                            drop.count())));
        }
        events.removeAllViews();
        if (next.events().isEmpty()) {
            events.addView(SkazkaRows.info(this, "", getString(R.string.history_empty)));
        }
        for (Event event : next.events()) {
            // Events arrive newest first, as Request sorted them, and each row pairs the described
            // event with its time.
            events.addView(SkazkaRows.info(this, describe(event),
                    // In the app's language, which may differ from the system's.
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                            LanguagePreferences.locale(this)).format(new Date(event.at()))));
        }
    }

    private String describe(Event event) {
        // An unknown type falls to the default branch, which shows the raw type string next to the
        // game.
        return switch (event.type()) {
            case "start" -> getString(R.string.history_event_start, event.game());
            case "drop" -> getString(R.string.history_event_drop, event.game(), event.count());
            case "complete" -> getString(R.string.history_event_complete, event.game());
            case "watchdog" -> getString(R.string.history_event_watchdog, event.game());
            // A skip picks its text by reason: the home and notification reasons have their own
            // strings, and any other reason gets the generic skip text.
            case "skip" -> getString(SteamSessionService.SKIP_REASON_HOME.equals(event.reason())
                    ? R.string.history_event_skip_home
                    : SteamSessionService.SKIP_REASON_NOTIFICATION.equals(event.reason())
                    ? R.string.history_event_skip_notification
                    : R.string.history_event_skip, event.game());
            default -> getString(R.string.history_event_other, event.game(), event.type());
        };
    }

    private String duration(long minutes) {
        // E.g. 59 gives the minutes string with 59, while 125 gives the hours-and-minutes string
        // with 2 and 5.
        return minutes < 60L ? getString(R.string.history_duration_minutes, minutes)
                : getString(R.string.history_duration_hours_minutes, minutes / 60L, minutes % 60L);
    }

    private void loadFailed(Exception failure) {
        if (!active) return;
        // Rows already shown stay; the retry only replaces an empty screen.
        if (model != null) return;
        // With no model yet, the summary shows the failure and the events list is replaced by a
        // single retry button that calls load again.
        summary.setText(R.string.history_load_failed);
        events.removeAllViews();
        Button retry = new Button(this);
        retry.setText(R.string.history_retry);
        retry.setOnClickListener(view -> load());
        events.addView(retry);
    }

    private void confirmClear() {
        // The model is captured now, so the dialog clears the binding that was shown even if a
        // reload replaces model before the user confirms.
        Model shown = model;
        if (shown == null) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.history_clear)
                .setMessage(R.string.history_clear_scope)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.history_clear, (dialog, which) -> clear(shown))
                .show();
    }

    private void clear(Model shown) {
        // A signed-out binding has no owner data to clear, and mutate refuses it.
        if (!work.mutate(shown.binding(), binding -> {
            // Opens the owner's live store rather than the captured snapshot, since the clear must
            // change stored data.
            CardsKeyValueStore data = OwnerCardsStore.forOwner(binding.app, binding.owner());
            // The operation scope wraps only the prefix clear; CardObservationStore.clear runs
            // after the scope has closed.
            try (CardsKeyValueStore.Scope ignored = data.operation()) {
                // Removes every event key; the farm.stats. rows holding the lifetime totals are
                // not touched.
                data.clearPrefix("history.event.");
            }
            new CardObservationStore(data).clear();
            return true;
        }, (activity, done) -> activity.load(), HistoryActivity::clearFailed)) {
            clearFailed(new IllegalStateException("busy"));
        }
    }

    /** The screen then shows what is stored, whatever part of the clear went through. */
    private void clearFailed(Exception failure) {
        load();
    }

    /** Runs under CardsUiWork with the binding of the session current at submit time. */
    private record Request() implements CardsUiWork.Producer<Model> {
        @Override public Model load(CardsUiWork.Binding binding) throws Exception {
            // Only rows under these four prefixes are captured, and every store built below reads
            // from this snapshot, not from the live store.
            CardsUiSource.Snapshot source = CardsUiSource.capture(binding,
                    "history.event.", "farm.stats.", "observations.", "farm.catalog.");
            CardsKeyValueStore rows = source.rows();
            FarmCatalogStore catalog = new FarmCatalogStore(rows);
            List<Drop> drops = new ArrayList<>();
            for (CardObservationStore.Summary item : new CardObservationStore(rows).summaries()) {
                // Game names come from the catalog rows captured alongside, looked up by app id.
                drops.add(new Drop(item.name, catalog.displayName(item.appId), item.foil, item.count));
            }
            // Events are keyed by their sequence number; the newest come first.
            List<Map.Entry<Long, JSONObject>> log = new ArrayList<>();
            for (Map.Entry<String, String> row : rows.scan("history.event.").entrySet()) {
                try {
                    // The key suffix after the prefix must parse as a long and the value as a JSON
                    // object; e.g. history.event.42 gives sequence 42.
                    log.add(Map.entry(Long.parseLong(row.getKey().substring("history.event.".length())),
                            new JSONObject(row.getValue())));
                } catch (Exception ignored) {
                    // A damaged entry is left out.
                }
            }
            // Descending by sequence number, so e.g. 7, 3, 12 becomes 12, 7, 3.
            log.sort(Comparator.comparing((Map.Entry<Long, JSONObject> entry) -> entry.getKey()).reversed());
            List<Event> events = new ArrayList<>();
            // Keeps at most SHOWN_EVENTS of the newest: with 30 rows all 30 remain, with 500 only
            // the first 100.
            for (Map.Entry<Long, JSONObject> entry : log.subList(0, Math.min(SHOWN_EVENTS, log.size()))) {
                JSONObject event = entry.getValue();
                // Missing fields fall back to app id 0, an empty type and reason, time 0 and count
                // 0; an empty type leads to the default branch of describe.
                int appId = event.optInt("appId", 0);
                events.add(new Event(event.optString("type", ""), catalog.displayName(appId),
                        event.optLong("at", 0L), event.optInt("count", 0), event.optString("reason", "")));
            }
            // The lifetime snapshot is taken at the current wall-clock time, and both lists are
            // copied into unmodifiable lists before they reach the main thread.
            return new Model(binding, new FarmLifetimeStatsStore(rows).snapshot(System.currentTimeMillis()),
                    List.copyOf(drops), List.copyOf(events));
        }
    }

    private record Drop(String card, String game, boolean foil, int count) {}

    private record Event(String type, String game, long at, int count, String reason) {}

    /**
     * binding is the one the rows were captured with, and clear reuses it.
     */
    private record Model(CardsUiWork.Binding binding, FarmLifetimeStatsStore.Snapshot totals,
                         List<Drop> drops, List<Event> events) {}
}
