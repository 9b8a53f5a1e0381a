/*
 * Stands in for a Steam CM server reached over a TLS websocket (wss://cm.steamserver.net:<port>/cmsocket/; the
 * directory stand-in names the port). A plain stand-in: it takes the upgrade, then one CM frame per binary
 * message (int32 LE EMsg with the protobuf bit, int32 LE header length, protobuf header with steamid 1 and
 * session id 2, protobuf body) and answers what the app sends:
 *   ClientLogon 5514, anonymous (body 80 "anonymous") or with a refresh token (body 108) that the account
 *     stand-in issued: ClientLogOnResponse 751 (eresult 1, heartbeat seconds 3, cell id 7, steamid 20; a
 *     refused token gets eresult 5 and the socket closes);
 *   ClientHeartBeat 703 counted (no frame for three heartbeat periods closes the socket);
 *   ClientGamesPlayed 742 (repeated 1 { 2: fixed64 game id }) recorded as the games played, which makes drops
 *     fall on the account; ClientLogOff 706 closes the socket.
 * Controls (through the Web API stand-in): loggedOff sends ClientLoggedOff 757 with an eresult and closes;
 * playingState sends PlayingSessionState 9600 (2 blocked, 3 playing app); while blocked, the session's games
 * do not count.
 */
package com.talnotia.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Runs each accepted TLS socket as one session on its own daemon thread. A session joins a shared
 * concurrent set once the websocket upgrade succeeds, so the loggedOff and playingState controls
 * can reach it from other threads. Every session that ends, for whatever reason, hands an empty
 * game set to the account so its drops stop.
 */
final class SteamCm {
    private static final int PROTO = 0x80000000;
    private static final int MAX_MESSAGE = 16 * 1024 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final SSLServerSocket server;
    private final SteamAccount account;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    private SteamCm(SSLServerSocket server, SteamAccount account) {
        this.server = server;
        this.account = account;
    }

    static SteamCm start(SSLContext tls, InetAddress address, SteamAccount account) throws IOException {
        SSLServerSocket socket = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(Integer.getInteger("stubs.cm.port", 0), 50, address);
        SteamCm cm = new SteamCm(socket, account);
        daemon(cm::accept, "stand-in-cm");
        return cm;
    }

    /** The directory's endpoint value for this CM: host:port. */
    String endpoint() {
        return "cm.steamserver.net:" + server.getLocalPort();
    }

    /** Sends ClientLoggedOff with the eresult to every signed-in session and closes it; returns how many. */
    int loggedOff(int eresult) {
        int count = 0;
        for (Session session : sessions) {
            if (!session.signedIn()) continue;
            session.sendQuietly(757, new Proto.Writer().varint(1, eresult).toByteArray());
            session.close();
            count++;
        }
        return count;
    }

    /** Sends PlayingSessionState to every signed-in session; returns how many. */
    int playingState(boolean blocked, int appId) {
        int count = 0;
        for (Session session : sessions) {
            if (!session.signedIn()) continue;
            session.blocked = blocked;
            account.play(session, blocked ? Set.of() : session.games);
            session.sendQuietly(9600, new Proto.Writer().varint(2, blocked ? 1 : 0).varint(3, appId).toByteArray());
            count++;
        }
        return count;
    }

    /** The open sessions as JSON: {"sessions":[{"steamId","anonymous","sessionId","heartbeats","blocked","games"}]}. */
    String describe() {
        StringBuilder out = new StringBuilder();
        for (Session session : sessions) {
            out.append(out.length() == 0 ? "" : ",").append("{\"steamId\":\"").append(Long.toUnsignedString(session.steamId))
                    .append("\",\"anonymous\":").append(session.anonymous).append(",\"sessionId\":").append(session.sessionId)
                    .append(",\"heartbeats\":").append(session.heartbeats).append(",\"blocked\":").append(session.blocked)
                    .append(",\"games\":").append(new TreeSet<>(session.games).toString().replace(" ", "")).append('}');
        }
        return "{\"sessions\":[" + out + "]}";
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                daemon(() -> new Session(socket).run(), "stand-in-cm-session");
            } catch (IOException error) {
                if (server.isClosed()) return;
            }
        }
    }

    private static void daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    private final class Session {
        private final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        volatile long steamId;
        volatile int sessionId;
        volatile boolean anonymous;
        volatile boolean blocked;
        volatile int heartbeats;
        volatile Set<Integer> games = Set.of();
        private boolean closeSent;

        Session(Socket socket) {
            this.socket = socket;
        }

        boolean signedIn() {
            return sessionId != 0 && !anonymous;
        }

        void run() {
            try (socket) {
                socket.setSoTimeout(30_000);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                if (!handshake()) return;
                sessions.add(this);
                for (byte[] message; (message = readMessage()) != null; ) {
                    if (!handle(message)) break;
                }
                sendClose(1000);
            } catch (SocketTimeoutException | EOFException ended) {
                // The client went quiet or away.
            } catch (Exception error) {
                if (!socket.isClosed()) System.err.println("stand-in CM: " + error);
            } finally {
                sessions.remove(this);
                account.play(this, Set.of());
            }
        }

        private boolean handshake() throws Exception {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (head.size() < 16 * 1024) {
                head.write(in.readUnsignedByte());
                byte[] seen = head.toByteArray();
                int n = seen.length;
                if (n >= 4 && seen[n - 4] == '\r' && seen[n - 3] == '\n' && seen[n - 2] == '\r' && seen[n - 1] == '\n') break;
            }
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
            String key = headers.get("sec-websocket-key");
            String status = !lines[0].startsWith("GET /cmsocket/ ") ? "404 Not Found"
                    : !"websocket".equalsIgnoreCase(headers.get("upgrade")) || key == null
                    || !"13".equals(headers.get("sec-websocket-version")) ? "400 Bad Request" : null;
            if (status != null) {
                out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return false;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return true;
        }

        /** The next whole binary message, or null once the client closed or broke the protocol. */
        private byte[] readMessage() throws IOException {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int first = in.readUnsignedByte();
                int second = in.readUnsignedByte();
                // The RSV bits of the first byte are never checked here. RFC 6455 fails the
                // connection when an RSV bit is set and no extension was agreed. Control frames
                // are also not held to at most 125 bytes and no fragmentation, as the RFC
                // requires.
                int opcode = first & 0x0f;
                long length = second & 0x7f;
                if (length == 126) length = in.readUnsignedShort();
                else if (length == 127) length = in.readLong();
                if ((second & 0x80) == 0 || length < 0 || length + message.size() > MAX_MESSAGE) {
                    sendClose((second & 0x80) == 0 ? 1002 : 1009);
                    return null;
                }
                byte[] mask = new byte[4];
                in.readFully(mask);
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
                if (opcode == 0x8) return null;
                if (opcode == 0x9) frame(0x8A, payload);
                else if (opcode == 0x2 || opcode == 0x0) {
                    message.writeBytes(payload);
                    if ((first & 0x80) != 0) return message.toByteArray();
                } else if (opcode != 0xA) {
                    sendClose(1003);
                    return null;
                }
            }
        }

        /** Handles one CM frame; false ends the session. */
        private boolean handle(byte[] message) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
            if (message.length < 8 || (buffer.getInt(0) & PROTO) == 0) {
                sendClose(1003);
                return false;
            }
            int emsg = buffer.getInt(0) & ~PROTO;
            int headerLength = buffer.getInt(4);
            if (headerLength < 0 || headerLength > message.length - 8) return false;
            long headerSteamId = 0;
            int headerSession = 0;
            Proto.Reader header = new Proto.Reader(Arrays.copyOfRange(message, 8, 8 + headerLength));
            while (header.next()) {
                if (header.field == 1) headerSteamId = header.fixed64();
                else if (header.field == 2) headerSession = (int) header.varint();
                else header.skip();
            }
            byte[] body = Arrays.copyOfRange(message, 8 + headerLength, message.length);
            if (emsg == 5514) return logon(headerSteamId, body);
            if (sessionId == 0 || headerSession != sessionId) return true;
            if (emsg == 703) heartbeats++;
            else if (emsg == 742 && !anonymous) gamesPlayed(body);
            else if (emsg == 706) return false;
            return true;
        }

        private boolean logon(long headerSteamId, byte[] body) throws IOException {
            if (sessionId != 0) return true;
            String accountName = "";
            String token = "";
            Proto.Reader reader = new Proto.Reader(body);
            while (reader.next()) {
                if (reader.field == 80) accountName = reader.string();
                else if (reader.field == 108) token = reader.string();
                else reader.skip();
            }
            int result;
            if (token.isEmpty()) {
                anonymous = "anonymous".equals(accountName);
                result = anonymous ? 1 : 5;
                steamId = headerSteamId;
            } else {
                steamId = Long.parseUnsignedLong(account.steamId);
                result = account.accepts(token, "client") && (headerSteamId == 0 || headerSteamId == steamId) ? 1 : 5;
            }
            if (result == 1) sessionId = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
            send(751, new Proto.Writer().varint(1, result).varint(2, account.heartbeatSeconds)
                    .varint(3, account.heartbeatSeconds).varint(7, account.cellId).fixed64(20, steamId).toByteArray());
            if (result != 1) return false;
            socket.setSoTimeout(3 * 1000 * Math.max(5, account.heartbeatSeconds));
            return true;
        }

        private void gamesPlayed(byte[] body) {
            Set<Integer> played = new HashSet<>();
            Proto.Reader reader = new Proto.Reader(body);
            while (reader.next()) {
                if (reader.field != 1) {
                    reader.skip();
                    continue;
                }
                Proto.Reader game = new Proto.Reader(reader.bytes());
                while (game.next()) {
                    if (game.field == 2) played.add((int) game.fixed64());
                    else game.skip();
                }
            }
            games = Set.copyOf(played);
            account.play(this, blocked ? Set.of() : games);
        }

        void send(int emsg, byte[] body) throws IOException {
            byte[] header = new Proto.Writer().fixed64(1, steamId).varint(2, sessionId).toByteArray();
            ByteBuffer frame = ByteBuffer.allocate(8 + header.length + body.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(PROTO | emsg).putInt(header.length).put(header).put(body);
            frame(0x82, frame.array());
        }

        void sendQuietly(int emsg, byte[] body) {
            try {
                send(emsg, body);
            } catch (IOException ignored) {
                // The session is going away anyway.
            }
        }

        private void sendClose(int code) {
            if (closeSent) return;
            closeSent = true;
            try {
                frame(0x88, new byte[] {(byte) (code >> 8), (byte) code});
            } catch (IOException ignored) {
                // Already closed.
            }
        }

        /** One unmasked server frame; writes from the session and the controls are serialized. */
        private synchronized void frame(int first, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(first);
            if (payload.length < 126) frame.write(payload.length);
            else if (payload.length < 65536) {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length);
            } else {
                frame.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) frame.write((int) ((long) payload.length >> shift));
            }
            frame.writeBytes(payload);
            out.write(frame.toByteArray());
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }
}
