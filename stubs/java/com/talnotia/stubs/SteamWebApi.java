/*
 * Stands in for the Steam Web API (api.steampowered.com): a plain stand-in for the CM directory and the
 * sign-in service, only what the app calls. Replies are {"response":{...}}; a refusal is an empty response with
 * the eresult in the X-eresult header, as Steam does.
 *   GET  /ISteamDirectory/GetCMListForConnect/v1/?cmtype=websockets  -> the CM stand-in's host:port
 *   GET  /IAuthenticationService/GetPasswordRSAPublicKey/v1/?account_name  -> this stand-in's RSA key (hex), timestamp
 *   POST .../BeginAuthSessionViaCredentials/v1/  decrypts encrypted_password (RSA/PKCS1, Base64) and checks it
 *        with account_name and encryption_timestamp; allowed_confirmations as the account's guard setting says
 *   POST .../UpdateAuthSessionWithSteamGuardCode/v1/  client_id, steamid, code, code_type 3|2: a right code approves
 *   POST .../PollAuthSessionStatus/v1/  client_id, request_id: tokens once approved, else nothing yet
 *   POST .../GenerateAccessTokenForApp/v1/  refresh_token, steamid: a new access token ("web" audience)
 * Controls for tests and the tester (any method):
 *   /stub/approve                                approves every pending sign-in on the device (guard=confirm)
 *   /stub/cm/logged-off?eresult=N                the CM stand-in sends ClientLoggedOff(N) and disconnects
 *   /stub/cm/playing?blocked=0|1&appid=N         the CM stand-in sends PlayingSessionState
 *   /stub/cm                                     the CM sessions and the games they play
 *   /stub/drops?everySeconds=N                   seconds of play per card drop from now on
 *   /stub/reset                                  games, inventory and drop pace back as the data file has them
 */
package com.talnotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Routes each request by path: the directory lookup gives the one CM endpoint, and the
 * IAuthenticationService methods go through auth(), which keeps pending sign-ins in a map keyed by
 * client id. An entry is created by a good BeginAuthSessionViaCredentials and is approved by a
 * right guard code, by /stub/approve, or at once when the account's guard is none. A poll after
 * approval hands out tokens and removes the entry. Every reply, refusal or not, goes out with HTTP
 * 200, and the result is carried in the X-eresult header.
 */
final class SteamWebApi implements HttpHandler {
    private static final String AUTH = "/IAuthenticationService/";
    private static final long REFRESH_SECONDS = 200L * 24 * 3600;
    private static final long ACCESS_SECONDS = 24L * 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class SignIn {
        final String clientId = Long.toUnsignedString(RANDOM.nextLong());
        final String requestId = random(16);
        volatile boolean approved;
        volatile boolean remote;
    }

    private final SteamAccount account;
    private final SteamCm cm;
    private final KeyPair key;
    private final String keyTimestamp = Long.toString(System.currentTimeMillis() * 1000L);
    private final Map<String, SignIn> signIns = new ConcurrentHashMap<>();

    SteamWebApi(SteamAccount account, SteamCm cm) throws Exception {
        this.account = account;
        this.cm = cm;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = Exchanges.form(exchange);
        if (path.equals("/ISteamDirectory/GetCMListForConnect/v1/")) {
            // Steam answers with many servers, each with its own load; this stub always lists one
            // entry with zero load, and any cmtype other than websockets gives an empty list.
            String list = "websockets".equals(form.get("cmtype"))
                    ? "{\"endpoint\":\"" + cm.endpoint() + "\",\"legacy_endpoint\":\"" + cm.endpoint()
                    + "\",\"type\":\"websockets\",\"dc\":\"stand-in\",\"realm\":\"steamglobal\",\"load\":0,\"wtd_load\":0.0}"
                    : "";
            reply(exchange, "\"serverlist\":[" + list + "],\"success\":true,\"message\":\"\"");
        } else if (path.startsWith(AUTH)) {
            auth(exchange, path.substring(AUTH.length()), form);
        } else if (path.equals("/stub/approve")) {
            int approved = 0;
            for (SignIn signIn : signIns.values()) {
                if (!account.guard.equals("confirm") || signIn.approved) continue;
                signIn.approved = true;
                signIn.remote = true;
                approved++;
            }
            Exchanges.json(exchange, 200, "{\"approved\":" + approved + "}");
        } else if (path.equals("/stub/cm/logged-off")) {
            Exchanges.json(exchange, 200, "{\"sessions\":" + cm.loggedOff(Integer.parseInt(form.getOrDefault("eresult", "6"))) + "}");
        } else if (path.equals("/stub/cm/playing")) {
            Exchanges.json(exchange, 200, "{\"sessions\":" + cm.playingState("1".equals(form.get("blocked")),
                    Integer.parseInt(form.getOrDefault("appid", "0"))) + "}");
        } else if (path.equals("/stub/drops")) {
            account.dropEvery(Integer.parseInt(form.getOrDefault("everySeconds", "1800")));
            Exchanges.json(exchange, 200, "{\"playing\":" + account.playing().toString().replace(" ", "") + "}");
        } else if (path.equals("/stub/reset")) {
            account.reset();
            Exchanges.json(exchange, 200, "{\"reset\":true}");
        } else if (path.equals("/stub/cm")) {
            Exchanges.json(exchange, 200, cm.describe());
        } else {
            Exchanges.send(exchange, 404, "text/plain", "unknown path");
        }
    }

    private void auth(HttpExchange exchange, String method, Map<String, String> form) throws IOException {
        switch (method) {
            case "GetPasswordRSAPublicKey/v1/": {
                if (!account.name.equalsIgnoreCase(form.getOrDefault("account_name", ""))) {
                    refuse(exchange, 9);
                    return;
                }
                RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
                reply(exchange, "\"publickey_mod\":\"" + publicKey.getModulus().toString(16) + "\",\"publickey_exp\":\""
                        + publicKey.getPublicExponent().toString(16) + "\",\"timestamp\":\"" + keyTimestamp + "\"");
                return;
            }
            case "BeginAuthSessionViaCredentials/v1/": {
                if (!account.name.equalsIgnoreCase(form.getOrDefault("account_name", ""))
                        || !keyTimestamp.equals(form.get("encryption_timestamp"))
                        || !account.password.equals(decrypt(form.getOrDefault("encrypted_password", "")))) {
                    refuse(exchange, 5);
                    return;
                }
                SignIn signIn = new SignIn();
                signIn.approved = account.guard.equals("none");
                // A sign-in stays here until a poll after approval removes it. Unlike Steam, whose
                // auth sessions expire, nothing here times a pending sign-in out.
                signIns.put(signIn.clientId, signIn);
                String allowed = account.guard.equals("none") ? "1" : account.guard.equals("confirm") ? "4,3" : "3";
                StringBuilder confirmations = new StringBuilder();
                for (String type : allowed.split(",")) {
                    confirmations.append(confirmations.length() == 0 ? "" : ",")
                            .append("{\"confirmation_type\":").append(type).append(",\"associated_message\":\"\"}");
                }
                reply(exchange, "\"client_id\":\"" + signIn.clientId + "\",\"request_id\":\"" + signIn.requestId
                        + "\",\"interval\":1,\"allowed_confirmations\":[" + confirmations + "],\"steamid\":\""
                        + account.steamId + "\",\"weak_token\":\"\",\"extended_error_message\":\"\"");
                return;
            }
            case "UpdateAuthSessionWithSteamGuardCode/v1/": {
                SignIn signIn = signIns.get(form.getOrDefault("client_id", ""));
                String type = form.getOrDefault("code_type", "");
                if (signIn == null || !account.steamId.equals(form.get("steamid"))) {
                    refuse(exchange, 9);
                } else if (!(type.equals("3") || type.equals("2")) || account.guard.equals("none")
                        || !account.guardCode.equalsIgnoreCase(form.getOrDefault("code", ""))) {
                    refuse(exchange, 65);
                } else {
                    signIn.approved = true;
                    reply(exchange, "");
                }
                return;
            }
            case "PollAuthSessionStatus/v1/": {
                SignIn signIn = signIns.get(form.getOrDefault("client_id", ""));
                if (signIn == null || !signIn.requestId.equals(form.get("request_id"))) {
                    refuse(exchange, 9);
                } else if (!signIn.approved) {
                    reply(exchange, "\"had_remote_interaction\":false");
                } else {
                    signIns.remove(signIn.clientId);
                    reply(exchange, "\"refresh_token\":\"" + account.token(REFRESH_SECONDS, "client", "web", "renew", "derive")
                            + "\",\"access_token\":\"" + account.token(ACCESS_SECONDS, "client", "web")
                            + "\",\"had_remote_interaction\":" + signIn.remote + ",\"account_name\":\"" + account.name
                            + "\",\"new_guard_data\":\"\"");
                }
                return;
            }
            case "GenerateAccessTokenForApp/v1/": {
                if (!account.steamId.equals(form.get("steamid")) || !account.accepts(form.get("refresh_token"), "renew")) {
                    refuse(exchange, 15);
                    return;
                }
                reply(exchange, "\"access_token\":\"" + account.token(ACCESS_SECONDS, "client", "web") + "\"");
                return;
            }
            default:
                Exchanges.send(exchange, 404, "text/plain", "unknown method");
        }
    }

    private String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception bad) {
            return null;
        }
    }

    private static void reply(HttpExchange exchange, String fields) throws IOException {
        exchange.getResponseHeaders().set("X-eresult", "1");
        Exchanges.json(exchange, 200, "{\"response\":{" + fields + "}}");
    }

    private static void refuse(HttpExchange exchange, int eresult) throws IOException {
        exchange.getResponseHeaders().set("X-eresult", Integer.toString(eresult));
        Exchanges.json(exchange, 200, "{\"response\":{}}");
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getEncoder().encodeToString(value);
    }
}
