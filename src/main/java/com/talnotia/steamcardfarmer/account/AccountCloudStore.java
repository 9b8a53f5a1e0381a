/*
 * Keeps each signed-in account's card collections and card preferences in its own
 * SharedPreferences file and syncs them with a remote endpoint. The file holds the last server
 * snapshot under "state" and a queue of unsent operations under "pending". Writers (change,
 * preferences, resolveConflict) edit the queue under SessionBoundary.LOCK and then LOCK, and then
 * call sync. Readers (document, collections, preferences) replay the queue over the snapshot with
 * apply. sync runs at most one Flight per owner on a single-thread executor: it fetches the
 * snapshot, then posts the oldest queued operation again and again, and accept stores each reply.
 * Every step checks that the session captured at construction is still current, and fails with
 * "owner_changed" otherwise.
 */
package com.talnotia.steamcardfarmer.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.steamcardfarmer.core.BuildInfo;
import com.talnotia.steamcardfarmer.net.AuthRequest;
import com.talnotia.steamcardfarmer.steam.SessionBoundary;
import com.talnotia.steamcardfarmer.steam.SteamAuthClients;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountCloudStore {
    private static final String ENDPOINT = "https://cards-sync.example/api/v1/nexus/collections";
    /**
     * Static, so all instances share it; it guards the read-modify-write of the "state" and
     * "pending" keys and the FLIGHTS map. Where both locks are taken, SessionBoundary.LOCK is
     * always taken first.
     */
    private static final Object LOCK = new Object();
    /**
     * Network flights and preference tasks each get one thread, so tasks run in submission order;
     * more than 4 or 16 waiting tasks makes execute throw, which callers report as "busy".
     */
    private static final ThreadPoolExecutor IO = worker("cards-account-cloud", 4);
    private static final ThreadPoolExecutor LOCAL = worker("cards-preferences", 16);
    /**
     * Keyed by owner steamId; sync caps this at 4 distinct owners.
     */
    private static final Map<String, Flight> FLIGHTS = new HashMap<>();
    public final String owner;
    private final Context context;
    private final SharedPreferences prefs;
    private final SteamSessionStore sessions;
    /**
     * Captured once; isCurrent compares the live session against this snapshot, so signing out or
     * switching accounts turns every later call into "owner_changed".
     */
    private final SteamSessionStore.Snapshot login;
    /**
     * Published by request so that cancel, called from another thread, can close the connection in
     * progress.
     */
    private volatile AuthRequest activeRequest;

    /**
     * The bounded queue plus AbortPolicy makes a full executor fail immediately instead of
     * blocking the caller; daemon threads do not keep the process alive.
     */
    private static ThreadPoolExecutor worker(String name, int size) {
        return new ThreadPoolExecutor(
                1, 1, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(size),
                work -> {
                    Thread thread = new Thread(work, name);
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * The error is "" on success, otherwise a short code such as "busy", "owner_changed" or an
     * exception message.
     */
    public interface Callback {
        void complete(String error);
    }

    /**
     * One sync run: the 60-second deadline is fixed at creation and shared by every request in the
     * run; callbacks collects every caller that joined it.
     */
    private static final class Flight {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        final List<Callback> callbacks = new ArrayList<>();
        final AccountCloudStore owner;

        Flight(AccountCloudStore owner) {
            this.owner = owner;
        }
    }

    /**
     * The owner is set only when the session holds a 17-digit steamId; no tokens, another format,
     * or any exception leaves it "", which isCurrent always treats as not current. Each owner gets
     * its own preferences file, so accounts never read each other's queue, and signed-out
     * instances share a "signed-out" file.
     */
    public AccountCloudStore(Context context) {
        this.context = context.getApplicationContext();
        sessions = new SteamSessionStore(this.context);
        String loadedOwner;
        SteamSessionStore.Snapshot snapshot = null;
        try {
            snapshot = sessions.snapshot();
            loadedOwner = snapshot.tokens == null || !snapshot.tokens.steamId.matches("\\d{17}")
                    ? ""
                    : snapshot.tokens.steamId;
        } catch (Exception ignored) {
            loadedOwner = "";
        }
        login = snapshot;
        owner = loadedOwner;
        prefs = this.context.getSharedPreferences(
                "account-library-v1-" + (owner.isEmpty() ? "signed-out" : owner),
                Context.MODE_PRIVATE);
    }

    /**
     * Also returns false when the session store throws, so callers treat a broken store like a
     * changed owner.
     */
    public boolean isCurrent() {
        try {
            return !owner.isEmpty() && sessions.isCurrent(login);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void requireCurrent() {
        if (!isCurrent()) {
            throw new IllegalStateException("owner_changed");
        }
    }

    public void cancel() {
        // Read once into a local so a concurrent clear in request's finally cannot cause a null
        // call.
        AuthRequest request = activeRequest;
        if (request != null) {
            request.close();
        }
    }

    public void preferencesAsync(JSONObject patch, Callback callback) {
        preferencesAsync(() -> patch, callback);
    }

    /**
     * The supplier runs on the LOCAL thread between two currency checks, so a sign-out while the
     * patch is built stops the write; a null patch writes nothing but the callback still gets "".
     */
    public void preferencesAsync(
            Supplier<JSONObject> supplier,
            Callback callback
    ) {
        local(() -> {
            requireCurrent();
            JSONObject patch = supplier.get();
            requireCurrent();
            if (patch != null) {
                preferences(patch);
            }
        }, callback);
    }

    /**
     * For callers that hold a session epoch rather than a store. The store is built on the worker
     * thread, the supplier runs without locks, and the epoch and owner are checked again under
     * SessionBoundary.LOCK. As a result, a sign-out between building the patch and writing it
     * cannot land the write in the previous account's file. preferences takes the same lock again,
     * which Java monitors allow.
     */
    public static void preferencesAsync(
            Context context,
            long epoch,
            Supplier<JSONObject> supplier,
            Callback callback
    ) {
        Context app = context.getApplicationContext();
        local(() -> {
            if (!SessionBoundary.isEpoch(epoch)) {
                throw new IllegalStateException("owner_changed");
            }
            AccountCloudStore store = new AccountCloudStore(app);
            store.requireCurrent();
            JSONObject patch = supplier.get();
            synchronized (SessionBoundary.LOCK) {
                if (!SessionBoundary.isEpoch(epoch)) {
                    throw new IllegalStateException("owner_changed");
                }
                store.requireCurrent();
                if (patch != null) {
                    store.preferences(patch);
                }
            }
        }, callback);
    }

    /**
     * Swallows RuntimeException from a callback so one failing listener cannot kill the worker
     * thread or stop later callbacks in finish.
     */
    private static void complete(Callback callback, String error) {
        if (callback != null) {
            try {
                callback.complete(error);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A task that throws reports its message, or "storage_failed" if the message is null; a full
     * queue reports "busy" at once on the caller's thread.
     */
    private static void local(
            LocalWork work,
            Callback callback
    ) {
        try {
            LOCAL.execute(() -> {
                String error = "";
                try {
                    work.run();
                } catch (Exception caught) {
                    error = caught.getMessage() == null ? "storage_failed" : caught.getMessage();
                }
                complete(callback, error);
            });
        } catch (RejectedExecutionException rejected) {
            complete(callback, "busy");
        }
    }

    @FunctionalInterface
    private interface LocalWork {
        void run() throws Exception;
    }

    /**
     * A missing key yields the fallback; unreadable stored JSON yields an empty object instead of
     * an exception.
     */
    private JSONObject parse(String key, String fallback) {
        try {
            return new JSONObject(prefs.getString(key, fallback));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private JSONArray pending() {
        try {
            return new JSONArray(prefs.getString("pending", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Default used before the first successful sync: revision 0, no collections and empty
     * preference bags.
     */
    private JSONObject server() {
        return parse("state", "{\"schema\":1,\"revision\":0,"
                + "\"collections\":[],\"preferences\":{\"nexus\":{},\"cards\":{}}}");
    }

    /**
     * Parses fresh from storage and replays the queue in order, so the result is a private copy
     * the caller may modify. For example, a stored collection at revision 3 with one queued "put"
     * for it reads back at revision 4.
     */
    public JSONObject document() {
        synchronized (LOCK) {
            JSONObject document = server();
            JSONArray pending = pending();
            for (int index = 0; index < pending.length(); index++) {
                apply(document, pending.optJSONObject(index));
            }
            return document;
        }
    }

    public JSONObject preferences() {
        // Includes queued, unsent patches; savedPreferences returns only what the server last
        // confirmed.
        JSONObject preferences = document().optJSONObject("preferences");
        JSONObject cards = preferences == null ? null : preferences.optJSONObject("cards");
        return cards == null ? new JSONObject() : cards;
    }

    public JSONObject savedPreferences() {
        synchronized (LOCK) {
            JSONObject preferences = server().optJSONObject("preferences");
            JSONObject cards = preferences == null ? null : preferences.optJSONObject("cards");
            return cards == null ? new JSONObject() : cards;
        }
    }

    public String preference(String name, String fallback) {
        return preferences().optString(name, fallback);
    }

    /**
     * Exact string match, so collections without a "scope" field match only "".
     */
    public JSONArray collections(String scope) {
        JSONArray result = new JSONArray();
        JSONArray source = document().optJSONArray("collections");
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject collection = source.optJSONObject(index);
                if (collection != null && scope.equals(collection.optString("scope"))) {
                    result.put(collection);
                }
            }
        }
        return result;
    }

    /**
     * The operation is deep-copied so the caller's object is untouched, and it gets a fresh
     * mutationId that accept later uses to drop exactly this entry. The queue is capped at 200
     * ("pending_limit"). commit writes synchronously, so a failed write is reported as
     * "storage_failed" instead of being lost. sync starts only after both locks are released.
     */
    public void change(JSONObject operation) {
        synchronized (SessionBoundary.LOCK) {
            synchronized (LOCK) {
                requireCurrent();
                try {
                    JSONArray pending = pending();
                    if (pending.length() >= 200) {
                        throw new IllegalStateException("pending_limit");
                    }
                    JSONObject stored = new JSONObject(operation.toString());
                    stored.put("mutationId", UUID.randomUUID().toString());
                    pending.put(stored);
                    if (!prefs.edit().putString("pending", pending.toString()).commit()) {
                        throw new IllegalStateException("storage_failed");
                    }
                } catch (JSONException error) {
                    throw new IllegalArgumentException(error);
                }
            }
        }
        sync(null);
    }

    /**
     * apply merges the patch one key deep into preferences.cards, so the newest queued value for a
     * key wins.
     */
    public void preferences(JSONObject patch) {
        try {
            change(new JSONObject()
                    .put("op", "preferences")
                    .put("app", "cards")
                    .put("patch", patch));
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * The head of the queue is the only operation a flight posts, so it is the one a 409
     * "collection_changed" is about; with an empty queue this returns {}.
     */
    public JSONObject conflictOperation() {
        synchronized (LOCK) {
            JSONObject operation = pending().optJSONObject(0);
            return operation == null ? new JSONObject() : operation;
        }
    }

    /**
     * Server copy only; {} means the server has no collection with this id.
     */
    public JSONObject savedCollection(String id) {
        synchronized (LOCK) {
            JSONArray collections = server().optJSONArray("collections");
            if (collections != null) {
                for (int index = 0; index < collections.length(); index++) {
                    if (id.equals(collections.optJSONObject(index).optString("id"))) {
                        return collections.optJSONObject(index);
                    }
                }
            }
            return new JSONObject();
        }
    }

    public void resolveConflict(boolean keepLocal) {
        resolveConflict(keepLocal, null);
    }

    /**
     * A non-null mutationId must equal the head's, or the call fails with "collection_changed"; an
     * empty id always fails. This stops a dialog opened for one operation from resolving another.
     * keepLocal, allowed only for put and delete, rebases the head on the server's current
     * revision (0 if the collection is gone). It also gives the head a new mutationId, so a reply
     * to the old post, still in flight, no longer matches in accept and cannot drop it. Otherwise
     * the head is discarded and the server version stands.
     */
    public void resolveConflict(boolean keepLocal, String mutationId) {
        synchronized (SessionBoundary.LOCK) {
            synchronized (LOCK) {
                requireCurrent();
                JSONArray pending = pending();
                JSONObject operation = pending.optJSONObject(0);
                if (mutationId != null
                        && (operation == null || mutationId.isEmpty()
                        || !mutationId.equals(operation.optString("mutationId")))) {
                    throw new IllegalStateException("collection_changed");
                }
                if (operation == null) {
                    return;
                }
                if (keepLocal) {
                    if (!List.of("put", "delete").contains(operation.optString("op"))) {
                        throw new IllegalStateException("unsupported_resolution");
                    }
                    try {
                        operation.put("baseRevision",
                                        savedCollection(operation.optString("id"))
                                                .optInt("revision", 0))
                                .put("mutationId", UUID.randomUUID().toString());
                        pending.put(0, operation);
                    } catch (JSONException error) {
                        throw new IllegalStateException(error);
                    }
                } else {
                    pending.remove(0);
                }
                if (!prefs.edit().putString("pending", pending.toString()).commit()) {
                    throw new IllegalStateException("storage_failed");
                }
            }
        }
        sync(null);
    }

    public int pendingCount() {
        synchronized (LOCK) {
            return pending().length();
        }
    }

    /**
     * Wall-clock milliseconds of the last stored server reply; 0 if none yet.
     */
    public long syncedAt() {
        return prefs.getLong("syncedAt", 0);
    }

    public void sync(Callback callback) {
        String error = null;
        Flight flight = null;
        synchronized (LOCK) {
            if (!isCurrent()) {
                error = "owner_changed";
            } else {
                // A running flight whose owner instance is still current is joined instead of
                // starting a second request stream for the same account.
                Flight running = FLIGHTS.get(owner);
                if (running != null && running.owner.isCurrent()) {
                    // Join the flight already running for this owner.
                    if (callback != null) {
                        // At most 32 waiting callbacks per flight; the 33rd gets "busy".
                        if (running.callbacks.size() >= 32) {
                            error = "busy";
                        } else {
                            running.callbacks.add(callback);
                        }
                    }
                    // Joined without error: the running flight will call back, so nothing more to
                    // do here.
                    if (error == null) {
                        return;
                    }
                } else {
                    // A flight started by an instance whose session is gone is cancelled and
                    // replaced; finish's identity check keeps the old flight from removing its
                    // replacement.
                    if (running != null) {
                        running.owner.cancel();
                    }
                    // Replacing an existing entry does not grow the map, so only a new owner
                    // counts against the limit of 4.
                    if (running == null && FLIGHTS.size() >= 4) {
                        error = "busy";
                    } else {
                        flight = new Flight(this);
                        if (callback != null) {
                            flight.callbacks.add(callback);
                        }
                        FLIGHTS.put(owner, flight);
                    }
                }
            }
        }
        // Errors are delivered outside LOCK so a callback cannot deadlock against it.
        if (error != null) {
            complete(callback, error);
            return;
        }
        Flight started = flight;
        try {
            IO.execute(() -> run(started));
        } catch (RejectedExecutionException rejected) {
            // Undoes the registration and tells every joined callback "busy".
            finish(started, "busy");
        }
    }

    /**
     * Returns milliseconds left, clamped to 1..60000; for example 250 ms left gives 250 and 0.4 ms
     * gives 1, while a passed deadline throws "cloud_deadline".
     */
    private static long remaining(Flight flight) throws IOException {
        long nanos = flight.deadline - System.nanoTime();
        if (nanos <= 0) {
            throw new IOException("cloud_deadline");
        }
        return Math.min(60000L,
                Math.max(1L, TimeUnit.NANOSECONDS.toMillis(nanos)));
    }

    /**
     * The snapshot is fetched first, then the head of the queue is posted until the queue is empty
     * or 200 posts have been made, the same as the queue cap. Any exception ends the run, with its
     * message as the error or "offline" if there is none. After a clean run, a follow-up sync
     * handles operations queued after the last head was read.
     */
    private void run(Flight flight) {
        String error = "";
        try {
            requireCurrent();
            JSONObject snapshot = request(null, remaining(flight));
            // Checked again after each reply so a response that arrives past the deadline is not
            // stored.
            remaining(flight);
            accept(snapshot, false, "");
            for (int attempt = 0; attempt < 200; attempt++) {
                JSONObject operation;
                // Only the read of the head holds LOCK; the network call happens outside it so
                // writers are not blocked.
                synchronized (LOCK) {
                    requireCurrent();
                    operation = pending().optJSONObject(0);
                }
                if (operation == null) {
                    break;
                }
                JSONObject response = request(operation, remaining(flight));
                remaining(flight);
                accept(response, true, operation.optString("mutationId"));
            }
        } catch (Exception failure) {
            error = failure.getMessage() == null ? "offline" : failure.getMessage();
        }
        finish(flight, error);
        if (error.isEmpty() && isCurrent() && pendingCount() > 0) {
            sync(null);
        }
    }

    /**
     * The map entry is removed only if it is still this flight. Callbacks are copied and cleared
     * under LOCK but called outside it, so a callback may call back into the store.
     */
    private void finish(Flight flight, String error) {
        List<Callback> callbacks;
        synchronized (LOCK) {
            if (FLIGHTS.get(owner) == flight) {
                FLIGHTS.remove(owner);
            }
            callbacks = List.copyOf(flight.callbacks);
            flight.callbacks.clear();
        }
        for (Callback callback : callbacks) {
            complete(callback, error);
        }
    }

    /**
     * A reply for another steamId is rejected before anything is stored. The whole "state" is
     * replaced by the reply's snapshot. The head is dropped only for a post reply whose mutationId
     * still matches the head, so a head replaced meanwhile by resolveConflict stays queued. A
     * reply without "state" throws JSONException, and the run ends with that message.
     */
    private void accept(
            JSONObject response,
            boolean completedOldest,
            String expectedMutation
    ) throws Exception {
        if (!owner.equals(response.optString("steamId"))) {
            throw new IOException("owner_changed");
        }
        synchronized (SessionBoundary.LOCK) {
            synchronized (LOCK) {
                requireCurrent();
                JSONArray pending = pending();
                if (completedOldest && pending.length() > 0
                        && expectedMutation.equals(pending.optJSONObject(0)
                        .optString("mutationId"))) {
                    pending.remove(0);
                }
                // State, queue and timestamp go in one commit, so they are written together.
                if (!prefs.edit()
                        .putString("state", response.getJSONObject("state").toString())
                        .putString("pending", pending.toString())
                        .putLong("syncedAt", System.currentTimeMillis())
                        .commit()) {
                    throw new IOException("storage_failed");
                }
            }
        }
    }

    /**
     * With no operation this fetches the snapshot with a steamId query; the owner is 17 digits, so
     * no encoding is needed. Otherwise it posts {steamId, operation}. The AuthRequest is told
     * about each step and checked between steps; the two connection timeouts are fixed, while
     * timeoutMs goes only to the AuthRequest.
     */
    private JSONObject request(JSONObject operation, long timeoutMs) throws Exception {
        requireCurrent();
        AuthRequest authRequest = SteamAuthClients.request(context, login, timeoutMs);
        activeRequest = authRequest;
        URI uri = URI.create(ENDPOINT + (operation == null ? "?steamId=" + owner : ""));
        HttpsURLConnection connection = null;
        try {
            authRequest.beforeOpen(uri);
            connection = (HttpsURLConnection) uri.toURL().openConnection();
            authRequest.opened(uri, connection);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Skazka-Client", "steam-card-farmer");
            connection.setRequestProperty("X-Skazka-Package", context.getPackageName());
            connection.setRequestProperty("X-Skazka-App-Version", BuildInfo.VERSION_NAME);
            connection.setRequestProperty("X-Skazka-App-Code",
                    Integer.toString(BuildInfo.VERSION_CODE));
            authRequest.check();
            if (operation != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/json; charset=utf-8");
                byte[] body = new JSONObject()
                        .put("steamId", owner)
                        .put("operation", operation)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
                // The body length is known up front, so it is streamed with a fixed length instead
                // of being buffered.
                connection.setFixedLengthStreamingMode(body.length);
                // Called after all headers are set and before the body is written; for a fetch it
                // is called just before the response is read.
                NodeIdentityCore.authorizeConnection(context, connection);
                authRequest.check();
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                    authRequest.check();
                }
            }
            if (operation == null) {
                NodeIdentityCore.authorizeConnection(context, connection);
            }
            authRequest.check();
            int status = connection.getResponseCode();
            // Non-200 bodies come from the error stream, which may be null; in that case the text
            // stays empty.
            InputStream stream = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            String text;
            try (stream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                if (stream != null) {
                    byte[] chunk = new byte[4096];
                    int length;
                    while ((length = stream.read(chunk)) != -1) {
                        authRequest.check();
                        // Checked before each write, so the buffer never passes 2,100,000 bytes.
                        if (buffer.size() + length > 2100000) {
                            throw new IOException("response_limit");
                        }
                        buffer.write(chunk, 0, length);
                    }
                }
                text = buffer.toString(StandardCharsets.UTF_8);
            }
            authRequest.check();
            // The status is checked before the body is parsed, so an error body that is not JSON
            // still gives its status. 403 maps to
            // "steam_verification_required", 409 to "collection_changed", and any other status to
            // "account_http_" plus the code, for example "account_http_500".
            if (status != 200) {
                throw new IOException(status == 403
                        ? "steam_verification_required"
                        : status == 409 ? "collection_changed" : "account_http_" + status);
            }
            return new JSONObject(text);
        } finally {
            if (connection != null) {
                authRequest.closed(uri, connection);
            }
            authRequest.finish();
            // Cleared only if no newer request has replaced this one.
            if (activeRequest == authRequest) {
                activeRequest = null;
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Changes document in place. "preferences" merges patch keys into the bag for "app"; "delete"
     * removes the collection with the matching id. "put" replaces a collection's fields but keeps
     * its members and raises its revision, or starts it at 1. "member" first removes every copy of
     * the member, then appends it if "present" is true. For example, members [a, b] with member a
     * present give [b, a] and revision 2 becomes 3. Unknown ops, and member ops on a missing
     * collection, change nothing.
     */
    private static void apply(JSONObject document, JSONObject operation) {
        if (operation == null) {
            return;
        }
        try {
            String name = operation.optString("op");
            JSONArray collections = document.optJSONArray("collections");
            if (collections == null) {
                collections = new JSONArray();
                document.put("collections", collections);
            }
            int found = -1;
            JSONObject current = null;
            for (int index = 0; index < collections.length(); index++) {
                if (operation.optString("id")
                        .equals(collections.optJSONObject(index).optString("id"))) {
                    found = index;
                    current = collections.optJSONObject(index);
                    break;
                }
            }
            if (name.equals("preferences")) {
                JSONObject preferences = document.optJSONObject("preferences");
                if (preferences == null) {
                    preferences = new JSONObject();
                    document.put("preferences", preferences);
                }
                String app = operation.optString("app");
                JSONObject bag = preferences.optJSONObject(app);
                if (bag == null) {
                    bag = new JSONObject();
                    preferences.put(app, bag);
                }
                JSONObject patch = operation.optJSONObject("patch");
                if (patch != null) {
                    for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        bag.put(key, patch.get(key));
                    }
                }
            } else if (name.equals("delete")) {
                if (found >= 0) {
                    collections.remove(found);
                }
            } else if (name.equals("put")) {
                // Copied through its JSON text so the queued operation is not shared with the
                // document.
                JSONObject collection = new JSONObject(
                        operation.getJSONObject("collection").toString());
                collection.put("id", operation.getString("id"))
                        .put("members", current == null
                                ? new JSONArray()
                                : current.optJSONArray("members"))
                        .put("revision", current == null
                                ? 1 : current.optInt("revision") + 1);
                if (found < 0) {
                    collections.put(collection);
                } else {
                    collections.put(found, collection);
                }
            } else if (name.equals("member") && current != null) {
                JSONArray previous = current.optJSONArray("members");
                JSONArray next = new JSONArray();
                String member = operation.optString("member");
                if (previous != null) {
                    for (int index = 0; index < previous.length(); index++) {
                        if (!member.equals(previous.optString(index))) {
                            next.put(previous.optString(index));
                        }
                    }
                }
                if (operation.optBoolean("present")) {
                    next.put(member);
                }
                current.put("members", next)
                        .put("revision", current.optInt("revision") + 1);
            }
        } catch (JSONException ignored) {
        }
    }
}
