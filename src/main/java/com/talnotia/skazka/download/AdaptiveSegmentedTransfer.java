/*
 * Downloads an HTTP resource into a target file by splitting it into byte ranges that are fetched
 * in parallel and then joined. A probe request for the first byte follows redirects and decides
 * whether ranges can be used: it needs a 206 response from offset 0, a positive total and a
 * validator. If they can't, or a worker later sees changed content or an unsatisfiable range, all
 * segment files are cleared and the caller's SequentialFallback does the whole transfer. Otherwise
 * worker threads run downloadSegment and write one part file per range. They share an AtomicLong
 * byte counter and the Progress callback. The parts are then merged into the ".part" file while
 * being hashed with SHA-256, and the result is moved onto the target. A ".parts.meta" file binds
 * the part files to the URI hash, validator, length and segment count, so an interrupted run can
 * resume only against unchanged content.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

/**
 * Byte-range segmented HTTP transfer with sequential fallback.
 */
final class AdaptiveSegmentedTransfer {
    /**
     * Header names, matched after trimming and lowercasing, that applyHeaders drops whenever the
     * connection target is not the same origin as the URI the headers were supplied for, such as
     * after a cross-host redirect.
     */
    private static final Set<String> SENSITIVE = Set.of("authorization", "cookie", "proxy-authorization");

    private AdaptiveSegmentedTransfer() { }

    /**
     * Returns the fallback's result unchanged when it delegates; otherwise the result always
     * reports status 206 with the probe's final URI and the SHA-256 computed during the merge.
     * Failures surface as DownloadException categories, or as plain IOException when a worker
     * threw one.
     */
    static HttpTransferResult download(
            HttpTransferRequest request,
            Path target,
            HttpTransferClient.UriPolicy uriPolicy,
            HttpTransferClient.Gate gate,
            HttpTransferClient.RejectionListener rejectionListener,
            HttpTransferClient.Progress progress,
            HttpTransferClient.HeaderProvider headerProvider,
            HttpTransferClient.ConnectionLifecycle connectionLifecycle,
            BandwidthController bandwidthController,
            TransferTransport transport,
            TransferTelemetryListener telemetry,
            SequentialFallback fallback
    ) throws IOException {
        // The probe's finalUri, after redirects, is where every segment request starts, and its
        // validator is what every segment sends in If-Range.
        Probe probe = probe(
                request,
                uriPolicy,
                gate,
                rejectionListener,
                headerProvider,
                connectionLifecycle,
                transport,
                telemetry
        );
        // A non-segmentable probe forces one segment without consulting the policy, so a
        // totalLength of -1 never reaches segmentsFor.
        int segments = probe.segmentable ? request.segmentedPolicy().segmentsFor(probe.totalLength) : 1;
        if (segments <= 1) {
            // Leftover part files and segmented metadata are removed before delegating so a later
            // segmented run cannot resume from them. This removes seg0 through seg7 and the
            // metadata file.
            clearSegmented(target, 8);
            return fallback.download(request, target);
        }
        // This throws before any directory, metadata or part file is created.
        if (probe.totalLength > request.maxBytes()) {
            throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, probe.status, "Transfer exceeds size limit");
        }
        // Target directories are created first because metadata and part files are written next to
        // the target.
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        String identity = sha256Text(request.uri().normalize().toString());
        Path metadata = segmentedMetadataPath(target);
        SegmentedResumeMetadata existing = request.resume() ? SegmentedResumeMetadata.load(metadata) : null;
        // Existing parts are kept only when resume is requested, the metadata loads, and its
        // identity, validator, length and segment count all match. For example, a new ETag or a
        // change from 4 to 3 segments wipes every part, since byte offsets would no longer line
        // up.
        if (!request.resume()
                || existing == null
                || !existing.matches(identity, probe.validator, probe.totalLength, segments)) {
            clearSegmented(target, 8);
        }
        // The sequential ".part" and its ".meta" are deleted because the merge step reuses that
        // same ".part" path as its output.
        deleteSequentialPartial(target);
        SegmentedResumeMetadata next = new SegmentedResumeMetadata(
                identity,
                probe.validator,
                probe.etag,
                probe.lastModified,
                probe.totalLength,
                segments
        );
        // Metadata is saved before any segment bytes arrive, so parts left by an interruption can
        // be matched by the next run.
        next.saveAtomic(metadata);

        List<Segment> plan = segmentPlan(probe.totalLength, segments);
        // Parts longer than their range are deleted. The rest are counted toward existingBytes,
        // which also decides whether the result is reported as resumed.
        long existingBytes = sanitizeExistingSegments(target, plan);
        // The counter is seeded with reused bytes, so Progress always receives absolute totals.
        // For example, resuming with 400 bytes kept reports 432 after the first 32 new bytes.
        AtomicLong transferred = new AtomicLong(existingBytes);
        boolean resumed = existingBytes > 0;
        TransferTelemetry.emit(telemetry, TransferTelemetryStage.SEGMENT_PLAN, probe.finalUri, transport,
                probe.status, probe.totalLength, existingBytes, segments, 0, 0, null,
                Map.of("resumed", Boolean.toString(resumed)));
        long transferStarted = TransferTelemetry.nowNanos();
        long throttledBefore = bandwidthController.totalThrottledNanos();
        // One thread per planned segment lets every incomplete segment run at once. Daemon threads
        // don't hold the JVM open if a transfer is abandoned.
        ExecutorService pool = Executors.newFixedThreadPool(segments, runnable -> {
            Thread thread = new Thread(runnable, "skazka-download-segment");
            thread.setDaemon(true);
            return thread;
        });
        List<Future<Void>> tasks = new ArrayList<>();
        try {
            for (Segment segment : plan) {
                Path part = segmentPath(target, segment.index);
                // The part size is captured before submission, and the worker resumes at
                // segment.start plus this size.
                long existingPart = Files.isRegularFile(part) ? Files.size(part) : 0L;
                // A part already at full length gets no task and is used as-is in the merge.
                if (existingPart == segment.length()) {
                    continue;
                }
                tasks.add(pool.submit(() -> {
                    downloadSegment(
                            request,
                            probe,
                            segment,
                            part,
                            existingPart,
                            transferred,
                            uriPolicy,
                            gate,
                            rejectionListener,
                            progress,
                            headerProvider,
                            connectionLifecycle,
                            bandwidthController,
                            transport
                    );
                    return null;
                }));
            }
            // Futures are awaited in plan order. The first failure found in that order decides the
            // outcome, even if a later segment failed earlier in time.
            for (Future<Void> task : tasks) {
                try {
                    task.get();
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored before converting to CANCELLED, so callers up
                    // the stack can still see it.
                    Thread.currentThread().interrupt();
                    throw new DownloadException(DownloadErrorCategory.CANCELLED, 0, "Segmented transfer interrupted", interrupted);
                } catch (ExecutionException error) {
                    Throwable failure = error.getCause();
                    if (failure instanceof DownloadException download) {
                        // A changed validator or an unsatisfiable range from any segment means the
                        // parts can't be trusted. Everything segmented is cleared and the
                        // sequential fallback runs instead.
                        if (download.category() == DownloadErrorCategory.CONTENT_CHANGED
                                || download.category() == DownloadErrorCategory.RANGE_INVALID) {
                            clearSegmented(target, 8);
                            return fallback.download(request, target);
                        }
                        throw download;
                    }
                    // Non-DownloadException IOExceptions are rethrown as they are. Any other
                    // Throwable, such as a RuntimeException from a callback, becomes IO_FAILURE.
                    if (failure instanceof IOException io) {
                        throw io;
                    }
                    throw new DownloadException(DownloadErrorCategory.IO_FAILURE, 0, "Segment worker failed", failure);
                }
            }
        } finally {
            // This runs on success, failure and fallback alike. Unfinished workers are cancelled
            // with interruption, which checkGate and classify turn into CANCELLED inside those
            // workers.
            for (Future<Void> task : tasks) {
                if (!task.isDone()) {
                    task.cancel(true);
                }
            }
            pool.shutdownNow();
        }

        // Throttle time is the growth of the controller's cumulative counter across this transfer,
        // clamped at zero, then reported in milliseconds by dividing by 1_000_000.
        long throttledDelta = Math.max(0L, bandwidthController.totalThrottledNanos() - throttledBefore);
        // Only newly fetched bytes count as transferred. For example, a total of 1000 with 400
        // reused reports 600.
        TransferTelemetry.emit(telemetry, TransferTelemetryStage.TRANSFER, probe.finalUri, transport, 206,
                Math.max(0L, probe.totalLength - existingBytes), existingBytes, segments,
                TransferTelemetry.elapsedMillis(transferStarted), throttledDelta / 1_000_000L, null, Map.of());
        long verifyStarted = TransferTelemetry.nowNanos();
        // The merge writes into the sequential ".part" path and truncates any old content, so the
        // target itself is never partially written.
        Path merged = sequentialPartPath(target);
        Files.deleteIfExists(merged);
        MessageDigest digest = sha256Digest();
        long hashed = 0L;
        try (OutputStream out = Files.newOutputStream(
                merged,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        )) {
            byte[] buffer = new byte[32 * 1024];
            for (Segment segment : plan) {
                Path part = segmentPath(target, segment.index);
                // Each part must exist and be exactly its range length. A short or missing part
                // aborts with CONTENT_TRUNCATED and leaves the parts and metadata for a later
                // resume.
                if (!Files.isRegularFile(part) || Files.size(part) != segment.length()) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED, probe.status, "Segment is incomplete before merge");
                }
                try (InputStream in = Files.newInputStream(part)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        // The digest is fed the same bytes in the same order as the merged file,
                        // so it hashes exactly what will become the target.
                        digest.update(buffer, 0, count);
                        hashed += count;
                    }
                }
            }
        }
        // A length mismatch deletes only the merged file. Segment files and metadata stay in
        // place.
        if (hashed != probe.totalLength) {
            Files.deleteIfExists(merged);
            throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED, probe.status, "Merged segmented transfer has unexpected length");
        }
        String actual = hex(digest.digest());
        // An empty expected hash skips verification. The comparison is an exact string match
        // against lowercase hex from hex(). A mismatch deletes the merged file, all parts and the
        // metadata, so the next attempt starts from byte zero.
        if (!request.expectedSha256().isEmpty() && !request.expectedSha256().equals(actual)) {
            Files.deleteIfExists(merged);
            clearSegmented(target, 8);
            throw new DownloadException(DownloadErrorCategory.HASH_MISMATCH, probe.status, "SHA-256 mismatch");
        }
        TransferTelemetry.emit(telemetry, TransferTelemetryStage.VERIFY, probe.finalUri, transport, 206,
                probe.totalLength, existingBytes, segments, TransferTelemetry.elapsedMillis(verifyStarted), 0, null,
                Map.of("sha256Verified", Boolean.toString(!request.expectedSha256().isEmpty())));
        long commitStarted = TransferTelemetry.nowNanos();
        // The commit happens before the parts are removed. If the move fails, the segment files
        // and metadata are still there.
        commitAtomic(merged, target);
        // After a successful commit the seg0 to seg7 files and the ".parts.meta" file are deleted,
        // leaving only the target.
        clearSegmentFiles(target, 8);
        Files.deleteIfExists(metadata);
        TransferTelemetry.emit(telemetry, TransferTelemetryStage.COMMIT, probe.finalUri, transport, 206,
                probe.totalLength, existingBytes, segments, TransferTelemetry.elapsedMillis(commitStarted), 0, null, Map.of());
        TransferTelemetry.emit(telemetry, TransferTelemetryStage.COMPLETE, probe.finalUri, transport, 206,
                probe.totalLength, existingBytes, segments, 0, 0, null, Map.of("resumed", Boolean.toString(resumed)));

        // The probed total fills both length fields of the result, and the hash is the one
        // computed while merging, whether or not an expected hash was given.
        return new HttpTransferResult(
                probe.finalUri,
                206,
                probe.totalLength,
                resumed,
                probe.contentType,
                probe.etag,
                probe.lastModified,
                probe.totalLength,
                actual
        );
    }

    /**
     * Sends "Range: bytes=0-0" and follows up to maxRedirects redirects by hand. A Probe is
     * segmentable only for a 206 whose Content-Range starts at 0, reports a positive total and
     * comes with a validator. Any other non-redirect, non-retryable status, including 200 or a
     * 404, returns a non-segmentable Probe with length -1 rather than throwing.
     */
    private static Probe probe(
            HttpTransferRequest request,
            HttpTransferClient.UriPolicy uriPolicy,
            HttpTransferClient.Gate gate,
            HttpTransferClient.RejectionListener rejectionListener,
            HttpTransferClient.HeaderProvider headerProvider,
            HttpTransferClient.ConnectionLifecycle connectionLifecycle,
            TransferTransport transport,
            TransferTelemetryListener telemetry
    ) throws IOException {
        URI current = request.uri();
        // The loop counts hops from zero. With maxRedirects 2, the third 3xx response is the one
        // that throws "Too many redirects".
        for (int redirect = 0; ; redirect++) {
            // Cancellation and URI policy are rechecked on every hop, so a redirect target is
            // vetted before anything is sent to it.
            checkGate(gate);
            if (!uriPolicy.allowed(current)) {
                throw new DownloadException(DownloadErrorCategory.URI_REJECTED, "Transfer URI rejected by policy");
            }
            URI connectionUri = current;
            connectionLifecycle.beforeOpen(connectionUri);
            long openStarted = TransferTelemetry.nowNanos();
            HttpURLConnection connection = transport.open(connectionUri);
            TransferTelemetry.emit(telemetry, TransferTelemetryStage.REQUEST_OPEN, connectionUri, transport,
                    0, 0, 0, 0, TransferTelemetry.elapsedMillis(openStarted), 0, null,
                    Map.of("probe", "true", "http3Capable", Boolean.toString(transport.http3Capable())));
            try {
                configure(connection, request);
                // Request headers are judged against the original request URI, so sensitive ones
                // vanish once a redirect leaves that origin. Provider headers are fetched per hop
                // for the hop's own URI, so they are never filtered.
                applyHeaders(connection, request.headers(), request.uri(), connectionUri);
                applyHeaders(
                        connection,
                        headerProvider.headers(connectionUri),
                        connectionUri,
                        connectionUri
                );
                // Range is set after all caller headers, so a caller-supplied Range header is
                // always overwritten.
                connection.setRequestProperty("Range", "bytes=0-0");
                connectionLifecycle.opened(connectionUri, connection);
                long headersStarted = TransferTelemetry.nowNanos();
                int status = connection.getResponseCode();
                TransferTelemetry.emit(telemetry, TransferTelemetryStage.RESPONSE_HEADERS, connectionUri, transport,
                        status, 0, 0, 0, TransferTelemetry.elapsedMillis(headersStarted), 0, null,
                        Map.of("probe", "true", "metric", "ttfb"));
                // Location is resolved against the URI just requested, so a relative value like
                // "/b" keeps the current scheme and host.
                if (status >= 300 && status < 400) {
                    if (redirect >= request.maxRedirects()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Too many redirects");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Redirect without Location");
                    }
                    current = connectionUri.resolve(location.trim());
                    continue;
                }
                // Retryable statuses are passed to the listener with the raw Retry-After value,
                // which may be null, and then thrown. No retry happens here.
                if (retryableHttp(status)) {
                    rejectionListener.rejected(
                            connectionUri,
                            status,
                            connection.getHeaderField("Retry-After")
                    );
                    throw new DownloadException(DownloadErrorCategory.HTTP_RETRYABLE, status,
                            "Server temporarily rejected transfer (HTTP " + status + ")");
                }
                String contentType = text(connection.getContentType());
                // The MIME check applies to every final status, so a mismatched Content-Type
                // throws even for a 200 that would otherwise fall back.
                validateMime(request, status, contentType);
                if (status == 206) {
                    String contentRange = connection.getHeaderField("Content-Range");
                    long start = HttpTransferClient.contentRangeStart(contentRange);
                    long total = HttpTransferClient.contentRangeTotal(contentRange);
                    // A range that doesn't start at 0, or an unknown total, still yields a Probe,
                    // but one that is not segmentable, with an empty validator.
                    if (start != 0L || total <= 0L) {
                        return new Probe(current, status, total, "", text(connection.getHeaderField("ETag")),
                                text(connection.getHeaderField("Last-Modified")), contentType, false);
                    }
                    if (total > request.maxBytes()) {
                        throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, status, "Transfer exceeds size limit");
                    }
                    String etag = text(connection.getHeaderField("ETag"));
                    String lastModified = text(connection.getHeaderField("Last-Modified"));
                    // A weak ETag such as W/"x" is never used as the validator. Last-Modified
                    // takes its place, and with neither present segmentation is refused.
                    String validator = strongEtag(etag) ? etag : lastModified;
                    boolean segmentable = !validator.isEmpty();
                    // The single body byte of the 0-0 range is read and the stream closed before
                    // disconnecting.
                    try (InputStream in = connection.getInputStream()) {
                        in.read();
                    }
                    return new Probe(current, status, total, validator, etag, lastModified, contentType, segmentable);
                }
                return new Probe(
                        current,
                        status,
                        -1L,
                        "",
                        text(connection.getHeaderField("ETag")),
                        text(connection.getHeaderField("Last-Modified")),
                        contentType,
                        false
                );
            } catch (IOException failure) {
                // classify receives false because no body is streamed here, so any timeout is
                // reported as CONNECT_TIMEOUT.
                throw classify(failure, false);
            } finally {
                // The finally block runs for redirect hops too, because `continue` passes through
                // it, so every opened connection is disconnected and reported closed exactly once.
                connection.disconnect();
                try {
                    connectionLifecycle.closed(connectionUri, connection);
                } catch (RuntimeException ignored) {
                    // Lifecycle callback failures are ignored during cleanup.
                }
            }
        }
    }

    /**
     * Fetches the rest of one range into its part file, starting from the probe's final URI and
     * following redirects again. Its status and header checks map content changes to
     * CONTENT_CHANGED and range problems to RANGE_INVALID, which download treats as a signal to
     * fall back.
     */
    private static void downloadSegment(
            HttpTransferRequest request,
            Probe probe,
            Segment segment,
            Path part,
            long existing,
            AtomicLong transferred,
            HttpTransferClient.UriPolicy uriPolicy,
            HttpTransferClient.Gate gate,
            HttpTransferClient.RejectionListener rejectionListener,
            HttpTransferClient.Progress progress,
            HttpTransferClient.HeaderProvider headerProvider,
            HttpTransferClient.ConnectionLifecycle connectionLifecycle,
            BandwidthController bandwidthController,
            TransferTransport transport
    ) throws IOException {
        // The request resumes after bytes already on disk. For example, a segment starting at 4000
        // with 1000 bytes kept requests "bytes=5000-" up to segment.end.
        long absoluteStart = segment.start + existing;
        URI current = probe.finalUri;
        for (int redirect = 0; ; redirect++) {
            checkGate(gate);
            if (!uriPolicy.allowed(current)) {
                throw new DownloadException(DownloadErrorCategory.URI_REJECTED, "Transfer URI rejected by policy");
            }
            URI connectionUri = current;
            boolean bodyStarted = false;
            connectionLifecycle.beforeOpen(connectionUri);
            HttpURLConnection connection = transport.open(connectionUri);
            try {
                configure(connection, request);
                applyHeaders(connection, request.headers(), request.uri(), connectionUri);
                applyHeaders(
                        connection,
                        headerProvider.headers(connectionUri),
                        connectionUri,
                        connectionUri
                );
                connection.setRequestProperty("Range", "bytes=" + absoluteStart + "-" + segment.end);
                // If-Range makes the server send a full 200 body instead of the range when the
                // validator no longer matches, and that is what the status 200 check below
                // catches.
                connection.setRequestProperty("If-Range", probe.validator);
                connectionLifecycle.opened(connectionUri, connection);
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    if (redirect >= request.maxRedirects()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Too many redirects");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Redirect without Location");
                    }
                    current = connectionUri.resolve(location.trim());
                    continue;
                }
                if (retryableHttp(status)) {
                    rejectionListener.rejected(
                            connectionUri,
                            status,
                            connection.getHeaderField("Retry-After")
                    );
                    throw new DownloadException(DownloadErrorCategory.HTTP_RETRYABLE, status,
                            "Server temporarily rejected segment (HTTP " + status + ")");
                }
                if (status == 200) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_CHANGED, status, "If-Range validator no longer matches");
                }
                if (status == 416) {
                    throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status, "Segment range is no longer satisfiable");
                }
                if (status != 206) {
                    throw new DownloadException(DownloadErrorCategory.HTTP_FATAL, status, "Unexpected segment HTTP status " + status);
                }
                validateMime(request, status, text(connection.getContentType()));
                String contentRange = connection.getHeaderField("Content-Range");
                // Content-Range must start exactly at the requested offset and report the probed
                // total. Otherwise bytes could land at the wrong place in the part.
                if (HttpTransferClient.contentRangeStart(contentRange) != absoluteStart
                        || HttpTransferClient.contentRangeTotal(contentRange) != probe.totalLength) {
                    throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status, "Invalid segmented Content-Range");
                }
                String responseEtag = text(connection.getHeaderField("ETag"));
                String responseLastModified = text(connection.getHeaderField("Last-Modified"));
                // ETags are compared only when the probe had a strong one and the response carries
                // one. Otherwise Last-Modified is compared when both sides have it, and missing
                // headers never fail the check.
                if (strongEtag(probe.etag) && !responseEtag.isEmpty()
                        && !probe.etag.equals(responseEtag)) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_CHANGED, status, "Segment ETag changed");
                }
                if (!strongEtag(probe.etag) && !probe.lastModified.isEmpty()
                        && !responseLastModified.isEmpty()
                        && !probe.lastModified.equals(responseLastModified)) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_CHANGED, status, "Segment Last-Modified changed");
                }
                // Content-Length must equal the bytes still missing. For example, a 3000-byte
                // segment with 1000 kept expects 2000. An unknown length of -1 skips this check.
                long expected = segment.length() - existing;
                long contentLength = connection.getContentLengthLong();
                if (contentLength >= 0 && contentLength != expected) {
                    throw new DownloadException(
                            DownloadErrorCategory.RANGE_INVALID,
                            status,
                            "Segment Content-Length does not match requested range"
                    );
                }
                // This flag is set before the body stream opens, so timeouts from here on are
                // classified as READ_TIMEOUT rather than CONNECT_TIMEOUT.
                bodyStarted = true;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = existing > 0
                             ? Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)
                             : Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    byte[] buffer = new byte[32 * 1024];
                    long segmentBytes = existing;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Cancellation is checked once per buffer, so a cancelled transfer stops
                        // within one read.
                        checkGate(gate);
                        // Bandwidth is acquired before the bytes are written, so throttling paces
                        // disk writes and progress updates as well as reads.
                        bandwidthController.acquire(request.qos(), count);
                        segmentBytes += count;
                        // An overrun deletes the whole part, so the next run fetches that segment
                        // from its start.
                        if (segmentBytes > segment.length()) {
                            Files.deleteIfExists(part);
                            throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status, "Segment exceeded requested range");
                        }
                        out.write(buffer, 0, count);
                        long total = transferred.addAndGet(count);
                        // Locking on the progress object keeps workers from calling Progress.bytes
                        // at the same time.
                        synchronized (progress) {
                            progress.bytes(total);
                        }
                    }
                    // Ending early keeps the bytes already received in the part, so a resume
                    // continues from there.
                    if (segmentBytes != segment.length()) {
                        throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED, status,
                                "Segment ended before requested range was complete");
                    }
                    return;
                }
            } catch (IOException failure) {
                throw classify(failure, bodyStarted);
            } finally {
                connection.disconnect();
                try {
                    connectionLifecycle.closed(connectionUri, connection);
                } catch (RuntimeException ignored) {
                    // Lifecycle callback failures are ignored during cleanup.
                }
            }
        }
    }

    /**
     * Returns the sum of the usable part sizes. For example, with a 300-byte segment, a 350-byte
     * part is deleted while a 200-byte part adds 200. Missing parts add nothing.
     */
    private static long sanitizeExistingSegments(Path target, List<Segment> plan) throws IOException {
        long existing = 0;
        for (Segment segment : plan) {
            Path part = segmentPath(target, segment.index);
            if (!Files.isRegularFile(part)) {
                continue;
            }
            long size = Files.size(part);
            if (size < 0 || size > segment.length()) {
                Files.deleteIfExists(part);
            } else {
                existing += size;
            }
        }
        return existing;
    }

    /**
     * The total is split into near-equal inclusive ranges, and the first `remainder` segments get
     * one extra byte. For example, 10 bytes in 3 segments give base 3 and remainder 1, so the
     * ranges are 0-3, 4-6 and 7-9.
     */
    private static List<Segment> segmentPlan(long totalLength, int segments) {
        List<Segment> result = new ArrayList<>(segments);
        long base = totalLength / segments;
        long remainder = totalLength % segments;
        long cursor = 0;
        for (int index = 0; index < segments; index++) {
            long length = base + (index < remainder ? 1 : 0);
            long end = cursor + length - 1;
            result.add(new Segment(index, cursor, end));
            cursor = end + 1;
        }
        return result;
    }

    private static void configure(
            HttpURLConnection connection,
            HttpTransferRequest request
    ) {
        // Automatic redirects are off so every hop passes through the URI policy and the
        // sensitive-header filter.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(request.connectTimeoutMillis());
        connection.setReadTimeout(request.readTimeoutMillis());
    }

    /**
     * The Content-Type is lowercased but the prefix is not, so only a lowercase prefix can match.
     * A missing Content-Type becomes "" and fails whenever a prefix is set.
     */
    private static void validateMime(
            HttpTransferRequest request,
            int status,
            String contentType
    ) throws DownloadException {
        if (request.mimePrefix().isEmpty()) {
            return;
        }
        if (!contentType.toLowerCase(Locale.ROOT).startsWith(request.mimePrefix())) {
            throw new DownloadException(
                    DownloadErrorCategory.CONTENT_TYPE_MISMATCH,
                    status,
                    "Unexpected content type"
            );
        }
    }

    /**
     * DownloadExceptions pass through unchanged. DNS, timeout and TLS failures get their own
     * categories, and the readingBody flag separates read timeouts from connect or response
     * timeouts.
     */
    private static DownloadException classify(IOException failure, boolean readingBody) {
        if (failure instanceof DownloadException download) {
            return download;
        }
        if (failure instanceof UnknownHostException) {
            return new DownloadException(DownloadErrorCategory.DNS_FAILURE, 0, "DNS resolution failed", failure);
        }
        if (failure instanceof SocketTimeoutException) {
            return new DownloadException(
                    readingBody ? DownloadErrorCategory.READ_TIMEOUT : DownloadErrorCategory.CONNECT_TIMEOUT,
                    0,
                    readingBody ? "Read timed out" : "Connect/response timed out",
                    failure
            );
        }
        if (failure instanceof SSLException) {
            return new DownloadException(DownloadErrorCategory.TLS_FAILURE, 0, "TLS transfer failed", failure);
        }
        // The interrupt check comes after the specific types, so only an otherwise unclassified
        // failure on an interrupted thread becomes CANCELLED.
        if (Thread.currentThread().isInterrupted()) {
            return new DownloadException(DownloadErrorCategory.CANCELLED, 0, "Transfer cancelled", failure);
        }
        return new DownloadException(DownloadErrorCategory.IO_FAILURE, 0, "Segment transfer I/O failed", failure);
    }

    /**
     * The interrupt flag is checked on both sides of gate.check, so an interrupt that arrives
     * while the gate runs is still reported as CANCELLED.
     */
    private static void checkGate(HttpTransferClient.Gate gate) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new DownloadException(DownloadErrorCategory.CANCELLED, "Transfer cancelled");
        }
        gate.check();
        if (Thread.currentThread().isInterrupted()) {
            throw new DownloadException(DownloadErrorCategory.CANCELLED, "Transfer cancelled");
        }
    }

    private static boolean retryableHttp(int status) {
        // 408, 425, 429 and every 5xx are treated as temporary. All other 4xx statuses are not.
        return status == 408 || status == 425 || status == 429 || status >= 500;
    }

    /**
     * Any non-empty ETag not prefixed with "W/" in either case counts as strong. For example,
     * "\"abc\"" is strong and "w/\"abc\"" is not.
     */
    private static boolean strongEtag(String etag) {
        String value = text(etag);
        return !value.isEmpty() && !value.regionMatches(true, 0, "W/", 0, 2);
    }

    private static Path sequentialPartPath(Path target) {
        // For a target "file.bin" this gives "file.bin.part", which is shared with the sequential
        // path and with the merge output.
        return target.resolveSibling(target.getFileName() + ".part");
    }

    private static Path sequentialMetadataPath(Path target) {
        Path part = sequentialPartPath(target);
        // For example, "file.bin.part.meta".
        return part.resolveSibling(part.getFileName() + ".meta");
    }

    private static Path segmentedMetadataPath(Path target) {
        // For example, "file.bin.parts.meta".
        return target.resolveSibling(target.getFileName() + ".parts.meta");
    }

    private static Path segmentPath(Path target, int index) {
        // For example, segment 2 of "file.bin" is "file.bin.part.seg2".
        return target.resolveSibling(target.getFileName() + ".part.seg" + index);
    }

    private static void deleteSequentialPartial(Path target) throws IOException {
        Files.deleteIfExists(sequentialPartPath(target));
        Files.deleteIfExists(sequentialMetadataPath(target));
    }

    /**
     * Removes part files up to maxSegments and then the segmented metadata, which invalidates any
     * resume.
     */
    private static void clearSegmented(Path target, int maxSegments) throws IOException {
        clearSegmentFiles(target, maxSegments);
        Files.deleteIfExists(segmentedMetadataPath(target));
    }

    private static void clearSegmentFiles(Path target, int maxSegments) throws IOException {
        // Math.max ensures seg0 is always deleted even if maxSegments is zero or negative.
        for (int index = 0; index < Math.max(1, maxSegments); index++) {
            Files.deleteIfExists(segmentPath(target, index));
        }
    }

    /**
     * There is no non-atomic copy path. An unsupported atomic move throws ATOMIC_COMMIT and leaves
     * the merged ".part" file where it is.
     */
    private static void commitAtomic(Path part, Path target) throws IOException {
        try {
            Files.move(
                    part,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException unsupported) {
            throw new DownloadException(
                    DownloadErrorCategory.ATOMIC_COMMIT,
                    0,
                    "Atomic file commit is not supported for target filesystem",
                    unsupported
            );
        }
    }

    /**
     * Every Java platform is required to provide SHA-256, so a missing provider is wrapped as an
     * IllegalStateException.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static String sha256Text(String value) {
        MessageDigest digest = sha256Digest();
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        return hex(digest.digest());
    }

    /**
     * Each byte becomes two lowercase hex digits. For example, byte -85 masks to 171, which splits
     * into 10 and 11 and gives "ab".
     */
    private static String hex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            output[i * 2] = digits[value >>> 4];
            output[i * 2 + 1] = digits[value & 0x0F];
        }
        return new String(output);
    }

    private static String text(String value) {
        // Null header values become "", so callers compare and test emptiness without null checks.
        return value == null ? "" : value.trim();
    }

    /**
     * Copies non-null, non-blank headers onto the connection. Sensitive names are skipped when
     * currentTarget differs in origin from originalTarget.
     */
    private static void applyHeaders(
            HttpURLConnection connection,
            Map<String, String> headers,
            URI originalTarget,
            URI currentTarget
    ) {
        if (headers == null || headers.isEmpty()) {
            return;
        }
        boolean sameOrigin = sameOrigin(originalTarget, currentTarget);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name == null
                    || value == null
                    || name.isBlank()
                    || (!sameOrigin && SENSITIVE.contains(name.trim().toLowerCase(Locale.ROOT)))) {
                continue;
            }
            connection.setRequestProperty(name, value);
        }
    }

    private static boolean sameOrigin(URI left, URI right) {
        // The scheme and host are compared case-insensitively and the ports after defaulting. A
        // null host on the left always counts as a different origin.
        return left.getScheme().equalsIgnoreCase(right.getScheme())
                && left.getHost() != null
                && left.getHost().equalsIgnoreCase(right.getHost())
                && effectivePort(left) == effectivePort(right);
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Called with the same request and target whenever segmentation is refused or abandoned. Its
     * result is returned to download's caller as-is.
     */
    interface SequentialFallback {
        HttpTransferResult download(HttpTransferRequest request, Path target) throws IOException;
    }

    /**
     * Holds the probe response. totalLength is -1 unless the probe got a 206, and validator is
     * empty whenever segmentable is false.
     */
    private static final class Probe {
        final URI finalUri;
        final int status;
        final long totalLength;
        final String validator;
        final String etag;
        final String lastModified;
        final String contentType;
        final boolean segmentable;

        Probe(
                URI finalUri,
                int status,
                long totalLength,
                String validator,
                String etag,
                String lastModified,
                String contentType,
                boolean segmentable
        ) {
            this.finalUri = finalUri;
            this.status = status;
            this.totalLength = totalLength;
            this.validator = validator;
            this.etag = etag;
            this.lastModified = lastModified;
            this.contentType = contentType;
            this.segmentable = segmentable;
        }
    }

    /**
     * Start and end are both inclusive byte offsets. For example, start 4 and end 6 give a length
     * of 3.
     */
    private static final class Segment {
        final int index;
        final long start;
        final long end;

        Segment(int index, long start, long end) {
            this.index = index;
            this.start = start;
            this.end = end;
        }

        long length() {
            return end - start + 1L;
        }
    }
}
