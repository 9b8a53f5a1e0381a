/*
 * Runs HttpTransferClient against a local HttpServer on an ephemeral port of 127.0.0.1. Its
 * contexts redirect, answer 429 with Retry-After, or serve a 100000-byte body with an ETag and
 * ranged resumes. One test checks three refusals: a redirect that the URI policy blocks, a
 * retryable busy status passed to the rejection callback, and a hash mismatch that leaves neither
 * the target nor its .part file. The other test has a transfer cut off at 40000 bytes and then
 * resumed with a Range request, and checks the assembled file. start() gives each test a fresh
 * temp directory and server.
 */
package com.talnotia.skazka.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTransferClientTest {
    /**
     * BODY holds (byte)(i * 31) at index i, so neighbouring offsets differ: byte 1 is 31 and byte
     * 9 is (byte) 279 = 23. A resume that appended at the wrong offset therefore fails the array
     * comparison.
     */
    private static final byte[] BODY = new byte[100_000];
    private HttpServer server;
    /**
     * The Range header of each /file request in arrival order, null when the request had none; the
     * resume test reads the second entry.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it; each
     * test instance starts with it true.
     */
    private volatile boolean cutShort = true;
    private Path dir;

    static {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31);
    }

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("transfer");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends a 302 to /blocked/file, a path the first test's URI predicate refuses.
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", "/blocked/file");
            reply(exchange, 302, new byte[0]);
        });
        server.createContext("/busy", exchange -> {
            exchange.getResponseHeaders().add("Retry-After", "120");
            reply(exchange, 429, new byte[0]);
        });
        server.createContext("/file", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // A range is honoured only when If-Range echoes the ETag; otherwise the full body is
            // sent from offset 0.
            if (range != null && "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-Range"))) {
                // Takes the start out of "bytes=N-": substring(6) skips "bytes=" and length() - 1
                // drops the trailing dash, so "bytes=40000-" gives 40000. Only the open-ended form
                // is handled.
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
                reply(exchange, 206, Arrays.copyOfRange(BODY, from, BODY.length));
                return;
            }
            // The declared length is always the full 100000, so a 40000-byte write leaves the
            // response short. Closing a fixed-length body early raises an exception, which is
            // swallowed so that the exchange is still closed.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first full answer stops after 40000 bytes, as a dropped connection would.
                out.write(BODY, 0, cutShort ? 40_000 : BODY.length);
                out.flush();
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        // -1 tells HttpServer that no body follows; 0 would select chunked encoding instead.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static HttpTransferRequest request(URI uri, int redirects, boolean resume, String sha256) {
        // Only the URI, redirect limit, resume flag and expected hash vary between calls; the
        // other constructor arguments are fixed.
        return new HttpTransferRequest(uri, Map.of(), 1_000_000, redirects, 5000, 5000, "", resume, sha256);
    }

    @Test
    public void refusesPolicyRedirectsReportsRetryAfterAndChecksHash() throws Exception {
        List<String> rejected = new ArrayList<>();
        // The first lambda accepts every URI except those under /blocked; the third records each
        // rejected status with its Retry-After value as "status retryAfter".
        HttpTransferClient client = new HttpTransferClient(
                uri -> !uri.getPath().startsWith("/blocked"), () -> {},
                (uri, status, retryAfter) -> rejected.add(status + " " + retryAfter),
                total -> {}, uri -> Map.of(), new HttpTransferClient.ConnectionLifecycle() {});
        Path target = dir.resolve("out.bin");

        DownloadException redirect = assertThrows(DownloadException.class,
                () -> client.download(request(uri("/redirect"), 2, false, ""), target));
        assertEquals(DownloadErrorCategory.URI_REJECTED, redirect.category());

        DownloadException busy = assertThrows(DownloadException.class,
                () -> client.download(request(uri("/busy"), 0, false, ""), target));
        assertEquals(DownloadErrorCategory.HTTP_RETRYABLE, busy.category());
        assertEquals(429, busy.httpStatus());
        assertTrue(busy.retryable());
        // The rejection callback saw the 429 with its Retry-After of 120 exactly once; the refused
        // redirect did not reach it.
        assertEquals(List.of("429 120"), rejected);

        // Once the full body is served, only the hash check is left to fail, and the client must
        // delete both the target and its .part file.
        cutShort = false;
        DownloadException hash = assertThrows(DownloadException.class,
                () -> client.download(request(uri("/file"), 0, false, "00".repeat(32)), target));
        assertEquals(DownloadErrorCategory.HASH_MISMATCH, hash.category());
        assertFalse(Files.exists(target));
        assertFalse(Files.exists(dir.resolve("out.bin.part")));
    }

    @Test
    public void resumeAppendsToThePartLeftByAnInterruptedTransfer() throws Exception {
        HttpTransferClient client = new HttpTransferClient(uri -> true, () -> {},
                (uri, status, retryAfter) -> {}, total -> {}, uri -> Map.of(),
                new HttpTransferClient.ConnectionLifecycle() {});
        Path target = dir.resolve("resume.bin");

        // The first attempt hits the 40000-byte cut and fails, but with resume on the bytes it
        // received stay in resume.bin.part.
        assertThrows(DownloadException.class, () -> client.download(request(uri("/file"), 0, true, ""), target));
        assertEquals(40_000, Files.size(dir.resolve("resume.bin.part")));

        // This request carries Range "bytes=40000-" with If-Range "v1", so the server answers 206
        // with the rest. ranges.get(1) is that header, because the first request had none.
        HttpTransferResult result = client.download(request(uri("/file"), 0, true, ""), target);
        assertTrue(result.resumed);
        assertEquals("bytes=40000-", ranges.get(1));
        assertArrayEquals(BODY, Files.readAllBytes(target));
        assertFalse(Files.exists(dir.resolve("resume.bin.part")));
    }
}
