/*
 * Runs the app's home screen: Steam sign-in (credentials, guard codes, device approval), status
 * and progress for card discovery and farming, and farm commands. A background worker (homeWork)
 * builds a HomeUiSnapshot. acceptHomeSnapshot stores it in homeModel and calls the refresh and
 * render methods, which read only from that snapshot. The uiRefresh loop asks for a new snapshot
 * whenever the data revision, pack generation or auth attempt changes. User commands go through
 * submitHomeAction into HomeFarmAction on the worker, which writes one batch to the owner's store,
 * commits only if the binding is still current, and then posts a service intent via HOME_COMMANDS.
 * Counters shared across the class (session epoch, attempt epoch, request id, logout generation,
 * visibility generation, command sequence) are captured before every asynchronous step and checked
 * again after it, so late results from an older login, attempt or visible period are dropped.
 */
package com.talnotia.steamcardfarmer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazka.auth.steam.AuthGuardType;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.AuthAppVisibility;
import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.skazka.auth.steam.android.SteamMobileLauncher;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.account.AccountCloudStore;
import com.talnotia.steamcardfarmer.analytics.CardSetSnapshotStore;
import com.talnotia.steamcardfarmer.core.BuildInfo;
import com.talnotia.steamcardfarmer.core.RoutePolicy;
import com.talnotia.steamcardfarmer.data.CardsDataStore;
import com.talnotia.steamcardfarmer.data.CardsKeyValueStore;
import com.talnotia.steamcardfarmer.data.CardsWriteBatch;
import com.talnotia.steamcardfarmer.data.OwnerCardsStore;
import com.talnotia.steamcardfarmer.farm.AutoFlowState;
import com.talnotia.steamcardfarmer.farm.BadgeReadiness;
import com.talnotia.steamcardfarmer.farm.CardDetailsRepository;
import com.talnotia.steamcardfarmer.farm.DiscoveryCoordinator;
import com.talnotia.steamcardfarmer.farm.DiscoveryStateStore;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.farm.FarmControlStore;
import com.talnotia.steamcardfarmer.farm.FarmMode;
import com.talnotia.steamcardfarmer.farm.FarmQueueStore;
import com.talnotia.steamcardfarmer.farm.FarmSettingsStore;
import com.talnotia.steamcardfarmer.farm.FarmStatusStore;
import com.talnotia.steamcardfarmer.farm.FarmTarget;
import com.talnotia.steamcardfarmer.farm.FarmUiSnapshot;
import com.talnotia.steamcardfarmer.i18n.DynamicStrings;
import com.talnotia.steamcardfarmer.i18n.LanguagePreferences;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.service.AuthApprovalService;
import com.talnotia.steamcardfarmer.service.SessionStateStore;
import com.talnotia.steamcardfarmer.service.SteamSessionService;
import com.talnotia.steamcardfarmer.steam.AuthAttemptBoundary;
import com.talnotia.steamcardfarmer.steam.AuthOperations;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAnonymousProbe;
import com.talnotia.steamcardfarmer.steam.SteamProbeResult;
import com.talnotia.steamcardfarmer.steam.auth.AuthReturnNotifier;
import com.talnotia.steamcardfarmer.ui.CardsImageLoader;
import com.talnotia.steamcardfarmer.ui.CardsUiWork;
import com.talnotia.steamcardfarmer.ui.HomeUiSnapshot;
import com.talnotia.steamcardfarmer.update.DynamicPackManager;
import com.talnotia.steamcardfarmer.update.DynamicUpdateEngine;
import com.talnotia.steamcardfarmer.update.RuntimeControl;
import com.talnotia.steamcardfarmer.update.UpdateAutomation;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class MainActivity extends BaseActivity {
    /**
     * Request code for the notification permission prompt; onRequestPermissionsResult ignores the
     * outcome, so the session service is started whether or not the user grants it.
     */
    private static final int REQUEST_NOTIFICATIONS = 41;
    /**
     * Static main-looper handler so that the static postHomeCommand can queue service intents
     * without holding the activity; each posted task reaches the screen only through a
     * WeakReference and checks it again when it runs.
     */
    private static final Handler HOME_COMMANDS = new Handler(Looper.getMainLooper());
    /**
     * Incremented in onPause and onDestroy and captured into every HomeFarmAction as its
     * visibility value; postHomeCommand drops an intent whose captured value no longer matches, so
     * a command queued while visible never starts the service after the screen has left the
     * foreground.
     */
    private final AtomicLong homeActionGeneration = new AtomicLong();
    /**
     * Ordering counter for home commands. Every command except add, concurrency and refresh
     * increments it; those three reuse the current value. A dispatch or failure record acts only
     * while the counter still equals its captured value, so only the newest command reaches the
     * service. Example: start takes 5, skip then takes 6, and start's queued intent sees 6 and is
     * dropped.
     */
    private final AtomicLong homeCommandSequence = new AtomicLong();
    /**
     * The same cache instance goes into every HomeUiSnapshot.Request for the life of the activity;
     * nothing here ever clears it.
     */
    private final FarmUiSnapshot.Cache homePlanCache = new FarmUiSnapshot.Cache();
    /**
     * Background worker for snapshots and mutations; created in onCreate, cancelled on pause and
     * owner change, closed in onDestroy.
     */
    private CardsUiWork<MainActivity> homeWork;
    /**
     * Last accepted snapshot, or null before the first one and after clearHomeOwner; every
     * renderer checks it and its binding epoch before reading anything from it.
     */
    private HomeUiSnapshot homeModel;
    /**
     * SessionBoundary epoch that the widgets currently show; -1 means no epoch has been seen yet.
     * When it differs from the live epoch, clearHomeOwner wipes the widgets before anything new is
     * requested.
     */
    private long homeEpoch = -1L;
    /**
     * DynamicPackManager generation seen when the last snapshot was accepted; uiRefresh requests a
     * new snapshot when the live generation moves past it.
     */
    private long homePackGeneration = -1L;
    /**
     * True once the concurrency field has been seeded from a snapshot's plan; clearHomeOwner
     * resets it so the next owner's value is filled in.
     */
    private boolean concurrencyInitialized;
    /**
     * Volatile because posted callbacks and background threads read it to skip work on a finished
     * screen.
     */
    private volatile boolean destroyed;
    /**
     * True while a credential attempt or a restored pending approval is in progress; while it
     * holds, uiRefresh requests a fresh snapshot on every tick so the approval outcome is seen
     * quickly.
     */
    private volatile boolean authActive;
    private volatile Thread authThread;
    private volatile AuthRequest authTransport;
    /**
     * Manual card scan in progress; ScanObserver callbacks compare their operation with this field
     * and ignore results from any other scan.
     */
    private volatile DiscoveryCoordinator.Operation scanOperation;
    /**
     * In-flight credential or guard-code operation; closed by cancelAuthTransport and handed to
     * clearPending when an attempt is reset.
     */
    private AuthOperations.Operation<?> authOperation;
    /**
     * Bumped for each credential start and each reset; auth callbacks compare the value they
     * captured and drop themselves when it has moved on.
     */
    private long authRequestId;
    /**
     * Attempt epoch this screen owns. AuthAttemptBoundary.begin sets it for a new login,
     * cancelPending for a cancel, and a restored pending approval copies it from the snapshot.
     */
    private long authUiAttemptEpoch = AuthAttemptBoundary.epoch();
    /**
     * True while a remote cancellation of a pending login runs; it keeps login, guard submission
     * and pending-auth resume disabled until that cleanup reports back.
     */
    private boolean authCleanupInFlight;
    /**
     * Latest remote cleanup of a pending login, starting already completed with true.
     * forgetSession passes it to AuthOperations.logout after resetPendingAuth has replaced it, so
     * the logout runs after that cleanup.
     */
    private CompletableFuture<Boolean> pendingCleanup = CompletableFuture.completedFuture(true);
    /**
     * Only the callback of the newest forgetSession call applies its result; earlier logouts
     * compare their captured value and return.
     */
    private long logoutUiGeneration;
    /**
     * Blocks new logins, home commands and pending-auth resume while a logout is running.
     */
    private boolean logoutInFlight;
    /**
     * Code type chosen by preferredCodeType for the current pending session; UNKNOWN when the
     * session accepts no typed code.
     */
    private volatile AuthGuardType pendingGuardType = AuthGuardType.UNKNOWN;
    private volatile AuthSession pendingSession;
    /**
     * Deadline in epoch milliseconds of the pending login, sent with guard codes and with the
     * remote cleanup; 0 when no attempt is pending.
     */
    private long pendingDeadlineMs;
    /**
     * Set by cancelPendingLogin after resetPendingAuth has cleared it, so the cleanup callback,
     * which runs later on the main thread, shows the cancelled text only for a cancel the user
     * asked for.
     */
    private boolean pendingCancelFeedback;
    private TextView serviceStatus;
    private TextView farmQueueStatus;
    private TextView farmRuntimeStatus;
    private TextView farmModeStatus;
    private TextView cardDropScanStatus;
    private TextView authStatus;
    private TextView automationStatus;
    private TextView automationHint;
    private TextView automationNextAction;
    private TextView automationLastEvent;
    private TextView currentGameTitle;
    private TextView currentGameDetails;
    private ImageView currentGamePoster;
    private TextView badgeNormalCompact;
    private TextView badgeFoilCompact;
    private Button openBadgeDetailsButton;
    private TextView overallDetails;
    private TextView homeQueueSummary;
    private TextView homeHistorySummary;
    private TextView homeUpdateSummary;
    private ProgressBar automationProgress;
    private ProgressBar gameProgressBar;
    private ProgressBar overallProgressBar;
    private View authPanel;
    private View authCompactCard;
    private View authCompactLabel;
    private View progressCard;
    private View advancedPanel;
    private Button stepSession;
    private Button stepDiscovery;
    private Button stepFarming;
    private Button farmPrimaryAction;
    private Button stopFarmingButton;
    private Button skipCurrentGameButton;
    private Button toggleAdvanced;
    /**
     * Whether the advanced panel is shown; starts false and is flipped only by
     * toggleAdvancedControls.
     */
    private boolean advancedVisible;
    private EditText farmAppId;
    private EditText farmConcurrency;
    private EditText steamAccountName;
    private EditText steamPassword;
    private EditText steamGuardCode;
    private Button startLogin;
    private Button cancelLogin;
    private Button openConfirmation;
    private Button submitGuardCode;
    private Switch dropStatsSharing;
    private SessionStateStore serviceState;
    private FarmQueueStore farmQueue;
    private FarmCatalogStore farmCatalog;
    private FarmControlStore farmControl;
    private FarmStatusStore farmStatus;
    private FarmSettingsStore farmSettings;
    private CardSetSnapshotStore cardSnapshots;
    private CardDetailsRepository cardDetails;
    private DiscoveryStateStore discoveryState;
    private RuntimeControl runtimeControl;
    private AuthReturnNotifier authReturnNotifier;
    private Button startFarmingButton;
    private Button pauseFarmingButton;
    private Button scanCardDrops;
    private Button cancelCardDropScan;
    /**
     * Text lookups by key, each with a resource id as fallback; null when onCreate stopped early,
     * which onResume checks.
     */
    private DynamicStrings strings;
    /**
     * Ensures auto-start runs at most once per activity instance, even though the startup block in
     * acceptHomeSnapshot runs again after each resume.
     */
    private boolean launchAutomationTriggered;
    /**
     * True between onResume and onPause; snapshots, commands and the refresh loop work only while
     * it holds.
     */
    private boolean homeResumed;
    /**
     * Allows one snapshot request at a time; set before submit and cleared by the success, failure
     * or pause paths.
     */
    private boolean homeLoading;
    /**
     * Marks that the startup block in acceptHomeSnapshot has already run for this resume or owner;
     * reset by onResume, clearHomeOwner, pending cleanup and logout.
     */
    private boolean homeStarted;
    /**
     * App shown in the compact badge row; a value of 0 or below means none, and
     * openCurrentBadgeDetails then does nothing.
     */
    private int currentBadgeAppId = -1;
    private int loadedHomeMediaAppId = -1;
    /**
     * Stage last resolved by refreshDashboard; the primary button, the retry button and the
     * next-action text all branch on it.
     */
    private AutoFlowState.Stage dashboardStage = AutoFlowState.Stage.WAITING;
    /**
     * Set by cancel, logout and destroy so that scan progress callbacks still in flight stop
     * updating the screen.
     */
    private volatile boolean cancelScanRequested;
    /**
     * Session epoch in which the current manual scan started; isCurrentScan requires the live
     * snapshot to carry the same epoch.
     */
    private long scanLoginEpoch;
    /**
     * Last page and package count the scan reported, kept so a cancel can show how far the scan
     * got.
     */
    private int lastScanPage;
    private int lastScanCount;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Refresh loop on the main thread, every 500 ms while the screen is resumed and alive.
     */
    private final Runnable uiRefresh = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop for good; onResume starts it again.
            if (destroyed || !homeResumed) return;
            // A new session epoch means another login owns the data, so the old owner's widgets
            // are wiped before anything else is drawn.
            if (homeEpoch != SessionBoundary.epoch()) {
                clearHomeOwner();
                homeEpoch = SessionBoundary.epoch();
            }
            HomeUiSnapshot current = homeModel;
            // A new snapshot is needed when none exists, the store revision or pack generation has
            // moved, an auth attempt is active, or the snapshot was built for an older attempt or
            // pending generation.
            if (current == null || current.source.revision() != CardsDataStore.revision()
                    || homePackGeneration != DynamicPackManager.generation() || authActive
                    || current.pendingAttemptEpoch != AuthAttemptBoundary.epoch()
                    || !AuthAttemptBoundary.isPendingGeneration(
                            current.pendingGeneration)) {
                // requestHomeSnapshot returns early while a request is already loading, so ticks
                // during a slow load do not pile up.
                requestHomeSnapshot();
            } else if (System.currentTimeMillis() - lastHomeTimeRender >= 3_000L) {
                // With nothing changed, only the countdown text is redrawn, at most every 3 s;
                // lastHomeTimeRender starts at 0, so the first quiet tick always redraws.
                lastHomeTimeRender = System.currentTimeMillis();
                // The loaded page is nextPage minus one, floored at 0, the same formula
                // refreshDashboard uses; nextPage 7 gives page 6.
                renderNextAction(dashboardStage, lastHomeTimeRender,
                        Math.max(0, current.discovery.nextPage() - 1),
                        current.discovery.foundIds().size());
            }
            // Reposts on every path that got this far, including after a snapshot request.
            uiHandler.postDelayed(this, 500L);
        }
    };
    /**
     * Wall-clock time of the last countdown-only redraw in uiRefresh.
     */
    private long lastHomeTimeRender;

    /**
     * Asks the worker for a new snapshot; results arrive in acceptHomeSnapshot or
     * homeSnapshotFailed.
     */
    private void requestHomeSnapshot() {
        if (!homeResumed || homeWork == null || homeLoading) return;
        long epoch = SessionBoundary.epoch();
        // Checking the epoch before submitting means the previous model passed into the request
        // never belongs to another login.
        if (homeEpoch != epoch) {
            clearHomeOwner();
            homeEpoch = epoch;
        }
        // Set before submit so that uiRefresh ticks arriving while the request runs do not submit
        // a second one.
        homeLoading = true;
        // A refused submit is handled like a worker failure, which clears homeLoading again so a
        // later tick can retry.
        if (!homeWork.submit(new HomeUiSnapshot.Request(homePlanCache, homeModel),
                MainActivity::acceptHomeSnapshot, MainActivity::homeSnapshotFailed)) {
            homeSnapshotFailed(new IllegalStateException("busy"));
        }
    }

    /**
     * Wipes everything tied to the previous owner: it cancels worker jobs, drops the snapshot,
     * blanks text, resets progress and disables command buttons until refreshDashboard enables
     * them from a new snapshot.
     */
    private void clearHomeOwner() {
        if (homeWork != null) homeWork.cancel();
        homeModel = null;
        homeLoading = false;
        homeStarted = false;
        currentBadgeAppId = -1;
        loadedHomeMediaAppId = -1;
        // Releases the poster image so a load started for the old owner does not land in the view.
        if (currentGamePoster != null) CardsImageLoader.release(currentGamePoster);
        if (farmAppId != null) farmAppId.setText("");
        // Clearing the flag together with the text lets acceptHomeSnapshot seed the field again
        // from the next owner's plan.
        concurrencyInitialized = false;
        if (farmConcurrency != null) farmConcurrency.setText("");
        // Progress is reset without animation, and the maxima return to 100, 1 and 1 so an empty
        // screen shows empty bars.
        for (ProgressBar bar : new ProgressBar[]{automationProgress, gameProgressBar,
                overallProgressBar}) if (bar != null) bar.setProgress(0, false);
        if (automationProgress != null) automationProgress.setMax(100);
        if (gameProgressBar != null) gameProgressBar.setMax(1);
        if (overallProgressBar != null) overallProgressBar.setMax(1);
        if (progressCard != null) progressCard.setVisibility(View.GONE);
        for (TextView view : new TextView[]{authStatus, serviceStatus, farmQueueStatus,
                farmRuntimeStatus, farmModeStatus, cardDropScanStatus, automationStatus,
                automationHint, automationNextAction, automationLastEvent, currentGameTitle,
                currentGameDetails, badgeNormalCompact, badgeFoilCompact, overallDetails,
                homeQueueSummary, homeHistorySummary}) if (view != null) view.setText("");
        // Command buttons stay disabled until a snapshot for the new owner has been rendered.
        for (Button button : new Button[]{farmPrimaryAction, stepDiscovery, stepFarming,
                startFarmingButton, pauseFarmingButton, stopFarmingButton,
                skipCurrentGameButton, openBadgeDetailsButton}) if (button != null)
                button.setEnabled(false);
    }

    /**
     * Success callback of the worker on the main thread. It renders the snapshot and, once per
     * resume or owner, runs startup automation.
     */
    private void acceptHomeSnapshot(HomeUiSnapshot snapshot) {
        // A result that arrives after onPause is dropped; onPause has already cleared homeLoading.
        if (!homeResumed) return;
        homeLoading = false;
        // A snapshot built under an older auth attempt or pending generation is not shown; a fresh
        // one is requested instead.
        if (!AuthAttemptBoundary.isCurrent(snapshot.pendingAttemptEpoch)
                || !AuthAttemptBoundary.isPendingGeneration(snapshot.pendingGeneration)) {
            requestHomeSnapshot();
            return;
        }
        homeModel = snapshot;
        homeEpoch = snapshot.binding.epoch;
        homePackGeneration = DynamicPackManager.generation();
        // The concurrency field is seeded once per owner and only when empty, so a value the user
        // is typing is never overwritten by later snapshots.
        if (!concurrencyInitialized) {
            if (farmConcurrency.getText().length() == 0) {
                farmConcurrency.setText(Integer.toString(snapshot.plan.maxConcurrent));
            }
            concurrencyInitialized = true;
        }
        // Order matters: refreshDashboard copies serviceStatus and farmModeStatus text into its
        // hints, so the service, queue, runtime and mode renderers must run before it.
        showStoredSession();
        refreshPendingAuthState();
        refreshServiceStatus();
        refreshFarmQueue();
        refreshFarmRuntime();
        refreshFarmMode();
        refreshDashboard();
        // Runs after rendering so that a saved pending approval is restored with this snapshot's
        // attempt epoch.
        resumePendingAuthIfNeeded();
        // Startup block, once per resume or owner: launch automation, session restore and
        // auth-return acknowledgement.
        if (!homeStarted) {
            homeStarted = true;
            // Computed before runLaunchAutomationIfNeeded sets launchAutomationTriggered, so a run
            // that auto-starts does not also send restore. Example: autoStart on and signed in on
            // first resume gives start true and only automate is sent; on a later resume start is
            // false and restore is sent if the service is desired.
            boolean start = !launchAutomationTriggered && snapshot.settings.autoStart()
                    && snapshot.signedIn;
            runLaunchAutomationIfNeeded();
            if (!start) resumeDesiredSessionIfNeeded();
            // Only with a saved session is the return from the Steam app acknowledged, after the
            // screen has stayed visible for a while.
            if (hasSavedSteamSession() && authReturnNotifier != null) {
                acknowledgeAuthReturnWhenStable();
            }
        }
    }

    private void homeSnapshotFailed(Exception ignored) {
        homeLoading = false;
        // Retry text is shown only when nothing has been rendered yet; otherwise the last snapshot
        // stays on screen. With homeModel null, the next uiRefresh tick requests again.
        if (homeResumed && homeModel == null) {
            serviceStatus.setText(strings.get("automation_retry",
                    R.string.automation_retry));
        }
    }

    /**
     * Fields are cleared before close is called, so code that checks them while closing already
     * sees null.
     */
    private void cancelAuthTransport() {
        AuthOperations.Operation<?> operation = authOperation;
        authOperation = null;
        if (operation != null) operation.close();
        AuthRequest transport = authTransport;
        authTransport = null;
        if (transport != null) transport.close();
    }

    /**
     * Field is cleared before close, so ScanObserver callbacks that still arrive fail the
     * scanOperation comparison.
     */
    private void cancelScanTransport() {
        DiscoveryCoordinator.Operation operation = scanOperation;
        scanOperation = null;
        if (operation != null) operation.close();
    }

    /**
     * Future callbacks run on arbitrary threads; this hops to the main thread, holds the screen
     * only weakly so pending futures do not keep it alive, and skips destroyed screens.
     */
    private static void postAuthUi(WeakReference<MainActivity> target,
            Consumer<MainActivity> action) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MainActivity screen = target.get();
            if (screen != null && !screen.destroyed) action.accept(screen);
        });
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // When recoveryBootPending() reports true no layout is set and every field stays null;
        // onResume checks the same call and returns early too.
        if (recoveryBootPending()) return;
        setContentView(R.layout.activity_main);
        // Initialised before any Observability.feature call below and before the sharing switch
        // reads its stored value.
        Observability.initialize(this);
        strings = new DynamicStrings(this);
        // Worker bound to this activity; results come back through method references that take the
        // MainActivity as their first argument.
        homeWork = new CardsUiWork<>(this);
        serviceState = new SessionStateStore(this);
        farmQueue = new FarmQueueStore(this);
        farmCatalog = new FarmCatalogStore(this);
        farmControl = new FarmControlStore(this);
        farmStatus = new FarmStatusStore(this);
        farmSettings = new FarmSettingsStore(this);
        cardSnapshots = new CardSetSnapshotStore(this);
        cardDetails = new CardDetailsRepository(this);
        discoveryState = new DiscoveryStateStore(this);
        runtimeControl = new RuntimeControl(this);
        authReturnNotifier = new AuthReturnNotifier(this);
        TextView status = findViewById(R.id.status);
        authStatus = findViewById(R.id.authStatus);
        serviceStatus = findViewById(R.id.serviceStatus);
        farmQueueStatus = findViewById(R.id.farmQueueStatus);
        farmRuntimeStatus = findViewById(R.id.farmRuntimeStatus);
        farmModeStatus = findViewById(R.id.farmModeStatus);
        cardDropScanStatus = findViewById(R.id.cardDropScanStatus);
        automationStatus = findViewById(R.id.automationStatus);
        automationHint = findViewById(R.id.automationHint);
        automationNextAction = findViewById(R.id.automationNextAction);
        automationLastEvent = findViewById(R.id.automationLastEvent);
        currentGameTitle = findViewById(R.id.currentGameTitle);
        currentGameDetails = findViewById(R.id.currentGameDetails);
        currentGamePoster = findViewById(R.id.currentGamePoster);
        badgeNormalCompact = findViewById(R.id.badgeNormalCompact);
        badgeFoilCompact = findViewById(R.id.badgeFoilCompact);
        openBadgeDetailsButton = findViewById(R.id.openBadgeDetails);
        overallDetails = findViewById(R.id.overallDetails);
        homeQueueSummary = findViewById(R.id.homeQueueSummary);
        homeHistorySummary = findViewById(R.id.homeHistorySummary);
        homeUpdateSummary = findViewById(R.id.homeUpdateSummary);
        // Title and subtitle show only when the screen is at least 600 dp wide and 480 dp tall; a
        // phone at 411 by 891 dp in portrait hides them.
        boolean hero = getResources().getConfiguration().screenWidthDp >= 600
                && getResources().getConfiguration().screenHeightDp >= 480;
        findViewById(R.id.title).setVisibility(hero ? View.VISIBLE : View.GONE);
        findViewById(R.id.subtitle).setVisibility(hero ? View.VISIBLE : View.GONE);
        automationProgress = findViewById(R.id.automationProgress);
        gameProgressBar = findViewById(R.id.gameProgressBar);
        overallProgressBar = findViewById(R.id.overallProgressBar);
        authPanel = findViewById(R.id.authPanel);
        authCompactCard = findViewById(R.id.authCompactCard);
        authCompactLabel = findViewById(R.id.authCompactLabel);
        progressCard = findViewById(R.id.progressCard);
        advancedPanel = findViewById(R.id.advancedPanel);
        stepSession = findViewById(R.id.stepSession);
        stepDiscovery = findViewById(R.id.stepDiscovery);
        stepFarming = findViewById(R.id.stepFarming);
        farmPrimaryAction = findViewById(R.id.farmPrimaryAction);
        stopFarmingButton = findViewById(R.id.stopFarming);
        skipCurrentGameButton = findViewById(R.id.skipCurrentGame);
        toggleAdvanced = findViewById(R.id.toggleAdvanced);
        startFarmingButton = findViewById(R.id.startFarming);
        pauseFarmingButton = findViewById(R.id.pauseFarming);
        farmAppId = findViewById(R.id.farmAppId);
        farmConcurrency = findViewById(R.id.farmConcurrency);
        steamAccountName = findViewById(R.id.steamAccountName);
        steamPassword = findViewById(R.id.steamPassword);
        steamGuardCode = findViewById(R.id.steamGuardCode);
        startLogin = findViewById(R.id.startSteamLogin);
        cancelLogin = findViewById(R.id.cancelSteamLogin);
        openConfirmation = findViewById(R.id.openSteamConfirmation);
        submitGuardCode = findViewById(R.id.submitSteamGuardCode);
        scanCardDrops = findViewById(R.id.scanCardDrops);
        cancelCardDropScan = findViewById(R.id.cancelCardDropScan);
        dropStatsSharing = findViewById(R.id.dropStatsSharing);
        // The stored value is applied before the listener is attached, so setting the initial
        // state does not write the preference back.
        dropStatsSharing.setChecked(Observability.dropStatsSharing(this));
        dropStatsSharing.setOnCheckedChangeListener((b, on) ->
                Observability.setDropStatsSharing(this, on));
        status.setText(strings.get("status_ready", R.string.status_ready));
        ((TextView) findViewById(R.id.versions)).setText(BuildInfo.versionSummary());
        ((TextView) findViewById(R.id.routes)).setText(RoutePolicy.displayChain());

        // The status view is not a field, so it is handed to the probe directly.
        findViewById(R.id.checkSteam).setOnClickListener(v -> checkSteamConnection(status));
        startLogin.setOnClickListener(v -> startCredentialLogin());
        cancelLogin.setOnClickListener(v -> cancelPendingLogin());
        openConfirmation.setOnClickListener(v -> openPendingConfirmation());
        submitGuardCode.setOnClickListener(v -> submitPendingGuardCode());
        findViewById(R.id.forgetSteamSession).setOnClickListener(v -> forgetSession());
        findViewById(R.id.startSessionService).setOnClickListener(v ->
                requestStartSessionService());
        findViewById(R.id.stopSessionService).setOnClickListener(v -> stopSessionService());
        scanCardDrops.setOnClickListener(v -> scanCardDrops());
        cancelCardDropScan.setOnClickListener(v -> cancelCardDropScan());
        startFarmingButton.setOnClickListener(v -> startFarming());
        pauseFarmingButton.setOnClickListener(v -> pauseFarming());
        stopFarmingButton.setOnClickListener(v -> stopFarming());
        skipCurrentGameButton.setOnClickListener(v -> skipCurrentGame());
        openBadgeDetailsButton.setOnClickListener(v -> openCurrentBadgeDetails());
        farmPrimaryAction.setOnClickListener(v -> togglePrimaryFarmingAction());
        stepSession.setOnClickListener(v -> handleSessionStep());
        stepDiscovery.setOnClickListener(v -> requestDiscoverNow());
        // The farming step button shares the primary action and its stage-based choice.
        stepFarming.setOnClickListener(v -> togglePrimaryFarmingAction());
        toggleAdvanced.setOnClickListener(v -> toggleAdvancedControls());
        findViewById(R.id.addFarmApp).setOnClickListener(v -> addFarmApp());
        findViewById(R.id.clearFarmQueue).setOnClickListener(v -> clearFarmQueue());
        findViewById(R.id.applyFarmConcurrency).setOnClickListener(v ->
                applyFarmConcurrency());
        findViewById(R.id.openDataDiagnostics).setOnClickListener(v ->
                startActivity(new Intent(this, DataDiagnosticsActivity.class)));
        findViewById(R.id.homeOpenQueue).setOnClickListener(v ->
                startActivity(new Intent(this, QueueActivity.class)));
        findViewById(R.id.homeOpenHistory).setOnClickListener(v ->
                startActivity(new Intent(this, HistoryActivity.class)));
        findViewById(R.id.homeOpenUpdate).setOnClickListener(v ->
                startActivity(new Intent(this, UpdateActivity.class)));
        // Left empty so that the first snapshot seeds it from the plan.
        farmConcurrency.setText("");
        // Nothing is scanning yet, so cancel stays disabled until scanCardDrops starts one.
        cancelCardDropScan.setEnabled(false);
        // No snapshot exists yet, so most of these calls return early; showStoredSession shows the
        // login panel, and resumePendingAuthIfNeeded may report a blocked resume.
        showStoredSession();
        resumePendingAuthIfNeeded();
        refreshServiceStatus();
        refreshFarmQueue();
        refreshFarmRuntime();
        refreshFarmMode();
        refreshDashboard();
        // Starts a background runtime refresh whose result re-renders the farm mode text.
        refreshDynamicUpdates();
    }

    @Override protected void onResume() {
        super.onResume();
        if (recoveryBootPending()) return;
        // Marks the app as visible for the auth-return acknowledger, which stops counting while
        // this is false.
        AuthAppVisibility.setResumed(true);
        homeResumed = true;
        // Lets the startup block in acceptHomeSnapshot run again for this resume.
        homeStarted = false;
        if (homeEpoch != SessionBoundary.epoch()) {
            clearHomeOwner();
            homeEpoch = SessionBoundary.epoch();
        }
        // strings is null only when onCreate stopped before building the views, so nothing is
        // rendered then.
        if (strings != null) {
            // The preference may have changed on another screen; the switch is corrected only when
            // it differs, which avoids a redundant listener write.
            if (dropStatsSharing != null
                    && dropStatsSharing.isChecked() != Observability.dropStatsSharing(this)) {
                dropStatsSharing.setChecked(Observability.dropStatsSharing(this));
            }
            showStoredSession();
            refreshServiceStatus();
            refreshFarmQueue();
            refreshFarmRuntime();
            refreshFarmMode();
        }
        // Removing the callback before posting guarantees that only one refresh loop runs after
        // repeated resumes.
        requestHomeSnapshot();
        uiHandler.removeCallbacks(uiRefresh);
        uiHandler.postDelayed(uiRefresh, 500L);
        UpdateAutomation.run(this, true, null);
    }

    @Override protected void onPause() {
        // Both bumps invalidate work queued while visible: postHomeCommand drops intents with an
        // old visibility value and the auth-return acknowledger stops.
        homeActionGeneration.incrementAndGet();
        authVisibilityGeneration++;
        homeResumed = false;
        // Clearing the flag and cancelling the worker lets the next onResume submit a request
        // right away.
        homeLoading = false;
        if (homeWork != null) homeWork.cancel();
        if (currentGamePoster != null) CardsImageLoader.release(currentGamePoster);
        AuthAppVisibility.setResumed(false);
        uiHandler.removeCallbacks(uiRefresh);
        super.onPause();
    }


    private long authVisibilityGeneration;

    /**
     * Cancels the auth-return notification only after five consecutive 500 ms checks find the app
     * resumed in the same session epoch, about 2.5 s after the call. Any failed check returns
     * without reposting, so the loop ends and is not restarted here.
     */
    private void acknowledgeAuthReturnWhenStable() {
        // Incrementing the generation also stops an acknowledger started earlier.
        long generation = ++authVisibilityGeneration;
        long epoch = SessionBoundary.epoch();
        java.lang.ref.WeakReference<MainActivity> target =
                new java.lang.ref.WeakReference<>(this);
        uiHandler.postDelayed(new Runnable() {
            // Counts passes of this runnable only; a failed check ends the loop, so the count
            // never has to be reset.
            int consecutive;
            @Override public void run() {
                MainActivity current = target.get();
                if (current == null || current.destroyed
                        || current.authVisibilityGeneration != generation
                        || !SessionBoundary.isEpoch(epoch)
                        || !AuthAppVisibility.resumed()) return;
                consecutive++;
                // The fifth consecutive pass cancels the notification; earlier passes repost after
                // 500 ms.
                if (consecutive >= 5) {
                    current.authReturnNotifier.cancel();
                } else {
                    current.uiHandler.postDelayed(this, 500L);
                }
            }
        }, 500L);
    }

    /**
     * Auto-start, at most once per activity and only for a snapshot from the live session epoch
     * with autoStart enabled.
     */
    private void runLaunchAutomationIfNeeded() {
        if (homeModel == null || !SessionBoundary.isEpoch(homeModel.binding.epoch)) return;
        if (launchAutomationTriggered || !homeModel.settings.autoStart()) return;
        launchAutomationTriggered = true;
        if (!hasSavedSteamSession()) {
            // Auto-start никогда не запрашивает credentials и не взаимодействует
            // с Steam Guard автоматически. Пользователь вводит данные явно.
            if (authPanel != null) authPanel.setVisibility(View.VISIBLE);
            refreshDashboard();
            return;
        }
        requestAutomatedSession();
    }

    /**
     * Starts the automated service flow; without a saved session it only reveals the login panel.
     */
    private void requestAutomatedSession() {
        if (!hasSavedSteamSession()) {
            if (authPanel != null) authPanel.setVisibility(View.VISIBLE);
            steamAccountName.clearFocus();
            refreshDashboard();
            return;
        }
        // The permission prompt does not wait for an answer; the service is started at once either
        // way.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATIONS);
        }
        startAutomatedSessionService();
    }

    private void startAutomatedSessionService() {
        // The starting text is shown only when the worker accepted the command.
        if (submitHomeAction("automate", 0)) {
            serviceStatus.setText(strings.get("service_starting",
                    R.string.service_starting));
        }
    }

    /**
     * Without a saved session, discovery falls back to the session step, which opens the login
     * panel.
     */
    private void requestDiscoverNow() {
        if (!hasSavedSteamSession()) {
            handleSessionStep();
            return;
        }
        submitHomeAction("discover", 0);
    }

    /**
     * With a saved session this retries the connection; otherwise it opens the login panel and
     * focuses the account field.
     */
    private void handleSessionStep() {
        if (hasSavedSteamSession()) {
            retrySessionNow();
        } else if (authPanel != null) {
            authPanel.setVisibility(View.VISIBLE);
            steamAccountName.requestFocus();
        }
    }

    /**
     * handleSessionStep calls back here only when a session is saved, and this method calls it
     * only when none is, so the two never loop.
     */
    private void retrySessionNow() {
        if (!hasSavedSteamSession()) {
            handleSessionStep();
            return;
        }
        submitHomeAction("retry", 0);
    }

    private void retryAutoFlowNow() {
        // Chooses the retry that fits the stage. DISCOVERING and FARMING_REFRESHING do nothing
        // because work is already running; FARMING only asks for a plan refresh.
        switch (dashboardStage) {
            case NEED_AUTH -> handleSessionStep();
            case WAITING, ATTENTION -> {
                // Если loot-поиск уже идёт в фоне, кнопка не должна заменить его
                // Steam-retry.
                if (homeModel != null && homeModel.discovery.active()
                        && "connected".equals(homeModel.service.state())) {
                    requestDiscoverNow();
                } else {
                    retrySessionNow();
                }
            }
            case IDLE -> requestDiscoverNow();
            case FARMING -> notifyFarmPlanChanged();
            case PAUSED, STOPPED -> startFarming();
            case CONNECTING, RECONNECTING -> retrySessionNow();
            case DISCOVERING, FARMING_REFRESHING -> {
            }
        }
    }

    private void togglePrimaryFarmingAction() {
        // Primary action by stage. DISCOVERING counts as active farming and pauses; WAITING,
        // ATTENTION, CONNECTING and RECONNECTING go through the retry logic.
        switch (dashboardStage) {
            case NEED_AUTH -> handleSessionStep();
            case IDLE -> requestDiscoverNow();
            case DISCOVERING, FARMING, FARMING_REFRESHING -> pauseFarming();
            case PAUSED, STOPPED -> startFarming();
            case WAITING, ATTENTION -> retryAutoFlowNow();
            case CONNECTING, RECONNECTING -> retryAutoFlowNow();
        }
    }

    /**
     * The button label and the panel visibility are switched together, so the label always names
     * the next action.
     */
    private void toggleAdvancedControls() {
        advancedVisible = !advancedVisible;
        advancedPanel.setVisibility(advancedVisible ? View.VISIBLE : View.GONE);
        toggleAdvanced.setText(strings.get(advancedVisible ? "advanced_hide" : "advanced_show",
                advancedVisible ? R.string.advanced_hide : R.string.advanced_show));
    }

    /**
     * Anonymous Steam connection probe on its own thread. Any exception shows the failure text;
     * success shows endpoint, cell id and heartbeat seconds; both texts are posted to the UI
     * thread.
     */
    private void checkSteamConnection(TextView status) {
        Observability.feature(this, "steam_connection_check");
        status.setText(strings.get("checking_steam", R.string.checking_steam));
        new Thread(() -> {
            try {
                SteamProbeResult result = new SteamAnonymousProbe().run();
                String text = strings.format("steam_cm_ok", R.string.steam_cm_ok,
                        result.server.endpoint, result.cellId, result.heartbeatSeconds);
                runOnUiThread(() -> status.setText(text));
            } catch (Exception failure) {
                String text = strings.get("steam_cm_fail", R.string.steam_cm_fail);
                runOnUiThread(() -> status.setText(text));
            }
        }, "steam-cm-check").start();
    }

    private void showStoredSession() {
        try {
            // Tokens are read only from a snapshot of the live session epoch, so a session that
            // has just been replaced reads as signed out.
            AuthTokens stored = homeModel != null && SessionBoundary.isEpoch(
                    homeModel.binding.epoch) ? homeModel.binding.login.tokens : null;
            // With no usable tokens, the login panel shows; the status text is left alone while an
            // attempt is active so its progress message stays.
            if (stored == null || !stored.isUsable()) {
                if (authPanel != null) authPanel.setVisibility(View.VISIBLE);
                if (!authActive) authStatus.setText(strings.get("auth_signed_out",
                        R.string.auth_signed_out));
                return;
            }

            // A usable session ends any local attempt view; unlike resetPendingAuth, nothing
            // remote is cancelled here.
            authActive = false;
            cancelLogin.setVisibility(View.GONE);
            pendingSession = null;
            pendingGuardType = AuthGuardType.UNKNOWN;
            // Login stays disabled while a cleanup or a logout is still running.
            startLogin.setEnabled(!authCleanupInFlight && !logoutInFlight);
            openConfirmation.setEnabled(false);
            hideGuardInput();

            // An empty account name falls back to the SteamID as the label.
            String accountLabel = stored.accountName.isEmpty()
                    ? stored.steamId
                    : stored.accountName;
            if (authPanel != null) authPanel.setVisibility(View.GONE);
            authStatus.setText(strings.format("auth_saved", R.string.auth_saved, accountLabel));
        } catch (Exception exception) {
            if (authPanel != null) authPanel.setVisibility(View.VISIBLE);
            authStatus.setText(strings.get("auth_signed_out", R.string.auth_signed_out));
        }
    }

    /**
     * Restores a login approval saved by PendingAuthStore, for example after the activity was
     * recreated, and restarts the approval service for it.
     */
    private void resumePendingAuthIfNeeded() {
        // Nothing to resume while an attempt, cleanup or logout runs, or once a session is saved.
        if (authActive || authOperation != null || authCleanupInFlight || logoutInFlight
                || hasSavedSteamSession()) return;
        // A blocked resume keeps Cancel visible and login enabled, so the user can retry the
        // cancel or start over.
        if (AuthAttemptBoundary.resumeBlocked()) {
            cancelLogin.setVisibility(View.VISIBLE);
            startLogin.setEnabled(true);
            authStatus.setText(strings.get("auth_cancel_failed",
                    R.string.auth_cancel_failed));
            return;
        }
        HomeUiSnapshot current = homeModel;
        // The saved approval is used only when the snapshot matches the live session epoch, the
        // current attempt and the pending generation.
        if (current == null || !SessionBoundary.isEpoch(current.binding.epoch)
                || !AuthAttemptBoundary.isCurrent(current.pendingAttemptEpoch)
                || !AuthAttemptBoundary.isPendingGeneration(current.pendingGeneration)) return;
        PendingAuthStore.SavedPendingAuth saved = current.pending;
        // With no saved approval, refreshPendingAuthState decides whether an active attempt has
        // ended.
        if (saved == null) {
            refreshPendingAuthState();
            return;
        }
        // An expired approval is not resumed; a fresh snapshot is requested instead.
        if (saved.deadlineMs <= System.currentTimeMillis()) {
            requestHomeSnapshot();
            return;
        }
        // Taking the snapshot's attempt epoch makes later callbacks and cleanup for this attempt
        // pass the isCurrent checks.
        authUiAttemptEpoch = current.pendingAttemptEpoch;
        pendingDeadlineMs = saved.deadlineMs;
        pendingSession = saved.session;
        authActive = true;
        cancelLogin.setVisibility(View.VISIBLE);
        startLogin.setEnabled(false);
        // foreground is false, so a resumed attempt does not open the Steam app again on its own.
        configureCredentialConfirmation(saved.session, false);
        startAuthApprovalService();
    }

    private void startCredentialLogin() {
        Observability.feature(this, "steam_login_start");
        if (authActive) return;
        startCredentialLoginInternal();
    }

    private void startCredentialLoginInternal() {
        // A new attempt needs no attempt, cleanup or logout in progress.
        if (authActive || authCleanupInFlight || logoutInFlight) return;
        String account = steamAccountName.getText().toString().trim();
        // The password is copied into a char array and the field cleared at once, so it never
        // becomes a String here.
        char[] password = readSecret(steamPassword);
        steamPassword.getText().clear();
        // When either input is empty, the password array is zeroed before returning.
        if (account.isEmpty() || password.length == 0) {
            Arrays.fill(password, '\0');
            authStatus.setText(strings.get("auth_credentials_required",
                    R.string.auth_credentials_required));
            return;
        }

        // Beginning a new attempt epoch makes callbacks from any earlier attempt fail their
        // isCurrent check.
        authUiAttemptEpoch = AuthAttemptBoundary.begin();
        long attemptEpoch = authUiAttemptEpoch;
        // Captured id for this attempt; resetPendingAuth increments the field, which turns this
        // callback into a no-op.
        long requestId = ++authRequestId;
        authActive = true;
        pendingSession = null;
        pendingDeadlineMs = 0L;
        cancelLogin.setVisibility(View.VISIBLE);
        startLogin.setEnabled(false);
        openConfirmation.setEnabled(false);
        hideGuardInput();
        authStatus.setText(strings.get("auth_requesting_credentials",
                R.string.auth_requesting_credentials));
        // Passes both the session epoch and the attempt epoch, so the work is tied to this login
        // owner and this attempt.
        AuthOperations.Operation<PendingAuthStore.SavedPendingAuth> operation =
                AuthOperations.credentials(getApplicationContext(), account,
                        password, SessionBoundary.epoch(), attemptEpoch);
        authOperation = operation;
        java.lang.ref.WeakReference<MainActivity> target = new java.lang.ref.WeakReference<>(this);
        operation.result.whenComplete((pending, failure) -> postAuthUi(target, screen -> {
            // The result applies only if no reset or newer attempt happened in between and the
            // attempt is still active.
            if (requestId != screen.authRequestId || !screen.authActive
                    || !AuthAttemptBoundary.isCurrent(attemptEpoch)) return;
            // Clears the field only if it still holds this operation, so a newer operation stays
            // tracked.
            if (screen.authOperation == operation) screen.authOperation = null;
            // A failure or a missing pending record ends the attempt through finishAuthFailure,
            // which also cancels it remotely.
            if (failure != null || pending == null) {
                screen.finishAuthFailure();
                return;
            }
            screen.pendingSession = pending.session;
            screen.pendingDeadlineMs = pending.deadlineMs;
            // The approval service starts first. If it fails to start, finishAuthFailure clears
            // authActive, which the next line checks before configuring the confirmation UI.
            screen.startAuthApprovalService();
            if (screen.authActive) screen.configureCredentialConfirmation(pending.session,
                    true);
        }));
    }

    private void configureCredentialConfirmation(AuthSession session,
            boolean foreground) {
        // Device approval and typed codes are independent: the code field appears whenever a code
        // type exists, even if device approval is also offered.
        boolean approval = session.supports(AuthGuardType.DEVICE_CONFIRMATION);
        AuthGuardType guard = preferredCodeType(session);
        pendingGuardType = guard;
        openConfirmation.setEnabled(approval);
        if (guard != AuthGuardType.UNKNOWN) {
            steamGuardCode.setVisibility(View.VISIBLE);
            submitGuardCode.setVisibility(View.VISIBLE);
        } else {
            hideGuardInput();
        }
        // Status text precedence: device approval, then typed code, then email confirmation, then
        // a generic wait. Example: a session offering device confirmation and a device code
        // enables Open confirmation, shows the code field, says waiting for device approval and,
        // in the foreground, opens the Steam app.
        if (approval) {
            authStatus.setText(strings.get("auth_waiting_device_approval",
                    R.string.auth_waiting_device_approval));
            if (foreground) openPendingConfirmation();
        } else if (guard != AuthGuardType.UNKNOWN) {
            authStatus.setText(guard == AuthGuardType.EMAIL_CODE
                    ? strings.get("auth_waiting_email_code", R.string.auth_waiting_email_code)
                    : strings.get("auth_waiting_guard_code", R.string.auth_waiting_guard_code));
        } else if (session.supports(AuthGuardType.EMAIL_CONFIRMATION)) {
            authStatus.setText(strings.get("auth_waiting_email_confirmation",
                    R.string.auth_waiting_email_confirmation));
        } else {
            authStatus.setText(strings.get("auth_waiting", R.string.auth_waiting));
        }
    }

    private void openPendingConfirmation() {
        AuthSession session = pendingSession;
        // Only sessions that support device confirmation can open the Steam app.
        if (session == null || !session.supports(AuthGuardType.DEVICE_CONFIRMATION)) return;
        // If the app cannot be opened, the user is asked to approve on another device.
        if (!openSteamMobileApp()) {
            authStatus.setText(strings.get("auth_approve_on_other_device",
                    R.string.auth_approve_on_other_device));
        }
    }

    private boolean openSteamMobileApp() {
        try {
            // The notifier is put into its waiting state before the launch, so the later return
            // can be acknowledged; any RuntimeException counts as not opened.
            authReturnNotifier.waiting();
            return SteamMobileLauncher.openApp(this);
        } catch (RuntimeException ignored) { return false; }
    }

    private void startAuthApprovalService() {
        Intent service = new Intent(this, AuthApprovalService.class)
                .setAction(AuthApprovalService.ACTION_START);
        // If the foreground service cannot start, the whole attempt is treated as failed and
        // reset.
        try { startForegroundService(service); }
        catch (RuntimeException ignored) { finishAuthFailure(); }
    }

    private void stopAuthApprovalService() {
        // Stop failures are ignored because the service may already be gone.
        try { stopService(new Intent(this, AuthApprovalService.class)); }
        catch (RuntimeException ignored) { }
    }

    private void submitPendingGuardCode() {
        AuthSession session = pendingSession;
        // The code is read and the field cleared before validation, so a rejected code does not
        // stay on screen.
        String code = steamGuardCode.getText().toString().trim();
        steamGuardCode.getText().clear();
        // A code is accepted only for a pending session that takes a typed code, and only if it is
        // not blank.
        if (session == null || preferredCodeType(session) == AuthGuardType.UNKNOWN
                || code.isEmpty()) {
            authStatus.setText(strings.get("auth_guard_code_required",
                    R.string.auth_guard_code_required));
            return;
        }
        // Silently ignored while cleanup or logout runs or once this screen's attempt is no longer
        // current.
        if (authCleanupInFlight || logoutInFlight
                || !AuthAttemptBoundary.isCurrent(authUiAttemptEpoch)) return;
        // Disabled until the result comes back, so one code is in flight at a time.
        submitGuardCode.setEnabled(false);
        // The ids are captured without bumping, because a guard code continues the current attempt
        // instead of starting a new one.
        long requestId = authRequestId;
        long attemptEpoch = authUiAttemptEpoch;
        AuthOperations.Operation<AuthSession> operation = AuthOperations.guard(
                getApplicationContext(), session.requestId, pendingDeadlineMs, code,
                attemptEpoch);
        authOperation = operation;
        java.lang.ref.WeakReference<MainActivity> target = new java.lang.ref.WeakReference<>(this);
        // The callback applies only if the attempt is still active, unchanged and current.
        operation.result.whenComplete((updated, failure) -> postAuthUi(target, screen -> {
            if (!screen.authActive || requestId != screen.authRequestId
                    || !AuthAttemptBoundary.isCurrent(attemptEpoch)) return;
            if (screen.authOperation == operation) screen.authOperation = null;
            // A returned session replaces the pending one, so its supported guard types drive
            // later submissions.
            if (updated != null) screen.pendingSession = updated;
            screen.submitGuardCode.setEnabled(true);
            // A failed code only updates the message; the attempt stays open so another code can
            // be entered.
            screen.authStatus.setText(failure == null
                    ? screen.strings.get("auth_guard_code_submitted",
                            R.string.auth_guard_code_submitted)
                    : screen.strings.get("auth_guard_code_failed",
                            R.string.auth_guard_code_failed));
        }));
    }

    /**
     * Depends only on the snapshot, so it is false before the first snapshot and while the
     * snapshot belongs to an older session epoch.
     */
    private boolean hasSavedSteamSession() {
        return homeModel != null && SessionBoundary.isEpoch(homeModel.binding.epoch)
                && homeModel.signedIn;
    }

    /**
     * A device code is preferred over an email code; UNKNOWN means the session accepts no typed
     * code.
     */
    private static AuthGuardType preferredCodeType(AuthSession session) {
        if (session.supports(AuthGuardType.DEVICE_CODE)) return AuthGuardType.DEVICE_CODE;
        if (session.supports(AuthGuardType.EMAIL_CODE)) return AuthGuardType.EMAIL_CODE;
        return AuthGuardType.UNKNOWN;
    }

    /**
     * Copies character by character into a new array; null text gives an empty array.
     */
    private static char[] readSecret(EditText field) {
        CharSequence value = field.getText();
        char[] result = new char[value == null ? 0 : value.length()];
        for (int index = 0; index < result.length; index++) result[index] = value.charAt(index);
        return result;
    }

    /**
     * The submit button is re-enabled while hidden, so it starts enabled the next time the code
     * field appears.
     */
    private void hideGuardInput() {
        if (steamGuardCode != null) {
            steamGuardCode.getText().clear();
            steamGuardCode.setVisibility(View.GONE);
        }
        if (submitGuardCode != null) {
            submitGuardCode.setEnabled(true);
            submitGuardCode.setVisibility(View.GONE);
        }
    }

    private void resetPendingAuth() {
        resetPendingAuth(true);
    }

    /**
     * Ends the local attempt. With cancelRemote true it also starts a remote cancel and cleanup of
     * the stored pending login, tracked by authCleanupInFlight and pendingCleanup.
     */
    private void resetPendingAuth(boolean cancelRemote) {
        // Without a pendingSession on screen, the request id falls back to the pending record in
        // the live snapshot, so a resumed but unrendered attempt can still be cancelled.
        String requestId = pendingSession == null ? "" : pendingSession.requestId;
        long deadlineMs = pendingDeadlineMs;
        HomeUiSnapshot saved = homeModel;
        if (requestId.isEmpty() && saved != null && saved.pending != null
                && SessionBoundary.isEpoch(saved.binding.epoch)
                && AuthAttemptBoundary.isCurrent(saved.pendingAttemptEpoch)
                && AuthAttemptBoundary.isPendingGeneration(
                        saved.pendingGeneration)) {
            requestId = saved.pending.session.requestId;
            deadlineMs = saved.pending.deadlineMs;
        }
        // cancelPending yields the epoch that owns the cleanup; a local-only reset keeps the
        // current attempt epoch.
        long cancelEpoch = cancelRemote ? AuthAttemptBoundary.cancelPending()
                : authUiAttemptEpoch;
        // Captured before cancelAuthTransport clears the field, so clearPending still receives the
        // in-flight operation.
        AuthOperations.Operation<?> operation = authOperation;
        // Bumping the request id makes every callback of the credential or guard operation return
        // without effect.
        authRequestId++;
        cancelAuthTransport();
        authActive = false;
        pendingCancelFeedback = false;
        if (cancelRemote) {
            authUiAttemptEpoch = cancelEpoch;
            stopAuthApprovalService();
            authReturnNotifier.cancel();
            // Login stays disabled from here until the cleanup callback runs.
            authCleanupInFlight = true;
            pendingCleanup = AuthOperations.clearPending(getApplicationContext(),
                    requestId, deadlineMs, cancelEpoch, operation);
            java.lang.ref.WeakReference<MainActivity> target =
                    new java.lang.ref.WeakReference<>(this);
            pendingCleanup.whenComplete((cleared, failure) -> postAuthUi(target, screen -> {
                // Ignored once a newer attempt has begun, so an old cleanup cannot re-enable
                // controls for it.
                if (!AuthAttemptBoundary.isCurrent(cancelEpoch)) return;
                screen.authCleanupInFlight = false;
                // Only a completed future holding TRUE counts as resolved; a failure or false
                // keeps Cancel visible so the user can try again.
                boolean resolved = failure == null && Boolean.TRUE.equals(cleared);
                screen.startLogin.setEnabled(!screen.logoutInFlight);
                if (!resolved) {
                    screen.cancelLogin.setVisibility(View.VISIBLE);
                    screen.authStatus.setText(screen.strings.get("auth_cancel_failed",
                            R.string.auth_cancel_failed));
                } else if (screen.pendingCancelFeedback) {
                    screen.authStatus.setText(screen.strings.get("auth_cancelled",
                            R.string.auth_cancelled));
                }
                // Re-running the startup block with a fresh snapshot lets resume and restore logic
                // see the cleaned state.
                screen.homeStarted = false;
                screen.requestHomeSnapshot();
            }));
        }
        Thread thread = authThread;
        authThread = null;
        if (thread != null) thread.interrupt();
        pendingSession = null;
        pendingDeadlineMs = 0L;
        pendingGuardType = AuthGuardType.UNKNOWN;
        cancelLogin.setVisibility(View.GONE);
        // After a remote cancel has started, login stays disabled until the cleanup callback
        // enables it.
        startLogin.setEnabled(!authCleanupInFlight && !logoutInFlight);
        openConfirmation.setEnabled(false);
        steamPassword.getText().clear();
        hideGuardInput();
    }

    private void cancelPendingLogin() {
        resetPendingAuth();
        // Set after the reset because resetPendingAuth clears the flag; the cleanup callback reads
        // it later on the main thread.
        pendingCancelFeedback = true;
        authStatus.setText(strings.get("auth_waiting", R.string.auth_waiting));
        refreshDashboard();
    }

    private void refreshPendingAuthState() {
        // Only an active attempt with a pending session, and no cleanup or logout running, is
        // checked.
        if (authCleanupInFlight || logoutInFlight || !authActive || pendingSession == null) {
            return;
        }
        try {
            if (homeModel == null || !SessionBoundary.isEpoch(homeModel.binding.epoch)) return;
            // A snapshot from an older attempt or pending generation cannot end the current
            // attempt.
            if (!AuthAttemptBoundary.isCurrent(homeModel.pendingAttemptEpoch)
                    || !AuthAttemptBoundary.isPendingGeneration(
                            homeModel.pendingGeneration)) return;
            // The pending record disappears either because approval succeeded or because the
            // attempt ended elsewhere.
            boolean pending = homeModel.pending != null;
            if (!pending) {
                // A saved session now means approval succeeded: the local state resets without a
                // remote cancel and the stored account is shown.
                if (hasSavedSteamSession()) {
                    resetPendingAuth(false);
                    showStoredSession();
                } else {
                    // No saved session means the attempt is gone; it is cancelled remotely and
                    // shown as expired.
                    resetPendingAuth();
                    authStatus.setText(strings.get("auth_expired", R.string.auth_expired));
                }
            }
        } catch (Exception ignored) {
            // Any failure while checking ends the attempt like a failed login.
            finishAuthFailure();
        }
    }

    private void requestStartSessionService() {
        Observability.feature(this, "session_service_request");
        // Needs a session in the live epoch and no logout in progress.
        if (!hasSavedSteamSession() || logoutInFlight) {
            serviceStatus.setText(strings.get("service_no_session", R.string.service_no_session));
            return;
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATIONS);
        }
        startSessionService();
    }

    private void startSessionService() {
        if (submitHomeAction("start", 0)) {
            serviceStatus.setText(strings.get("service_starting", R.string.service_starting));
        }
    }

    private void resumeDesiredSessionIfNeeded() {
        // Sends restore only when the stored service state says the session should be running.
        if (hasSavedSteamSession() && homeModel != null && homeModel.service.desired())
            submitHomeAction("restore", 0);
    }

    private void stopSessionService() {
        Observability.feature(this, "session_service_stop");
        submitHomeAction("stop_session", 0);
    }

    private void refreshServiceStatus() {
        HomeUiSnapshot snapshot = homeModel;
        if (snapshot == null || !SessionBoundary.isEpoch(snapshot.binding.epoch)) return;
        HomeUiSnapshot.Service state = snapshot.service;
        // Service states are folded into five texts; any state not listed falls into stopped.
        // Example: restore_pending shows the plain reconnecting text.
        int text = switch (state.state()) {
            case "connected" -> R.string.service_connected;
            case "starting",
                    "connecting",
                    "restoring" ->
                    R.string.service_starting;
            case "reconnecting",
                    "interrupted",
                    "restore_pending" ->
                    R.string.service_reconnecting_plain;
            case "auth_required" -> R.string.service_auth_required;
            default -> R.string.service_stopped;
        };
        // Maps the chosen resource back to its DynamicStrings key, so a downloaded text can
        // replace the bundled one.
        String key = switch (text) {
            case R.string.service_auth_required -> "service_auth_required";
            case R.string.service_connected -> "service_connected";
            case R.string.service_reconnecting_plain -> "service_reconnecting_plain";
            case R.string.service_starting -> "service_starting";
            default -> "service_stopped";
        };
        serviceStatus.setText(strings.get(key, text));
    }

    private boolean isCurrentScan(SteamSessionStore.Snapshot expected) {
        // A scan stays current while the screen lives, no cancel was asked, and the snapshot
        // carries the same session epoch as when the scan started.
        return !destroyed && !cancelScanRequested && homeModel != null
                && SessionBoundary.isEpoch(scanLoginEpoch)
                && homeModel.binding.epoch == scanLoginEpoch;
    }

    private void scanCardDrops() {
        Observability.feature(this, "card_drop_scan");
        // Scans need a signed-in snapshot from the live session epoch.
        HomeUiSnapshot snapshot = homeModel;
        if (snapshot == null || !snapshot.signedIn
                || !SessionBoundary.isEpoch(snapshot.binding.epoch)) return;
        SteamSessionStore.Snapshot expected = snapshot.binding.login;
        // The scan is bound to this epoch; isCurrentScan rejects its callbacks after a login
        // change.
        scanLoginEpoch = snapshot.binding.epoch;
        // Any earlier scan is closed before the cancel flag is cleared, so its late callbacks are
        // not mistaken for the new scan.
        cancelScanTransport();
        cancelScanRequested = false;
        lastScanPage = 0;
        lastScanCount = 0;
        scanCardDrops.setEnabled(false);
        cancelCardDropScan.setEnabled(true);
        // Starts the progress text at page 0 of 100 with no packages or drops.
        cardDropScanStatus.setText(strings.format("scan_card_drops_progress",
                R.string.scan_card_drops_progress, 0, 100, 0, 0));
        // Observer callbacks post to the main thread, so none of them can run before this
        // assignment finishes; a null result means the scan did not start.
        scanOperation = ManualCardDiscovery.start(getApplicationContext(), expected,
                new ScanObserver(this, uiHandler, expected));
        if (scanOperation == null) {
            scanCardDrops.setEnabled(true);
            cancelCardDropScan.setEnabled(false);
            cardDropScanStatus.setText(strings.get("scan_card_drops_failed",
                    R.string.scan_card_drops_failed));
        }
    }

    /**
     * Builds farm targets from the catalog. Null and non-positive ids are skipped, as are apps
     * with exactly 0 drops remaining; any other value, negative included, is kept.
     */
    private List<FarmTarget> seedTargets(List<Integer> appIds) {
        List<FarmTarget> targets = new ArrayList<>();
        for (Integer appId : appIds) {
            if (appId == null || appId <= 0) continue;
            int known = farmCatalog.dropsRemaining(appId);
            if (known == 0) continue;
            targets.add(new FarmTarget(appId, farmCatalog.name(appId), known,
                    farmCatalog.playtimeMinutes(appId), true));
        }
        return targets;
    }

    private static List<Integer> targetAppIds(List<FarmTarget> targets) {
        List<Integer> values = new ArrayList<>();
        if (targets != null) {
            for (FarmTarget target : targets) {
                if (target != null && target.appId > 0) values.add(target.appId);
            }
        }
        // Returns an unmodifiable copy; null entries and non-positive ids are left out, and a null
        // list gives an empty result.
        return List.copyOf(values);
    }

    private static int targetDrops(List<FarmTarget> targets) {
        int total = 0;
        if (targets != null) {
            for (FarmTarget target : targets) {
                // Sums only positive drop counts. Example: 3, -1 and 2 give 5.
                if (target != null && target.dropsRemaining > 0) {
                    total += target.dropsRemaining;
                }
            }
        }
        return total;
    }

    private void cancelCardDropScan() {
        // The flag is set first, so progress posts that are already queued fail isCurrentScan.
        cancelScanRequested = true;
        cancelScanTransport();
        cancelCardDropScan.setEnabled(false);
        scanCardDrops.setEnabled(true);
        cardDropScanStatus.setText(strings.format("scan_card_drops_paused",
                R.string.scan_card_drops_paused, lastScanPage, lastScanCount));
    }

    private void refreshDynamicUpdates() {
        new Thread(() -> {
            try {
                // Runs off the main thread; only success re-renders the farm mode, and failures
                // leave the screen as it was.
                new DynamicUpdateEngine(this).refreshRuntime();
                if (!destroyed) runOnUiThread(this::refreshFarmMode);
            } catch (Exception ignored) { }
        }, "dynamic-update-refresh").start();
    }

    private void startFarming() {
        Observability.feature(this, "farming_start");
        HomeUiSnapshot snapshot = homeModel;
        if (snapshot == null || !SessionBoundary.isEpoch(snapshot.binding.epoch)) {
            requestHomeSnapshot();
            return;
        }
        // When farming is remotely disabled, only the mode text changes and no command is sent.
        if (!snapshot.farmingAllowed) {
            farmModeStatus.setText(strings.get("farm_disabled_remote",
                    R.string.farm_disabled_remote));
            return;
        }
        // With a saved session this starts the automated service; otherwise it opens the login
        // panel.
        if (hasSavedSteamSession()) requestAutomatedSession();
        else handleSessionStep();
    }

    private void pauseFarming() {
        Observability.feature(this, "farming_pause");
        submitHomeAction("pause", 0);
    }

    private void stopFarming() {
        Observability.feature(this, "farming_stop");
        submitHomeAction("stop_farm", 0);
    }

    private void skipCurrentGame() {
        Observability.feature(this, "farming_skip");
        submitHomeAction("skip", 0);
    }

    private void openCurrentBadgeDetails() {
        // Does nothing until refreshDashboard has chosen a current app.
        if (currentBadgeAppId <= 0) return;
        startActivity(new Intent(this, BadgeDetailActivity.class)
                .putExtra(BadgeDetailActivity.EXTRA_APP_ID, currentBadgeAppId));
    }

    private void renderCurrentBadgeCompact(int appId) {
        currentBadgeAppId = appId;
        // The poster, badge texts and details button are shown only for a positive app id;
        // otherwise the poster is cleared.
        boolean visible = appId > 0;
        currentGamePoster.setVisibility(visible ? View.VISIBLE : View.GONE);
        badgeNormalCompact.setVisibility(visible ? View.VISIBLE : View.GONE);
        badgeFoilCompact.setVisibility(visible ? View.VISIBLE : View.GONE);
        openBadgeDetailsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        openBadgeDetailsButton.setEnabled(visible);
        if (!visible) {
            loadedHomeMediaAppId = -1;
            currentGamePoster.setImageDrawable(null);
            return;
        }
        HomeUiSnapshot snapshot = homeModel;
        // Badge texts and the poster need a snapshot of the live epoch; visibility has already
        // been set above.
        if (snapshot == null || !SessionBoundary.isEpoch(snapshot.binding.epoch)) return;
        badgeNormalCompact.setText(getString(R.string.badge_normal_compact,
                compactReadiness(snapshot.normal)));
        badgeFoilCompact.setText(getString(R.string.badge_foil_compact,
                compactReadiness(snapshot.foil)));
        // The poster loads at 240 by 360 from the snapshot's reference, with its fallback image.
        CardsImageLoader.load(this, currentGamePoster, snapshot.posterRef,
                snapshot.posterFallback, 240, 360);
    }

    private String compactReadiness(BadgeReadiness readiness) {
        // Unknown readiness comes first. More than one craftable set shows the count; exactly one
        // falls through to ready(); anything else shows owned, set size and missing counts.
        if (readiness == null || !readiness.known) {
            return getString(R.string.badge_unknown);
        }
        if (readiness.craftableSets > 1) {
            return getString(R.string.badge_ready_count, readiness.craftableSets);
        }
        if (readiness.ready()) return getString(R.string.badge_ready);
        return getString(R.string.badge_missing, readiness.ownedUnique,
                readiness.setSize, readiness.missingUnique);
    }

    private void refreshFarmMode() {
        HomeUiSnapshot snapshot = homeModel;
        if (snapshot == null || !SessionBoundary.isEpoch(snapshot.binding.epoch)) return;
        HomeUiSnapshot.Queue queue = snapshot.queue;
        HomeUiSnapshot.Catalog catalog = snapshot.catalog;
        HomeUiSnapshot.Control control = snapshot.control;
        HomeUiSnapshot.Status farm = snapshot.status;
        HomeUiSnapshot.Settings settings = snapshot.settings;
        HomeUiSnapshot.Discovery discovery = snapshot.discovery;
        FarmMode mode = control.mode();
        if (mode == FarmMode.RUNNING) {
            // Running with no active app names counts as booting. Booting then splits by order:
            // scan running, search retrying, a finished search that found nothing with an empty
            // queue, or plain waiting.
            boolean booting = farm.activeApps() == null || farm.activeApps().isBlank();
            if (discovery.running() && booting) {
                farmModeStatus.setText(strings.get("farm_mode_scanning",
                        R.string.farm_mode_scanning));
            } else if (discovery.active() && booting) {
                farmModeStatus.setText(strings.get("farm_mode_search_retrying",
                        R.string.farm_mode_search_retrying));
            } else if (booting && queue.orderedAppIds(catalog, settings).isEmpty()
                    && farm.lastDiscoveryAt() > 0L && farm.lastDiscoveredCount() == 0) {
                farmModeStatus.setText(strings.get("farm_mode_no_cards",
                        R.string.farm_mode_no_cards));
            } else if (booting) {
                farmModeStatus.setText(strings.get("farm_mode_waiting",
                        R.string.farm_mode_waiting));
            } else {
                farmModeStatus.setText(strings.get("farm_mode_running",
                        R.string.farm_mode_running));
            }
        } else if (mode == FarmMode.PAUSED) {
            farmModeStatus.setText(strings.get("farm_mode_paused",
                    R.string.farm_mode_paused));
        } else {
            farmModeStatus.setText(strings.get("farm_mode_stopped",
                    R.string.farm_mode_stopped));
        }
    }

    private void refreshDashboard() {
        HomeUiSnapshot snapshot = homeModel;
        if (snapshot == null || !SessionBoundary.isEpoch(snapshot.binding.epoch)) return;
        HomeUiSnapshot.Service state = snapshot.service;
        HomeUiSnapshot.Queue queue = snapshot.queue;
        HomeUiSnapshot.Catalog catalog = snapshot.catalog;
        HomeUiSnapshot.Control control = snapshot.control;
        HomeUiSnapshot.Status farm = snapshot.status;
        HomeUiSnapshot.Settings settings = snapshot.settings;
        HomeUiSnapshot.Discovery discovery = snapshot.discovery;
        // Guards against a layout without the automation views.
        if (automationStatus == null) return;
        long now = System.currentTimeMillis();
        boolean signed = hasSavedSteamSession();
        boolean connected = "connected".equals(state.state());
        boolean discoveryRunning = discovery.running();
        boolean discoveryActive = discovery.active();
        // Page shown: nextPage minus one during discovery, 100 after a finished discovery,
        // otherwise 0. Example: nextPage 7 gives 6.
        int loadedPage = discoveryActive ? Math.max(0, discovery.nextPage() - 1)
                : farm.lastDiscoveryAt() > 0L ? 100 : 0;
        // Clamped to 0 through 100 on a fixed 100-page scale, so page 6 is 6 percent and 150 is
        // 100.
        int loadPercent = Math.min(100, Math.max(0, loadedPage * 100
                / 100));
        FarmMode mode = control.mode();
        List<Integer> farmQueue = queue.orderedAppIds(catalog, settings);
        int[] activeIds = queue.activeAppIds(catalog, settings);
        // Farming counts as active only when running, with at least one active queue id and a
        // non-blank list of active apps.
        boolean farmRuntimeActive = mode == FarmMode.RUNNING
                && activeIds.length > 0 && farm.activeApps() != null
                && !farm.activeApps().isBlank();
        // Once connected, discovery errors are the relevant ones; before that, the service error
        // is shown.
        String lastError = connected ? discovery.lastError() : state.lastError();
        // Every stage-dependent label, button and next action below derives from this one
        // resolution.
        dashboardStage = AutoFlowState.resolve(signed, state.desired(),
                state.state(), discoveryRunning, mode, farmRuntimeActive,
                farmQueue.isEmpty(), farm.lastDiscoveryAt(), lastError);

        // A missing session or a NEED_AUTH stage overrides the connection state for the session
        // step.
        if (!signed || dashboardStage == AutoFlowState.Stage.NEED_AUTH) {
            stepSession.setText(strings.get("step_session_needed", R.string.step_session_needed));
        } else if (connected) {
            stepSession.setText(strings.get("step_session_done", R.string.step_session_done));
        } else {
            stepSession.setText(strings.get("step_session_working", R.string.step_session_working));
        }

        // Running discovery shows its percent, active but idle discovery shows retry, and a past
        // discovery shows done.
        if (discoveryRunning) {
            stepDiscovery.setText(strings.format("step_discovery_working",
                    R.string.step_discovery_working, loadPercent));
        } else if (discoveryActive) {
            stepDiscovery.setText(strings.get("step_discovery_retry",
                    R.string.step_discovery_retry));
        } else if (farm.lastDiscoveryAt() > 0L) {
            stepDiscovery.setText(strings.get("step_discovery_done",
                    R.string.step_discovery_done));
        } else {
            stepDiscovery.setText(strings.get("step_discovery", R.string.step_discovery));
        }

        // Paused takes priority over running, and running over waiting for a search.
        if (mode == FarmMode.PAUSED) {
            stepFarming.setText(strings.get("step_farming_paused", R.string.step_farming_paused));
        } else if (farmRuntimeActive) {
            stepFarming.setText(strings.get("step_farming_running",
                    R.string.step_farming_running));
        } else if (discoveryRunning || discoveryActive) {
            stepFarming.setText(strings.get("step_farming_after_search",
                    R.string.step_farming_after_search));
        } else if (dashboardStage == AutoFlowState.Stage.IDLE) {
            stepFarming.setText(strings.get("step_farming_empty", R.string.step_farming_empty));
        } else {
            stepFarming.setText(strings.get("step_farming_waiting", R.string.step_farming_waiting));
        }

        // Found ids count only while discovery is active; otherwise the count is 0.
        List<Integer> found = discoveryActive ? discovery.foundIds() : List.of();
        String scanProgress = strings.format("automation_scan_progress",
                R.string.automation_scan_progress, loadedPage,
                100, found.size());
        switch (dashboardStage) {
            case NEED_AUTH -> {
                automationStatus.setText(strings.get("automation_need_auth",
                        R.string.automation_need_auth));
                automationHint.setText(strings.get("automation_hint_default",
                        R.string.automation_hint_default));
            }
            case CONNECTING -> {
                automationStatus.setText(strings.get("automation_connecting",
                        R.string.automation_connecting));
                // Reuses the service text that refreshServiceStatus wrote just before this call.
                automationHint.setText(serviceStatus.getText());
            }
            case WAITING -> {
                // When a search is retrying on a connected session, retry progress is shown
                // instead of the generic waiting text.
                if (discoveryActive && connected) {
                    automationStatus.setText(strings.get("automation_search_retrying",
                            R.string.automation_search_retrying));
                    automationHint.setText(strings.format("overall_retrying",
                            R.string.overall_retrying, loadedPage,
                            100, found.size()));
                } else {
                    automationStatus.setText(strings.get("automation_waiting",
                            R.string.automation_waiting));
                    automationHint.setText(farmModeStatus.getText());
                }
            }
            case RECONNECTING -> {
                automationStatus.setText(strings.get("automation_reconnecting",
                        R.string.automation_reconnecting));
                // A blank error falls back to the service status text; otherwise the error is
                // shortened to 120 characters.
                automationHint.setText(lastError == null || lastError.isBlank()
                        ? serviceStatus.getText()
                        : strings.format("automation_attention_detail",
                                R.string.automation_attention_detail, shortError(lastError)));
            }
            case DISCOVERING -> {
                // The final verification pass gets its own text but keeps the same progress hint.
                boolean verification = discovery.finalVerification();
                automationStatus.setText(strings.get(verification
                        ? "automation_final_verification" : "automation_scanning",
                        verification ? R.string.automation_final_verification
                                : R.string.automation_scanning));
                automationHint.setText(scanProgress);
            }
            case FARMING_REFRESHING -> {
                automationStatus.setText(strings.get("automation_farming_refreshing",
                        R.string.automation_farming_refreshing));
                automationHint.setText(scanProgress);
            }
            case FARMING -> {
                automationStatus.setText(strings.get("automation_farming",
                        R.string.automation_farming));
                automationHint.setText(farmModeStatus.getText());
            }
            case PAUSED -> {
                automationStatus.setText(strings.get("automation_paused",
                        R.string.automation_paused));
                automationHint.setText(farmModeStatus.getText());
            }
            case STOPPED -> {
                automationStatus.setText(strings.get("automation_stopped",
                        R.string.automation_stopped));
                automationHint.setText(farmModeStatus.getText());
            }
            case IDLE -> {
                automationStatus.setText(strings.get("automation_idle",
                        R.string.automation_idle));
                automationHint.setText(strings.get("automation_idle_detail",
                        R.string.automation_idle_detail));
            }
            case ATTENTION -> {
                if (discoveryActive && connected) {
                    automationStatus.setText(strings.get("automation_search_retrying",
                            R.string.automation_search_retrying));
                    automationHint.setText(strings.format("automation_search_retrying_detail",
                            R.string.automation_search_retrying_detail, loadedPage,
                            100, found.size(), shortError(lastError)));
                } else {
                    automationStatus.setText(strings.get("automation_error",
                            R.string.automation_error));
                    automationHint.setText(strings.format("automation_attention_detail",
                            R.string.automation_attention_detail, shortError(lastError)));
                }
            }
        }
        // Progress per stage comes from AutoFlowState, given the page percent.
        automationProgress.setProgress(AutoFlowState.progress(dashboardStage, loadPercent), true);
        renderNextAction(dashboardStage, now, loadedPage, found.size());
        renderLastAutomaticEvent();
        // The last-event line and the manual scan status hide while discovery is active, because
        // the progress texts take their place.
        automationLastEvent.setVisibility(discoveryActive ? View.GONE : View.VISIBLE);
        // After 30 s in CONNECTING, measured from the state change, the primary button re-enables
        // as Retry. Example: a change 40 s ago counts as stalled.
        boolean connectStalled = dashboardStage == AutoFlowState.Stage.CONNECTING
                && state.stateChangedAt() > 0L
                && now - state.stateChangedAt() >= 30_000L;
        if (discoveryActive) cardDropScanStatus.setVisibility(View.GONE);
        else cardDropScanStatus.setVisibility(View.VISIBLE);

        // The current app is the first active id, else the first queued id, else -1.
        int currentAppId = activeIds.length > 0 ? activeIds[0]
                : farmQueue.isEmpty() ? -1 : farmQueue.get(0);
        // Skip shows only for a real app, while farming is not stopped and the service is desired.
        boolean showSkip = currentAppId > 0 && mode != FarmMode.STOPPED
                && state.desired();
        skipCurrentGameButton.setVisibility(showSkip ? View.VISIBLE : View.GONE);
        skipCurrentGameButton.setEnabled(showSkip);
        renderCurrentBadgeCompact(currentAppId);

        if (currentAppId > 0) {
            int remaining = Math.max(0, catalog.dropsRemaining(currentAppId));
            // Total is the larger of remaining and initial drops, so obtained is never negative.
            // Example: 2 remaining of an initial 5 shows 3 of 5.
            int total = Math.max(remaining, catalog.initialDrops(currentAppId));
            int obtained = Math.max(0, total - remaining);
            currentGameTitle.setText(catalog.displayName(currentAppId));
            currentGameDetails.setText(strings.format("current_game_progress",
                    R.string.current_game_progress, catalog.displayName(currentAppId),
                    obtained, total, remaining));
            gameProgressBar.setMax(Math.max(1, total));
            gameProgressBar.setProgress(Math.min(total, obtained), true);
        } else if (discoveryRunning) {
            currentGameTitle.setText(strings.get("current_game_searching",
                    R.string.current_game_searching));
            currentGameDetails.setText(strings.format("current_game_search_progress",
                    R.string.current_game_search_progress, loadedPage,
                    100, found.size()));
            gameProgressBar.setMax(100);
            gameProgressBar.setProgress(loadPercent, true);
        } else if (discoveryActive) {
            currentGameTitle.setText(strings.get("current_game_retrying",
                    R.string.current_game_retrying));
            currentGameDetails.setText(strings.format("current_game_retry_detail",
                    R.string.current_game_retry_detail,
                    Math.max(1, discovery.nextPage()), 100));
            gameProgressBar.setMax(100);
            gameProgressBar.setProgress(loadPercent, true);
        } else if (dashboardStage == AutoFlowState.Stage.IDLE) {
            currentGameTitle.setText(strings.get("current_game_none", R.string.current_game_none));
            currentGameDetails.setText(strings.get("current_game_none_detail",
                    R.string.current_game_none_detail));
            gameProgressBar.setMax(1);
            gameProgressBar.setProgress(0, true);
        } else {
            currentGameTitle.setText(strings.get("current_game_waiting",
                    R.string.current_game_waiting));
            currentGameDetails.setText(strings.get("current_game_no_data",
                    R.string.current_game_no_data));
            gameProgressBar.setMax(1);
            gameProgressBar.setProgress(0, true);
        }

        // Remaining drops summed across the ordered queue, shared by the queue summary and the
        // overall bar.
        int remainingLive = catalog.totalRemaining(farmQueue);
        if (homeQueueSummary != null) {
            homeQueueSummary.setText(strings.format("home_queue_summary",
                    R.string.home_queue_summary, farmQueue.size(), remainingLive));
        }
        if (homeHistorySummary != null) {
            homeHistorySummary.setText(strings.format("home_history_summary",
                    R.string.home_history_summary, farm.observedDrops(),
                    farm.completedCount()));
        }
        if (homeUpdateSummary != null) {
            homeUpdateSummary.setText(strings.format("home_update_summary",
                    R.string.home_update_summary, BuildInfo.VERSION_NAME));
        }
        int obtainedDrops = farm.queueObtainedDrops();
        int initialQueueDrops = farm.queueInitialDrops();
        // The stored queue baseline wins; with none, the catalog's initial total for the queue is
        // used.
        int initialLive = initialQueueDrops > 0 ? initialQueueDrops : catalog.totalInitial(farmQueue);
        // Total and completed are widened so that each is consistent with the other. Example:
        // obtained 4, stored baseline 0, catalog initial 8, remaining 6 gives total max(8, 10) =
        // 10 and completed max(4, 4) = 4.
        int totalDrops = Math.max(initialLive, remainingLive + obtainedDrops);
        int completedDrops = Math.max(obtainedDrops, totalDrops - remainingLive);
        // With no drops known and an empty queue, the overall row shows search state, an empty
        // result at full bar, or no data.
        if (totalDrops <= 0 && farmQueue.isEmpty()) {
            if (discoveryRunning) {
                overallDetails.setText(strings.format("overall_scanning",
                        R.string.overall_scanning, loadedPage, 100,
                        found.size()));
                overallProgressBar.setMax(100);
                overallProgressBar.setProgress(loadPercent, true);
            } else if (discoveryActive) {
                overallDetails.setText(strings.format("overall_retrying", R.string.overall_retrying,
                        loadedPage, 100, found.size()));
                overallProgressBar.setMax(100);
                overallProgressBar.setProgress(loadPercent, true);
            } else if (dashboardStage == AutoFlowState.Stage.IDLE) {
                overallDetails.setText(strings.format("overall_empty_result",
                        R.string.overall_empty_result, farm.lastDiscoveredCount()));
                overallProgressBar.setMax(100);
                overallProgressBar.setProgress(100, true);
            } else {
                overallDetails.setText(strings.get("overall_no_data", R.string.overall_no_data));
                overallProgressBar.setMax(1);
                overallProgressBar.setProgress(0, true);
            }
        } else {
            overallDetails.setText(strings.format("overall_progress", R.string.overall_progress,
                    completedDrops, totalDrops, remainingLive, farmQueue.size()));
            overallProgressBar.setMax(Math.max(1, totalDrops));
            overallProgressBar.setProgress(Math.min(totalDrops, completedDrops), true);
        }
        // During an active search with no current app, or when idle with an empty queue, the
        // detailed status rows hide to keep the card short.
        boolean activeCompact = currentAppId <= 0 && discoveryActive;
        boolean emptyCompact = currentAppId <= 0
                && dashboardStage == AutoFlowState.Stage.IDLE
                && farmQueue.isEmpty();
        if (activeCompact) {
            overallDetails.setVisibility(View.GONE);
            overallProgressBar.setVisibility(View.GONE);
            farmModeStatus.setVisibility(View.GONE);
            farmRuntimeStatus.setVisibility(View.GONE);
            farmQueueStatus.setVisibility(View.GONE);
        } else if (emptyCompact) {
            overallDetails.setVisibility(View.GONE);
            overallProgressBar.setVisibility(View.GONE);
            farmModeStatus.setVisibility(View.GONE);
            farmRuntimeStatus.setVisibility(View.GONE);
            farmQueueStatus.setVisibility(View.GONE);
        } else {
            overallDetails.setVisibility(View.VISIBLE);
            overallProgressBar.setVisibility(View.VISIBLE);
            farmModeStatus.setVisibility(View.VISIBLE);
            farmRuntimeStatus.setVisibility(View.VISIBLE);
            farmQueueStatus.setVisibility(View.VISIBLE);
        }
        // The progress card shows whenever there is a current app, a search, a queue or active
        // farming.
        boolean showProgress = currentAppId > 0 || discoveryActive || !farmQueue.isEmpty()
                || farmRuntimeActive;
        if (progressCard != null) {
            progressCard.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
        // The compact auth card always shows; its label and the service text hide once signed in.
        if (authCompactCard != null) authCompactCard.setVisibility(View.VISIBLE);
        if (authCompactLabel != null) authCompactLabel.setVisibility(signed ? View.GONE : View.VISIBLE);
        serviceStatus.setVisibility(signed ? View.GONE : View.VISIBLE);
        boolean connecting = dashboardStage == AutoFlowState.Stage.CONNECTING;
        // Disabled only during a connect that has not yet stalled.
        farmPrimaryAction.setEnabled(!connecting || connectStalled);
        if (connecting && !connectStalled) {
            farmPrimaryAction.setText(strings.get("automation_connecting",
                    R.string.automation_connecting));
        } else if (dashboardStage == AutoFlowState.Stage.IDLE) {
            farmPrimaryAction.setText(strings.get("farm_check_now", R.string.farm_check_now));
        } else if (dashboardStage == AutoFlowState.Stage.ATTENTION
                || dashboardStage == AutoFlowState.Stage.RECONNECTING
                || dashboardStage == AutoFlowState.Stage.CONNECTING
                || dashboardStage == AutoFlowState.Stage.WAITING) {
            farmPrimaryAction.setText(strings.get("automation_retry",
                    R.string.automation_retry));
        } else {
            // In the remaining stages the label follows the farm mode: pause while running, resume
            // while paused, otherwise start.
            farmPrimaryAction.setText(strings.get(mode == FarmMode.RUNNING
                    ? "farm_pause" : mode == FarmMode.PAUSED
                            ? "farm_resume" : "farm_start",
                    mode == FarmMode.RUNNING ? R.string.farm_pause
                            : mode == FarmMode.PAUSED
                            ? R.string.farm_resume : R.string.farm_start));
        }
        // Enabled by mode: stop unless stopped, start unless running, pause only while running.
        stopFarmingButton.setEnabled(mode != FarmMode.STOPPED);
        startFarmingButton.setEnabled(mode != FarmMode.RUNNING);
        pauseFarmingButton.setEnabled(mode == FarmMode.RUNNING);
        // Discovery and the manual scan need a connected session and no discovery already running.
        stepDiscovery.setEnabled(signed && connected && !discoveryRunning);
        scanCardDrops.setEnabled(signed && connected && !discoveryRunning);
        stepFarming.setEnabled(signed);
        // A signed-in snapshot always hides the login panel, even if an earlier path showed it.
        if (authPanel != null && signed) authPanel.setVisibility(View.GONE);
    }

    private void renderNextAction(AutoFlowState.Stage stage, long now, int loadedPage,
            int found) {
        HomeUiSnapshot snapshot = homeModel;
        if (snapshot == null || !SessionBoundary.isEpoch(snapshot.binding.epoch)) return;
        HomeUiSnapshot.Service state = snapshot.service;
        HomeUiSnapshot.Status farm = snapshot.status;
        HomeUiSnapshot.Settings settings = snapshot.settings;
        HomeUiSnapshot.Discovery discovery = snapshot.discovery;
        // One sentence per stage about what happens next; countdowns go through relativeFuture.
        switch (stage) {
            case NEED_AUTH -> automationNextAction.setText(strings.get("automation_next_auth",
                    R.string.automation_next_auth));
            case CONNECTING -> automationNextAction.setText(strings.get("automation_next_connecting",
                    R.string.automation_next_connecting));
            // The after-verification text is used only when the final verification runs and
            // auto-stop on completion is on.
            case DISCOVERING -> automationNextAction.setText(strings.get(
                    discovery.finalVerification() && settings.autoStopWhenComplete()
                            ? "automation_next_after_verification"
                            : "automation_next_after_search",
                    discovery.finalVerification() && settings.autoStopWhenComplete()
                            ? R.string.automation_next_after_verification
                            : R.string.automation_next_after_search));
            case FARMING -> {
                // A scheduled drop check shows a countdown; with none scheduled, the plan is shown
                // as still being applied.
                long nextCheck = farm.nextDropCheckAt();
                automationNextAction.setText(nextCheck > 0L
                        ? strings.format("automation_next_drop_check",
                                R.string.automation_next_drop_check,
                                relativeFuture(nextCheck, now))
                        : strings.get("automation_next_applying",
                                R.string.automation_next_applying));
            }
            case FARMING_REFRESHING -> automationNextAction.setText(strings.get(
                    "automation_next_refresh_queue", R.string.automation_next_refresh_queue));
            case PAUSED -> automationNextAction.setText(strings.get("automation_next_paused",
                    R.string.automation_next_paused));
            case STOPPED -> automationNextAction.setText(strings.get("automation_next_stopped",
                    R.string.automation_next_stopped));
            case IDLE -> automationNextAction.setText(strings.format("automation_next_discovery",
                    R.string.automation_next_discovery,
                    relativeFuture(discovery.nextAttemptAt(), now)));
            // A future discovery retry is preferred over a future reconnect; when neither is in
            // the future, a plain wait text is shown.
            case ATTENTION -> {
                long retryAt = discovery.nextAttemptAt();
                long reconnectAt = state.nextReconnectAt();
                if (retryAt > now) {
                    automationNextAction.setText(strings.format("automation_next_discovery",
                            R.string.automation_next_discovery, relativeFuture(retryAt, now)));
                } else if (reconnectAt > now) {
                    automationNextAction.setText(strings.format("automation_next_reconnect",
                            R.string.automation_next_reconnect, relativeFuture(reconnectAt, now)));
                } else {
                    automationNextAction.setText(strings.get("automation_next_waiting",
                            R.string.automation_next_waiting));
                }
            }
            // A future refresh shows a countdown; otherwise the plan is shown as being applied.
            case WAITING -> {
                long refreshAt = discovery.nextAttemptAt();
                if (refreshAt > now) {
                    automationNextAction.setText(strings.format("automation_next_discovery",
                            R.string.automation_next_discovery, relativeFuture(refreshAt, now)));
                } else {
                    automationNextAction.setText(strings.get("automation_next_applying",
                            R.string.automation_next_applying));
                }
            }
            // A reconnect time of 0 or in the past is shown as now by relativeFuture.
            case RECONNECTING -> automationNextAction.setText(strings.format("automation_next_reconnect",
                    R.string.automation_next_reconnect, relativeFuture(state.nextReconnectAt(), now)));
        }
    }

    private void renderLastAutomaticEvent() {
        HomeUiSnapshot snapshot = homeModel;
        if (snapshot == null || !SessionBoundary.isEpoch(snapshot.binding.epoch)) return;
        HomeUiSnapshot.Service state = snapshot.service;
        HomeUiSnapshot.Catalog catalog = snapshot.catalog;
        HomeUiSnapshot.Status farm = snapshot.status;
        long dropAt = farm.lastDropAt();
        long discoveryAt = farm.lastDiscoveryAt();
        long connectedAt = state.lastConnectedAt();
        // Picks the newest of drop, discovery and connection, with ties going to the drop, then to
        // discovery. Example: drop and discovery at the same time show the drop.
        if (dropAt > 0L && dropAt >= discoveryAt && dropAt >= connectedAt) {
            automationLastEvent.setText(strings.format("automation_last_drop",
                    R.string.automation_last_drop, catalog.displayName(farm.lastDropAppId()),
                    formatClock(dropAt)));
        } else if (discoveryAt > 0L && discoveryAt >= connectedAt) {
            automationLastEvent.setText(strings.format("automation_last_discovery",
                    R.string.automation_last_discovery, farm.lastDiscoveredCount(),
                    formatClock(discoveryAt)));
        } else if (connectedAt > 0L) {
            automationLastEvent.setText(strings.format("automation_last_connected",
                    R.string.automation_last_connected, formatClock(connectedAt)));
        } else {
            automationLastEvent.setText(strings.get("automation_no_event", R.string.automation_no_event));
        }
    }

    private String relativeFuture(long deadline, long now) {
        // Negative gaps clamp to 0; a deadline of 0 or below, or under 1.5 s away, reads as now.
        long ms = Math.max(0L, deadline - now);
        if (deadline <= 0L || ms < 1_500L) return strings.get("relative_now", R.string.relative_now);
        // Each unit rounds up: 1,501 ms gives 2 s, 61 s gives 2 min, 3,600 s is 60 min and becomes
        // 1 h; 59.5 s rounds to 60 s and therefore shows as 1 min.
        long seconds = (ms + 999L) / 1000L;
        if (seconds < 60L) {
            return strings.format("relative_seconds", R.string.relative_seconds, seconds);
        }
        long minutes = (seconds + 59L) / 60L;
        if (minutes < 60L) {
            return strings.format("relative_minutes", R.string.relative_minutes, minutes);
        }
        long hours = (minutes + 59L) / 60L;
        return strings.format("relative_hours", R.string.relative_hours, hours);
    }

    private String formatClock(long timestamp) {
        Calendar now = Calendar.getInstance();
        Calendar event = Calendar.getInstance();
        event.setTimeInMillis(timestamp);
        // Same day means same era, year and day of year in the default time zone; then only the
        // short time is shown, otherwise short date and time.
        boolean sameDay = now.get(Calendar.ERA) == event.get(Calendar.ERA)
                && now.get(Calendar.YEAR) == event.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == event.get(Calendar.DAY_OF_YEAR);
        // Formatting uses the locale chosen by LanguagePreferences, not the system default.
        java.util.Locale locale = LanguagePreferences.locale(this);
        java.text.DateFormat format = sameDay
                ? java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale)
                : java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,
                        java.text.DateFormat.SHORT, locale);
        return format.format(new java.util.Date(timestamp));
    }

    private static String shortError(String value) {
        if (value == null || value.isBlank()) return "—";
        // Line breaks become spaces so the error fits on one line; the result is at most 120
        // characters.
        String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
        return normalized.substring(0, Math.min(120, normalized.length()));
    }

    private boolean submitHomeAction(String command, int value) {
        HomeUiSnapshot snapshot = homeModel;
        // Commands need a resumed screen, no logout, a worker, and a signed-in snapshot from the
        // live epoch; a rejection while resumed requests a fresh snapshot.
        if (!homeResumed || logoutInFlight || homeWork == null || snapshot == null
                || !snapshot.signedIn
                || !SessionBoundary.isEpoch(snapshot.binding.epoch)) {
            if (homeResumed) requestHomeSnapshot();
            return false;
        }
        // add, concurrency and refresh do not advance the sequence, so they never supersede a
        // pending start, pause or skip.
        long sequence = List.of("add", "concurrency", "refresh").contains(command)
                ? homeCommandSequence.get() : homeCommandSequence.incrementAndGet();
        // The snapshot's binding ties the mutation to its login owner and epoch; results return
        // through homeFarmChanged or homeFarmFailed.
        boolean accepted = homeWork.mutate(snapshot.binding,
                new HomeFarmAction(command, value, new java.lang.ref.WeakReference<>(this),
                        homeActionGeneration.get(), sequence),
                MainActivity::homeFarmChanged, MainActivity::homeFarmFailed);
        // A refused mutate is reported like a failed one.
        if (!accepted) homeFarmFailed(new IllegalStateException("busy"));
        return accepted;
    }

    private static void postHomeCommand(CardsUiWork.Binding binding, String action,
            java.lang.ref.WeakReference<MainActivity> target, long generation,
            long sequence) {
        // Runs on the main thread after the worker's commit and checks again that the screen,
        // visibility period, command sequence and session epoch are all unchanged.
        HOME_COMMANDS.post(() -> {
            MainActivity screen = target.get();
            if (screen == null || screen.destroyed || !screen.homeResumed
                    || screen.homeActionGeneration.get() != generation
                    || screen.homeCommandSequence.get() != sequence
                    || !SessionBoundary.isEpoch(binding.epoch)) return;
            // Owner and epoch extras travel with the intent, so the service can tell which login
            // issued the command.
            Intent intent = new Intent(binding.app, SteamSessionService.class)
                    .setAction(action)
                    .putExtra(SteamSessionService.EXTRA_COMMAND_OWNER, binding.owner())
                    .putExtra(SteamSessionService.EXTRA_COMMAND_EPOCH, binding.epoch);
            // Skips from this screen are tagged with the home reason.
            if (action.equals(SteamSessionService.ACTION_SKIP_FARM)) {
                intent.putExtra(SteamSessionService.EXTRA_SKIP_REASON,
                        SteamSessionService.SKIP_REASON_HOME);
            }
            // If the service cannot start, the screen shows stopped and records the failure
            // through HomeCommandFailure on the worker.
            try { binding.app.startForegroundService(intent); } catch (RuntimeException failure) {
                screen.serviceStatus.setText(screen.strings.get("service_stopped",
                        R.string.service_stopped));
                screen.homeWork.mutate(binding, new HomeCommandFailure(action,
                                failure.getClass().getSimpleName(), screen.homeCommandSequence,
                                sequence), MainActivity::homeFarmChanged,
                        MainActivity::homeFarmFailed);
            }
        });
    }

    private void homeFarmChanged(HomeFarmResult result) {
        // The app id field is cleared only if it still holds the id that was added. Example: after
        // adding 440, the user has typed 570, so the field keeps 570.
        if (result.kind.equals("add") && farmAppId.getText().toString().trim()
                .equals(Integer.toString(result.value))) farmAppId.setText("");
        requestHomeSnapshot();
    }

    private void homeFarmFailed(Exception ignored) {
        // Any command failure shows the same queue message and reloads, so the screen returns to
        // stored truth.
        farmQueueStatus.setText(strings.get("queue_change_failed", R.string.queue_change_failed));
        requestHomeSnapshot();
    }

    private void addFarmApp() {
        Observability.feature(this, "farm_queue_add");
        // parsePositiveInt returns -1 for anything that is not a positive integer.
        int appId = parsePositiveInt(farmAppId.getText().toString());
        if (appId <= 0) {
            farmQueueStatus.setText(strings.get("farm_invalid_app_id", R.string.farm_invalid_app_id));
            return;
        }
        submitHomeAction("add", appId);
    }

    private void clearFarmQueue() {
        Observability.feature(this, "farm_queue_clear");
        submitHomeAction("clear", 0);
    }

    private void applyFarmConcurrency() {
        Observability.feature(this, "farm_concurrency_apply");
        int concurrency = parsePositiveInt(farmConcurrency.getText().toString());
        // Accepts 1 through 32; 0, negatives, text and values above 32 show the invalid message.
        if (concurrency < 1 || concurrency > 32) {
            farmQueueStatus.setText(strings.get("farm_invalid_concurrency",
                    R.string.farm_invalid_concurrency));
            return;
        }
        submitHomeAction("concurrency", concurrency);
    }

    private void refreshFarmQueue() {
        HomeUiSnapshot snapshot = homeModel;
        if (snapshot == null || !SessionBoundary.isEpoch(snapshot.binding.epoch)) return;
        HomeUiSnapshot.Queue queue = snapshot.queue;
        HomeUiSnapshot.Catalog catalog = snapshot.catalog;
        HomeUiSnapshot.Status farm = snapshot.status;
        HomeUiSnapshot.Settings settings = snapshot.settings;
        HomeUiSnapshot.Discovery discovery = snapshot.discovery;
        // An empty description splits by state: building during a search, empty after a search
        // that found nothing, or simply empty.
        String description = catalog.describeQueue(queue.orderedAppIds(catalog, settings));
        if (description.isEmpty() && discovery.running()) {
            farmQueueStatus.setText(strings.format("farm_queue_building",
                    R.string.farm_queue_building, discovery.foundIds().size()));
        } else if (description.isEmpty() && !discovery.active()
                && farm.lastDiscoveryAt() > 0L && farm.lastDiscoveredCount() == 0) {
            farmQueueStatus.setText(strings.get("farm_queue_empty_after_search",
                    R.string.farm_queue_empty_after_search));
        } else if (description.isEmpty()) {
            farmQueueStatus.setText(strings.get("farm_queue_empty", R.string.farm_queue_empty));
        } else if (settings.autoStrategy()) {
            // Auto strategy shows how many apps are active now; manual mode shows the configured
            // maximum.
            farmQueueStatus.setText(strings.format("farm_queue_value_auto",
                            R.string.farm_queue_value_auto, description,
                            queue.activeAppIds(catalog, settings).length));
        } else {
            farmQueueStatus.setText(strings.format("farm_queue_value",
                    R.string.farm_queue_value, description, queue.maxConcurrent()));
        }
    }

    private void refreshFarmRuntime() {
        HomeUiSnapshot snapshot = homeModel;
        if (snapshot == null || !SessionBoundary.isEpoch(snapshot.binding.epoch)) return;
        HomeUiSnapshot.Queue queue = snapshot.queue;
        HomeUiSnapshot.Catalog catalog = snapshot.catalog;
        HomeUiSnapshot.Status farm = snapshot.status;
        HomeUiSnapshot.Settings settings = snapshot.settings;
        HomeUiSnapshot.Discovery discovery = snapshot.discovery;
        // Early returns handle scanning, search retry, no cards found and idle, in that order;
        // only a queue or active farming reaches the detailed summary.
        String active = farm.activeApps();
        List<Integer> configured = queue.orderedAppIds(catalog, settings);
        boolean searching = discovery.running();
        boolean activeRuntime = active != null && !active.isBlank();
        // While a search runs with nothing queued or active, page progress is shown and drop
        // checks are marked pending.
        if (searching && configured.isEmpty() && !activeRuntime) {
            int loadedPage = Math.max(0, discovery.nextPage() - 1);
            farmRuntimeStatus.setText(new StringBuilder(strings.format("farm_runtime_scanning",
                    R.string.farm_runtime_scanning, loadedPage, 100,
                    discovery.foundIds().size()))
                    .append('\n')
                    .append(strings.get("farm_drop_checks_pending",
                            R.string.farm_drop_checks_pending))
                    .toString());
            return;
        }
        // An active but not running search shows the page it will retry and when, with the page
        // floored at 1.
        if (discovery.active() && !searching && configured.isEmpty() && !activeRuntime) {
            farmRuntimeStatus.setText(strings.format("farm_search_retry_pending",
                    R.string.farm_search_retry_pending,
                    Math.max(1, discovery.nextPage()), 100,
                    relativeFuture(discovery.nextAttemptAt(), System.currentTimeMillis())));
            return;
        }
        if (!discovery.active() && configured.isEmpty() && !activeRuntime
                && farm.lastDiscoveryAt() > 0L && farm.lastDiscoveredCount() == 0) {
            StringBuilder empty = new StringBuilder(strings.get("farm_runtime_no_cards",
                    R.string.farm_runtime_no_cards));
            // The next discovery time is appended only when it lies in the future.
            long retryAt = discovery.nextAttemptAt();
            if (retryAt > System.currentTimeMillis()) {
                empty.append('\n').append(strings.format("farm_next_discovery",
                        R.string.farm_next_discovery, relativeFuture(retryAt,
                                System.currentTimeMillis())));
            }
            farmRuntimeStatus.setText(empty.toString());
            return;
        }
        if (configured.isEmpty() && !activeRuntime) {
            farmRuntimeStatus.setText(strings.get("farm_runtime_idle",
                    R.string.farm_runtime_idle));
            return;
        }
        // Same widening as the overall bar: total is at least remaining plus obtained, and
        // completed is at least obtained.
        int remainingLive = catalog.totalRemaining(configured);
        int obtainedLive = farm.queueObtainedDrops();
        int initialLive = farm.queueInitialDrops();
        int totalLive = Math.max(initialLive > 0 ? initialLive : catalog.totalInitial(configured),
                remainingLive + obtainedLive);
        int completedLive = Math.max(obtainedLive, totalLive - remainingLive);
        // The header lists the active apps when any run; otherwise it shows idle.
        String header = activeRuntime
                ? strings.format("farm_runtime_active", R.string.farm_runtime_active, active)
                : strings.get("farm_runtime_idle", R.string.farm_runtime_idle);
        StringBuilder details = new StringBuilder(header);
        // With all three counts at 0, the cards are shown as pending.
        if (totalLive > 0 || remainingLive > 0 || completedLive > 0) {
            details.append('\n').append(strings.format("farm_cards_summary",
                    R.string.farm_cards_summary, totalLive, remainingLive, completedLive));
        } else {
            details.append('\n').append(strings.get("farm_cards_pending",
                    R.string.farm_cards_pending));
        }
        // Details for the first active app appear only while farming runs.
        int[] activeIds = queue.activeAppIds(catalog, settings);
        if (activeRuntime && activeIds.length > 0) {
            int appId = activeIds[0];
            int remaining = Math.max(0, catalog.dropsRemaining(appId));
            int initial = Math.max(remaining, catalog.initialDrops(appId));
            int obtained = Math.max(0, initial - remaining);
            if (initial > 0 || remaining > 0 || obtained > 0) {
                details.append('\n').append(strings.format("farm_current_game_summary",
                        R.string.farm_current_game_summary, catalog.displayName(appId), initial,
                        remaining, obtained));
            }
        }
        // Drop-check times older than the latest discovery or plan are hidden. Example: plan at
        // 10:00 and last check at 9:55 show a dash for the last check.
        long latestPlanAt = Math.max(farm.lastDiscoveryAt(), farm.lastPlanAt());
        long rawDropCheckAt = farm.lastDropCheckAt();
        long rawNextCheckAt = farm.nextDropCheckAt();
        long lastCheck = rawDropCheckAt > 0L
                && (latestPlanAt <= 0L || rawDropCheckAt >= latestPlanAt) ? rawDropCheckAt : 0L;
        long nextCheck = rawNextCheckAt > 0L
                && (latestPlanAt <= 0L || rawNextCheckAt >= latestPlanAt) ? rawNextCheckAt : 0L;
        if (lastCheck > 0L || nextCheck > 0L) {
            String lastText = lastCheck > 0L ? formatClock(lastCheck) : "—";
            String nextText = nextCheck > 0L ? formatClock(nextCheck) : "—";
            details.append('\n').append(strings.format("farm_check_schedule",
                    R.string.farm_check_schedule, lastText, nextText));
        }
        farmRuntimeStatus.setText(details.toString());
    }

    private void notifyFarmPlanChanged() {
        submitHomeAction("refresh", 0);
    }

    private static int parsePositiveInt(String value) {
        try {
            // Null counts as empty; empty, text and values outside int range throw and give -1, as
            // do zero and negatives.
            int result = Integer.parseInt(value == null ? "" : value.trim());
            return result > 0 ? result : -1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    private void forgetSession() {
        HomeUiSnapshot snapshot = homeModel;
        // Needs a signed-in snapshot of the live epoch and no logout already running; otherwise it
        // just reloads.
        if (logoutInFlight || snapshot == null || !snapshot.signedIn
                || !SessionBoundary.isEpoch(snapshot.binding.epoch)) {
            requestHomeSnapshot();
            return;
        }
        // Login and epoch are captured, so the logout acts on exactly the session shown.
        SteamSessionStore.Snapshot expected = snapshot.binding.login;
        long loginEpoch = snapshot.binding.epoch;
        long generation = ++logoutUiGeneration;
        logoutInFlight = true;
        // The reset cancels any pending login remotely and replaces pendingCleanup, which the
        // logout then receives.
        resetPendingAuth();
        // Captured after the reset, so it is the cleanup's epoch.
        long attemptEpoch = authUiAttemptEpoch;
        // Scans stop with the login; the cancel flag also stops late progress posts.
        cancelScanTransport();
        cancelScanRequested = true;
        scanCardDrops.setEnabled(true);
        cancelCardDropScan.setEnabled(false);
        authStatus.setText(strings.get("auth_waiting", R.string.auth_waiting));
        java.lang.ref.WeakReference<MainActivity> target = new java.lang.ref.WeakReference<>(this);
        AuthOperations.logout(getApplicationContext(), expected, loginEpoch, pendingCleanup)
                .whenComplete((outcome, error) -> postAuthUi(target, screen -> {
                    // Only the newest logout applies its result.
                    if (screen.logoutUiGeneration != generation) return;
                    screen.logoutInFlight = false;
                    // The cleanup flag clears only if no newer attempt started, because a newer
                    // attempt's cleanup owns it otherwise.
                    if (screen.authUiAttemptEpoch == attemptEpoch)
                        screen.authCleanupInFlight = false;
                    boolean wiped = error == null && outcome != null && outcome.cleared();
                    // Without an outcome, the epoch the logout began with is assumed.
                    long currentEpoch = outcome == null ? loginEpoch : outcome.epoch();
                    // If the attempt or the session epoch moved, the result is stale; the screen
                    // only reloads.
                    if (!AuthAttemptBoundary.isCurrent(attemptEpoch)
                            || !SessionBoundary.isEpoch(currentEpoch)) {
                        screen.requestHomeSnapshot();
                        return;
                    }
                    screen.startLogin.setEnabled(true);
                    // A wiped session clears the old owner's widgets and shows the login panel.
                    if (wiped) {
                        screen.clearHomeOwner();
                        if (screen.authPanel != null) screen.authPanel.setVisibility(View.VISIBLE);
                        screen.authStatus.setText(screen.strings.get("auth_signed_out",
                                R.string.auth_signed_out));
                    } else {
                        // A failed logout also shows a long toast, so the user sees it even when
                        // the status line is off screen.
                        String text = screen.strings.get("auth_logout_failed",
                                R.string.auth_logout_failed);
                        screen.authStatus.setText(text);
                        Toast.makeText(screen, text, Toast.LENGTH_LONG).show();
                    }
                    screen.homeStarted = false;
                    screen.requestHomeSnapshot();
                }));
    }

    private void finishAuthFailure() {
        // Cancels the attempt remotely; the messages after that are skipped on a destroyed screen.
        resetPendingAuth();
        if (destroyed) return;
        if (authPanel != null) {
            authPanel.setVisibility(View.VISIBLE);
        }
        authStatus.setText(strings.get("auth_failed", R.string.auth_failed));
        refreshDashboard();
    }

    @Override public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_NOTIFICATIONS) {
            // Разрешение только разблокирует уведомление; отказ не мешает запуску сервиса.
            return;
        }
    }

    @Override protected void onDestroy() {
        // The bump stops queued home commands; transports close and secret fields are cleared
        // before teardown.
        homeActionGeneration.incrementAndGet();
        destroyed = true;
        cancelAuthTransport();
        cancelScanTransport();
        authActive = false;
        cancelScanRequested = true;
        uiHandler.removeCallbacks(uiRefresh);
        if (homeWork != null) homeWork.close();
        if (currentGamePoster != null) CardsImageLoader.release(currentGamePoster);
        // Leaves no password or guard code in the views of a destroyed screen.
        if (steamPassword != null) steamPassword.getText().clear();
        if (steamGuardCode != null) steamGuardCode.getText().clear();
        super.onDestroy();
    }

    /**
     * Scan observer that coalesces progress. The scan thread stores the newest values under the
     * lock, and at most one runnable is queued on the main thread. Example: pages 3, 4 and 5
     * arriving before it runs show only page 5.
     */
    private static final class ScanObserver implements ManualCardDiscovery.Observer, Runnable {
        private final java.lang.ref.WeakReference<MainActivity> target;
        private final Handler handler;
        private final SteamSessionStore.Snapshot expected;
        private DiscoveryCoordinator.Operation operation;
        private int page;
        private int count;
        private int drops;
        /**
         * True while a runnable is queued; cleared inside run under the same lock before
         * rendering.
         */
        private boolean posted;

        ScanObserver(MainActivity activity, Handler handler,
                SteamSessionStore.Snapshot expected) {
            this.target = new java.lang.ref.WeakReference<>(activity);
            this.handler = handler;
            this.expected = expected;
        }

        @Override public synchronized void page(DiscoveryCoordinator.Operation operation,
                int page, int packages, int drops) {
            this.operation = operation;
            this.page = page;
            this.count = packages;
            this.drops = drops;
            if (!posted) {
                posted = true;
                // If the post is refused, the flag is reset so the next page can try again.
                if (!handler.post(this)) posted = false;
            }
        }

        @Override public void run() {
            DiscoveryCoordinator.Operation currentOperation;
            int currentPage;
            int currentCount;
            int currentDrops;
            // Values are copied under the lock, then rendered outside it, so the scan thread never
            // waits on UI work.
            synchronized (this) {
                currentOperation = operation;
                currentPage = page;
                currentCount = count;
                currentDrops = drops;
                posted = false;
            }
            MainActivity screen = target.get();
            // Drops progress from scans that are stale, replaced or whose generation has ended.
            if (screen == null || !screen.isCurrentScan(expected)
                    || screen.scanOperation != currentOperation
                    || !currentOperation.generationCurrent()) return;
            // Remembered so a cancel can report where the scan stopped.
            screen.lastScanPage = currentPage;
            screen.lastScanCount = currentCount;
            screen.cardDropScanStatus.setText(screen.strings.format(
                    "scan_card_drops_progress", R.string.scan_card_drops_progress,
                    currentPage, 100, currentCount, currentDrops));
            // The queue and runtime texts are rebuilt from the same snapshot with the new
            // progress.
            screen.refreshFarmQueue();
            screen.refreshFarmRuntime();
        }

        @Override public void finished(DiscoveryCoordinator.Operation doneOperation,
                int pagesRead, int packages, boolean complete, Exception failure) {
            // Finish reports are posted one by one, not coalesced, and only the scan that owns
            // scanOperation clears it.
            handler.post(() -> {
                MainActivity screen = target.get();
                if (screen == null || !screen.isCurrentScan(expected)
                        || screen.scanOperation != doneOperation) return;
                screen.scanOperation = null;
                screen.scanCardDrops.setEnabled(true);
                screen.cancelCardDropScan.setEnabled(false);
                // An ended generation reports paused with the last page and count seen; other
                // outcomes are failure, incomplete, none found, or found.
                if (!doneOperation.generationCurrent()) {
                    screen.cardDropScanStatus.setText(screen.strings.format(
                            "scan_card_drops_paused", R.string.scan_card_drops_paused,
                            screen.lastScanPage, screen.lastScanCount));
                } else if (failure != null) {
                    screen.cardDropScanStatus.setText(screen.strings.get(
                            "scan_card_drops_failed", R.string.scan_card_drops_failed));
                } else if (!complete) {
                    screen.cardDropScanStatus.setText(screen.strings.format(
                            "scan_card_drops_paused", R.string.scan_card_drops_paused,
                            pagesRead, packages));
                } else if (packages == 0) {
                    screen.cardDropScanStatus.setText(screen.strings.get(
                            "scan_card_drops_none", R.string.scan_card_drops_none));
                } else {
                    screen.cardDropScanStatus.setText(screen.strings.format(
                            "scan_card_drops_found", R.string.scan_card_drops_found,
                            packages, pagesRead));
                }
                screen.refreshFarmQueue();
                screen.refreshFarmRuntime();
            });
        }
    }

    /**
     * Worker job for one home command: it writes the change to the owner's store in a single
     * batch, commits only if the binding is still current, syncs the queue to the cloud when it
     * changed, and then dispatches a service action.
     */
    private record HomeFarmAction(String kind, int value,
            java.lang.ref.WeakReference<MainActivity> screen, long visibility,
            long sequence) implements CardsUiWork.Producer<HomeFarmResult> {
        @Override public HomeFarmResult load(CardsUiWork.Binding binding) throws Exception {
            // A stale binding or an empty owner fails with owner_changed before anything is
            // written.
            if (!binding.isCurrent() || binding.owner().isEmpty())
                throw new IOException("owner_changed");
            if (kind.equals("stop_session")) {
                // stop_session blocks up to 60 s waiting for the owner stop and dispatches
                // nothing; a false result is reported as owner_changed, and a timeout surfaces as
                // the failure.
                if (!SteamSessionService.requestOwnerStop(binding.app, binding.login,
                        binding.epoch).get(60L, TimeUnit.SECONDS))
                    throw new IOException("owner_changed");
                return new HomeFarmResult(kind, value);
            }
            // Automate and discover fail at once when farming is remotely disabled.
            if ((kind.equals("automate") || kind.equals("discover"))
                    && !new RuntimeControl(binding.app).farmingAllowed())
                throw new IOException("farm_disabled_remote");
            CardsKeyValueStore raw = OwnerCardsStore.forOwner(binding.app, binding.owner());
            // All stores share one write batch inside an operation scope, so nothing becomes
            // visible until commitIf succeeds.
            try (CardsKeyValueStore.Scope ignored = raw.operation()) {
                CardsWriteBatch batch = new CardsWriteBatch(raw);
                FarmQueueStore queue = new FarmQueueStore(batch);
                SessionStateStore service = new SessionStateStore(batch);
                FarmStatusStore status = new FarmStatusStore(batch);
                // True only for changes to the queue contents, which are also pushed to the cloud;
                // add counts only when queue.add reports a change.
                boolean durableQueueChange = switch (kind) {
                    case "add" -> queue.add(value);
                    case "clear" -> {
                        // Clear invalidates discovery, empties the queue, stops farming and resets
                        // progress with an empty plan.
                        DiscoveryCoordinator.invalidate();
                        queue.clear();
                        FarmControlStore.stageMode(batch, FarmMode.STOPPED);
                        status.clearQueueProgress();
                        status.markPlan(new int[0], System.currentTimeMillis());
                        yield true;
                    }
                    // Concurrency only stores the new limit, with no cloud sync.
                    case "concurrency" -> {
                        queue.setMaxConcurrent(value);
                        yield false;
                    }
                    // Pause and stop invalidate discovery and stage an empty plan, so no app keeps
                    // farming.
                    case "pause", "stop_farm" -> {
                        DiscoveryCoordinator.invalidate();
                        FarmControlStore.stageMode(batch, kind.equals("pause")
                                ? FarmMode.PAUSED : FarmMode.STOPPED);
                        status.markPlan(new int[0], System.currentTimeMillis());
                        yield false;
                    }
                    case "start", "retry" -> {
                        service.setDesired(true);
                        yield false;
                    }
                    // Automate and discover also set the mode to running, so the service farms
                    // once discovery ends.
                    case "automate", "discover" -> {
                        service.setDesired(true);
                        FarmControlStore.stageMode(batch, FarmMode.RUNNING);
                        yield false;
                    }
                    // Refresh, skip and restore write nothing locally; they exist to be
                    // dispatched.
                    case "refresh", "skip", "restore" -> false;
                    default -> throw new IllegalArgumentException("action");
                };
                // The batch commits only if the binding is still current and the epoch unchanged;
                // otherwise owner_changed is thrown and nothing is written.
                if (!batch.commitIf(() -> {
                    try { return binding.isCurrent(); }
                    catch (Exception failure) { return false; }
                }, () -> SessionBoundary.isEpoch(binding.epoch)))
                    throw new IOException("owner_changed");
                if (durableQueueChange) {
                    try {
                        AccountCloudStore cloud = new AccountCloudStore(binding.app);
                        // Cloud sync requires the cloud store to belong to the same owner and to
                        // be current.
                        if (!binding.owner().equals(cloud.owner) || !cloud.isCurrent())
                            throw new IOException("owner_changed");
                        cloud.preferences(new org.json.JSONObject()
                                .put("queue", new org.json.JSONArray(queue.appIds()))
                                .put("excluded", new org.json.JSONArray(queue.blacklistIds()))
                                .put("priority", new org.json.JSONArray(queue.priorityIds())));
                    } catch (Throwable failure) {
                        // Команда сервису уходит и при сбое облачной синхронизации.
                        dispatch(binding, service);
                        // The failure is rethrown after dispatch, so the screen still shows the
                        // change failed.
                        throw failure;
                    }
                }
                dispatch(binding, service);
            }
            return new HomeFarmResult(kind, value);
        }

        /**
         * Turns the command into a service intent action; kinds without their own action ask for a
         * farm plan refresh.
         */
        private void dispatch(CardsUiWork.Binding binding, SessionStateStore service)
                throws Exception {
            if (!binding.isCurrent()) return;
            String action = switch (kind) {
                case "start" -> SteamSessionService.ACTION_START;
                case "automate" -> SteamSessionService.ACTION_AUTOMATE;
                case "discover" -> SteamSessionService.ACTION_DISCOVER_NOW;
                case "retry" -> SteamSessionService.ACTION_RETRY_NOW;
                case "restore" -> SteamSessionService.ACTION_RESTORE;
                case "skip" -> SteamSessionService.ACTION_SKIP_FARM;
                default -> SteamSessionService.ACTION_REFRESH_FARM_PLAN;
            };
            // Restore and skip are sent only while the service is desired; the other kinds always
            // continue.
            if (!List.of("restore", "skip").contains(kind) || service.desired()) {
                if (action.equals(SteamSessionService.ACTION_REFRESH_FARM_PLAN)) {
                    // A plan refresh is attempted in process first; only when that reports false,
                    // and the service is desired, is an intent posted.
                    if (service.desired() && !SteamSessionService.refreshFarmPlanIfRunning(
                            binding.login, binding.epoch))
                        postHomeCommand(binding, action, screen, visibility, sequence);
                } else {
                    postHomeCommand(binding, action, screen, visibility, sequence);
                }
            }
        }
    }

    /**
     * Result handed to homeFarmChanged; kind and value let it clear the app id field after an add.
     */
    private record HomeFarmResult(String kind, int value) { }

    /**
     * Records a failed service start in the owner's store, unless a newer command has already
     * replaced it.
     */
    private record HomeCommandFailure(String action, String error,
            AtomicLong commands, long sequence)
            implements CardsUiWork.Producer<HomeFarmResult> {
        @Override public HomeFarmResult load(CardsUiWork.Binding binding) throws Exception {
            // A newer command makes this record obsolete, and nothing is written.
            if (commands.get() != sequence) return new HomeFarmResult("dispatch_obsolete", 0);
            CardsKeyValueStore raw = OwnerCardsStore.forOwner(binding.app, binding.owner());
            try (CardsKeyValueStore.Scope ignored = raw.operation()) {
                CardsWriteBatch batch = new CardsWriteBatch(raw);
                SessionStateStore service = new SessionStateStore(batch);
                // A failed start clears desired and marks the service stopped.
                if (action.equals(SteamSessionService.ACTION_START)) {
                    service.setDesired(false);
                    service.setState("stopped");
                } else {
                    // Any other action leaves desired as it is and marks the service
                    // restore_pending.
                    service.setState("restore_pending");
                }
                service.setLastError(error);
                // Committed only if the sequence, binding and epoch all still match.
                batch.commitIf(() -> {
                    try { return commands.get() == sequence && binding.isCurrent(); }
                    catch (Exception failure) { return false; }
                }, () -> commands.get() == sequence
                        && SessionBoundary.isEpoch(binding.epoch));
            }
            // Reported as a change, so homeFarmChanged reloads the snapshot and the recorded error
            // appears.
            return new HomeFarmResult("dispatch_failed", 0);
        }
    }
}
