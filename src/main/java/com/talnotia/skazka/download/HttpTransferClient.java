/*
 * Downloads one URI into a file over HttpURLConnection. Redirects are followed by hand, at most
 * request.maxRedirects() times, and every hop must pass the URI policy; Authorization, Cookie and
 * Proxy-Authorization headers of the request are dropped once a hop leaves the request's origin.
 * The body goes into target.part: the gate and the bandwidth controller are consulted for every
 * chunk, the size limit and MIME prefix are enforced, and the optional SHA-256 is checked before
 * the part is moved atomically onto the target. With resume, an earlier part is continued with a
 * Range request guarded by If-Range, whose validator sits in target.part.meta. Statuses 408, 425,
 * 429 and 5xx go to the rejection listener and fail as HTTP_RETRYABLE; other non-2xx statuses fail
 * as HTTP_FATAL with the status.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * download drives the whole transfer in one loop, one pass per hop, and leans on helpers:
 * credential filters headers by name, loadMeta and saveMeta keep the resume sidecar, sha256 hashes
 * the finished part and classify maps any IOException to a categorized DownloadException. For each
 * hop the telemetry listener sees REQUEST_OPEN and RESPONSE_HEADERS; a successful body adds
 * TRANSFER, VERIFY, COMMIT and COMPLETE, while a failure emits a single COMPLETE that carries the
 * error category. The collaborators are set once in the constructor, and each download call keeps
 * its own paths, offsets and flags.
 */
public final class HttpTransferClient {

    /** Decides whether a URI (the first one and every redirect target) may be fetched. */
    @FunctionalInterface
    public interface UriPolicy { boolean allowed(URI uri); }

    /** Throws to stop the transfer; called before each hop and for every chunk. */
    @FunctionalInterface
    public interface Gate { void check() throws IOException; }

    /** Told about a retryable rejection with the raw Retry-After value, which may be null. */
    @FunctionalInterface
    public interface RejectionListener { void rejected(URI uri, int status, String retryAfter) throws IOException; }

    /** Receives the number of bytes in the part file after each chunk. */
    @FunctionalInterface
    public interface Progress { void bytes(long total) throws IOException; }

    /** Extra headers for one hop; they are not filtered by origin. */
    @FunctionalInterface
    public interface HeaderProvider { Map<String, String> headers(URI uri); }

    /**
     * Follows each connection: beforeOpen before it is opened, opened once it is configured and
     * before anything is sent, closed after it is disconnected.
     */
    public interface ConnectionLifecycle {
        /**
         * Each callback defaults to doing nothing, so an implementation overrides only the calls
         * it needs.
         */
        default void beforeOpen(URI uri) throws IOException {}
        default void opened(URI uri, HttpURLConnection connection) {}
        default void closed(URI uri, HttpURLConnection connection) {}
    }

    /**
     * Matched without regard to case by credential.
     */
    private static final String[] CREDENTIAL_HEADERS = {"Authorization", "Cookie", "Proxy-Authorization"};

    private final UriPolicy uriPolicy;
    private final Gate gate;
    private final RejectionListener rejectionListener;
    private final Progress progress;
    private final HeaderProvider headerProvider;
    private final ConnectionLifecycle lifecycle;
    private final BandwidthController bandwidth;
    private final TransferTransport transport;
    private final TransferTelemetryListener telemetry;

    public HttpTransferClient(UriPolicy uriPolicy, Gate gate, RejectionListener rejectionListener,
                              Progress progress, HeaderProvider headerProvider,
                              ConnectionLifecycle lifecycle) {
        // This form uses no bandwidth limit, the default URLConnection transport and no telemetry.
        this(uriPolicy, gate, rejectionListener, progress, headerProvider, lifecycle,
                BandwidthController.UNLIMITED, UrlConnectionTransport.INSTANCE,
                TransferTelemetryListener.NOOP);
    }

    public HttpTransferClient(UriPolicy uriPolicy, Gate gate, RejectionListener rejectionListener,
                              Progress progress, HeaderProvider headerProvider,
                              ConnectionLifecycle lifecycle, BandwidthController bandwidth,
                              TransferTransport transport, TransferTelemetryListener telemetry) {
        // Every callback and the transport are required; only the bandwidth controller and the
        // telemetry listener may be null, and each is then replaced by its default.
        this.uriPolicy = Objects.requireNonNull(uriPolicy);
        this.gate = Objects.requireNonNull(gate);
        this.rejectionListener = Objects.requireNonNull(rejectionListener);
        this.progress = Objects.requireNonNull(progress);
        this.headerProvider = Objects.requireNonNull(headerProvider);
        this.lifecycle = Objects.requireNonNull(lifecycle);
        this.bandwidth = bandwidth == null ? BandwidthController.UNLIMITED : bandwidth;
        this.transport = Objects.requireNonNull(transport);
        this.telemetry = telemetry == null ? TransferTelemetryListener.NOOP : telemetry;
    }

    /** First byte of a Content-Range value, or -1 when the value is missing or malformed. */
    public static long contentRangeStart(String value) {
        // For "bytes 1000-4999/5000" this gives 1000.
        HttpContentRange range = HttpContentRange.parse(value);
        return range == null ? -1L : range.first;
    }

    /** Total of a Content-Range value, or -1 when it is unknown, missing or malformed. */
    public static long contentRangeTotal(String value) {
        // For "bytes 1000-4999/5000" this gives 5000.
        HttpContentRange range = HttpContentRange.parse(value);
        return range == null ? -1L : range.total;
    }

    public HttpTransferResult download(HttpTransferRequest request, Path target) throws IOException {
        // The three sibling files share the target's name, so transfers to different targets in
        // one directory do not collide.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        Path meta = target.resolveSibling(target.getFileName() + ".part.meta");
        Path metaTmp = target.resolveSibling(target.getFileName() + ".part.meta.tmp");
        long started = TransferTelemetry.nowNanos();
        // A part is continued only when its sidecar names the same URI and a validator.
        Properties saved = request.resume() ? loadMeta(meta) : null;
        // Example: with resume on, a sidecar naming the same URI with a non-empty validator, and a
        // 4096-byte part, existing becomes 4096; any mismatch leaves it at 0.
        long existing = saved != null && request.uri().toString().equals(saved.getProperty("uri"))
                && !saved.getProperty("validator", "").isEmpty() && Files.isRegularFile(part)
                ? Files.size(part) : 0L;
        // When there is nothing to continue, stale files are cleared so a fresh download never
        // appends to them.
        if (existing == 0L) {
            Files.deleteIfExists(part);
            Files.deleteIfExists(meta);
        }
        // Set only after the part has been committed; the outer finally reads it to decide whether
        // to delete leftovers.
        boolean done = false;
        try {
            URI current = request.uri();
            // The counter counts redirects already followed: with maxRedirects 2, the third 3xx
            // arrives when redirect is 2 and fails.
            for (int redirect = 0; ; redirect++) {
                gate.check();
                if (!uriPolicy.allowed(current)) {
                    throw new DownloadException(DownloadErrorCategory.URI_REJECTED, "Transfer URI rejected by policy");
                }
                // Fixes the URI for this pass, because current is overwritten when a redirect is
                // followed.
                URI hop = current;
                lifecycle.beforeOpen(hop);
                HttpURLConnection connection = transport.open(hop);
                TransferTelemetry.emit(telemetry, TransferTelemetryStage.REQUEST_OPEN, hop, transport,
                        0, 0, existing, 1, TransferTelemetry.elapsedMillis(started), 0, null, null);
                // Turns true once the body starts streaming, so classify can report a time-out
                // after that point as a read time-out.
                boolean body = false;
                try {
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(request.connectTimeoutMillis());
                    connection.setReadTimeout(request.readTimeoutMillis());
                    // The origin is always compared with the first request URI, not the previous
                    // hop, so credentials stay off a hop even after a redirect leads back toward
                    // the original host.
                    boolean sameOrigin = TransferTelemetry.origin(hop).equals(TransferTelemetry.origin(request.uri()));
                    for (Map.Entry<String, String> header : request.headers().entrySet()) {
                        if (sameOrigin || !credential(header.getKey())) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    Map<String, String> extra = headerProvider.headers(hop);
                    // These are set after the request headers, so a provider header replaces a
                    // request header of the same name.
                    if (extra != null) extra.forEach(connection::setRequestProperty);
                    if (existing > 0L) {
                        connection.setRequestProperty("Range", "bytes=" + existing + "-");
                        // With If-Range, a server whose validator no longer matches sends the
                        // whole file with 200 instead of a range.
                        connection.setRequestProperty("If-Range", saved.getProperty("validator"));
                    }
                    // Called after all request properties are set and before getResponseCode sends
                    // anything.
                    lifecycle.opened(hop, connection);
                    int status = connection.getResponseCode();
                    TransferTelemetry.emit(telemetry, TransferTelemetryStage.RESPONSE_HEADERS, hop, transport,
                            status, 0, existing, 1, TransferTelemetry.elapsedMillis(started), 0, null, null);
                    if (status >= 300 && status < 400) {
                        if (redirect >= request.maxRedirects()) {
                            throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Too many redirects");
                        }
                        String location = connection.getHeaderField("Location");
                        if (location == null || location.isBlank()) {
                            throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Redirect without Location");
                        }
                        // A relative Location is resolved against the current hop, so "/next" on
                        // the hop's host keeps that host.
                        current = hop.resolve(location.trim());
                        // Jumping to the next pass still runs the finally below, which closes this
                        // hop's connection first.
                        continue;
                    }
                    // Retryable statuses are checked before the general non-2xx test, so a 503
                    // reaches the listener instead of failing as fatal.
                    if (status == 408 || status == 425 || status == 429 || status >= 500) {
                        rejectionListener.rejected(hop, status, connection.getHeaderField("Retry-After"));
                        throw new DownloadException(DownloadErrorCategory.HTTP_RETRYABLE, status,
                                "Server temporarily rejected transfer (HTTP " + status + ")");
                    }
                    if (status < 200 || status >= 300) {
                        throw new DownloadException(DownloadErrorCategory.HTTP_FATAL, status, "HTTP " + status);
                    }
                    // A missing Content-Type becomes "", which fails any non-empty MIME prefix.
                    String contentType = text(connection.getContentType());
                    if (!request.mimePrefix().isEmpty()
                            && !contentType.toLowerCase(Locale.ROOT).startsWith(request.mimePrefix())) {
                        throw new DownloadException(DownloadErrorCategory.CONTENT_TYPE_MISMATCH, status, "Unexpected content type");
                    }
                    // A 206 must continue exactly where the part ends; any other 2xx (the validator
                    // no longer matches, or the server ignores ranges) starts the part over.
                    long offset = 0L, total;
                    if (status == 206) {
                        String range = connection.getHeaderField("Content-Range");
                        // A 206 is rejected when nothing was requested or when it starts anywhere
                        // but at the end of the part; with existing 4096, "bytes 4096-9999/10000"
                        // passes and "bytes 0-9999/10000" fails.
                        if (existing == 0L || contentRangeStart(range) != existing) {
                            throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status, "Unexpected Content-Range");
                        }
                        offset = existing;
                        total = contentRangeTotal(range);
                    } else {
                        // Without a 206, the total is the Content-Length, or -1 when the server
                        // sends none.
                        total = connection.getContentLengthLong();
                    }
                    // An unknown total of -1 passes here and is limited only by the per-chunk
                    // check.
                    if (total > request.maxBytes()) {
                        throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, status, "Transfer exceeds size limit");
                    }
                    String etag = text(connection.getHeaderField("ETag"));
                    String lastModified = text(connection.getHeaderField("Last-Modified"));
                    // A weak ETag such as W/"x" cannot guard a range request, so Last-Modified is
                    // used instead, and the result may be empty.
                    String validator = !etag.isEmpty() && !etag.regionMatches(true, 0, "W/", 0, 2) ? etag : lastModified;
                    // The old sidecar goes first, so a part is never paired with the validator of
                    // an earlier response.
                    Files.deleteIfExists(meta);
                    if (request.resume() && !validator.isEmpty()) {
                        // The sidecar records the first request URI, not the final hop, because
                        // that is what the check at the start of the next call compares.
                        saveMeta(metaTmp, meta, request.uri(), validator);
                    }
                    body = true;
                    // Counting from the offset makes progress and the size limit apply to the
                    // whole file, not just this response.
                    long written = offset;
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                                 offset > 0L ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
                        byte[] buffer = new byte[32 * 1024];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            gate.check();
                            bandwidth.acquire(request.qos(), count);
                            // The chunk is checked before it is written: with maxBytes 1000,
                            // written 990 and a 20-byte chunk, the part stays at 990 bytes and the
                            // call fails.
                            if (written + count > request.maxBytes()) {
                                // Removing the sidecar stops a later resume from building on a
                                // file that is already over the limit.
                                Files.deleteIfExists(meta);
                                throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, status, "Transfer exceeds size limit");
                            }
                            out.write(buffer, 0, count);
                            written += count;
                            progress.bytes(written);
                        }
                    }
                    // Throttled time is reported in milliseconds, converted from the controller's
                    // nanoseconds.
                    TransferTelemetry.emit(telemetry, TransferTelemetryStage.TRANSFER, hop, transport, status,
                            written - offset, offset, 1, TransferTelemetry.elapsedMillis(started),
                            bandwidth.totalThrottledNanos() / 1_000_000L, null, null);
                    // The part stays for a later resume when the body ends early.
                    if (total >= 0L && written != total) {
                        throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED, status, "Transfer ended early");
                    }
                    // The hash covers the whole part, including bytes kept from an earlier
                    // attempt, and is computed even when no hash is expected because the result
                    // returns it.
                    String sha256 = sha256(part);
                    // sha256 yields lowercase hex, and the comparison is exact.
                    if (!request.expectedSha256().isEmpty() && !request.expectedSha256().equals(sha256)) {
                        Files.deleteIfExists(part);
                        Files.deleteIfExists(meta);
                        throw new DownloadException(DownloadErrorCategory.HASH_MISMATCH, status, "SHA-256 mismatch");
                    }
                    TransferTelemetry.emit(telemetry, TransferTelemetryStage.VERIFY, hop, transport, status,
                            written, offset, 1, TransferTelemetry.elapsedMillis(started), 0, null, null);
                    try {
                        // Replaces an existing target in one step, so readers see either the old
                        // file or the complete new one.
                        Files.move(part, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException failure) {
                        throw new DownloadException(DownloadErrorCategory.ATOMIC_COMMIT, status, "Could not commit transfer", failure);
                    }
                    // After the commit the sidecar has nothing left to describe.
                    Files.deleteIfExists(meta);
                    done = true;
                    TransferTelemetry.emit(telemetry, TransferTelemetryStage.COMMIT, hop, transport, status,
                            written, offset, 1, TransferTelemetry.elapsedMillis(started), 0, null, null);
                    TransferTelemetry.emit(telemetry, TransferTelemetryStage.COMPLETE, hop, transport, status,
                            written, offset, 1, TransferTelemetry.elapsedMillis(started), 0, null, null);
                    // The resumed flag in the result is true only when this response continued an
                    // existing part.
                    return new HttpTransferResult(hop, status, written, offset > 0L, contentType, etag,
                            lastModified, total, sha256);
                } catch (IOException failure) {
                    // Any failure from this hop, including those thrown on purpose above, leaves
                    // here as a DownloadException.
                    DownloadException error = classify(failure, body);
                    // The failure event reports the bytes that were present at the start, not what
                    // this attempt wrote.
                    TransferTelemetry.emit(telemetry, TransferTelemetryStage.COMPLETE, hop, transport,
                            error.httpStatus(), 0, existing, 1, TransferTelemetry.elapsedMillis(started), 0,
                            error.category(), null);
                    throw error;
                } finally {
                    // Runs for every hop, redirects included; only RuntimeExceptions from closed
                    // are swallowed, so disconnect always runs first.
                    connection.disconnect();
                    try {
                        lifecycle.closed(hop, connection);
                    } catch (RuntimeException ignored) {
                        // Lifecycle callback failures are ignored during cleanup.
                    }
                }
            }
        } finally {
            // Without resume nothing of a failed transfer is kept.
            if (!done && !request.resume()) {
                // With resume on, a failed transfer keeps its part and any sidecar that still
                // stands for a later call.
                Files.deleteIfExists(part);
                Files.deleteIfExists(meta);
            }
            // Any temporary sidecar left by an interrupted saveMeta is always removed.
            Files.deleteIfExists(metaTmp);
        }
    }

    private static boolean credential(String name) {
        for (String header : CREDENTIAL_HEADERS) if (header.equalsIgnoreCase(name)) return true;
        return false;
    }

    private static Properties loadMeta(Path meta) {
        // A missing or unreadable sidecar gives null, which the caller treats as having nothing to
        // resume.
        if (!Files.isRegularFile(meta)) return null;
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(meta, StandardCharsets.UTF_8)) {
            values.load(reader);
            return values;
        } catch (IOException | IllegalArgumentException unreadable) {
            return null;
        }
    }

    /**
     * Writing to the temporary file and then moving it into place means meta is either the old
     * file or the complete new one.
     */
    private static void saveMeta(Path tmp, Path meta, URI uri, String validator) throws IOException {
        Properties values = new Properties();
        values.setProperty("uri", uri.toString());
        values.setProperty("validator", validator);
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            values.store(writer, null);
        }
        Files.move(tmp, meta, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Streams the file in 32 KiB blocks, so large parts are never held in memory.
     */
    private static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException("SHA-256 unavailable", missing);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff keeps negative bytes at two hex digits, so 0xAB gives "ab".
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Turns null into "" so callers can use isEmpty and string calls without null checks.
     */
    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * DownloadExceptions pass through; DNS, time-out, TLS and permission failures get their own
     * categories, and a time-out while the body streams is a read time-out.
     */
    private static DownloadException classify(IOException failure, boolean readingBody) {
        // Categories chosen earlier by download are kept unchanged.
        if (failure instanceof DownloadException download) return download;
        if (failure instanceof UnknownHostException) {
            return new DownloadException(DownloadErrorCategory.DNS_FAILURE, 0, "DNS resolution failed", failure);
        }
        // SocketTimeoutException is tested before the interrupt flag, so a time-out stays a
        // time-out even on an interrupted thread.
        if (failure instanceof SocketTimeoutException) {
            return new DownloadException(readingBody ? DownloadErrorCategory.READ_TIMEOUT
                    : DownloadErrorCategory.CONNECT_TIMEOUT, 0, "Transfer timed out", failure);
        }
        if (failure instanceof SSLException) {
            return new DownloadException(DownloadErrorCategory.TLS_FAILURE, 0, "TLS transfer failed", failure);
        }
        if (failure instanceof AccessDeniedException) {
            return new DownloadException(DownloadErrorCategory.PERMISSION_DENIED, 0, "Target not writable", failure);
        }
        // Only an I/O failure of no known type on an interrupted thread counts as cancellation;
        // otherwise it is a general I/O failure, which is retryable.
        if (Thread.currentThread().isInterrupted()) {
            return new DownloadException(DownloadErrorCategory.CANCELLED, 0, "Transfer cancelled", failure);
        }
        return new DownloadException(DownloadErrorCategory.IO_FAILURE, 0, "Transfer I/O failed", failure);
    }
}
