/*
 * One scope of adapter network I/O. Every request takes the host's transport access for its
 * purpose: the URI must pass both the library's rules (UpdateAdapterSecurity) and the host's
 * policy, the host's headers and connection hooks apply, and credentials are added only for the
 * host's credential origins. The gate combines this scope's closed flag, the caller's gate and the
 * host's gate. close() is idempotent and disconnects a request in flight.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.download.BandwidthController;
import com.talnotia.skazka.download.DownloadErrorCategory;
import com.talnotia.skazka.download.DownloadException;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.download.HttpTransferResult;
import com.talnotia.skazka.download.TransferTelemetryListener;
import com.talnotia.skazka.download.TransferTransport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * read and transfer both go through fetch, which builds a new HttpTransferClient for each request
 * from the host's transport access for that purpose.
 */
public final class ScopedUpdateIo implements UpdateIo, AutoCloseable {
    private final UpdateAdapter host;
    private final Path scratch;
    private final TransferTransport transport;
    private final HttpTransferClient.Gate gate;
    private final HttpTransferClient.RejectionListener rejections;
    /**
     * Connections now open for any request of this scope; a copy-on-write set lets close iterate
     * while transfer threads add and remove entries.
     */
    private final Set<HttpURLConnection> open = new CopyOnWriteArraySet<>();
    /**
     * volatile so that a close on one thread is seen by check() and by the opened hook on transfer
     * threads.
     */
    private volatile boolean closed;

    ScopedUpdateIo(UpdateAdapter host, Path scratch, TransferTransport transport,
                   HttpTransferClient.Gate gate, HttpTransferClient.RejectionListener rejections) {
        this.host = host;
        this.scratch = scratch;
        this.transport = transport;
        this.gate = gate;
        this.rejections = rejections;
    }

    @Override
    public void check() throws IOException {
        if (closed) throw new IOException("Update I/O closed");
        gate.check();
    }

    @Override
    public byte[] read(URI uri, UpdateAdapter.Purpose purpose, int limit) throws IOException {
        check();
        Files.createDirectories(scratch);
        // The client writes to a path, so the body is staged in a temp file; the finally block
        // removes it and its part sidecars even when the fetch throws.
        Path target = Files.createTempFile(scratch, "read-", ".bin");
        try {
            // limit is the request's byte cap, and no hash is expected; each progress report
            // re-checks the gate, so a close stops a long read.
            HttpTransferResult result = fetch(uri, purpose, limit, "", target, total -> check());
            if (result.status() != 200) throw new UpdateHttpException(result.status());
            byte[] body = Files.readAllBytes(target);
            // Checked again after the file is read, so a close during the read fails the call
            // instead of returning the body.
            check();
            return body;
        } finally {
            cleanup(target);
        }
    }

    /** Downloads an artifact of exactly the given size and SHA-256 into target. */
    public void transfer(URI uri, UpdateAdapter.Purpose purpose, long size, String sha256, Path target,
                         HttpTransferClient.Progress progress) throws IOException {
        check();
        HttpTransferResult result = fetch(uri, purpose, size, sha256, target, total -> {
            check();
            progress.bytes(total);
        });
        // size is also the request's byte cap, and any count other than size, such as a short
        // body, is rejected here.
        if (result.status() != 200 || result.bytes != size) {
            Files.deleteIfExists(target);
            throw new IOException("Unexpected artifact response");
        }
    }

    private HttpTransferResult fetch(URI uri, UpdateAdapter.Purpose purpose, long limit, String sha256,
                                     Path target, HttpTransferClient.Progress progress) throws IOException {
        UpdateTransportAccess access;
        try {
            // Checked IOExceptions pass through unchanged and any other exception is wrapped, so
            // callers only ever see IOException; a null access counts as unavailable too.
            access = host.transportAccess(purpose);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Update transport unavailable", e);
        }
        if (access == null) throw new IOException("Update transport unavailable");
        // The access is closed when the download ends or fails, so its gate, headers and hooks
        // serve this one request only.
        try (access) {
            HttpTransferClient.Gate combined = () -> {
                check();
                access.gate().check();
            };
            HttpTransferClient.ConnectionLifecycle hooks = access.lifecycle();
            Set<URI> credentials = access.credentialOrigins();
            HttpTransferClient client = new HttpTransferClient(
                    value -> UpdateAdapterSecurity.allowedUri(value, purpose) && access.uriPolicy().allowed(value),
                    combined,
                    rejections,
                    progress,
                    access.headers(),
                    new HttpTransferClient.ConnectionLifecycle() {
                        // Both gates are checked right before each connection opens, so none opens
                        // after a close or after the host withdraws access.
                        @Override public void beforeOpen(URI value) throws IOException {
                            combined.check();
                            hooks.beforeOpen(value);
                        }
                        @Override public void opened(URI value, HttpURLConnection connection) {
                            // Adding before reading closed means a concurrent close either finds
                            // this connection in the set or has already set the flag, so it is
                            // disconnected either way.
                            open.add(connection);
                            // A close that raced this open still disconnects it.
                            if (closed) connection.disconnect();
                            if (credentials.contains(UpdateAdapterSecurity.origin(value))) access.authorize(value, connection);
                            hooks.opened(value, connection);
                        }
                        @Override public void closed(URI value, HttpURLConnection connection) {
                            // Removing finished connections keeps close from disconnecting
                            // connections that already ended.
                            open.remove(connection);
                            hooks.closed(value, connection);
                        }
                    },
                    BandwidthController.UNLIMITED,
                    transport,
                    TransferTelemetryListener.NOOP);
            try {
                // Asking for identity encoding keeps the byte count and hash on the bytes as sent;
                // no redirects, 10 s connect, 15 s read, any MIME type, no resume.
                return client.download(new HttpTransferRequest(uri, Map.of("Accept-Encoding", "identity"),
                        limit, 0, 10_000, 15_000, "", false, sha256), target);
            } catch (DownloadException e) {
                // Both HTTP categories become UpdateHttpException with the status, the same type
                // read throws for a non-200 status; other download failures propagate unchanged.
                if (e.category() == DownloadErrorCategory.HTTP_FATAL || e.category() == DownloadErrorCategory.HTTP_RETRYABLE) {
                    throw new UpdateHttpException(e.httpStatus());
                }
                throw e;
            }
        }
    }

    @Override
    public void close() {
        // Set before the loop, so a connection opened during it disconnects itself in opened.
        closed = true;
        for (HttpURLConnection connection : open) {
            try {
                // A failing disconnect is ignored so the rest still run; calling close again only
                // repeats the flag and the disconnects.
                connection.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Deletes a staging file and its transfer sidecars. */
    static void cleanup(Path staging) {
        // "" removes the staging file itself; errors are ignored so every suffix is tried, e.g.
        // staging "x.bin" also removes "x.bin.part" and "x.bin.part.meta".
        for (String suffix : new String[]{"", ".part", ".part.meta", ".part.meta.tmp"}) {
            try {
                Files.deleteIfExists(Paths.get(staging + suffix));
            } catch (IOException ignored) {
            }
        }
    }
}
