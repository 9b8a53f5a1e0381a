/*
 * Drives the app's self-update cycle. It checks either a published registry or a host-supplied
 * UpdateAdapter, downloads and verifies an APK into the cache, and hands it to the system
 * installer or to an external handoff. Public entry points queue tasks through work(), which runs
 * one task at a time on a single-thread executor, records a stable error key in SharedPreferences
 * and posts listener callbacks to the main looper. Without an adapter, release data is stored as
 * JSON under "latest" and "history"; with one, the Snapshot published in UpdateAdmission is
 * rendered into the same JSON shape. Action generations, the cancelled flag and admission leases
 * are re-checked around each slow step, so a stale task cannot commit readiness or open an
 * installer.
 */
package com.talnotia.skazka.update.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.download.BandwidthController;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.download.RetryAfter;
import com.talnotia.skazka.download.TransferTelemetryListener;
import com.talnotia.skazka.download.TransferTransport;
import com.talnotia.skazka.download.UrlConnectionTransport;
import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.ReleaseMedia;
import com.talnotia.skazka.update.ReleaseNotes;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One per process; UI observes thread-safe property changes on the main thread. */
public final class UpdateCoordinator {
  /**
   * Created lazily by the synchronized get(); the first caller's context wins, but only its
   * application context is kept.
   */
  private static UpdateCoordinator instance;
  /**
   * Always the application context, so no Activity is retained. The host roles
   * (UpdateConfiguration.Source, UpdatePresentation) are detected on it with instanceof.
   */
  final Context context;
  /**
   * Injected through the package-private constructor; the private constructor supplies
   * UrlConnectionTransport.INSTANCE.
   */
  private final TransferTransport transport;
  /**
   * Millisecond time source for retry windows, evidence expiry, prompt throttling and adapter
   * check timestamps.
   */
  private final LongSupplier clock;

  /**
   * Holds the currently published adapter snapshot and hands out leases that revalidate it with
   * the host before each use.
   */
  private final UpdateAdmission admission;

  /**
   * A single worker thread serialises work() tasks, the constructor's restore and the
   * PackageInstallerFlow fallback, so none of them overlap.
   */
  final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Listener callbacks and every Activity interaction, such as dialogs and installer intents, are
   * posted here.
   */
  final Handler main = new Handler(Looper.getMainLooper());
  final SharedPreferences prefs;
  /**
   * Copy-on-write, so changed() can iterate while listeners are added or removed on other threads.
   */
  final Set<Runnable> listeners = new CopyOnWriteArraySet<>();

  /**
   * Set and cleared only by work(). While it is true, further work() calls skip their task and
   * just post their completion.
   */
  public volatile boolean busy;
  /**
   * Reset to false when each work() task begins and set by cancel(). The work wrapper, the
   * transfer gates and the adapter I/O gates all read it.
   */
  private volatile boolean cancelled;

  /**
   * Gate of the installer attempt most recently committed by beginInstall. finishInstallStatus
   * clears it, and pendingUserActionAllowed reads it.
   */
  private volatile HttpTransferClient.Gate pendingInstallGate;

  /**
   * Translated text of statusKey, set when a task starts and emptied when it ends.
   */
  volatile String status = "";
  /**
   * Non-null only while a registry-path downloadNow runs. The compareAndSet from null rejects a
   * second transfer, and cancel() reaches the live connection through it.
   */
  private final AtomicReference<Attempt> activeTransfer = new AtomicReference<>();
  /**
   * Generation fence: work() begins a generation, tasks capture it, cancel() invalidates it, and
   * actionCheck compares the captured value with the current one.
   */
  private final UpdateActionFence actions = new UpdateActionFence();
  /**
   * The ScopedUpdateIo opened most recently by openIo, so cancel() and the end of work() can close
   * it.
   */
  private final AtomicReference<ScopedUpdateIo> adapterIo = new AtomicReference<>();

  /**
   * Stable key behind message(). check() may switch it to the downloading key in the middle of a
   * task without updating status.
   */
  volatile String statusKey = "";
  /**
   * Percentage from 0 to 100, computed as 100 * completed bytes / manifest size.
   */
  volatile int progress;

  UpdateCoordinator(
      Context value, TransferTransport transport, LongSupplier clock) {
    // Only the application context is kept, so a short-lived Activity passed to get() is not
    // leaked by the singleton.
    context = value.getApplicationContext();
    prefs = context.getSharedPreferences("skazka-update", Context.MODE_PRIVATE);
    this.transport = Objects.requireNonNull(transport);
    this.clock = Objects.requireNonNull(clock);
    // config() throws IllegalStateException when the application does not implement
    // UpdateConfiguration.Source, so construction fails early.
    admission = new UpdateAdmission(config().appId(), context.getPackageName(), clock);
    // Restores the adapter snapshot off the main thread. It goes straight to the executor rather
    // than through work(), so busy, status and the error keys are left alone.
    if (adapter() != null) executor.execute(this::restoreAdapter);
  }

  private UpdateCoordinator(Context value) {
    this(value, UrlConnectionTransport.INSTANCE, System::currentTimeMillis);
  }

  public static synchronized UpdateCoordinator get(Context context) {
    // Every later context argument is ignored once the instance exists.
    if (instance == null) instance = new UpdateCoordinator(context);
    return instance;
  }

  UpdateConfiguration config() {
    // Configuration is mandatory; every release-URL and appId check depends on it.
    if (!(context instanceof UpdateConfiguration.Source source)) {
      throw new IllegalStateException("Application must supply UpdateConfiguration");
    }
    return source.updateConfiguration();
  }

  UpdateAdapter adapter() {
    // A null result selects the registry path throughout the class; a non-null one selects the
    // snapshot and lease path.
    return context instanceof UpdatePresentation host ? host.updateAdapter() : null;
  }

  private void hostAccess() throws IOException {
    // A context that is not UpdatePresentation never blocks access here.
    if (context instanceof UpdatePresentation host && !host.updatesEnabled()) {
      throw new IOException("Update access unavailable");
    }
  }

  /**
   * Throws when the captured generation is stale, when cancelled is set, or when the supplier
   * reports that the host has disabled updates.
   */
  private void actionCheck(long generation) throws IOException {
    actions.check(generation, cancelled, () -> {
      if (context instanceof UpdatePresentation host && !host.updatesEnabled()) return false;
      return true;
    });
  }

  /**
   * Callers in this class reach this only when adapter() is non-null. Any failure of host access
   * or of host.checkCurrent is rethrown as IllegalStateException, so a revoked selection aborts
   * the caller.
   */
  private UpdateAdmission.Lease lease() {
    UpdateAdapter host = adapter();
    return admission.lease(value -> {
      try {
        hostAccess();
        host.checkCurrent(value);
      } catch (Exception e) {
        throw new IllegalStateException("Update access changed");
      }
    });
  }

  /** Invalidates foreground authorization without changing durable state. */
  public void invalidate() {
    // Cancels first, so a running transfer stops before admission drops its authorization.
    // Listeners are then told to re-read state; preferences are left untouched.
    cancel();
    admission.invalidate();
    changed();
  }

  UpdateDetails details() {
    // Falls back to UpdateDetails.EMPTY both with no host and when the host returns null.
    return context instanceof UpdatePresentation host
      ? Objects.requireNonNullElse(host.updateDetails(), UpdateDetails.EMPTY) : UpdateDetails.EMPTY;
  }

  /**
   * Reports the three stored flags with the same defaults used everywhere else: autoCheck true,
   * autoDownload and autoPrompt false.
   */
  void preferencesChanged() {
    if (context instanceof UpdatePresentation host) {
      host.updatePreferencesChanged(
          prefs.getBoolean("autoCheck", true), prefs.getBoolean("autoDownload", false),
          prefs.getBoolean("autoPrompt", false));
    }
  }

  /**
   * The registry path always counts as native. The adapter path counts as native only when a
   * selection exists and installs through SYSTEM_INSTALLER, so with no snapshot yet the result is
   * false.
   */
  boolean nativeProfile() {
    if (adapter() == null) return true;
    UpdateAdapter.Snapshot snapshot = admission.current();
    return snapshot != null && snapshot.selected() != null
        && snapshot.selected().mode() == UpdateAdapter.InstallMode.SYSTEM_INSTALLER;
  }

  /**
   * The host's channel, the selection's channel (null when no selection) and whether an adapter
   * exists are reconciled by UpdateChannelPolicy.
   */
  String channel() {
    String host = context instanceof UpdatePresentation h ? h.updateChannel() : null;
    UpdateAdapter.Snapshot snapshot = admission.current();
    String value =
        snapshot == null || snapshot.selected() == null
            ? null
            : snapshot.selected().channel();
    return UpdateChannelPolicy.resolve(host, value, adapter() != null);
  }

  /**
   * An empty result means nothing blocks the user. The checks run in order: host disabled, then
   * missing selection, then access not ALLOWED, then rollout still pending.
   */
  String accessMessage() {
    if (context instanceof UpdatePresentation host && !host.updatesEnabled())
      return tr("update.access_unavailable");
    if (adapter() == null) return "";
    UpdateAdapter.Snapshot snapshot = admission.current();
    if (snapshot == null || snapshot.selected() == null)
      return tr("update.access_unavailable");
    UpdateAdapter.Selection value = snapshot.selected();
    if (value.access() != UpdateAdapter.Access.ALLOWED)
      return tr("update.access_unavailable");
    if (!value.rolloutAllowed()) return tr("update.rollout_pending");
    return "";
  }

  /**
   * The gate passed to ScopedUpdateIo runs hostAccess before the caller's gate. Its retry callback
   * commits retryNotBefore as now plus the fallback delay. Registering the instance in adapterIo
   * replaces any earlier one, and lets cancel() close it.
   */
  private ScopedUpdateIo openIo(
      UpdateAdapter host, HttpTransferClient.Gate gate) {
    ScopedUpdateIo value = new ScopedUpdateIo(
        host, new File(context.getCacheDir(), "skazka-update-io").toPath(),
        transport, () -> {
          hostAccess();
          gate.check();
        },
        (uri, status, retryAfter) -> prefs.edit()
          .putLong("retryNotBefore",
        clock.getAsLong() + RetryAfter.fallbackMillis(status, retryAfter, clock.getAsLong()))
          .commit());
    adapterIo.set(value);
    return value;
  }

  public void restore(Runnable completion) {
    // Runs the restore inside work(), so the UI shows the checking status and a concurrent task is
    // not started.
    work("update.status.checking", this::restoreAdapter, completion);
  }

  /**
   * Any failure is ignored and the previously published snapshot stays in place. adapterIo is
   * always cleared, including when this runs from the constructor outside work().
   */
  private void restoreAdapter() {
    UpdateAdapter host = adapter();
    if (host == null) return;
    try (ScopedUpdateIo io = openIo(host, () -> {})) {
      UpdateAdapter.Snapshot value = host.restore(io);
      // Checks the I/O scope after restore, so a snapshot obtained after access was revoked or the
      // scope was closed is never published.
      io.check();
      if (value != null) {
        admission.publish(value);
        changed();
      }
    } catch (Exception ignored) {
    } finally {
      adapterIo.set(null);
    }
  }

  /**
   * Renders a selection with the same keys as a registry "latest" entry, so latest(), manifest(),
   * newer() and the UI read one JSON shape. Without a native manifest it writes minSdk 33, size 0
   * and an empty URL.
   */
  private JSONObject selectionJson(UpdateAdapter.Selection value)
      throws JSONException {
    UpdateAdapter.Identity identity = value.identity();
    UpdateManifest manifest = value.nativeManifest();
    JSONObject result = new JSONObject()
      .put("packageId", identity.packageId())
      .put("versionName", identity.versionName())
      .put("versionCode", identity.versionCode())
      .put("sha256", identity.sha256())
      .put("minSdk", manifest == null ? 33 : manifest.minSdk())
      .put("artifactSize", manifest == null ? 0 : manifest.size())
      .put("artifactUrl", manifest == null ? "" : manifest.apkUrl())
      .put("tag", value.assetTag()).put("channel", value.channel())
      .put("publishedAt", value.publishedAt())
      .put("changelog", new JSONObject().put("ru", value.notes().ru()).put("en", value.notes().en()));
    JSONArray media = new JSONArray();
    for (UpdateAdapter.Media item : value.media()) {
      media.put(new JSONObject().put("url", item.uri().toString())
          .put("sha256", item.sha256())
          .put("artifactSha256", item.artifactSha256())
          .put("locale", item.locale()));
    }
    return result.put("screenshots", media);
  }

  /**
   * The registry path parses stored JSON and throws JSONException if it is malformed. The adapter
   * path builds rows from the snapshot history and returns an empty array before any snapshot
   * exists.
   */
  JSONArray cachedHistory() throws JSONException {
    if (adapter() == null) return new JSONArray(prefs.getString("history", "[]"));
    JSONArray result = new JSONArray();
    UpdateAdapter.Snapshot snapshot = admission.current();
    if (snapshot == null) return result;
    for (UpdateAdapter.History item : snapshot.history()) {
      JSONObject row = new JSONObject()
        .put("versionName", item.versionName())
        .put("versionCode", item.versionCode())
        .put("sha256", item.artifactSha256())
        .put("publishedAt", item.publishedAt())
        .put("changelog", new JSONObject().put("ru", item.notes().ru()).put("en", item.notes().en()));
      JSONArray media = new JSONArray();
      for (UpdateAdapter.Media shot : item.media()) {
        media.put(
          new JSONObject().put("url", shot.uri().toString())
            .put("sha256", shot.sha256()).put("artifactSha256", shot.artifactSha256())
            .put("locale", shot.locale()));
      }
      row.put("screenshots", media);
      result.put(row);
    }
    return result;
  }

  /**
   * Builds a new UpdateText on each call from the current english flag and the host text snapshot,
   * so a language change applies to the next lookup.
   */
  String tr(String stableKey) {
    return new UpdateText(context, config().english(), textSnapshot()).get(stableKey);
  }

  /**
   * Returns "?" when package info cannot be read.
   */
  String installedName() {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      return "?";
    }
  }

  /**
   * Returns 0 on failure, so any valid published versionCode of 1 or more compares as newer.
   */
  long installedCode() {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
    } catch (Exception e) {
      return 0;
    }
  }
  String message() {
    // Translates lazily, so a language change alters the message of a running task.
    return statusKey.isEmpty() ? "" : tr(statusKey);
  }

  /**
   * errorKey wins when it is set. Otherwise two known legacy stored texts, each in either
   * language, are mapped onto current keys so they show in the current language. Any other stored
   * text is returned unchanged.
   */
  String errorMessage() {
    String key = prefs.getString("errorKey", "");
    if (!key.isEmpty()) return tr(key);
    String legacyError = prefs.getString("error", "");
    if ("\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e".equals(legacyError)
        || "Download cancelled".equals(legacyError)) {
      return tr("update.error.cancelled");
    }
    if ("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435. \u041f\u0440\u043e\u0432\u0435\u0440\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438.".equals(legacyError)
        || "Update failed. Check your connection and retry.".equals(legacyError)) {
      return tr("update.error.failed");
    }
    return legacyError;
  }

  /**
   * Falls back to UpdateText.Snapshot.EMPTY both with no host and when the host returns null.
   */
  UpdateText.Snapshot textSnapshot() {
    Object value = context.getApplicationContext();
    UpdateText.Snapshot snapshot =
        value instanceof UpdatePresentation host
        ? host.updateTextSnapshot() : null;
    return snapshot == null ? UpdateText.Snapshot.EMPTY : snapshot;
  }

  /**
   * Null when the application is not UpdatePresentation; callers must accept that.
   */
  ThemePalette palette() {
    Object value = context.getApplicationContext();
    return value instanceof UpdatePresentation host
      ? host.updatePalette() : null;
  }

  /**
   * Callable from any thread. Each listener is posted separately, so listeners always run on the
   * main looper.
   */
  void changed() {
    for (Runnable listener : listeners) main.post(listener);
  }

  /**
   * The adapter path renders the current selection; the registry path parses the stored "latest".
   * A parse failure yields an empty object, which manifest() then rejects.
   */
  JSONObject latest() {
    try {
      if (adapter() != null) {
        UpdateAdapter.Snapshot snapshot = admission.current();
        return snapshot == null || snapshot.selected() == null
            ? new JSONObject()
            : selectionJson(snapshot.selected());
      }
      return new JSONObject(prefs.getString("latest", "{}"));
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }


  /** Accepts only checksum-bound releases from this application's public contract. */
  UpdateManifest manifest(JSONObject value) throws Exception {
    // Access is checked before either path, so disabled hosts fail here even with valid JSON.
    hostAccess();
    if (adapter() != null) {
      // On the adapter path the JSON only identifies the release. It must still match the leased
      // selection's mode, sha256 and versionCode, or the caller is working from a stale view.
      UpdateAdapter.Selection selection = lease().selection();
      if (selection.mode() != UpdateAdapter.InstallMode.SYSTEM_INSTALLER
          || !selection.identity().sha256().equals(value.optString("sha256"))
          || selection.identity().versionCode() != value.optLong("versionCode")) {
        throw new IOException("Selected artifact changed");
      }
      return selection.nativeManifest();
    }
    // A missing packageId defaults to this package, which always passes the package check below.
    String packageId = value.optString("packageId", context.getPackageName());
    String versionName = value.optString("versionName"), sha = value.optString("sha256");
    String url = value.optString("artifactUrl");
    long code = value.optLong("versionCode"), size = value.optLong("artifactSize");
    int minSdk = value.optInt("minSdk", 33);
    // Allowed ranges: versionName like 1.4.2, versionCode and size of at least 1, size no more
    // than 104857600 bytes (100 MiB), lowercase 64-hex sha256, minSdk from 1 to 10000.
    // config().allows runs before substring, so the remainder after assetRoot is only matched for
    // accepted URLs and must look like v1.4.2/app.apk.
    if (!context.getPackageName().equals(packageId) || !versionName.matches("[0-9]+(?:\\.[0-9]+)*")
        || code < 1 || size < 1 || size > 104857600L || !sha.matches("[a-f0-9]{64}")
        || minSdk < 1 || minSdk > 10000 || !config().allows(url)
        || !url.substring(config().assetRoot().length())
          .matches("v[0-9]+(?:\\.[0-9]+)*/[A-Za-z0-9._-]+\\.apk")) {
      throw new IOException("Invalid published APK identity");
    }
    // Registry manifests are always built as version 1 with an empty final field.
    return new UpdateManifest(1, packageId, code, versionName, minSdk, size, sha, url, "");
  }

  boolean newer() {
    // Any failure, including revoked access or an invalid manifest, reads as "not newer".
    try {
      hostAccess();
      if (adapter() != null) {
        UpdateAdapter.Selection selection = lease().selection();
        UpdateAdapter.Identity identity = selection.identity();
        // Handoff selections carry no native manifest, so for them only the versionCode comparison
        // applies.
        return identity.versionCode() > installedCode()
            && (selection.nativeManifest() == null
                || selection.nativeManifest().minSdk() <= Build.VERSION.SDK_INT);
      }
      return manifest(latest()).isNewerThan(installedCode(), Build.VERSION.SDK_INT);
    } catch (Exception ignored) {
      return false;
    }
  }
  File file(UpdateManifest manifest) {
    // The file is named by its sha256, so different releases never share a path. The name matches
    // cleanupInterrupted's pattern and the content URI built in install().
    return new File(new File(context.getCacheDir(), "skazka-updates"), manifest.sha256() + ".apk");
  }

  /**
   * True only when the committed readyHash names the current manifest and the cached file has
   * exactly the manifest size. A missing file has length 0, so it reads as not ready.
   */
  boolean ready() {
    try {
      UpdateManifest manifest = manifest(latest());
      return prefs.getString("readyHash", "").equals(manifest.sha256())
          && file(manifest).length() == manifest.size();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * The installer can finish while the app is not watching. If the installed versionCode has
   * reached the pending one, the attempt is recorded as a success.
   */
  synchronized void reconcileInstall() {
    long code = prefs.getLong("pendingCode", 0);
    if (code > 0 && installedCode() >= code) finishInstall(true);
  }

  /**
   * Commits the new request id, the pending code and state "confirmation" before the installer
   * opens, so a return can be matched later. If the commit fails, earlier values are put back only
   * while this attempt's values are still visible. InstallPreparationException is then thrown
   * either way.
   */
  private synchronized int beginInstall(long code, HttpTransferClient.Gate gate)
      throws IOException {
    int previousRequest = prefs.getInt("pendingInstallRequest", 0);
    long previousCode = prefs.getLong("pendingCode", 0);
    String previousState = prefs.getString("installState", null);
    // 21322 is used as the seed when no sequence has been stored yet.
    int request = UpdateInstallReturn.nextRequest(prefs.getInt(
      "installRequestSequence", 21322));
    if (!prefs.edit().putInt("installRequestSequence", request)
        .putInt("pendingInstallRequest", request).putLong("pendingCode", code)
        .putString("installState", "confirmation").commit()) {
      boolean restored = true;
      if (prefs.getInt("pendingInstallRequest", 0) == request
          && prefs.getLong("pendingCode", 0) == code) {
        // Roll back only while this attempt's values are still the stored ones.
        SharedPreferences.Editor roll = prefs.edit();
        if (previousRequest > 0) roll.putInt("pendingInstallRequest", previousRequest);
        else roll.remove("pendingInstallRequest");
        if (previousCode > 0) roll.putLong("pendingCode", previousCode);
        else roll.remove("pendingCode");
        // With no earlier pending attempt, the rollback records "failure" instead of leaving
        // "confirmation" behind.
        if (previousCode == 0) roll.putString("installState", "failure");
        else if (previousState != null) roll.putString("installState", previousState);
        else roll.remove("installState");
        restored = roll.commit();
      }
      throw new InstallPreparationException(restored
          ? "Cannot persist installer attempt"
          : "Cannot persist installer attempt or restored state");
    }
    // The gate is stored only after the attempt is durable, so pendingUserActionAllowed never
    // refers to an unsaved attempt.
    pendingInstallGate = gate;
    return request;
  }

  synchronized boolean matchesInstallRequest(int requestId) {
    // Compares the returned id against the stored request and pending code.
    return UpdateInstallReturn.matches(
      requestId, prefs.getInt("pendingInstallRequest", 0),
      prefs.getLong("pendingCode", 0));
  }

  /** Resolves an installer return against the stored attempt and the installed versionCode. */
  synchronized void installerReturned(int requestId) {
    // Returns from unknown or superseded requests are dropped without touching stored state.
    if (!matchesInstallRequest(requestId)) return;
    UpdateInstallReturn.Outcome outcome = UpdateInstallReturn.resolve(
        requestId, prefs.getInt("pendingInstallRequest", 0),
        prefs.getLong("pendingCode", 0), installedCode());
    // IGNORE keeps the pending attempt, so a later return or reconcileInstall can still settle it.
    if (outcome == UpdateInstallReturn.Outcome.IGNORE) return;
    finishInstall(outcome == UpdateInstallReturn.Outcome.SUCCESS);
    changed();
  }

  /**
   * Success removes readyHash, so ready() turns false for the installed release. A cancel keeps
   * it, so the same verified file can be offered again. The write uses apply, so it is
   * asynchronous.
   */
  private void finishInstall(boolean success) {
    finishInstallStatus();
    SharedPreferences.Editor edit =
      prefs.edit().remove("pendingCode").remove("pendingInstallRequest")
        .putString("installState", success ? "success" : "cancelled");
    if (success) edit.remove("readyHash");
    edit.apply();
  }

  /**
   * With autoCheck off, the periodic job is cancelled. Cancel and schedule use the same job id, so
   * rescheduling replaces the existing job.
   */
  public void schedule() {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (!prefs.getBoolean("autoCheck", true)) {
      scheduler.cancel(5458773);
      return;
    }
    // The registry path checks hourly (3600000 ms); an adapter supplies its own interval.
    long intervalMillis = adapter() == null
        ? 3600000L : adapter().checkIntervalMillis();
    // Intervals must lie between 15 minutes and 24 hours. An out-of-range adapter value throws,
    // and the exception reaches whoever called schedule(), including foreground().
    if (intervalMillis < 15L * 60_000L || intervalMillis > 24L * 60L * 60_000L) {
      throw new IllegalArgumentException("Invalid update interval");
    }
    scheduler.schedule(
      new JobInfo.Builder(5458773, new ComponentName(context, UpdateCheckJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(intervalMillis)
        .setPersisted(true).build());
  }

  /**
   * Task body for work(); any exception becomes a stored error key.
   */
  interface Work {
    void run() throws Exception;
  }

  /**
   * synchronized makes the busy test-and-set atomic across callers. A rejected call still posts
   * its completion, so a waiting caller is never left hanging.
   */
  synchronized void work(String key, Work work, Runnable completion) {
    if (busy) {
      if (completion != null) main.post(completion);
      return;
    }
    // Starting a new generation invalidates any gate captured by an earlier task.
    actions.begin();
    busy = true;
    cancelled = false;
    statusKey = key;
    status = tr(key);
    progress = 0;
    changed();
    executor.execute(() -> {
      try {
        // Covers a cancel() that arrives after the task is queued but before it starts.
        if (cancelled) throw new IOException("Update cancelled");
        work.run();
        // Success clears both error fields. On failure the stored key says whether cancelled was
        // set when the error surfaced.
        prefs.edit().remove("error").remove("errorKey").apply();
      } catch (Exception e) {
        // The translated text is stored as well, but errorMessage() prefers the key, so the shown
        // language follows the current setting.
        String error = cancelled ? tr("update.error.cancelled") : tr("update.error.failed");
        prefs.edit()
          .putString("errorKey", cancelled ? "update.error.cancelled" : "update.error.failed")
          .putString("error", error).apply();
      } finally {
        // Closes any adapter I/O scope a failing task left open before busy is released.
        ScopedUpdateIo scoped = adapterIo.getAndSet(null);
        if (scoped != null) scoped.close();
        busy = false;
        status = "";
        changed();
        // The completion is posted after changed(), so it runs after listeners have seen busy
        // cleared.
        if (completion != null) main.post(completion);
      }
    });
  }
  public void check(Runnable completion) {
    // The registry path reads at most 2097152 bytes (2 MiB) from the configured registry URL and
    // requires a public, configured registry.
    work("update.status.checking", () -> {
      hostAccess();
      if (adapter() != null) {
        checkAdapter();
        return;
      }
      JSONObject registry = new JSONObject(new String(read(
        config().registryUrl(), 2097152,
          false), StandardCharsets.UTF_8));
      if (!"public".equals(registry.optString("audience"))
          || !registry.optBoolean("configured", false)) {
        throw new IOException("Public registry unavailable");
      }
      JSONObject selected = null;
      JSONArray products = registry.getJSONArray("products");
      // Every product carrying this appId is validated. A package mismatch or an unverified public
      // channel fails the whole check, and if several entries pass, the last one is kept.
      for (int i = 0; i < products.length(); i++) {
        JSONObject product = products.getJSONObject(i);
        if (!config().appId().equals(product.optString("appId"))) continue;
        if (!context.getPackageName().equals(product.optString("packageId"))) {
          throw new IOException("Registry package mismatch");
        }
        JSONObject item = product.getJSONObject("channels").getJSONObject("public");
        if (!item.optBoolean("available") || !item.optBoolean("artifactVerified")
            || !"pass".equals(item.optString("releaseGate"))) {
          throw new IOException("Unverified release");
        }
        // packageId is copied into the channel item, so manifest() validates it against this
        // package.
        item.put("packageId", product.getString("packageId"));
        manifest(item);
        selected = item;
      }
      if (selected == null) throw new IOException("Application not published");
      // History is built before anything is persisted, so a malformed release list leaves earlier
      // stored data intact.
      JSONArray history = history(registry.getJSONArray("releases"));
      // Re-check access before the fetched registry is persisted.
      hostAccess();
      // A synchronous commit, so the newer() and latest() calls just below read the new data.
      prefs.edit().putString("latest", selected.toString())
        .putString("history", history.toString()).putLong("checkedAt", System.currentTimeMillis())
        .commit();
      // Auto-download runs inside the same task. If downloadNow throws, notifyReady is skipped and
      // the failure becomes the task error.
      if (prefs.getBoolean("autoDownload", false) && newer()) {
        statusKey = "update.status.downloading";
        changed();
        downloadNow();
        notifyReady();
      } else {
        notifyAvailable();
      }
    }, completion);
  }

  /**
   * Refreshes the adapter snapshot and publishes it before any download or
   * update-available notification.
   */
  private void checkAdapter() throws Exception {
    UpdateAdapter host = adapter();
    // This scope's gate aborts only on cancel. Host access is still checked by openIo's own gate.
    try (ScopedUpdateIo io = openIo(host, () -> {
      if (cancelled) throw new IOException("Update cancelled");
    })) {
      UpdateAdapter.Snapshot snapshot = host.refresh(io);
      io.check();
      // Published before any import or download, so later leases see the fresh snapshot.
      admission.publish(snapshot);
      prefs.edit().putLong("checkedAt", clock.getAsLong()).commit();
      // A retained artifact is adopted only for a newer SYSTEM_INSTALLER selection. If import
      // fails, readyHash is removed so ready() cannot point at an older file.
      if (snapshot.selected() != null && snapshot.selected().mode()
          == UpdateAdapter.InstallMode.SYSTEM_INSTALLER && newer()) {
        try {
          importRetained(host, snapshot.selected());
        } catch (Exception ignored) {
          prefs.edit().remove("readyHash").apply();
        }
      }
      // Auto-download additionally requires the native profile; handoff selections only get the
      // availability notification.
      if (prefs.getBoolean("autoDownload", false) && nativeProfile() && newer()) {
        statusKey = "update.status.downloading";
        changed();
        downloadNow();
        notifyReady();
      } else {
        notifyAvailable();
      }
    }
  }

  /**
   * Adopts an artifact the adapter already holds. The unresolved path must not be a symlink, and
   * its real path must lie under the real files or cache directory. The source and the staged copy
   * are each verified against the manifest, and the lease is checked before and after copying.
   */
  private void importRetained(
      UpdateAdapter host, UpdateAdapter.Selection selection) throws Exception {
    java.nio.file.Path artifact = host.retainedDownload(selection);
    if (artifact == null) return;
    java.nio.file.Path source = artifact.toRealPath();
    if (java.nio.file.Files.isSymbolicLink(artifact)
        || (!source.startsWith(context.getFilesDir().toPath().toRealPath())
        && !source.startsWith(context.getCacheDir().toPath().toRealPath()))) {
      throw new IOException("Retained artifact outside private storage");
    }
    UpdateAdmission.Lease lease = lease();
    lease.check();
    UpdateManifest manifest = selection.nativeManifest();
    ApkVerifier.verify(context, source.toFile(), manifest);
    File target = file(manifest);
    java.nio.file.Files.createDirectories(target.toPath().getParent());
    // The ".import" suffix matches cleanupInterrupted's pattern, so a copy left by an interruption
    // is deleted on the next download.
    java.nio.file.Path staging =
        java.nio.file.Paths.get(target + ".import");
    try {
      java.nio.file.Files.copy(
          source, staging, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      ApkVerifier.verify(context, staging.toFile(), manifest);
      lease.check();
      // Durability must precede the readyHash commit referencing this artifact.
      try (RandomAccessFile opened =
               new RandomAccessFile(staging.toFile(), "rw")) {
        // fsync before the atomic move and the readyHash commit, so readiness never refers to
        // bytes that are not yet on disk.
        opened.getFD().sync();
      }
      java.nio.file.Files.move(
          staging, target.toPath(),
          java.nio.file.StandardCopyOption.ATOMIC_MOVE,
          java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      if (!prefs.edit().putString("readyHash", manifest.sha256()).commit()) {
        throw new IOException("Cannot retain verified download");
      }
    } finally {
      // Runs in every case; after a successful move the staging path no longer exists.
      java.nio.file.Files.deleteIfExists(staging);
    }
  }

  /**
   * Nothing is due while autoCheck is off.
   */
  boolean checkDue() {
    if (!prefs.getBoolean("autoCheck", true)) return false;
    UpdateAdapter.Snapshot snapshot = admission.current();
    // On the adapter path a check is due at once when there is no selection, access is not
    // ALLOWED, or the selection's evidence has expired.
    boolean adapterExpired = adapter() != null && (snapshot == null
        || snapshot.selected() == null
        || snapshot.selected().access() != UpdateAdapter.Access.ALLOWED
        || clock.getAsLong() >= snapshot.selected().evidence()
          .expiresAt());
    // Otherwise a check is due once more than the interval has passed since checkedAt. With no
    // stored checkedAt (0), the first run is always due.
    return adapterExpired || clock.getAsLong() - prefs.getLong("checkedAt", 0)
        > (adapter() == null ? 3600000L : adapter().checkIntervalMillis());
  }

  /**
   * Settles a finished install first, so a check or prompt never acts on a release that is already
   * installed. The prompt runs after the check completes, or at once when no check is due.
   */
  public void foreground(Activity activity) {
    reconcileInstall();
    schedule();
    Runnable prompt = () -> promptReady(activity);
    if (checkDue()) check(prompt);
    else prompt.run();
  }

  void promptReady(Activity activity) {
    // Prompts only for a native, verified, ready and newer release, with autoPrompt and
    // autoDownload both on, install permission granted, and a focused, live activity.
    if (!nativeProfile()
        || activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()
        || !prefs.getBoolean("autoPrompt", false)
        || !context.getPackageManager().canRequestPackageInstalls()
        || !prefs.getBoolean("autoDownload", false) || !newer() || !ready()) return;
    // Throttles repeats: a sha256 prompted less than an hour ago (3600000 ms) is skipped. Prompted
    // at t, a return at t+30 min is skipped and one at t+61 min prompts again.
    if (latest().optString("sha256").equals(prefs.getString("promptedHash", ""))
        && clock.getAsLong() - prefs.getLong("promptedAt", 0)
          < 3600000L) {
      return;
    }
    // The prompt record is written before install() is dispatched, so a failing install does not
    // cause an immediate repeat.
    prefs.edit()
      .putString("promptedHash", latest().optString("sha256"))
      .putLong("promptedAt", clock.getAsLong()).apply();
    install(activity);
  }

  /**
   * Keeps public releases of this appId whose versionName fits the pattern and whose versionCode
   * parses, then sorts them by versionCode, highest first.
   */
  JSONArray history(JSONArray releases) throws Exception {
    List<JSONObject> eligible = new ArrayList<>();
    for (int i = 0; i < releases.length(); i++) {
      JSONObject item = releases.optJSONObject(i);
      if (item == null || !config().appId().equals(item.optString("appId"))
          || !"public".equals(item.optString("channel"))
          || !item.optString("versionName")
            .matches("[0-9][0-9A-Za-z._-]{0,63}")
          || historyCode(item) < 0) {
        continue;
      }
      eligible.add(item);
    }
    // Descending order makes the versionName de-duplication below keep the highest versionCode for
    // each name.
    eligible.sort(Comparator.<JSONObject>comparingLong(UpdateCoordinator::historyCode).reversed());
    JSONArray result = new JSONArray();
    java.util.Set<String> seen = new java.util.HashSet<>();
    for (JSONObject item : eligible) {
      if (!seen.add(item.optString("versionName"))) continue;
      JSONObject changelog = item.optJSONObject("changelog");
      String releaseArtifact = item.optString("sha256");
      // A malformed release sha256 becomes "", which also drops all of that release's screenshots.
      if (!releaseArtifact.matches("[a-f0-9]{64}")) releaseArtifact = "";
      JSONArray releaseMedia = new JSONArray();
      JSONArray candidates = item.optJSONArray("screenshots");
      if (!releaseArtifact.isEmpty() && candidates != null) {
        // Only the first 10 screenshot entries are examined. Those bound to the release artifact
        // are kept, so fewer than 10 matches can survive.
        for (int index = 0; index < Math.min(
            10, candidates.length()); index++) {
          JSONObject shot = candidates.optJSONObject(index);
          if (shot != null && releaseArtifact.equals(
              shot.optString("artifactSha256"))) {
            releaseMedia.put(shot);
          }
        }
      }
      result.put(new JSONObject()
        .put("versionName", item.optString("versionName"))
        .put("versionCode", historyCode(item))
        .put("sha256", releaseArtifact)
        .put("screenshots", releaseMedia)
        .put("publishedAt", item.optString("publishedAt"))
        .put("changelog", changelog == null ? new JSONObject() : changelog));
      // The output is capped at 1000 rows.
      if (result.length() == 1000) break;
    }
    return result;
  }

  private static long historyCode(JSONObject item) {
    // A missing or JSON-null versionCode counts as 0 and stays eligible.
    if (item.isNull("versionCode")) return 0;
    Object value = item.opt("versionCode");
    // Keep bound conversion before allocation for hostile JSON integers.
    if ((!(value instanceof Number) && !(value instanceof String))
        || value.toString().length() > 32) return -1;
    try {
      // longValueExact accepts "12.0" as 12. It rejects "12.5" and values beyond long range, such
      // as 9223372036854775808, with -1.
      return new BigDecimal(value.toString()).longValueExact();
    } catch (NumberFormatException | ArithmeticException ignored) {
      return -1;
    }
  }

  String notes(JSONObject item) {
    JSONObject changelog = item.optJSONObject("changelog");
    if (changelog == null) return "";
    // A missing changelog yields an empty string; otherwise ReleaseNotes picks text by the english
    // flag.
    return ReleaseNotes.text(changelog.optString("ru"), changelog.optString("en"), config().english());
  }

  ReleaseNotes.Document presentation(JSONObject item) {
    JSONObject changelog = item.optJSONObject("changelog");
    // A missing changelog still yields a document, built from empty text.
    return changelog == null ? ReleaseNotes.document("", config().english())
        : ReleaseNotes.document(
              changelog.optString("ru"), changelog.optString("en"), config().english());
  }


  /**
   * The adapter path delegates to ScopedUpdateIo, with IMAGE purpose for assets and METADATA
   * otherwise. The registry path allows asset URLs that config accepts and, for metadata, only the
   * exact registry URL.
   */
  byte[] read(String url, int limit, boolean asset) throws Exception {
    hostAccess();
    if (adapter() != null) {
      try (ScopedUpdateIo io = openIo(adapter(), () -> { })) {
        return io.read(java.net.URI.create(url), asset
            ? UpdateAdapter.Purpose.IMAGE : UpdateAdapter.Purpose.METADATA, limit);
      }
    }
    UpdateConfiguration update = config();
    if (asset ? !update.allows(url) : !update.registryUrl().equals(url)) throw new IOException("Untrusted URL");
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so the response always comes from the validated URL itself.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(15000);
    // Identity encoding makes the declared length the real byte count, so the early size rejection
    // is meaningful.
    connection.setRequestProperty("Accept-Encoding", "identity");
    try {
      // A declared length above the limit fails before reading. An unknown length (-1) is still
      // bounded by the per-chunk check below.
      if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > limit)
        throw new IOException("Invalid response");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[16384];
        for (int n; (n = input.read(chunk)) != -1; ) {
          // Access is re-checked per 16 KiB chunk, so disabling updates stops a read in progress.
          hostAccess();
          // The limit applies to the accumulated bytes. With a 2 MiB limit, a chunk that would
          // push the total past 2097152 bytes fails the read.
          if (output.size() + n > limit) throw new IOException("Response too large");
          output.write(chunk, 0, n);
        }
        return output.toByteArray();
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Runs without a completion callback; the outcome is visible through listeners and the stored
   * error key.
   */
  public void download() { work("update.status.downloading", this::downloadNow, null); }

  void downloadNow() throws Exception {
    hostAccess();
    if (adapter() != null) {
      downloadAdapter();
      return;
    }
    // Generation captured at the start; every gate below compares against it.
    long generation = actions.capture();
    UpdateManifest manifest = manifest(latest());
    if (!manifest.isNewerThan(installedCode(), Build.VERSION.SDK_INT)) {
      throw new IOException("No newer compatible release");
    }
    // Honours a stored Retry-After window, which is committed by the transfer's retry callback.
    if (clock.getAsLong() < prefs.getLong("retryNotBefore", 0)) {
      throw new IOException("Retry-After is still active");
    }
    Attempt attempt = new Attempt();
    if (!activeTransfer.compareAndSet(null, attempt)) {
      throw new IOException("APK transfer already active");
    }
    // Staging sits next to the target, so the final atomic move stays within one directory.
    File target = file(manifest), staging = new File(target.getPath() + ".staging");
    try {
      File directory = target.getParentFile();
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No update directory");
      // Scratch files from interrupted runs are removed before the free-space test, so they do not
      // count against it.
      cleanupInterrupted(directory);
      if (directory.getUsableSpace() < manifest.size()) throw new IOException("Insufficient update storage");
      HttpTransferClient.Gate gate = () -> {
        actionCheck(generation);
        // A transfer stops when its own attempt or the whole task is cancelled, or when another
        // attempt has replaced it.
        if (attempt.cancelled || cancelled || activeTransfer.get() != attempt) {
          throw new IOException("Transfer cancelled");
        }
        HttpURLConnection current = attempt.connection;
        // A full 200 response must declare exactly the manifest size; other response codes are not
        // length-checked here.
        if (current != null && current.getResponseCode() == 200
            && current.getContentLengthLong() != manifest.size()) {
          throw new IOException("APK length mismatch");
        }
      };
      HttpTransferClient client = new HttpTransferClient(
          uri -> config().allows(uri.toString()),
          gate,
          (uri, status, retryAfter) -> {
            gate.check();
            prefs.edit().putLong("retryNotBefore", clock.getAsLong()
                + RetryAfter.fallbackMillis(status, retryAfter, clock.getAsLong())).commit();
          },
          complete -> {
            gate.check();
            progress = (int) (100L * complete / manifest.size());
          },
          uri -> Map.of(),
          new HttpTransferClient.ConnectionLifecycle() {
            @Override public void opened(URI uri, HttpURLConnection value) {
              attempt.connection = value;
            }
            @Override public void closed(URI uri, HttpURLConnection value) {
              if (attempt.connection == value) attempt.connection = null;
            }
          },
          BandwidthController.UNLIMITED,
          transport,
          TransferTelemetryListener.NOOP);
      client.download(new HttpTransferRequest(
          URI.create(manifest.apkUrl()), Map.of("Accept-Encoding", "identity"),
          manifest.size(), 0, 10_000, 15_000, "", false, manifest.sha256()), staging.toPath());
      // No slow verification, durable synchronization, replacement or readiness
      // promotion may commit after a concurrent check/work has invalidated the action.
      gate.check();
      ApkVerifier.verify(context, staging, manifest);
      // The monitor is the one cancel() holds while flagging and disconnecting this attempt. That
      // flagging therefore waits for the final check, fsync, move and readiness commit to finish.
      synchronized (attempt) {
        gate.check();
        // Android installer bytes must be durable before readiness is published.
        try (java.io.RandomAccessFile opened =
                 new java.io.RandomAccessFile(staging, "rw")) {
          opened.getFD().sync();
        }
        java.nio.file.Files.move(staging.toPath(), target.toPath(),
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // readyHash and the cleared retry window are committed together, and only after the move.
        if (!prefs.edit().putString("readyHash", manifest.sha256())
            .remove("retryNotBefore").commit()) {
          throw new IOException("Could not persist verified update state");
        }
      }
      // Trims the cache to 209715200 bytes (200 MiB), never deleting the new target.
      trim(directory, 209715200L, target);
    } finally {
      try {
        // Removes staging and its resumable sidecar files whatever the outcome. The nested finally
        // releases activeTransfer even if a deletion throws.
        java.nio.file.Files.deleteIfExists(staging.toPath());
        java.nio.file.Files.deleteIfExists(new File(staging.getPath() + ".part").toPath());
        java.nio.file.Files.deleteIfExists(new File(staging.getPath() + ".part.meta").toPath());
        java.nio.file.Files.deleteIfExists(new File(staging.getPath() + ".part.meta.tmp").toPath());
      } finally {
        activeTransfer.compareAndSet(attempt, null);
      }
    }
  }

  void cancel() {
    // Flags and generation invalidation come first, so every gate fails from now on. Closing the
    // adapter scope and disconnecting unblock any read in progress. The task itself ends through
    // work()'s error path.
    cancelled = true;
    actions.invalidate();
    admission.cancel();
    ScopedUpdateIo scoped = adapterIo.get();
    if (scoped != null) scoped.close();
    Attempt attempt = activeTransfer.get();
    if (attempt == null) return;
    synchronized (attempt) {
      attempt.cancelled = true;
      HttpURLConnection connection = attempt.connection;
      if (connection != null) connection.disconnect();
    }
  }

  public void install(Activity activity) {
    // A non-native adapter selection takes the external handoff path instead of the installer.
    if (adapter() != null && !nativeProfile()) {
      external(activity);
      return;
    }
    work("update.status.verifying", () -> {
      long generation = actions.capture();
      // dispatchGate combines this task's generation with the adapter lease, and is re-checked
      // before each step that would open an installer.
      UpdateAdmission.Lease adapterLease = adapter() == null
          ? null : lease();
      HttpTransferClient.Gate dispatchGate = () -> {
        actionCheck(generation);
        if (adapterLease != null) adapterLease.check();
      };
      if (adapterLease != null) {
        try (ScopedUpdateIo io = openIo(adapter(), () -> {
          actionCheck(generation);
          adapterLease.checkSelection();
        })) {
          // Confirms with the adapter that the leased selection is still current before touching
          // the cached APK.
          adapter().assertCurrent(adapterLease.selection(), io);
          io.check();
        }
      }
      dispatchGate.check();
      UpdateManifest manifest = manifest(latest());
      File apk = file(manifest);
      // The cached file is verified again on every install, so bytes altered after download are
      // never handed to the installer.
      ApkVerifier.verify(context, apk, manifest);
      dispatchGate.check();
      main.post(() -> {
        int request = 0;
        try {
          dispatchGate.check();
          // An inactive or unfocused activity aborts quietly, before any attempt is stored.
          if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) return;
          // Without install permission, the user is pointed to the unknown-sources setting, and
          // the gate is re-checked before settings open.
          if (!context.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
              .setTitle(tr("update.allow_install")).setMessage(tr("update.allow_install_help"))
              .setPositiveButton(tr("update.open_settings"), (dialog, which) -> {
                try {
                  dispatchGate.check();
                  activity.startActivity(
                      new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                          Uri.parse("package:" + context.getPackageName())));
                } catch (Exception ignored) {}
              })
              .setNegativeButton(tr("update.cancel"), null).show();
            return;
          }
          dispatchGate.check();
          // The pending attempt is stored before the installer is opened.
          request = beginInstall(manifest.versionCode(), dispatchGate);
          int installRequest = request;
          // The URI uses the same sha256.apk name as file(), under the authority package name plus
          // ".updates".
          Uri apkUri = Uri.parse("content://" + context.getPackageName()
            + ".updates/" + manifest.sha256() + ".apk");
          Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setData(apkUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_RETURN_RESULT, true);
          try {
            dispatchGate.check();
            activity.startActivityForResult(intent, installRequest);
          } catch (ActivityNotFoundException ignored) {
            // The fallback installer runs on the executor outside work(), so busy is not set. On
            // failure it posts installerReturned, which resolves the stored attempt against the
            // installed version.
            executor.execute(() -> {
              try {
                dispatchGate.check();
                PackageInstallerFlow.launch(activity, apk, manifest,
                  new Intent(context, UpdateInstallReceiver.class)
                    .setAction(UpdateInstallReceiver.ACTION)
                    .putExtra(UpdateInstallReceiver.EXTRA_REQUEST, installRequest),
                  dispatchGate);
              } catch (Exception fallbackFailure) {
                main.post(() -> installerReturned(installRequest));
              }
            });
          }
        } catch (Exception e) {
          // A failed preparation has already settled its stored state, so only a UI refresh is
          // needed. An attempt that was stored is resolved through installerReturned.
          if (e instanceof InstallPreparationException) {
            changed();
          } else if (request > 0) {
            installerReturned(request);
          } else if (prefs.getLong("pendingCode", 0) == 0) {
            // Mark failure only when no pending attempt is stored.
            prefs.edit().putString("installState", "failure").apply();
            changed();
          }
        }
      });
    }, null);
  }


  /** Downloads and verifies one already-authorized adapter artifact. */
  private void downloadAdapter() throws Exception {
    // Generation and lease are both taken before any network work; every later step re-validates
    // them.
    long generation = actions.capture();
    UpdateAdapter host = adapter();
    UpdateAdmission.Lease lease = lease();
    UpdateAdapter.Selection selection = lease.selection();
    if (selection.mode() != UpdateAdapter.InstallMode.SYSTEM_INSTALLER) {
      throw new IOException("Native download unavailable");
    }
    UpdateManifest manifest = selection.nativeManifest();
    if (!manifest.isNewerThan(installedCode(), Build.VERSION.SDK_INT)) {
      throw new IOException("No newer compatible update");
    }
    if (clock.getAsLong() < prefs.getLong("retryNotBefore", 0)) {
      throw new IOException("Retry-After is still active");
    }
    File target = file(manifest);
    Path staging = Paths.get(target + ".staging");
    Files.createDirectories(staging.getParent());
    // The directory is created first, so cleanup and the free-space check have a directory to
    // inspect.
    cleanupInterrupted(target.getParentFile());
    if (target.getParentFile().getUsableSpace() < manifest.size()) {
      throw new IOException("Insufficient update storage");
    }
    try (ScopedUpdateIo io = openIo(host, () -> {
      actionCheck(generation);
      lease.checkSelection();
    })) {
      // Confirms with the adapter that the selection is still current before asking it for the
      // artifact location.
      host.assertCurrent(selection, io);
      io.check();
      lease.check();
      // The location is re-validated for this selection and the current time before the transfer,
      // on every progress callback, and once more before it is closed.
      try (UpdateAdapter.Location location = host.artifact(selection, io)) {
        UpdateAdapterSecurity.location(location, selection, clock.getAsLong());
        io.transfer(location.uri(), UpdateAdapter.Purpose.APK, manifest.size(),
            manifest.sha256(), staging, complete -> {
              actionCheck(generation);
              lease.check();
              UpdateAdapterSecurity.location(location, selection, clock.getAsLong());
              progress = (int) (100L * complete / manifest.size());
            });
        lease.check();
        UpdateAdapterSecurity.location(location, selection, clock.getAsLong());
      }
      // Verification runs after the location is closed; the I/O scope and the lease are re-checked
      // before the file is committed.
      ApkVerifier.verify(context, staging.toFile(), manifest);
      io.check();
      lease.check();
      // fsync before the atomic move and the readyHash commit, as on the registry path.
      try (RandomAccessFile opened = new RandomAccessFile(staging.toFile(), "rw")) {
        opened.getFD().sync();
      }
      Files.move(staging, target.toPath(), StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
      if (!prefs.edit().putString("readyHash", manifest.sha256())
          .remove("retryNotBefore").commit()) {
        throw new IOException("Cannot persist verified download");
      }
      trim(target.getParentFile(), 209715200L, target);
    } finally {
      // Cleans up the staging path and its scratch files in every case.
      ScopedUpdateIo.cleanup(staging);
    }
  }

  private void external(Activity activity) {
    // Handoff selections only: their mode must be EXTERNAL_HANDOFF and their versionCode newer
    // than the installed one.
    work("update.status.verifying", () -> {
      long generation = actions.capture();
      UpdateAdapter host = adapter();
      UpdateAdmission.Lease lease = lease();
      UpdateAdapter.Selection selection = lease.selection();
      if (selection.mode() != UpdateAdapter.InstallMode.EXTERNAL_HANDOFF
          || selection.identity().versionCode() <= installedCode()) {
        throw new IOException("External action unavailable");
      }
      UpdateAdapter.Location location = null;
      UpdateTransportAccess access = null;
      boolean dispatched = false;
      try {
        try (ScopedUpdateIo io = openIo(host, () -> {
          actionCheck(generation);
          lease.checkSelection();
        })) {
          host.assertCurrent(selection, io);
          location = host.handoff(selection, io);
          io.check();
        }
        lease.check();
        UpdateAdapterSecurity.location(location, selection, clock.getAsLong());
        // The handoff URI must pass the adapter's transport policy for EXTERNAL_HANDOFF before
        // anything is dispatched.
        access = host.transportAccess(UpdateAdapter.Purpose.EXTERNAL_HANDOFF);
        if (access == null || !access.uriPolicy().allowed(location.uri()))
          throw new IOException("External URI rejected");
        access.gate().check();
        UpdateAdapter.Location acquired = location;
        UpdateTransportAccess transportAccess = access;
        // Once posted, the location and transport access belong to the posted action, which closes
        // both. Until then the finally below closes them.
        main.post(() -> {
          try (acquired; transportAccess) {
            // Authorization is checked again when the posted action runs.
            actionCheck(generation);
            lease.check();
            transportAccess.gate().check();
            UpdateAdapterSecurity.location(acquired, selection, clock.getAsLong());
            if (activity.isFinishing() || activity.isDestroyed()
                || !activity.hasWindowFocus()) return;
            if (context instanceof UpdatePresentation handoff) {
              handoff.openExternalUpdate(activity, acquired.uri());
              // "external" is recorded only when a host actually received the URI.
              prefs.edit().putString("installState", "external").apply();
              changed();
            }
          } catch (Exception e) {
            // Failures here happen outside work(), so only the error key is recorded; the stored
            // error text is left as it was.
            prefs.edit().putString("errorKey", "update.error.failed").apply();
            changed();
          }
        });
        dispatched = true;
      } finally {
        if (!dispatched) {
          if (location != null) location.close();
          if (access != null) access.close();
        }
      }
    }, null);
  }

  void export(Activity activity) {
    // Export is offered only when the host exists and allows it.
    if (!(context instanceof UpdatePresentation host)
        || !host.canExportUpdate()) return;
    work("update.status.verifying", () -> {
      long generation = actions.capture();
      UpdateAdmission.Lease adapterLease = adapter() == null
          ? null : lease();
      if (adapterLease != null) {
        // On the adapter path, the selection must still be current before the cached APK is read.
        try (ScopedUpdateIo io = openIo(adapter(), () -> {
          actionCheck(generation);
          adapterLease.checkSelection();
        })) {
          adapter().assertCurrent(adapterLease.selection(), io);
          io.check();
        }
      }
      UpdateManifest manifest = manifest(latest());
      File apk = file(manifest);
      // The cached APK is verified before export; generation, lease and the cancelled flag are
      // re-checked after verification.
      ApkVerifier.verify(context, apk, manifest);
      actionCheck(generation);
      if (adapterLease != null) adapterLease.check();
      if (cancelled) throw new IOException("Update cancelled");
      // Called on the executor thread, not on the main looper.
      host.exportUpdate(activity, apk, manifest);
    }, null);
  }

  /** True while the pending install's gate holds and it targets the latest release. */
  boolean pendingUserActionAllowed() {
    HttpTransferClient.Gate gate = pendingInstallGate;
    if (gate == null) return false;
    try {
      // A failed gate, for example after a new generation or a revoked lease, turns the answer
      // false.
      gate.check();
      // The default of -1 never equals a stored pendingCode, whose default is 0, so an empty
      // latest release never matches.
      return prefs.getLong("pendingCode", 0) == latest().optLong("versionCode", -1);
    } catch (Exception ignored) {
      return false;
    }
  }

  void finishInstallStatus() {
    pendingInstallGate = null;
  }

  private void notifyAvailable() {
    // Skipped without autoCheck, without a newer release, or without notification permission.
    if (!prefs.getBoolean("autoCheck", true) || !newer()
        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
    try {
      long generation = actions.capture();
      JSONObject latestRelease = latest();
      // De-duplicates by sha256, versionCode and channel, so the same release seen on another
      // channel notifies again.
      String identity = latestRelease.optString("sha256") + "|"
          + latestRelease.optLong("versionCode") + "|" + channel();
      if (identity.equals(prefs.getString("notifiedAvailableIdentity", ""))) return;
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (!manager.areNotificationsEnabled()) return;
      manager.createNotificationChannel(
          new NotificationChannel("skazka-updates",
              tr("update.notification_channel"),
              NotificationManager.IMPORTANCE_DEFAULT));
      NotificationChannel channel = manager.getNotificationChannel("skazka-updates");
      // Respects a channel the user has turned off.
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
      PendingIntent open = PendingIntent.getActivity(context, 700,
          new Intent(context, UpdateActivity.class),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // Generation, lease and newer() are re-checked right before posting, so a cancelled or
      // superseded check posts nothing.
      actionCheck(generation);
      if (adapter() != null) lease().check();
      if (!newer()) return;
      manager.notify(700, new Notification.Builder(context, "skazka-updates")
        .setSmallIcon(context.getApplicationInfo().icon)
        .setContentTitle(tr("update.title"))
        .setContentText(tr("update.available") + latestRelease.optString("versionName"))
        .setContentIntent(open)
        .setAutoCancel(true).build());
      // The identity is stored only after the notification is posted; every failure in this method
      // is silently dropped.
      prefs.edit().putString("notifiedAvailableIdentity", identity).apply();
    } catch (Exception ignored) {
    }
  }

  void notifyReady() {
    // Posts whenever the file is ready and permission is granted; it is not de-duplicated, and its
    // id is separate from the availability notification.
    if (!ready() || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("skazka-updates",
        tr("update.notification_channel"), NotificationManager.IMPORTANCE_DEFAULT));
    PendingIntent open = PendingIntent.getActivity(context, 701,
        new Intent(context, UpdateActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    manager.notify(701, new Notification.Builder(context, "skazka-updates")
      .setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle(tr("update.notification_ready"))
      .setContentText(latest().optString("versionName"))
      .setContentIntent(open).setAutoCancel(true).build());
  }

  Bitmap screenshot(JSONObject item, String releaseVersion,
      String releaseArtifact, int maxPixels) throws Exception {
    // The screenshot's locale must fit the current language before any URL is trusted.
    String screenshotLocale = item.optString("locale");
    if (!ReleaseMedia.matchesLocale(screenshotLocale, config().english())) {
      throw new IOException("Screenshot locale mismatch");
    }
    String url = item.getString("url"), sha = item.getString("sha256");
    String prefix = config().assetRoot() + "v" + releaseVersion + "/screenshots/";
    if (adapter() == null) {
      // Registry-path screenshots must be accepted by config and sit directly under assetRoot +
      // "v<version>/screenshots/". The file name must end in png, jpg, jpeg or webp, and the entry
      // must be bound to the release artifact.
      if (!config().allows(url) || !url.startsWith(prefix)
          || !url.substring(prefix.length())
            .matches("[A-Za-z0-9._-]+\\.(png|jpg|jpeg|webp)")
          || !sha.matches("[a-f0-9]{64}")
          || !releaseArtifact.equals(item.optString("artifactSha256"))) {
        throw new IOException("Screenshot identity mismatch");
      }
    } else if (!adapterMedia(releaseVersion, releaseArtifact, url, sha, screenshotLocale)) {
      throw new IOException("Screenshot identity mismatch");
    }
    File directory = new File(context.getCacheDir(), "skazka-update-images");
    directory.mkdirs();
    File file = new File(directory, sha);
    // The cache is keyed by sha256 and re-hashed on each use, so a corrupted cached file is
    // fetched again.
    if (!file.isFile() || !Hashing.sha256(file.toPath()).equals(sha)) {
      // Downloads at most 4 MiB into a ".part" file, hashes it, and only then moves it into place.
      // The part file is removed whatever the outcome.
      byte[] bytes = read(url, 4 * 1024 * 1024, true);
      File partial = new File(directory, sha + ".part");
      try {
        Files.write(partial.toPath(), bytes);
        if (!Hashing.sha256(partial.toPath()).equals(sha)) {
          throw new IOException("Screenshot hash mismatch");
        }
        Files.move(partial.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      } finally {
        partial.delete();
      }
    }
    // Caps the image cache at 64 MiB while keeping the current file.
    trim(directory, 64 * 1024 * 1024, file);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), bounds);
    // The bounds-only decode rejects unreadable images and any side above 8192 pixels.
    if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 8192
        || bounds.outHeight > 8192) throw new IOException("Invalid image");
    int sample = 1;
    // Doubles the sample until both sides fit maxPixels and the pixel count is at most 8388608.
    // Example: 4000x3000 with maxPixels 1080 gives 2000 at sample 2, then 1000x750 at sample 4
    // (750000 pixels), so sample is 4.
    while (bounds.outWidth / sample > maxPixels || bounds.outHeight / sample > maxPixels
        || (long) bounds.outWidth * bounds.outHeight / sample / sample > 8_388_608L) sample *= 2;
    bounds.inJustDecodeBounds = false;
    bounds.inSampleSize = sample;
    return BitmapFactory.decodeFile(file.getPath(), bounds);
  }

  private boolean adapterMedia(
      String releaseVersion, String artifact, String url, String sha, String locale) {
    // False before any snapshot exists, so adapter screenshots then always fail.
    UpdateAdapter.Snapshot snapshot = admission.current();
    if (snapshot == null) return false;
    UpdateAdapter.Selection selected = snapshot.selected();
    if (selected != null && selected.identity().versionName().equals(releaseVersion)
        && selected.identity().sha256().equals(artifact)
        && selected.media().stream().anyMatch(item ->
        item.uri().toString().equals(url) && item.sha256().equals(sha)
            && item.artifactSha256().equals(artifact)
            && item.locale().equals(locale))) return true;
    // Otherwise any history entry with the same versionName and artifact may vouch for the
    // screenshot.
    return snapshot.history().stream().anyMatch(item ->
        item.versionName().equals(releaseVersion) && item.artifactSha256().equals(artifact)
            && item.media().stream().anyMatch(shot ->
        shot.uri().toString().equals(url) && shot.sha256().equals(sha)
            && shot.artifactSha256().equals(artifact)
            && shot.locale().equals(locale)));
  }

  private void cleanupInterrupted(File directory) throws IOException {
    // A missing or unreadable directory is simply skipped.
    File[] entries = directory.listFiles();
    if (entries == null) return;
    for (File entry : entries) {
      // Matches only scratch names derived from a sha256, such as <sha>.apk.import,
      // <sha>.apk.part.meta.tmp or <sha>.apk.staging.part. A completed <sha>.apk never matches.
      if (entry.getName().matches(
          "[a-f0-9]{64}\\.apk(?:\\.import|"
              + "\\.part(?:\\.meta(?:\\.tmp)?)?"
              + "|\\.staging(?:\\.part(?:\\.meta(?:\\.tmp)?)?)?)")) {
        // Staging and resumable transfer bytes are scratch data until digest verification.
        Files.deleteIfExists(entry.toPath());
      }
    }
  }

  private void trim(File directory, long maxBytes, File retained) {
    File[] files = directory.listFiles();
    if (files == null) return;
    // Oldest files by modification time are considered first.
    java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
    long total = 0;
    for (File file : files) total += file.length();
    for (File file : files) {
      // Deletes until the total is within maxBytes, skipping the retained file and ".part" files,
      // which still count toward the total. Example with a 200 MiB cap: files of 120 (oldest), 90
      // and 60 (retained) MiB total 270, so only the 120 is removed.
      if (total <= maxBytes || file.equals(retained) || file.getName().endsWith(".part")) continue;
      long length = file.length();
      if (file.delete()) total -= length;
    }
  }

  /**
   * A distinct type, so install() refreshes the UI without resolving an attempt or recording a
   * failure.
   */
  private static final class InstallPreparationException extends IOException {
    InstallPreparationException(String message) { super(message); }
  }

  /**
   * Per-transfer state shared by the transfer gate, the connection lifecycle and cancel(). Its
   * monitor orders cancel() against the final readiness commit.
   */
  private static final class Attempt {
    volatile boolean cancelled;
    volatile HttpURLConnection connection;
  }

}
