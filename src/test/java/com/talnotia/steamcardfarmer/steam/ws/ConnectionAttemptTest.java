/*
 * Checks that a ConnectionAttempt ends a read blocked inside execute and closes the bound socket
 * in two cases: when cancel is called from another thread, and when its deadline passes. It also
 * checks that an expired attempt refuses any further use.
 */
package com.talnotia.steamcardfarmer.steam.ws;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionAttemptTest {
    @Test
    public void cancelAndDeadlineCloseBoundSocketsAndEndTheBlockedRead() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port. The server never accepts, so the three client connections wait
        // in its backlog of 4, and their reads block because nothing is ever written.
        try (ServerSocket server = new ServerSocket(0, 4, loopback)) {
            ConnectionAttempt cancelled = new ConnectionAttempt(10_000L);
            Socket first = new Socket(loopback, server.getLocalPort());
            cancelled.bind(first);
            new Thread(() -> {
                // The 200 ms delay lets execute reach the blocking read before cancel runs, well
                // inside the 10-second deadline.
                try { Thread.sleep(200L); } catch (InterruptedException ignored) {}
                cancelled.cancel();
            }).start();
            assertThrows(CancellationException.class, () -> cancelled.execute(() -> first.getInputStream().read()));
            assertTrue(first.isClosed());

            ConnectionAttempt expiring = new ConnectionAttempt(300L);
            Socket second = new Socket(loopback, server.getLocalPort());
            expiring.bind(second);
            assertThrows(SocketTimeoutException.class, () -> expiring.execute(() -> second.getInputStream().read()));
            assertTrue(second.isClosed());
            // Once the 300 ms deadline has passed, asking for the time left throws, and binding a
            // new socket throws and closes that socket.
            assertThrows(IOException.class, () -> expiring.remainingMillis(1000));
            Socket late = new Socket(loopback, server.getLocalPort());
            assertThrows(IOException.class, () -> expiring.bind(late));
            assertTrue(late.isClosed());
        }
    }
}
