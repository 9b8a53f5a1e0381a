/*
 * Shows the farm queue plan for the current session owner and sends the user's queue edits to
 * background work. A load goes through CardsUiWork with a Request producer, which captures source
 * rows, builds the plan through the shared cache and picks an account cloud store; apply then
 * renders the resulting Model on the main thread. A 500 ms poll compares the session epoch and the
 * data revision: an epoch change drops all owner state, and a revision change reloads. Edits run
 * as mutations that rewrite FarmQueueStore, may ask the session service to rebuild its plan,
 * mirror the queue JSON to the cloud store and then reload.
 */
package com.talnotia.steamcardfarmer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.steamcardfarmer.account.AccountCloudStore;
import com.talnotia.steamcardfarmer.data.CardsDataStore;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.farm.FarmUiSnapshot;
import com.talnotia.steamcardfarmer.service.SessionStateStore;
import com.talnotia.steamcardfarmer.service.SteamSessionService;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.ui.CardsUiSource;
import com.talnotia.steamcardfarmer.ui.CardsUiWork;
import com.talnotia.steamcardfarmer.ui.CardsViewport;
import com.talnotia.steamcardfarmer.ui.SkazkaRows;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** Farm plan presentation and user-intent commands. */
public final class QueueActivity extends BaseActivity {
	/**
	 * Main-thread handler shared by the poll loop and by the cloudInitial updates posted from
	 * background mirroring.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/**
	 * Handed to every Request, so cache.prepare always runs against this one instance from the
	 * worker side.
	 */
	private final FarmUiSnapshot.Cache planCache = new FarmUiSnapshot.Cache();

	private LinearLayout list;
	private TextView meta;
	private EditText appId;
	private View manualPanel;
	private Button manualToggle;
	private Switch allowlistMode;
	private TextView allowlistState;
	private CardsViewport window;

	/**
	 * Set true in onResume and false in onStop; every callback checks it before touching views.
	 */
	private boolean active;
	/**
	 * Session epoch that the shown data belongs to; a load result or row click from another epoch
	 * is ignored.
	 */
	private long epoch = -1L;
	/**
	 * Revision last requested or applied; clearOwner resets it to -1, and the poll reloads
	 * whenever it differs from CardsDataStore.revision().
	 */
	private long requestedRevision = -1L;
	private boolean loading;
	private boolean manualVisible;

	private CardsUiWork<QueueActivity> work;
	private AccountCloudStore cloud;
	/**
	 * Last queue JSON known to match the cloud store; non-blocking mirroring skips the write when
	 * the new JSON equals it.
	 */
	private String cloudInitial;
	private Model model;
	private CardsViewport.Anchor anchor;
	/**
	 * Saved owner and app id text, applied by the first apply only when the loaded owner matches,
	 * then cleared either way.
	 */
	private String restoredOwner = "";
	private String restoredSelection = "";
	/**
	 * True while code sets the allowlist switch, so its listener does not turn that into a user
	 * change.
	 */
	private boolean bindingInputs;

	private final Runnable poll = new Runnable() {
		@Override public void run() {
			if (!active) return;
			long current = SessionBoundary.epoch();
			// A new epoch means a different session, so all owner state is dropped before
			// reloading; otherwise it reloads only when no load is running and the revision moved.
			if (epoch != current) {
				clearOwner(current);
				refresh();
			}
			else if (!loading && requestedRevision != CardsDataStore.revision()) refresh();
			// Reschedules itself; onStop removes it, which ends the loop.
			MAIN.postDelayed(this, 500L);
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On this early return work stays null, and onResume and onStop check for that.
		if (recoveryBootPending()) return;
		setContentView(R.layout.activity_queue);
		work = new CardsUiWork<>(this);
		list = findViewById(R.id.queueList);
		meta = findViewById(R.id.queueMeta);
		appId = findViewById(R.id.queueAppId);
		manualPanel = findViewById(R.id.queueManualCard);
		manualToggle = findViewById(R.id.toggleQueueManual);
		allowlistMode = findViewById(R.id.queueAllowlistMode);
		allowlistState = findViewById(R.id.queueAllowlistState);
		window = new CardsViewport(list, 112);
		if (savedInstanceState != null) {
			restoredOwner = savedInstanceState.getString("queue.owner", "");
			restoredSelection = savedInstanceState.getString("queue.selection", "");
		}
		manualToggle.setOnClickListener(view -> toggleManual());
		allowlistMode.setOnCheckedChangeListener((view, checked) -> {
			if (!bindingInputs) change("allowlist", checked ? 1 : 0);
		});
		findViewById(R.id.queuePriority).setOnClickListener(view -> act("front"));
		findViewById(R.id.queueEnd).setOnClickListener(view -> act("end"));
		findViewById(R.id.queueBlacklist).setOnClickListener(view -> act("blacklist"));
		findViewById(R.id.queueRestore).setOnClickListener(view -> act("restore"));
		findViewById(R.id.queueAllow).setOnClickListener(view -> act("allow"));
		findViewById(R.id.queueUnallow).setOnClickListener(view -> act("unallow"));
		findViewById(R.id.queueSort).setOnClickListener(view -> cycleSort());
		// Records the current epoch and disables the owner-only controls until a model with a
		// non-empty owner arrives.
		clearOwner(SessionBoundary.epoch());
	}

	@Override protected void onResume() {
		super.onResume();
		if (work == null || recoveryBootPending()) return;
		active = true;
		// Removing before posting keeps exactly one poll loop, even if a resume follows another
		// resume without a stop in between.
		if (epoch != SessionBoundary.epoch()) clearOwner(SessionBoundary.epoch());
		refresh();
		MAIN.removeCallbacks(poll);
		MAIN.postDelayed(poll, 500L);
	}

	private void clearOwner(long nextEpoch) {
		// Cancels pending work so a late result from the old session is not delivered.
		if (work != null) work.cancel();
		epoch = nextEpoch;
		requestedRevision = -1L;
		loading = false;
		model = null;
		cloud = null;
		cloudInitial = null;
		anchor = null;
		// Only the fields are reset if the views have not been bound yet.
		if (window == null) return;
		window.clear();
		appId.setText("");
		meta.setText("");
		allowlistState.setText("");
		bindingInputs = true;
		allowlistMode.setChecked(false);
		bindingInputs = false;
		privateControls(false);
	}

	private void privateControls(boolean enabled) {
		allowlistMode.setEnabled(enabled);
		int[] commands = {
			R.id.queuePriority, R.id.queueEnd, R.id.queueBlacklist,
			R.id.queueRestore, R.id.queueAllow, R.id.queueUnallow
		};
		for (int command : commands) findViewById(command).setEnabled(enabled);
	}

	private void toggleManual() {
		manualVisible = !manualVisible;
		manualPanel.setVisibility(manualVisible ? View.VISIBLE : View.GONE);
		manualToggle.setText(manualVisible ? R.string.queue_manual_hide
			: R.string.queue_manual_show);
		if (!manualVisible) appId.clearFocus();
	}

	/**
	 * Records the revision before submitting, so the poll does not start a second load for the
	 * same revision; a refused submit is reported as a "busy" failure.
	 */
	private void refresh() {
		if (!active || work == null) return;
		loading = true;
		requestedRevision = CardsDataStore.revision();
		if (!work.submit(new Request(planCache, cloud), QueueActivity::apply,
				QueueActivity::loadFailed))
			loadFailed(new IllegalStateException("busy"));
	}

	private void apply(Model next) {
		// Drops results loaded under an older epoch, because clearOwner has already reset state
		// for the new session.
		if (!active || next.source.binding().epoch != epoch) return;
		loading = false;
		model = next;
		// Takes the revision the snapshot actually captured, so data changed during the load still
		// triggers the next poll.
		requestedRevision = next.source.revision();
		// The baseline is replaced only with a new store; a reused store keeps the JSON last
		// mirrored to it, not the plan's version.
		if (cloud != next.cloud) {
			cloud = next.cloud;
			cloudInitial = next.preferences;
		}
		if (!restoredOwner.isEmpty()) {
			if (restoredOwner.equals(next.plan.owner))
				appId.setText(restoredSelection);
			restoredOwner = "";
			restoredSelection = "";
		}
		// Queue commands and the allowlist switch need an owner; an empty owner keeps them
		// disabled.
		privateControls(!next.plan.owner.isEmpty());
		bindingInputs = true;
		allowlistMode.setChecked(next.plan.allowlistEnabled);
		bindingInputs = false;
		meta.setText(getString(R.string.queue_meta, next.plan.ordered.size(),
			next.plan.totalRemaining,
			getString(sortLabel(next.plan.options.mode()))));
		allowlistState.setText(getString(next.plan.allowlistEnabled
				? R.string.queue_allowlist_active
				: R.string.queue_allowlist_inactive,
			next.plan.allowed.size()));
		if (next.plan.rows.isEmpty()) {
			window.clear();
			list.addView(SkazkaRows.info(this, "",
				getString(R.string.queue_empty_detail)));
		} else {
			// The list key joins owner and epoch (owner "abc", epoch 3 gives "abc:3"); rows are
			// keyed by app id and compared by signature.
			window.submit(next.plan.rows,
				next.plan.owner + ':' + epoch,
				row -> Integer.toString(row.item().appId),
				FarmUiSnapshot.QueueRow::signature, this::row);
			// The anchor saved in onStop is restored once, after the first non-empty render.
			if (anchor != null) {
				window.restore(anchor);
				anchor = null;
			}
		}
	}

	private View row(FarmUiSnapshot.QueueRow row) {
		FarmUiSnapshot.CatalogRow item = row.item();
		String title = getString(R.string.queue_row_title, row.position(),
			item.displayName);
		String detail = getString(R.string.queue_row_detail, item.obtained(),
			item.shownInitial(), item.shownRemaining());
		// The maximum is at least 1, so a game with no initial cards still gets a valid progress
		// range.
		LinearLayout rendered = SkazkaRows.queue(this, title, detail,
			item.obtained(), Math.max(1, item.shownInitial()));
		// Captured at build time so a click on a row from an earlier session does nothing.
		long rowEpoch = epoch;
		rendered.setOnClickListener(view -> {
			if (!active || !SessionBoundary.isEpoch(rowEpoch)) return;
			appId.setText(Integer.toString(item.appId));
			if (!manualVisible) toggleManual();
		});
		return rendered;
	}

	private void loadFailed(Exception failure) {
		if (!active) return;
		loading = false;
		// A failure after a successful load keeps the old rows while they are still shown; the
		// retry button appears only when the list is empty.
		if (model != null && list.getChildCount() > 0) return;
		window.clear();
		Button retry = new Button(this);
		retry.setText(R.string.automation_retry);
		retry.setOnClickListener(view -> refresh());
		list.addView(retry);
	}

	/**
	 * Parses the trimmed app id (" 570 " gives 570); empty or non-numeric text gives -1, which act
	 * ignores because only positive ids are sent.
	 */
	private int id() {
		try {
			return Integer.parseInt(appId.getText().toString().trim());
		} catch (Exception ignored) {
			return -1;
		}
	}

	private void act(String action) {
		int id = id();
		if (id > 0) change(action, id);
	}

	/**
	 * For "allowlist" the id carries the switch state, 1 for on and 0 for off, rather than an app
	 * id.
	 */
	private void change(String action, int id) {
		Model snapshot = model;
		if (snapshot == null || snapshot.plan.owner.isEmpty()
				|| !SessionBoundary.isEpoch(epoch)) return;
		// Copies cloud, cloudInitial and epoch on the main thread so the worker lambda never reads
		// the activity's mutable fields.
		AccountCloudStore previous = cloud;
		String initial = cloudInitial;
		WeakReference<QueueActivity> reference = new WeakReference<>(this);
		long expected = epoch;
		if (!work.mutate(snapshot.source.binding(), binding -> {
			FarmQueueStore store = new FarmQueueStore(binding.app,
				binding.owner());
			switch (action) {
				case "front": store.moveToFront(id); break;
				case "end": store.moveToEnd(id); break;
				case "blacklist": store.blacklist(id); break;
				case "restore": store.unblacklist(id); break;
				case "allow": store.allow(id); break;
				case "unallow": store.unallow(id); break;
				case "allowlist": store.setAllowlistEnabled(id != 0); break;
				default: throw new IllegalArgumentException("action");
			}
			notifyFarmPlanChanged(binding);
			// Blocking mode writes the cloud preferences even when the JSON is unchanged.
			mirrorQueue(binding, previous, initial, reference, expected,
				true);
			return true;
		}, QueueActivity::changed, QueueActivity::changeFailed))
			changeFailed(new IllegalStateException("busy"));
	}

	private static void notifyFarmPlanChanged(CardsUiWork.Binding binding) {
		// The session service is started only when the owner's session state says it is wanted; a
		// refused foreground start is ignored.
		if (!new SessionStateStore(binding.app, binding.owner()).desired()) return;
		Intent intent = new Intent(binding.app, SteamSessionService.class)
			.setAction(SteamSessionService.ACTION_REFRESH_FARM_PLAN);
		try {
			binding.app.startForegroundService(intent);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Sort mode is a device setting, so unlike queue edits it needs no owner, only a loaded model
	 * and a current epoch.
	 */
	private void cycleSort() {
		Model snapshot = model;
		if (snapshot == null || !SessionBoundary.isEpoch(epoch)) return;
		if (!work.mutateDevice(snapshot.source.binding(), binding -> {
			FarmSettingsStore store = new FarmSettingsStore(binding.app);
			FarmSettingsStore.SortMode[] modes =
				FarmSettingsStore.SortMode.values();
			// Steps to the next enum constant and wraps; with five modes, ordinal 4 goes back to
			// 0.
			store.setSortMode(modes[(store.sortMode().ordinal() + 1)
				% modes.length]);
			return true;
		}, QueueActivity::changed, QueueActivity::changeFailed))
			changeFailed(new IllegalStateException("busy"));
	}

	private void changed(Boolean changed) {
		if (active) refresh();
	}

	/**
	 * After a failed edit the plan is reloaded so the list shows the stored state rather than the
	 * intended one.
	 */
	private void changeFailed(Exception failure) {
		if (!active) return;
		Toast.makeText(this, R.string.queue_change_failed,
			Toast.LENGTH_LONG).show();
		refresh();
	}

	/**
	 * Same JSON shape as mirrorQueue writes, built from the loaded plan; it becomes the baseline
	 * when a new cloud store is taken.
	 */
	private static JSONObject preferences(FarmUiSnapshot.Plan plan)
			throws Exception {
		return new JSONObject()
			.put("queue", new JSONArray(plan.rawIds))
			.put("excluded", new JSONArray(plan.blacklist))
			.put("priority", new JSONArray(plan.priority));
	}

	/**
	 * Runs from onStop as a non-blocking mirror, so nothing is written when the stored queue still
	 * matches the baseline; both outcomes are ignored.
	 */
	private void persistPreferences() {
		Model snapshot = model;
		AccountCloudStore previous = cloud;
		String initial = cloudInitial;
		if (snapshot == null || previous == null || initial == null
				|| !SessionBoundary.isEpoch(epoch)) return;
		WeakReference<QueueActivity> reference = new WeakReference<>(this);
		long expected = epoch;
		work.mutate(snapshot.source.binding(), binding -> {
			mirrorQueue(binding, previous, initial, reference, expected,
				false);
			return true;
		}, (activity, value) -> {}, (activity, failure) -> {});
	}

	/**
	 * Reads the queue directly from FarmQueueStore on the worker, so it mirrors what is stored now
	 * and not the plan that was shown.
	 */
	private static void mirrorQueue(CardsUiWork.Binding binding,
			AccountCloudStore store, String last,
			WeakReference<QueueActivity> reference, long expected,
			boolean blocking) throws Exception {
		if (store == null || last == null) return;
		FarmQueueStore queue = new FarmQueueStore(binding.app, binding.owner());
		String value = new JSONObject()
			.put("queue", new JSONArray(queue.appIds()))
			.put("excluded", new JSONArray(queue.blacklistIds()))
			.put("priority", new JSONArray(queue.priorityIds())).toString();
		if (!blocking && value.equals(last)) return;
		store.preferences(new JSONObject(value));
		// The baseline is updated only if the activity still exists, still holds the same store
		// and the epoch has not changed.
		MAIN.post(() -> {
			QueueActivity live = reference.get();
			if (live != null && live.cloud == store
					&& SessionBoundary.isEpoch(expected)
					&& !live.isDestroyed()) live.cloudInitial = value;
		});
	}

	@Override protected void onStop() {
		if (work != null) {
			// Persisting runs before work is cancelled and active is cleared, while the model and
			// cloud fields are still set.
			persistPreferences();
			active = false;
			MAIN.removeCallbacks(poll);
			// The scroll anchor is taken before the list is cleared, so apply can restore it after
			// the next load.
			anchor = window.anchor();
			work.cancel();
			loading = false;
			window.clear();
		}
		super.onStop();
	}

	@Override protected void onDestroy() {
		if (work != null) work.close();
		if (window != null) window.close();
		super.onDestroy();
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Owner and selection are saved only when a model exists, so a restore can check that the
		// selection belongs to the same owner.
		if (model != null) {
			outState.putString("queue.owner", model.plan.owner);
			outState.putString("queue.selection", appId.getText().toString());
		}
	}

	private int sortLabel(FarmSettingsStore.SortMode mode) {
		return switch (mode) {
			case NAME -> R.string.queue_sort_name;
			case REMAINING_ASC -> R.string.queue_sort_remaining_asc;
			case REMAINING_DESC -> R.string.queue_sort_remaining_desc;
			case PLAYTIME_ASC -> R.string.queue_sort_playtime;
			case SMART -> R.string.queue_sort_smart;
		};
	}

	/**
	 * Runs under CardsUiWork with the binding of the session current at submit time.
	 */
	private record Request(FarmUiSnapshot.Cache cache,
							AccountCloudStore previous)
		implements CardsUiWork.Producer<Model> {
		@Override public Model load(CardsUiWork.Binding binding)
				throws Exception {
			CardsUiSource.Snapshot source = CardsUiSource.capture(binding,
				"queue.", "farm.catalog.");
			FarmUiSnapshot.Plan plan = cache.prepare(binding.owner(),
				binding.epoch, source.rows(),
				FarmUiSnapshot.Options.read(new FarmSettingsStore(binding.app)));
			// Reuses the previous store only when it has the same owner and is still current; an
			// empty owner gets no store, and any other owner gets a new one.
			AccountCloudStore store = previous != null
				&& previous.owner.equals(binding.owner())
				&& previous.isCurrent() ? previous
				: binding.owner().isEmpty() ? null
				: new AccountCloudStore(binding.app);
			return new Model(source, plan, store,
				preferences(plan).toString());
		}
	}

	/**
	 * Everything apply needs from one load, including the plan's queue JSON used as the cloud
	 * baseline.
	 */
	private record Model(CardsUiSource.Snapshot source,
						FarmUiSnapshot.Plan plan,
						AccountCloudStore cloud,
						String preferences) {}
}
