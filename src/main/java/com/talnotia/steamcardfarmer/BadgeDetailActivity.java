/*
 * Shows one app's badge details: normal and foil crafting readiness, per-card ownership, gem
 * value, market prices and images. Each resume clears the screen and submits a load to a small
 * shared worker pool. The result is posted back to the main thread and applied only while the
 * generation counter, repository instance and session epoch still match the ones captured at
 * submit. Images are not loaded when rendered: render records bindings, and scroll and layout
 * callbacks load images whose views are on screen and release the rest. onStop saves the scroll
 * position, cancels the load and frees images, and the next resume reloads.
 */
package com.talnotia.steamcardfarmer;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.farm.BadgeReadiness;
import com.talnotia.steamcardfarmer.farm.CardDetailsRepository;
import com.talnotia.steamcardfarmer.farm.CardQuotePolicy;
import com.talnotia.steamcardfarmer.farm.CardSetSnapshot;
import com.talnotia.steamcardfarmer.farm.FarmCatalogStore;
import com.talnotia.steamcardfarmer.stats.SteamCardRegistryClient;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.ui.CardsImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BadgeDetailActivity extends BaseActivity {
  public static final String EXTRA_APP_ID = "app_id";

  /**
   * Static, so every instance of this screen shares two worker threads and sixteen queue slots;
   * once both are full, submit throws RejectedExecutionException, which loadDetails handles.
   */
  private static final ThreadPoolExecutor DETAILS_IO = new ThreadPoolExecutor(
      2,
      2,
      30L,
      TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(16),
      r -> {
        Thread thread = new Thread(r, "cards-badge-detail");
        thread.setDaemon(true);
        return thread;
      });

  /**
   * Workers post their results here so that every view change runs on the main thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * Rebuilt by each render; an entry keeps the arguments needed to load or reload one view's
   * image.
   */
  private final List<ImageBinding> imageBindings = new ArrayList<>();
  private final Runnable imageRefresh = this::updateVisibleImages;
  /**
   * These listener objects are kept in fields because removal needs the same instances that were
   * added, and each evaluation of a method reference makes a new object.
   */
  private final ViewTreeObserver.OnScrollChangedListener imageScroll =
      this::updateVisibleImages;
  private final ViewTreeObserver.OnGlobalLayoutListener imageLayout =
      this::updateVisibleImages;
  /**
   * Bumped by every cancelDetails; a posted result compares it with the value captured at submit,
   * so an older load can never overwrite a newer one.
   */
  private int detailsGeneration;
  private Future<?> detailsFuture;
  private CardDetailsRepository repository;
  /**
   * True from onResume until onStop or onDestroy; it gates both applying results and loading
   * images.
   */
  private boolean screenActive;

  private ScrollView scroll;
  private TextView title;
  private TextView status;
  private TextView drops;
  private TextView registryInfo;
  private ImageView poster;
  private ImageView normalBadge;
  private ImageView foilBadge;
  private TextView normalStatus;
  private TextView foilStatus;
  private LinearLayout normalCards;
  private LinearLayout foilCards;
  private int appId;
  /**
   * Scroll offset saved in onStop and restored after the next load, unless the session epoch
   * changed in between.
   */
  private int savedScroll;
  private long renderedEpoch;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Returning here leaves scroll null, and onResume checks for that before touching any view.
    if (recoveryBootPending()) {
      return;
    }
    setContentView(R.layout.activity_badge_detail);
    appId = getIntent().getIntExtra(EXTRA_APP_ID, 0);
    // A missing extra reads as 0, so a launch without an app id closes at once.
    if (appId <= 0) {
      finish();
      return;
    }
    scroll = findViewById(R.id.badgeDetailScroll);
    title = findViewById(R.id.badgeGameName);
    status = findViewById(R.id.badgeDetailStatus);
    drops = findViewById(R.id.badgeDrops);
    registryInfo = findViewById(R.id.badgeRegistryInfo);
    poster = findViewById(R.id.badgeGamePoster);
    normalBadge = findViewById(R.id.badgeNormalImage);
    foilBadge = findViewById(R.id.badgeFoilImage);
    normalStatus = findViewById(R.id.badgeNormalStatus);
    foilStatus = findViewById(R.id.badgeFoilStatus);
    normalCards = findViewById(R.id.badgeNormalCards);
    foilCards = findViewById(R.id.badgeFoilCards);
    findViewById(R.id.badgeDetailBack).setOnClickListener(v -> finish());
    title.setText(R.string.badge_detail_title);
    status.setText(R.string.badge_detail_loading);
  }

  private boolean isCurrentDetails(long epoch) {
    return !isFinishing() && !isDestroyed() && SessionBoundary.isEpoch(epoch);
  }

  /**
   * Bumping the generation first makes any result already posted to the main thread fail its
   * check, even though the worker may still be running when the cancel interrupts it.
   */
  private void cancelDetails() {
    detailsGeneration++;
    if (repository != null) repository.close();
    repository = null;
    if (detailsFuture != null) detailsFuture.cancel(true);
    detailsFuture = null;
  }

  private void loadDetails() {
    cancelDetails();
    // Captured together with the id and the epoch so the posted result can prove it still belongs
    // to this load.
    final int generation = detailsGeneration;
    final int id = appId;
    final long epoch = SessionBoundary.epoch();
    final Context app = getApplicationContext();
    CardDetailsRepository activeRepository = new CardDetailsRepository(app);
    repository = activeRepository;
    // A weak reference, so a queued or running task does not hold a destroyed activity alive.
    final WeakReference<BadgeDetailActivity> activity =
        new WeakReference<>(this);
    try {
      detailsFuture = DETAILS_IO.submit(() -> {
        DetailsResult loaded;
        try {
          SteamSessionStore store = new SteamSessionStore(app);
          SteamSessionStore.Snapshot login = store.snapshot();
          CardDetailsRepository.Details details;
          // A failed network load falls back to cached details for the same login; an exception
          // from the fallback reaches the outer catch.
          try {
            details = activeRepository.load(id, true, login);
          } catch (Exception networkFailure) {
            details = activeRepository.loadCached(id, login);
          }
          FarmCatalogStore catalog = new FarmCatalogStore(
              app,
              login.tokens == null ? "" : login.tokens.steamId);
          String name = catalog.displayName(id);
          // Negative drop counts are clamped, so -1 shows as 0.
          int remaining = Math.max(0, catalog.dropsRemaining(id));
          // The session is checked again after the slow work; if it changed meanwhile, the result
          // is null and the screen reports no session.
          loaded = store.isCurrent(login)
              ? new DetailsResult(login, details, name, remaining)
              : null;
        } catch (Exception failed) {
          loaded = null;
        } finally {
          // The worker always closes its own repository, whether loading succeeded or not.
          activeRepository.close();
        }
        final DetailsResult result = loaded;
        MAIN.post(() -> {
          BadgeDetailActivity current = activity.get();
          // Drop results of a superseded load or a changed session.
          if (current == null
              || !current.screenActive
              || current.detailsGeneration != generation
              || current.repository != activeRepository
              || !SessionBoundary.isEpoch(epoch)) {
            return;
          }
          // Cleared because this load is finished, so a later cancelDetails has nothing left to
          // stop.
          current.detailsFuture = null;
          current.repository = null;
          // A null result from a failure or a changed login, or an activity that is finishing,
          // shows the no-session text instead of details.
          if (result == null || !current.isCurrentDetails(epoch)) {
            current.status.setText(R.string.badge_detail_no_session);
          } else {
            current.applyDetails(result);
          }
        });
      });
    } catch (RejectedExecutionException busy) {
      // The pool and queue are full, so nothing was submitted; the screen shows the no-session
      // text until the next resume tries again.
      activeRepository.close();
      repository = null;
      status.setText(R.string.badge_detail_no_session);
    }
  }

  private void applyDetails(DetailsResult result) {
    // Recorded so the next resume can tell whether the session changed and the saved scroll should
    // be dropped.
    renderedEpoch = SessionBoundary.epoch();
    title.setText(result.name);
    drops.setText(getString(R.string.badge_detail_drops, result.remaining));
    render(result.value);
    // Posted so the scroll runs after the new rows are laid out and can reach the saved offset; it
    // is skipped if the screen stopped first.
    scroll.post(() -> {
      if (screenActive) {
        scroll.scrollTo(0, savedScroll);
        updateVisibleImages();
      }
    });
  }

  private String detailReadiness(BadgeReadiness readiness) {
    if (!readiness.known) return getString(R.string.badge_unknown);
    if (readiness.ready()) {
      return getString(
          R.string.badge_detail_craftable,
          readiness.craftableSets,
          readiness.duplicates);
    }
    return getString(
        R.string.badge_detail_set,
        readiness.ownedUnique,
        readiness.setSize,
        readiness.missingUnique,
        readiness.duplicates);
  }

  /**
   * A null status is treated as unconfirmed, and any unrecognised value also maps to the
   * unconfirmed text.
   */
  private static int accountDeliveryText(String deliveryStatus) {
    if (deliveryStatus == null) deliveryStatus = "unconfirmed";
    return switch (deliveryStatus) {
      case "accepted" -> R.string.badge_detail_owner_sent;
      case "proof_required" -> R.string.badge_detail_owner_link_required;
      case "not_submitted" -> R.string.badge_detail_owner_not_submitted;
      default -> R.string.badge_detail_owner_unconfirmed;
    };
  }

  private void render(CardDetailsRepository.Details details) {
    if (isFinishing() || isDestroyed()) return;
    // Old bindings are released before the list is cleared, because cleared bindings could no
    // longer be reached to free their images.
    releaseImages();
    imageBindings.clear();
    // The country is added only when present, as a dot-separated suffix after the currency.
    String country = details.country.isBlank() ? "" : " · " + details.country;
    registryInfo.setText(getString(
        R.string.badge_detail_shared,
        details.currencyId,
        country)
        + "\n" + getString(accountDeliveryText(details.shared == null
            ? "not_submitted"
            : details.shared.accountDeliveryStatus)));
    // The status line is blank only when Steam data was refreshed; otherwise the no-session text
    // signals that the data may be cached.
    status.setText(details.steamRefreshed
        ? ""
        : getString(R.string.badge_detail_no_session));
    // Sizes are passed to the loader with each binding; nothing loads until updateVisibleImages
    // finds the view on screen.
    bindImage(poster, details.posterRef(), details.posterFallback, 320, 480);
    bindImage(
        normalBadge,
        details.badgeRef(false),
        details.normalBadgeFallback,
        160,
        160);
    bindImage(
        foilBadge,
        details.badgeRef(true),
        details.foilBadgeFallback,
        160,
        160);
    BadgeReadiness normal = BadgeReadiness.from(details.normal);
    BadgeReadiness foil = BadgeReadiness.from(details.foil);
    normalStatus.setText(detailReadiness(normal)
        + (details.normal != null && details.normal.cached
            ? " · " + getString(R.string.badge_detail_cached)
            : ""));
    foilStatus.setText(detailReadiness(foil)
        + (details.foil != null && details.foil.cached
            ? " · " + getString(R.string.badge_detail_cached)
            : ""));
    renderCards(normalCards, details.normal, false, details);
    renderCards(foilCards, details.foil, true, details);
  }

  private void renderCards(
      LinearLayout target,
      CardSetSnapshot set,
      boolean foil,
      CardDetailsRepository.Details details) {
    target.removeAllViews();
    // A null or empty set shows one placeholder line instead of cards.
    if (set == null || set.cards.isEmpty()) {
      target.addView(text(getString(R.string.badge_detail_cards_empty), 14));
      return;
    }
    for (CardSetSnapshot.Card card : set.cards) {
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setPadding(dp(8), dp(8), dp(8), dp(8));
      ImageView image = new ImageView(this);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      row.addView(image, new LinearLayout.LayoutParams(dp(72), dp(96)));
      LinearLayout rows = new LinearLayout(this);
      rows.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams rowsParams =
          new LinearLayout.LayoutParams(
              0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      rowsParams.setMarginStart(dp(12));
      row.addView(rows, rowsParams);
      // A blank card name falls back to its market hash.
      TextView name = text(card.name.isBlank()
          ? card.marketHash
          : card.name, 15);
      name.setTypeface(null, android.graphics.Typeface.BOLD);
      rows.addView(name);
      rows.addView(text(
          set.ownershipKnown
              ? getString(R.string.badge_card_owned, card.owned)
              : getString(R.string.badge_card_owned_unknown),
          13));
      SteamCardRegistryClient.Card sharedCard =
          details.shared == null
              ? null : details.shared.card(foil, card.marketHash);
      SteamCardRegistryClient.PublicCard observation =
          details.observation(foil, card.marketHash);
      // A positive gem value from the shared registry card wins, then the observation's value,
      // else 0. For example, shared 0 and observation 40 give 40, and 0 shows the unknown-gems
      // text.
      int gems = sharedCard != null && sharedCard.gemValue > 0
          ? sharedCard.gemValue
          : observation == null ? 0 : observation.gemValue;
      rows.addView(text(
          gems > 0
              ? getString(R.string.badge_card_gems, gems)
              : getString(R.string.badge_card_gems_unknown),
          13));
      CardQuotePolicy.Price price =
          details.price(foil, card.marketHash);
      String lowest = price.lowestPrice();
      String median = price.medianPrice();
      // With no lowest price, a stale quote shows the stale text and anything else shows unknown;
      // the median line appears only when a median exists.
      rows.addView(text(
          lowest.isBlank()
              ? getString(
                  price.status() == CardQuotePolicy.Status.STALE
                      ? R.string.badge_card_market_stale
                      : R.string.badge_card_market_unknown)
              : getString(R.string.badge_card_market, lowest),
          13));
      if (!median.isBlank()) {
        rows.addView(text(
            getString(R.string.badge_card_market_median, median),
            12));
      }
      String ref = sharedCard == null ? "" : sharedCard.imageRef;
      // The card's own URL is used when it is not blank, then the observation's URL; with neither,
      // the blank card URL is kept.
      String fallback =
          !card.imageUrl.isBlank()
              ? card.imageUrl
              : observation == null ? card.imageUrl : observation.imageUrl;
      bindImage(image, ref, fallback, 180, 240);
      LinearLayout.LayoutParams rowParams =
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
      rowParams.bottomMargin = dp(8);
      target.addView(row, rowParams);
    }
  }

  private TextView text(String value, float spSize) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
    return view;
  }

  /**
   * Converts dp to pixels, rounded; for example, 8 dp at density 2.75 gives 22 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void bindImage(
      ImageView view,
      String ref,
      String fallback,
      int width,
      int height) {
    imageBindings.add(
        new ImageBinding(view, ref, fallback, width, height));
  }

  /**
   * Views with any part on screen are loaded; off-screen views that still hold a tag or drawable
   * are released to free memory, and views already empty are skipped.
   */
  private void updateVisibleImages() {
    if (!screenActive) return;
    Rect visible = new Rect();
    for (ImageBinding binding : imageBindings) {
      if (binding.view.getGlobalVisibleRect(visible)) {
        CardsImageLoader.load(
            getApplicationContext(),
            binding.view,
            binding.ref,
            binding.fallback,
            binding.width,
            binding.height);
      } else if (binding.view.getTag() != null
          || binding.view.getDrawable() != null) {
        CardsImageLoader.release(binding.view);
      }
    }
  }

  /**
   * Frees the images but keeps the bindings, so a later visibility pass can load them again.
   */
  private void releaseImages() {
    for (ImageBinding binding : imageBindings) {
      CardsImageLoader.release(binding.view);
    }
  }

  private void removeImageObservers() {
    // scroll is null when onCreate returned early, and an observer that is no longer alive cannot
    // have listeners removed.
    if (scroll == null) return;
    scroll.removeCallbacks(imageRefresh);
    ViewTreeObserver observer = scroll.getViewTreeObserver();
    if (observer.isAlive()) {
      observer.removeOnScrollChangedListener(imageScroll);
      observer.removeOnGlobalLayoutListener(imageLayout);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (recoveryBootPending()) return;
    screenActive = true;
    if (scroll == null) return;
    // After a session change the restored details start at the top instead of the old offset.
    if (renderedEpoch != SessionBoundary.epoch()) savedScroll = 0;
    // Everything from the previous render is cleared so that data from an older session or load
    // never stays visible while reloading.
    releaseImages();
    imageBindings.clear();
    normalCards.removeAllViews();
    foilCards.removeAllViews();
    title.setText(R.string.badge_detail_title);
    drops.setText("");
    registryInfo.setText("");
    status.setText(R.string.badge_detail_loading);
    normalStatus.setText(R.string.badge_unknown);
    foilStatus.setText(R.string.badge_unknown);
    // Listeners are added on each resume and removed in onStop, so they do not pile up across
    // resumes.
    scroll.getViewTreeObserver()
        .addOnScrollChangedListener(imageScroll);
    scroll.getViewTreeObserver().addOnGlobalLayoutListener(imageLayout);
    loadDetails();
  }

  @Override
  protected void onStop() {
    screenActive = false;
    // Saved before the views are released, so the next load can scroll back to the same place.
    if (scroll != null) savedScroll = scroll.getScrollY();
    removeImageObservers();
    releaseImages();
    cancelDetails();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    screenActive = false;
    // Cancels again in case onStop did not run, so no posted result or running worker outlives the
    // activity.
    cancelDetails();
    removeImageObservers();
    releaseImages();
    imageBindings.clear();
    super.onDestroy();
  }

  /**
   * Carries everything the worker produced across to the main thread in one object.
   */
  private static final class DetailsResult {
    final SteamSessionStore.Snapshot login;
    final CardDetailsRepository.Details value;
    final String name;
    final int remaining;

    DetailsResult(
        SteamSessionStore.Snapshot login,
        CardDetailsRepository.Details value,
        String name,
        int remaining) {
      this.login = login;
      this.value = value;
      this.name = name;
      this.remaining = remaining;
    }
  }

  /**
   * Keeps the arguments of one deferred image load so it can be repeated each time the view comes
   * back on screen.
   */
  private record ImageBinding(
      ImageView view,
      String ref,
      String fallback,
      int width,
      int height) {}
}
