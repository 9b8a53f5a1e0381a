/*
 * Loads card images into ImageViews off the main thread, caching decoded bitmaps in memory by
 * source and clamped size and downloaded files on disk under the app cache. load() reuses a
 * matching live request or cached bitmap; otherwise it creates a Request, subscribes it to the
 * shared Download for its source, and queues it in PENDING. dispatchPending moves queued requests
 * onto a small bounded executor. The first request to ask a Download fetches the file under a
 * 30-second deadline while other subscribers wait. Each request then decodes the file at its own
 * size and posts the bitmap to the main thread, but only if the view's tag still points to that
 * request. Disk bookkeeping (TEMP_FILES, DECODING, trim) is shared state and is guarded by
 * DISK_LOCK.
 */
package com.talnotia.steamcardfarmer.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.talnotia.skazka.download.DownloadException;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.steamcardfarmer.net.TransportAbort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class CardsImageLoader {
    /**
     * Size bound for downloads and for cache files; trim deletes any .img file outside
     * 1..MAX_BYTES unless it is being decoded.
     */
    private static final int MAX_BYTES = 6 * 1024 * 1024;
    private static final long MAX_DISK_BYTES = 48L * 1024 * 1024;
    /**
     * Total size of .img files that trim keeps, deleting the least recently modified files first
     * until the total is at or below it.
     */
    private static final long IMAGE_DISK_BYTES = 31432704L;
    /**
     * Three workers with 32 queue slots; when the queue is full, execute throws and the request
     * stays in PENDING until dispatchPending runs again.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            3,
            3,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(32),
            r -> thread(r, "cards-image-loader")
    );
    /**
     * Runs Download.stop when a fetch reaches its deadline; remove-on-cancel drops timers
     * cancelled by finished fetches from its queue.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES = new ScheduledThreadPoolExecutor(1,
            r -> thread(r, "cards-image-deadline"));
    static {
        DEADLINES.setRemoveOnCancelPolicy(true);
    }
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Bounded by the bitmaps' real allocation bytes, not by entry count.
     */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * Requests waiting for an executor slot, at most one per view; the weak keys let a collected
     * view drop out.
     */
    private static final Map<ImageView, Request> PENDING = new WeakHashMap<>();
    /**
     * One live Download per source string, so concurrent requests for the same image share a
     * single fetch.
     */
    private static final Map<String, Download> DOWNLOADS = new HashMap<>();
    private static final Object DISK_LOCK = new Object();
    /**
     * Temp files still being written; trim spares them and any companion files whose names start
     * with their names.
     */
    private static final Set<File> TEMP_FILES = new HashSet<>();
    /**
     * Cache files mid-decode, which trim must not delete.
     */
    private static final Set<File> DECODING = new HashSet<>();

    private CardsImageLoader() { }

    public static void load(Context context, ImageView view, String primary, String backup,
                            int width, int height) {
        String first = normalize(primary);
        String second = normalize(backup);
        // A blank primary falls back to the backup source.
        String source = first.isBlank() ? second : first;
        // Sizes are clamped to 64..1024, e.g. 20x2000 becomes 64x1024, and the key keeps one cache
        // entry per source and size.
        int w = Math.min(1024, Math.max(64, width));
        int h = Math.min(1024, Math.max(64, height));
        String key = source + '\n' + w + 'x' + h;
        Object currentTag = view.getTag();
        if (currentTag instanceof Request currentLoad) {
            // A running request, or a finished one that produced a bitmap, is kept; a finished one
            // that failed is retried.
            if (!currentLoad.cancelled && currentLoad.key.equals(key) && currentLoad.backup.equals(second)
                    && (!currentLoad.finished || currentLoad.hasResult)) return;
        } else if (currentTag instanceof String currentKey && currentKey.equals(key)
                && view.getDrawable() != null) return;
        // Non-transient cancel removes the listener, clears the tag, drops the PENDING entry and
        // leaves the Download.
        if (currentTag instanceof Request previous) cancel(previous, view, false);
        if (source.isBlank()) { view.setImageDrawable(null); view.setTag(null); return; }
        Bitmap cached = MEMORY.get(key);
        if (cached != null && !cached.isRecycled()) {
            // On a cache hit the tag becomes the plain key and no request is created.
            view.setTag(key); view.setImageBitmap(cached); return;
        }
        view.setImageDrawable(null);
        Request load = new Request(context.getApplicationContext(), view, source, second,
                key, w, h);
        // Joining before queueing lets requests that are still waiting for a worker share a
        // Download.
        load.download = join(load, source);
        view.setTag(load);
        // Detaching the view cancels the request, and reattaching restarts it.
        view.addOnAttachStateChangeListener(load);
        synchronized (PENDING) { PENDING.put(view, load); dispatchPending(); }
    }

    public static void release(ImageView view) {
        if (view == null) return;
        Object token = view.getTag();
        if (token instanceof Request request) cancel(request, view, false);
        view.setTag(null); view.setImageDrawable(null);
    }

    private static void dispatchPending() {
        synchronized (PENDING) {
            // Walks WeakHashMap order, so there is no FIFO guarantee; stale requests are dropped
            // and the rest are submitted until the executor refuses.
            var entries = PENDING.entrySet().iterator();
            while (entries.hasNext()) {
                Request request = entries.next().getValue();
                if (request.cancelled || request.view.get() == null) {
                    entries.remove(); request.abandon(); continue;
                }
                try { EXECUTOR.execute(request); entries.remove(); }
                catch (RejectedExecutionException ignored) { break; }
            }
        }
    }

    /**
     * temporary is true on detach, which keeps the listener and tag so onViewAttachedToWindow can
     * recognise and restart this request.
     */
    private static void cancel(Request request, ImageView view, boolean temporary) {
        request.cancelled = true; request.abandon();
        if (!temporary) {
            view.removeOnAttachStateChangeListener(request);
            if (view.getTag() == request) view.setTag(null);
        }
        synchronized (PENDING) {
            if (PENDING.get(view) == request) PENDING.remove(view);
            // Pulls the request out of the executor queue if it has not started, then refills the
            // freed slot.
            EXECUTOR.remove(request); dispatchPending();
        }
    }

    private static Download join(Request request, String source) {
        while (true) {
            Download group;
            synchronized (DOWNLOADS) {
                group = DOWNLOADS.get(source);
                // A Download that was stopped between the lookup and add() rejects the subscriber,
                // so it is unmapped (only if still mapped) and replaced on the next pass.
                if (group == null) { group = new Download(request.app, source); DOWNLOADS.put(source, group); }
            }
            if (group.add(request)) return group;
            synchronized (DOWNLOADS) { DOWNLOADS.remove(source, group); }
        }
    }

    private static boolean verified(File file) throws Exception {
        if (!file.isFile() || file.length() <= 0 || file.length() > MAX_BYTES) return false;
        // A full decode proves the bytes form an image; the bitmap is freed at once, and decode
        // exceptions propagate.
        Bitmap decoded = decode(file, 1024, 1024);
        if (decoded == null) return false;
        decoded.recycle();
        return true;
    }

    /**
     * Callers hold DISK_LOCK, since trim reads TEMP_FILES and DECODING.
     */
    private static void trim(File dir) {
        File[] files = dir.listFiles(); if (files == null) return;
        ArrayList<File> media = new ArrayList<>(); long total = 0;
        for (File file : files) {
            if (file.getName().endsWith(".tmp") || file.getName().endsWith(".tmp.part")
                    || file.getName().endsWith(".tmp.part.meta")) {
                boolean active = false;
                for (File temp : TEMP_FILES) {
                    if (file.getName().startsWith(temp.getName())
                            || file.getName().startsWith('.' + temp.getName())) { active = true; break; }
                }
                if (!active) file.delete();
            } else if (file.getName().endsWith(".img")) {
                if (file.length() <= 0 || file.length() > MAX_BYTES) {
                    if (!DECODING.contains(file)) file.delete();
                } else { media.add(file); total += file.length(); }
            }
        }
        // Files are sorted oldest first; hits, commits and decodes refresh lastModified, so
        // eviction follows recent use.
        media.sort(Comparator.comparingLong(File::lastModified));
        for (File file : media) {
            if (total <= IMAGE_DISK_BYTES) break;
            // Files being decoded are skipped, so the total may stay above the limit.
            if (DECODING.contains(file)) continue;
            long size = file.length(); if (file.delete()) total -= size;
        }
    }
    /**
     * One fetch of one source shared by its subscribers; result, finished, fetching, timeout and
     * deadline change only under this monitor.
     */
    private static final class Download {
        final Context app;
        final String value;
        final List<WeakReference<Request>> subscribers = new ArrayList<>();
        /**
         * Holds the open connection so stop can abort blocked I/O from the deadline thread or a
         * cancelling caller.
         */
        final AtomicReference<HttpURLConnection> active = new AtomicReference<>();
        volatile boolean cancelled;
        /**
         * Set by a 401/403 on an asset reference; it blocks the fallback URL and, through
         * Request.accessDenied, the backup source.
         */
        volatile boolean denied;
        File result;
        boolean finished;
        boolean fetching;
        ScheduledFuture<?> timeout;
        long deadline;

        Download(Context app, String value) { this.app = app; this.value = value; }

        /**
         * Fails once stopped, which tells join to create a fresh group.
         */
        synchronized boolean add(Request request) {
            if (cancelled) return false;
            subscribers.add(new WeakReference<>(request)); return true;
        }
        synchronized boolean interested() {
            // Prunes subscribers that are collected, cancelled or have lost their view.
            subscribers.removeIf(ref -> {
                Request request = ref.get(); return request == null || request.cancelled || request.view.get() == null;
            });
            return !subscribers.isEmpty();
        }

        void remove(Request request) {
            boolean stopped;
            synchronized (this) {
                subscribers.removeIf(ref -> ref.get() == null || ref.get() == request);
                stopped = !interested();
            }
            // When the last interested subscriber leaves, the fetch is aborted.
            if (stopped) stop();
        }

        void stop() {
            // The flag goes first so check() fails in the worker, then the connection is cut,
            // waiters in file() wake, and new loads get a fresh group.
            cancelled = true;
            HttpURLConnection connection = active.getAndSet(null);
            if (connection != null) TransportAbort.disconnect(connection);
            synchronized (this) { notifyAll(); }
            synchronized (DOWNLOADS) { DOWNLOADS.remove(value, this); }
        }

        void check() throws IOException {
            // Used between steps and as the client's cancellation probe; it fails when stopped,
            // unwanted, interrupted or past the 30-second deadline.
            if (cancelled || !interested() || Thread.currentThread().isInterrupted()
                    || System.nanoTime() >= deadline) throw new IOException("image_cancelled");
        }

        File file(Request request) throws Exception {
            synchronized (this) {
                while (fetching && !finished && !cancelled && !request.cancelled) wait(100L);
                if (cancelled || request.cancelled || !interested()) return null;
                // Later callers share the stored result, which is null after a failure, without
                // fetching again.
                if (finished) return result;
                fetching = true;
                // The deadline makes check() fail, and the timer calls stop to break a connection
                // that is stuck in I/O.
                deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30L);
                timeout = DEADLINES.schedule(this::stop, 30L, TimeUnit.SECONDS);
            }
            File downloaded;
            try { downloaded = download(); }
            catch (Throwable failure) {
                if (timeout != null) timeout.cancel(false);
                // Marking a failure as finished releases waiters with null; unmapping lets a later
                // load retry from scratch.
                synchronized (this) { result = null; finished = true; fetching = false; notifyAll(); }
                synchronized (DOWNLOADS) { DOWNLOADS.remove(value, this); }
                throw failure;
            }
            if (timeout != null) timeout.cancel(false);
            synchronized (this) {
                result = downloaded; finished = true; fetching = false; notifyAll();
            }
            // Once finished, the group leaves the map, so later loads find the committed file
            // through download()'s disk check.
            synchronized (DOWNLOADS) { DOWNLOADS.remove(value, this); return downloaded; }
        }

        File download() throws Exception {
            File dir = new File(app.getCacheDir(), "cards-media-v1");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // The file name is the SHA-256 hex of the source plus .img, so each source has one
            // cache file.
            File out = new File(dir, sha256(value) + ".img");
            synchronized (DISK_LOCK) {
                trim(dir);
                // A valid cached file is touched so trim treats it as recent.
                if (verified(out)) { out.setLastModified(System.currentTimeMillis()); return out; }
            }
            check();

            File temp = null;
            boolean committed = false;
            try {
                synchronized (DISK_LOCK) {
                    // Creating and registering the temp file under the same lock as trim keeps
                    // trim from deleting it while it is written.
                    temp = File.createTempFile(sha256(value) + '.', ".tmp", dir);
                    TEMP_FILES.add(temp);
                }
                URI primaryUri = CardsMediaPolicy.primary(value);
                // The raw value is the fallback URL, tried only when steamOrigin accepts it.
                boolean allowFallback = CardsMediaPolicy.steamOrigin(value);
                SharedPreferences preferences = app.getSharedPreferences("cards-media-backoff-v1",
                        Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                long until = preferences.getLong("retry_until_ms", 0L);
                boolean retryAfterActive = (allowFallback || CardsMediaPolicy.assetRef(value))
                        && until > now && until - now <= 3_600_000L;
                if (retryAfterActive) {
                    if (!allowFallback) throw new IOException("media_retry_after_active");
                    transfer(URI.create(value), temp, false);
                } else {
                    try {
                        transfer(primaryUri, temp, true);
                        if (!verified(temp)) throw new IOException("media_decode_failed");
                    } catch (Exception e) {
                        // check() runs first so a cancellation is rethrown instead of triggering
                        // fallback; denied also rethrows, and the partial primary file is deleted
                        // first.
                        check();
                        if (!allowFallback || denied) throw e;
                        Files.deleteIfExists(temp.toPath());
                        transfer(URI.create(value), temp, false);
                    }
                }
                // Covers both fallback paths, which were not verified above.
                if (!verified(temp)) throw new IOException("media_decode_failed");
                check();
                synchronized (DISK_LOCK) {
                    // Checked again under the lock so a stop that lands while waiting for it does
                    // not commit.
                    check();
                    if (!temp.renameTo(out)) throw new IOException("media_commit_failed");
                    // The committed flag keeps finally from deleting the file that now lives under
                    // the final name.
                    TEMP_FILES.remove(temp); committed = true;
                    out.setLastModified(System.currentTimeMillis()); trim(dir);
                }
                return out;
            } finally {
                // On any failure or cancellation, the temp file and any companions with its name
                // prefix, with or without a leading dot, are removed.
                if (temp != null && !committed) synchronized (DISK_LOCK) {
                    TEMP_FILES.remove(temp);
                    final String name = temp.getName();
                    File[] leftovers = dir.listFiles(file -> file.getName().startsWith(name)
                            || file.getName().startsWith('.' + name));
                    if (leftovers != null) for (File old : leftovers) old.delete();
                    temp.delete();
                }
            }
        }

        void transfer(URI uri, File out, boolean primary) throws Exception {
            check();
            HttpTransferClient client = new HttpTransferClient(CardsMediaPolicy::allowed,
                    this::check, (target, status, retryAfter) -> {
                        // Only primary 429/503 responses record the backoff window read by
                        // download().
                        if (primary && (status == 429 || status == 503)) {
                            app.getSharedPreferences("cards-media-backoff-v1",
                                    Context.MODE_PRIVATE).edit().putLong("retry_until_ms",
                                            CardsMediaPolicy.retryUntil(retryAfter,
                                                    System.currentTimeMillis())).commit();
                        }
                    }, progress -> { }, ignored -> Map.of(
                            "Accept", "image/avif,image/webp,image/*",
                            "User-Agent", "Skazka Cards Media"),
                    new HttpTransferClient.ConnectionLifecycle() {
                        @Override
                        public void opened(URI uri, HttpURLConnection connection) {
                            // Publishing each connection lets stop disconnect it; compareAndSet on
                            // close avoids clearing a newer connection.
                            active.set(connection);
                        }
                        @Override
                        public void closed(URI uri, HttpURLConnection connection) {
                            active.compareAndSet(connection, null);
                        }
                    });
            // Primary attempts use shorter timeouts (4 s connect, 8 s read) than the fallback (8 s
            // and 20 s).
            int connectTimeout = primary ? 4000 : 8000;
            int readTimeout = primary ? 8000 : 20000;
            try {
                client.download(
                        new HttpTransferRequest(uri, Map.of(), MAX_BYTES, 0,
                                connectTimeout, readTimeout, "image/", false), out.toPath());
            } catch (DownloadException error) {
                // A 401/403 on an asset reference sets denied, which suppresses fallback and
                // backup; the error is still rethrown.
                if (CardsMediaPolicy.assetRef(value)
                        && (error.httpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED
                        || error.httpStatus() == HttpURLConnection.HTTP_FORBIDDEN)) {
                    denied = true;
                }
                throw error;
            }
            check();
        }
    }

    /**
     * One view's load; it runs on the executor and listens for attach changes on its view.
     */
    private static final class Request implements Runnable, View.OnAttachStateChangeListener {
        final Context app;
        final WeakReference<ImageView> view;
        final String value;
        final String backup;
        final String key;
        final int width, height;
        volatile boolean cancelled;
        /**
         * load() reads finished and hasResult to decide whether a repeat call may keep this
         * request.
         */
        volatile boolean finished;
        volatile boolean hasResult;
        volatile boolean accessDenied;
        volatile Download download;

        Request(Context app, ImageView view, String value, String backup, String key, int width, int height) {
            this.app = app; this.view = new WeakReference<>(view); this.value = value;
            this.backup = backup; this.key = key; this.width = width; this.height = height;
        }

        void abandon() {
            // download is cleared before leaving, so repeated calls leave the group only once.
            Download group = download; download = null;
            if (group != null) group.remove(this);
        }
        Bitmap bitmap(String source) {
            Download group = download;
            // Moving to the backup source leaves the current group and joins the backup's.
            if (group == null || !group.value.equals(source)) {
                abandon(); group = join(this, source); download = group;
            }
            try {
                File file = group.file(this);
                accessDenied |= group.denied;
                if (cancelled || view.get() == null || file == null) return null;
                // Marking the file as decoding keeps trim from deleting it mid-read; the touch
                // also counts as recent use.
                synchronized (DISK_LOCK) { DECODING.add(file); file.setLastModified(System.currentTimeMillis()); }
                try { return decode(file, width, height); }
                finally { synchronized (DISK_LOCK) { DECODING.remove(file); } }
            } catch (Exception fault) {
                // Failures return null, but denial is still recorded so run skips the backup.
                accessDenied |= group.denied;
                return null;
            }
        }

        @Override public void run() {
            try {
                // This worker has just left the queue, so a queued request can take the freed
                // slot.
                CardsImageLoader.dispatchPending();
                if (cancelled || view.get() == null) return;
                Bitmap bitmap = bitmap(value);
                // The backup is tried only when the primary gave nothing, access was not denied,
                // and it is a different source.
                if (bitmap == null && !accessDenied && !cancelled && view.get() != null && !backup.isBlank()
                        && !backup.equals(value)) bitmap = bitmap(backup);
                if (cancelled || view.get() == null) return;
                hasResult = bitmap != null;
                // Caching before posting lets a later load for the same key hit memory.
                if (bitmap != null) MEMORY.put(key, bitmap);
                Bitmap ready = bitmap;
                MAIN.post(() -> {
                    ImageView target = view.get();
                    // A view rebound to another load in the meantime has a different tag, so it is
                    // left untouched.
                    if (cancelled || target == null || target.getTag() != this) return;
                    target.removeOnAttachStateChangeListener(this);
                    if (ready != null) target.setImageBitmap(ready);
                });
            } finally {
                // Always runs, so a request that returns early still leaves its group and frees
                // its slot for the next one.
                finished = true;
                abandon(); dispatchPending();
            }
        }

        @Override public void onViewDetachedFromWindow(View detached) {
            // Transient cancel stops the work but leaves the tag for reattachment.
            cancel(this, (ImageView) detached, true);
        }
        @Override public void onViewAttachedToWindow(View attached) {
            // On restart, load sees this cancelled request, cancels it fully, and then hits the
            // cache or starts anew.
            if (cancelled && attached.getTag() == this)
                load(app, (ImageView) attached, value, backup, width, height);
        }
    }

    private static Bitmap decode(File file, int width, int height) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (FileInputStream input = new FileInputStream(file)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // A file whose dimensions can't be read yields null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        // The sample size doubles until each side is at most twice the target and there are at
        // most 4,194,304 pixels; e.g. 4000x3000 at a 512x512 target: 1 → 2 → 4, giving 1000x750.
        while (bounds.outWidth / options.inSampleSize > width * 2
                || bounds.outHeight / options.inSampleSize > height * 2
                || ((long) (bounds.outWidth / options.inSampleSize))
                * (bounds.outHeight / options.inSampleSize) > 4_194_304L) options.inSampleSize <<= 1;
        try (FileInputStream input = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    private static String normalize(String value) {
        return CardsMediaPolicy.normalize(value);
    }
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(digest.length * 2);
            for (byte item : digest) output.append(String.format("%02x", item & 0xff));
            return output.toString();
        } catch (Exception e) { return Integer.toHexString(value.hashCode()); }
    }
    private static Thread thread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads don't keep the process alive.
        thread.setDaemon(true); return thread;
    }
}
