/*
 * Shows which Steam account is bound to cloud storage and lets the user verify the account, sync,
 * save or restore preferences, and resolve a collection conflict. onCreate builds the views, and
 * onResume binds an AccountCloudStore off the main thread and then refreshes. Every background
 * action captures the lifecycle counter, the session epoch, the login snapshot and the bound
 * store. It rechecks them with current() on the worker and with deliver() on the main thread, so a
 * result from a stale account or an earlier resume is dropped. onPause and onDestroy bump the
 * counter and cancel pending work, and a 500 ms poll closes the screen once the session epoch
 * moves on.
 */
package com.talnotia.steamcardfarmer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazka.android.component.SkazkaButton;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.account.AccountCloudStore;
import com.talnotia.steamcardfarmer.account.AccountConflictUi;
import com.talnotia.steamcardfarmer.account.AccountRestore;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.stats.SharedFarmStatsClient;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthClients;
import com.talnotia.steamcardfarmer.ui.CardsUiWork;
import com.talnotia.steamcardfarmer.ui.ThemePreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cloud account status and saved per-account preferences. */
public final class AccountActivity extends BaseActivity {
  /**
   * Main-thread handler used both by the observe poll and by deliver() to hand worker results back
   * to the UI.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Static, so every instance of the screen shares one worker thread. It can hold at most 4 queued
   * tasks, and AbortPolicy makes a further submission throw RejectedExecutionException, which each
   * caller catches and shows as offline.
   */
  private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
    new ArrayBlockingQueue<>(4), runnable -> {
      var thread = new Thread(runnable, "cards-account-screen");
      thread.setDaemon(true);
      return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
  /**
   * Re-posts itself every 500 ms while resumed. If SessionBoundary reports a different epoch, it
   * wipes the shown account data and finishes. Once resumed is false the chain stops at the next
   * tick.
   */
  private final Runnable observe = new Runnable() {
    @Override public void run() {
      if (!resumed) return;
      if (!SessionBoundary.isEpoch(epoch)) {
        clearPrivate();
        finish();
        return;
      }
      MAIN.postDelayed(this, 500);
    }
  };
  private TextView identity;
  private TextView status;
  private Button verifyButton;
  private Button syncButton;
  private AccountCloudStore cloud;
  private SteamSessionStore.Snapshot login;
  private CardsUiWork<AccountActivity> bindingWork;
  private long epoch;
  private boolean resumed;
  /**
   * Incremented on every resume, pause and destroy. Work captures the value at start and discards
   * its result when the value has changed by delivery time.
   */
  private final AtomicLong lifecycle = new AtomicLong();
  private Button saveButton;
  private Button restoreButton;
  private Button conflict;
  /**
   * Last preferences read from the store. restore() offers this object, and an empty one means
   * there is nothing to restore.
   */
  private JSONObject remote = new JSONObject();
  /**
   * Tasks submitted and not yet done, so onDestroy can cancel them. Each Task removes itself in
   * done().
   */
  private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
  /**
   * The verify request currently in progress, kept here so cancelProof() can close it from the
   * main thread.
   */
  private final AtomicReference<AuthRequest> proofTransport = new AtomicReference<>();
  /**
   * Guards verify() so at most one account-link request runs at a time. It is cleared in the
   * worker's finally block or when submission is rejected.
   */
  private final AtomicBoolean proofInFlight = new AtomicBoolean();

  private static final class Task extends FutureTask<Void> {
    final Set<Task> owner;

    Task(Runnable work, Set<Task> owner) {
      super(work, null);
      this.owner = owner;
    }

    /**
     * FutureTask calls done() after normal completion, failure or cancellation alike, so the owner
     * set never keeps finished tasks.
     */
    @Override protected void done() {
      owner.remove(this);
    }
  }

  /**
   * The task is added before submission, so a task that finishes at once still finds itself in the
   * set to remove. On rejection, cancel() triggers done() to unregister it, and the exception is
   * rethrown for the caller's offline message.
   */
  private void execute(Runnable work) {
    var task = new Task(work, tasks);
    tasks.add(task);
    try {
      executor.execute(task);
    } catch (RejectedExecutionException expected) {
      task.cancel(false);
      throw expected;
    }
  }

  private void cancelTasks() {
    // Iterates a copy because done() removes entries from the live set during cancellation.
    // remove() also pulls not-yet-started tasks out of the shared executor's queue.
    for (var task : List.copyOf(tasks)) {
      task.cancel(true);
      executor.remove(task);
    }
    tasks.clear();
  }

  private void cancelProof() {
    // getAndSet hands the request to exactly one of this method or the worker's compareAndSet, so
    // a request is cleared from the slot only once.
    var request = proofTransport.getAndSet(null);
    if (request != null) request.close();
  }

  private boolean isCurrentAccount() {
    // Main-thread gate for starting any account action: the screen must be resumed and alive, a
    // store must be bound to a non-empty owner with a login snapshot, and the epoch must still
    // match.
    return resumed && !isFinishing() && !isDestroyed() && !recoveryBootPending()
      && cloud != null && !cloud.owner.isEmpty() && login != null
      && SessionBoundary.isEpoch(epoch);
  }

  private static boolean current(Context context, SteamSessionStore.Snapshot expected,
    AccountCloudStore bound, long expectedEpoch) {
    try {
      // Worker-side freshness check. Any exception from the stores counts as stale, so callers
      // simply stop instead of failing.
      return SessionBoundary.isEpoch(expectedEpoch)
        && new SteamSessionStore(context).isCurrent(expected) && bound.isCurrent();
    } catch (Exception stale) {
      return false;
    }
  }

  private static void deliver(WeakReference<AccountActivity> activity, long expectedLifecycle, long expectedEpoch,
    AccountCloudStore bound, Consumer<AccountActivity> action) {
    MAIN.post(() -> {
      var value = activity.get();
      // Drops the action if the activity was collected, a pause or resume happened since capture,
      // the store was replaced, or the account is no longer current.
      if (value == null || value.lifecycle.get() != expectedLifecycle || value.cloud != bound
        || !value.isCurrentAccount() || value.epoch != expectedEpoch) return;
      action.accept(value);
    });
  }

  private void clearPrivate() {
    // Resets what identifies the account on screen. The sync button is left alone because
    // controls() does not cover it, so the user can still retry.
    remote = new JSONObject();
    if (identity != null) identity.setText(R.string.cloud_sign_in);
    if (status != null) status.setText("");
    if (conflict != null) conflict.setVisibility(View.GONE);
    controls(false);
  }

  private void controls(boolean enabled) {
    for (var button : new Button[] {verifyButton, saveButton, restoreButton}) {
      if (button != null) button.setEnabled(enabled);
    }
  }

  /**
   * Carries the bind result from the worker thread to the main-thread callback.
   */
  private record Bound(CardsUiWork.Binding binding, AccountCloudStore cloud, JSONObject preferences) {}
  /**
   * Dialog values computed off the main thread, so the UI callback only displays them.
   */
  private record Conflict(String accountName, String localName, boolean canKeep, String mutationId) {}

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Returning here leaves bindingWork null, which makes onResume skip all work.
    if (recoveryBootPending()) return;
    // The epoch at creation time. Any later change makes the screen finish rather than show
    // another account's data.
    epoch = SessionBoundary.epoch();
    bindingWork = new CardsUiWork<>(this);
    var scroll = new ScrollView(this);
    var root = new LinearLayout(this);
    root.setId(R.id.responsive_content);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dpValue(20), dpValue(20), dpValue(20), dpValue(32));
    scroll.addView(root);
    setContentView(scroll);

    var back = button(getString(R.string.cloud_back));
    back.setOnClickListener(view -> finish());
    root.addView(back);

    var title = new TextView(this);
    title.setText(R.string.cloud_account);
    title.setTextSize(26);
    title.setPadding(0, dpValue(20), 0, dpValue(12));
    root.addView(title);

    identity = new TextView(this);
    identity.setText(R.string.cloud_sign_in);
    identity.setTextSize(14);
    identity.setSingleLine(true);
    identity.setTextIsSelectable(true);
    root.addView(identity);
    var description = new TextView(this);
    description.setText(R.string.cloud_cards_description);
    description.setPadding(0, dpValue(12), 0, dpValue(12));
    root.addView(description);
    status = new TextView(this);
    status.setPadding(0, dpValue(8), 0, dpValue(16));
    root.addView(status);

    conflict = button(getString(R.string.cloud_resolve));
    conflict.setVisibility(View.GONE);
    conflict.setOnClickListener(view -> showConflict());
    root.addView(conflict);

    verifyButton = button(getString(R.string.cloud_verify));
    verifyButton.setOnClickListener(view -> verify());
    root.addView(verifyButton);

    syncButton = button(getString(R.string.cloud_sync));
    // Before any store is bound, this button retries binding. After that it re-syncs.
    syncButton.setOnClickListener(view -> {
      if (cloud == null) bind();
      else refresh();
    });
    root.addView(syncButton);

    saveButton = button(getString(R.string.cloud_save));
    saveButton.setOnClickListener(view -> save());
    root.addView(saveButton);

    restoreButton = button(getString(R.string.cloud_restore));
    restoreButton.setOnClickListener(view -> restore());
    root.addView(restoreButton);
    // Actions stay disabled until bind reports a non-empty owner.
    controls(false);
  }

  @Override protected void onResume() {
    super.onResume();
    if (recoveryBootPending() || bindingWork == null) return;
    resumed = true;
    lifecycle.incrementAndGet();
    // Removed first so repeated resumes never run two poll chains.
    MAIN.removeCallbacks(observe);
    if (!SessionBoundary.isEpoch(epoch)) {
      clearPrivate();
      finish();
      return;
    }
    if (cloud == null) bind();
    else refresh();
    MAIN.postDelayed(observe, 500);
  }

  private void bind() {
    if (!resumed || bindingWork == null) return;
    if (!SessionBoundary.isEpoch(epoch)) {
      clearPrivate();
      finish();
      return;
    }
    status.setText(R.string.cloud_pending);
    final long expectedOperation = lifecycle.get();
    final long expectedEpoch = epoch;
    // On the worker, rejects the result with owner_changed if the epoch moved or the binding's
    // owner differs from a freshly built store's owner. Either case reaches the failure callback.
    var submitted = bindingWork.submit(current -> {
      if (current.epoch != expectedEpoch) throw new IllegalStateException("owner_changed");
      var candidate = new AccountCloudStore(current.app);
      if (!current.isCurrent() || !current.owner().equals(candidate.owner)) {
        throw new IllegalStateException("owner_changed");
      }
      // With no owner, preferences are not read and an empty object is used.
      return new Bound(current, candidate, candidate.owner.isEmpty()
        ? new JSONObject() : candidate.savedPreferences());
    }, (activity, result) -> {
      // Ignores a result that arrives after a pause or a later resume.
      if (!activity.resumed || activity.lifecycle.get() != expectedOperation) return;
      if (result.binding.epoch != activity.epoch || !SessionBoundary.isEpoch(activity.epoch)) {
        activity.clearPrivate();
        activity.finish();
        return;
      }
      activity.cloud = result.cloud;
      activity.login = result.binding.login;
      activity.remote = result.preferences;
      activity.identity.setText(activity.cloud.owner.isEmpty() ? activity.getString(R.string.cloud_sign_in)
        : "SteamID · " + activity.cloud.owner);
      // Actions are enabled only when the bound store has an owner.
      activity.controls(!activity.cloud.owner.isEmpty());
      activity.refresh();
    }, (activity, ignored) -> {
      if (!activity.resumed || activity.lifecycle.get() != expectedOperation) return;
      if (!SessionBoundary.isEpoch(activity.epoch)) {
        activity.clearPrivate();
        activity.finish();
      } else {
        activity.status.setText(R.string.cloud_offline);
      }
    });
    // A false return means the work was not accepted, shown the same way as a failure.
    if (!submitted) status.setText(R.string.cloud_offline);
  }

  @Override protected void onPause() {
    // The flag and counter change first, so any callback already queued sees the pause and
    // returns. Executor tasks are left queued and drop themselves through their lifecycle check.
    resumed = false;
    lifecycle.incrementAndGet();
    MAIN.removeCallbacks(observe);
    if (bindingWork != null) bindingWork.cancel();
    cancelProof();
    if (cloud != null) cloud.cancel();
    super.onPause();
  }

  private Button button(String text) {
    var button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    SkazkaButton.apply(button, ThemePreferences.palette(this), SkazkaButton.Variant.SECONDARY);
    return button;
  }

  /**
   * Maps the sync result to status text: an empty string means saved,
   * "steam_verification_required" asks for verification, "collection_changed" shows a conflict and
   * reveals the resolve button, and anything else shows offline.
   */
  private void refresh() {
    if (cloud == null) return;
    if (cloud.owner.isEmpty()) {
      status.setText(R.string.cloud_sign_in);
      return;
    }
    if (!isCurrentAccount()) return;
    status.setText(R.string.cloud_pending);
    var activity = new WeakReference<>(this);
    var bound = cloud;
    var applicationContext = getApplicationContext();
    var expectedSession = login;
    final long expectedOperation = lifecycle.get();
    final long expectedEpoch = epoch;
    // Local copies, together with the WeakReference, keep the queued lambdas from referring to the
    // activity itself.
    var lifecycle = this.lifecycle;
    try { execute(() -> {
      if (lifecycle.get() != expectedOperation || !current(applicationContext, expectedSession, bound, expectedEpoch)) return;
      bound.sync(result -> {
        // Rechecked after each blocking step, so a session switch during sync or the read stops
        // delivery early.
        if (!current(applicationContext, expectedSession, bound, expectedEpoch)) return;
        var saved = bound.savedPreferences();
        if (!current(applicationContext, expectedSession, bound, expectedEpoch)) return;
        deliver(activity, expectedOperation, expectedEpoch, bound, current -> {
          current.remote = saved;
          current.conflict.setVisibility("collection_changed".equals(result) ? View.VISIBLE : View.GONE);
          current.status.setText(result.isEmpty() ? R.string.cloud_saved :
            result.equals("steam_verification_required") ? R.string.cloud_verify_needed :
              result.equals("collection_changed") ? R.string.cloud_conflict : R.string.cloud_offline);
        });
      });
    }); } catch (RejectedExecutionException stopped) { status.setText(R.string.cloud_offline); }
  }

  private void verify() {
    if (!isCurrentAccount() || !proofInFlight.compareAndSet(false, true)) return;
    var applicationContext = getApplicationContext();
    var expectedSession = login;
    var bound = cloud;
    var expectedOwner = bound.owner;
    var activity = new WeakReference<>(this);
    final long expectedOperation = lifecycle.get();
    final long expectedEpoch = epoch;
    var lifecycle = this.lifecycle;
    var transport = proofTransport;
    var inFlight = proofInFlight;
    try { execute(() -> {
      AuthRequest auth = null;
      try {
        if (lifecycle.get() != expectedOperation || !current(applicationContext, expectedSession, bound, expectedEpoch)) return;
        auth = SteamAuthClients.request(applicationContext, expectedSession);
        // Published before the lifecycle check, so a pause after this point can close the request
        // through cancelProof. A pause that already happened is handled by closing it here.
        transport.set(auth);
        if (lifecycle.get() != expectedOperation) {
          auth.close();
          return;
        }
        auth.check();
        // The returned string is parsed as a URI and opened with ACTION_VIEW on the main thread.
        var url = new SharedFarmStatsClient().beginAccountLink(applicationContext, expectedOwner, auth);
        if (!current(applicationContext, expectedSession, bound, expectedEpoch)) return;
        deliver(activity, expectedOperation, expectedEpoch, bound,
          value -> value.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
      } catch (Exception ignored) {
        deliver(activity, expectedOperation, expectedEpoch, bound,
          value -> value.status.setText(R.string.cloud_offline));
      } finally {
        // compareAndSet clears the slot only if it still holds this request, leaving a newer one
        // in place.
        if (auth != null) {
          auth.finish();
          transport.compareAndSet(auth, null);
        }
        inFlight.set(false);
      }
    }); } catch (RejectedExecutionException stopped) {
      inFlight.set(false);
      status.setText(R.string.cloud_offline);
    }
  }

  private void save() {
    if (!isCurrentAccount()) return;
    var applicationContext = getApplicationContext();
    var expectedSession = login;
    var bound = cloud;
    var activity = new WeakReference<>(this);
    final long expectedOperation = lifecycle.get();
    final long expectedEpoch = epoch;
    // AccountRestore.capture runs inside the store's async call. An empty result string means
    // success and triggers a refresh, and anything else shows offline.
    bound.preferencesAsync(() -> AccountRestore.capture(applicationContext, expectedSession),
      result -> deliver(activity, expectedOperation, expectedEpoch, bound, value -> {
        if (result.isEmpty()) value.refresh();
        else value.status.setText(R.string.cloud_offline);
      }));
  }

  private void restore() {
    if (!isCurrentAccount()) return;
    if (remote.length() == 0) {
      status.setText(R.string.cloud_restore_empty);
      return;
    }
    // Captured when the dialog opens, so a refresh while it is showing does not change what gets
    // applied.
    var payload = remote;
    new AlertDialog.Builder(this).setTitle(R.string.cloud_restore_title).setMessage(R.string.cloud_restore_body)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(R.string.cloud_restore, (dialog, which) -> {
        // Rechecked because the session may have changed while the dialog was open.
        if (!isCurrentAccount()) return;
        var applicationContext = getApplicationContext();
        var expectedSession = login;
        var bound = cloud;
        var activity = new WeakReference<>(this);
        final long expectedOperation = lifecycle.get();
        final long expectedEpoch = epoch;
        try { execute(() -> {
          try {
            AccountRestore.apply(applicationContext, expectedSession, payload);
            deliver(activity, expectedOperation, expectedEpoch, bound, value -> {
              Toast.makeText(value, R.string.cloud_restore_done, Toast.LENGTH_LONG).show();
              // Recreated so the screen is rebuilt after the restored preferences are applied.
              value.recreate();
            });
          } catch (Exception failed) {
            var message = failed.getMessage();
            deliver(activity, expectedOperation, expectedEpoch, bound, value -> value.status.setText(
              "restore_running".equals(message) ? R.string.cloud_restore_running : R.string.cloud_offline));
          }
        }); } catch (RejectedExecutionException stopped) { status.setText(R.string.cloud_offline); }
      }).show();
  }

  private void showConflict() {
    if (!isCurrentAccount()) return;
    var applicationContext = getApplicationContext();
    var expectedSession = login;
    var bound = cloud;
    var activity = new WeakReference<>(this);
    final long expectedOperation = lifecycle.get();
    final long expectedEpoch = epoch;
    var lifecycle = this.lifecycle;
    try { execute(() -> {
      try {
        if (lifecycle.get() != expectedOperation
          || !current(applicationContext, expectedSession, bound, expectedEpoch)) return;
        var operation = bound.conflictOperation();
        var local = bound.savedCollection(operation.optString("id"));
        var payload = operation.optJSONObject("collection");
        // A missing mutationId means there is nothing to resolve, so the screen only refreshes.
        if (operation.optString("mutationId").isEmpty()) {
          deliver(activity, expectedOperation, expectedEpoch, bound, AccountActivity::refresh);
          return;
        }
        // The remote name comes from the collection payload, or else from "member", or else from
        // "op". For example, op "rename" with no collection and no member gives "rename" with
        // canKeep false, since only put and delete allow keeping.
        var prepared = new Conflict(local.optString("name", ""), payload == null ?
          operation.optString("member", operation.optString("op")) : payload.optString("name"),
          List.of("put", "delete").contains(operation.optString("op")), operation.optString("mutationId"));
        if (!current(applicationContext, expectedSession, bound, expectedEpoch)) return;
        deliver(activity, expectedOperation, expectedEpoch, bound,
          value -> AccountConflictUi.showPrepared(value, prepared.accountName(), prepared.localName(),
            prepared.canKeep(), keep -> value.resolveConflict(keep, prepared.mutationId())));
      } catch (Exception failed) {
        deliver(activity, expectedOperation, expectedEpoch, bound,
          value -> value.status.setText(R.string.cloud_offline));
      }
    }); } catch (RejectedExecutionException stopped) { status.setText(R.string.cloud_offline); }
  }

  private void resolveConflict(boolean keep, String mutationId) {
    if (!isCurrentAccount()) return;
    var applicationContext = getApplicationContext();
    var expectedSession = login;
    var bound = cloud;
    var activity = new WeakReference<>(this);
    final long expectedOperation = lifecycle.get();
    final long expectedEpoch = epoch;
    try { execute(() -> {
      try {
        if (!current(applicationContext, expectedSession, bound, expectedEpoch)) return;
        bound.resolveConflict(keep, mutationId);
        if (!current(applicationContext, expectedSession, bound, expectedEpoch)) return;
        deliver(activity, expectedOperation, expectedEpoch, bound, AccountActivity::refresh);
      } catch (Exception failed) {
        // If resolution fails with "collection_changed", the conflict still stands, so the resolve
        // button stays visible.
        var unresolved = "collection_changed".equals(failed.getMessage());
        deliver(activity, expectedOperation, expectedEpoch, bound, value -> {
          value.conflict.setVisibility(unresolved ? View.VISIBLE : View.GONE);
          value.status.setText(unresolved ? R.string.cloud_conflict : R.string.cloud_offline);
        });
      }
    }); } catch (RejectedExecutionException stopped) { status.setText(R.string.cloud_offline); }
  }

  /**
   * Collects positive ids in first-seen order and skips duplicates and non-positive values. For
   * example, [3, 0, 3, 5] gives [3, 5], and a null array gives an empty list.
   */
  private static List<Integer> ids(JSONArray array) {
    var result = new ArrayList<Integer>();
    if (array == null) return result;
    for (int i = 0; i < array.length(); i++) {
      int id = array.optInt(i);
      if (id > 0 && !result.contains(id)) result.add(id);
    }
    return result;
  }

  @Override protected void onDestroy() {
    resumed = false;
    lifecycle.incrementAndGet();
    MAIN.removeCallbacks(observe);
    // Unlike onPause, this closes the binding work and also cancels every queued or running
    // executor task owned by this screen.
    if (bindingWork != null) bindingWork.close();
    cancelProof();
    if (cloud != null) cloud.cancel();
    cancelTasks();
    super.onDestroy();
  }

  private int dpValue(int value) {
    // Converts dp to pixels with rounding. For example, 20 dp at density 2.0 gives 40 px, and at
    // density 1.5 it gives 30.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
