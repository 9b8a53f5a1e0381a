/*
 * Runs WebSocketTlsClient against a TLS WebSocket peer on a loopback port, served from a
 * single-thread executor with a self-signed localhost certificate. After the upgrade handshake the
 * peer sends a ping and a binary message split into two fragments. The client must return the
 * joined payload, answer the ping, and refuse a send whose guard returns false. After a read
 * timeout in the middle of a frame, it must still return that frame whole once the rest arrives. A
 * latch makes sure the peer's last write comes only after the client's timeout.
 */
package com.talnotia.steamcardfarmer.steam.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebSocketTlsClientTest {
    private static final char[] PASS = "changeit".toCharArray();

    /** Server and client contexts for a self-signed localhost certificate made with keytool. */
    private static SSLContext[] contexts() throws Exception {
        File store = new File(Files.createTempDirectory("ws-tls").toFile(), "peer.p12");
        // Runs the current JDK's keytool to make a P-256 key pair in a fresh temp directory. Its
        // certificate names localhost as both common name and DNS alternative name and is valid
        // for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "peer", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // Output is drained before waitFor so the child cannot stall on a full pipe; an exit code
        // of 0 means the store was written.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, PASS); }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("peer", keys.getCertificate("peer"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext server = SSLContext.getInstance("TLS"), client = SSLContext.getInstance("TLS");
        // The trust store holds only this one certificate. The server context gets only the key
        // and the client context only that trust, so the client trusts this peer alone.
        server.init(kmf.getKeyManagers(), null, null);
        client.init(null, tmf.getTrustManagers(), null);
        return new SSLContext[] {server, client};
    }

    /**
     * Writes an unmasked frame whose first byte is the FIN bit plus the opcode. The length goes
     * straight into the second byte, so a payload must be under 126 bytes.
     */
    private static void frame(OutputStream out, int first, byte[] payload) throws Exception {
        out.write(first);
        out.write(payload.length);
        out.write(payload);
        out.flush();
    }

    /** Reads one client frame, which must be masked; returns opcode byte then payload. */
    private static byte[] clientFrame(InputStream in) throws Exception {
        int first = in.read(), second = in.read();
        assertTrue((second & 0x80) != 0);
        // The low seven bits give the length, so only frames under 126 bytes are read correctly.
        // Each payload byte is XORed with mask byte i mod 4.
        byte[] mask = in.readNBytes(4), payload = in.readNBytes(second & 0x7f), out = new byte[payload.length + 1];
        out[0] = (byte) first;
        for (int i = 0; i < payload.length; i++) out[i + 1] = (byte) (payload[i] ^ mask[i & 3]);
        return out;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void reassemblesAnswersPingsRefusesGuardedSendsAndSurvivesTimeouts() throws Exception {
        SSLContext[] tls = contexts();
        // The JVM-wide default context is saved and replaced by the client context before
        // connecting. It is put back in finally, so later tests see the old default.
        SSLContext previous = SSLContext.getDefault();
        ExecutorService peerThread = Executors.newSingleThreadExecutor();
        CountDownLatch timedOut = new CountDownLatch(1);
        try (SSLServerSocket listener = (SSLServerSocket) tls[0].getServerSocketFactory().createServerSocket(0)) {
            SSLContext.setDefault(tls[1]);
            Future<String> peer = peerThread.submit(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    String request = "";
                    while (!request.endsWith("\r\n\r\n")) request += (char) in.read();
                    String key = request.replaceAll("(?s).*Sec-WebSocket-Key: (\\S+).*", "$1");
                    // Sec-WebSocket-Accept is the Base64 SHA-1 of the client's key joined to the
                    // WebSocket handshake's fixed GUID.
                    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                            .digest(bytes(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")));
                    out.write(bytes("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                            + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n"));
                    // 0x89 is a final ping carrying hi. 0x02 starts a binary message without the
                    // final bit, and 0x80 is its final continuation, so the message reads abcdef.
                    frame(out, 0x89, bytes("hi"));
                    frame(out, 0x02, bytes("abc"));
                    frame(out, 0x80, bytes("def"));
                    // The pong (0x8a) must echo hi and arrive before ok, so the client answered
                    // the ping while reassembling. Since ok comes next, the refused send wrote
                    // nothing.
                    assertArrayEquals(new byte[] {(byte) 0x8a, 'h', 'i'}, clientFrame(in));
                    assertArrayEquals(new byte[] {(byte) 0x82, 'o', 'k'}, clientFrame(in));
                    // The header announces 5 bytes but only h follows, so the client's read is
                    // stuck mid-frame until the latch releases the other four.
                    out.write(new byte[] {(byte) 0x82, 5, 'h'});
                    out.flush();
                    assertTrue(timedOut.await(20, TimeUnit.SECONDS));
                    out.write(bytes("ello"));
                    out.flush();
                    return request.substring(0, request.indexOf("\r\n"));
                }
            });
            ConnectionAttempt attempt = new ConnectionAttempt(3_000L);
            try (WebSocketTlsClient client = WebSocketTlsClient.connect("localhost:" + listener.getLocalPort(), attempt)) {
                attempt.complete();
                assertArrayEquals(bytes("abcdef"), client.readBinary());
                assertThrows(IllegalStateException.class, () -> client.sendBinary(bytes("no"), () -> false));
                client.sendBinary(bytes("ok"), () -> true);
                // This read times out on the half-sent frame. The next readBinary must return all
                // of hello, so the bytes read before the timeout are kept.
                assertThrows(SocketTimeoutException.class, client::readBinary);
                timedOut.countDown();
                assertArrayEquals(bytes("hello"), client.readBinary());
            }
            // The peer returns the request line, which shows the path the client asked for even
            // though connect was given only host and port.
            assertEquals("GET /cmsocket/ HTTP/1.1", peer.get(20, TimeUnit.SECONDS));
        } finally {
            SSLContext.setDefault(previous);
            peerThread.shutdownNow();
        }
    }
}
