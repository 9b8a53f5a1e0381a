/*
 * Stand-in for https://control.example, the control plane that serves the app's signed packs:
 * GET /packs/<reg|cfg|i18n_en|i18n_ru|release>/current/<manifest.properties|manifest.p256.sig|payload.bin>.
 * The packs are built from the release description and signed with the project's test key 97
 * (UpdateRelease); editing the description publishes newer ones.
 */
package com.talnotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ControlStub implements HttpHandler {
    private static final Pattern PACK = Pattern.compile(
            "/packs/([a-z0-9_]+)/current/(manifest\\.properties|manifest\\.p256\\.sig|payload\\.bin)");

    private final UpdateRelease release;

    ControlStub(UpdateRelease release) {
        this.release = release;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher match = PACK.matcher(exchange.getRequestURI().getPath());
            byte[] body = "GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getRawQuery() == null
                    && match.matches() ? release.current().packFile(match.group(1), match.group(2)) : null;
            if (body == null) Exchanges.send(exchange, 404, "text/plain", new byte[0]);
            else Exchanges.send(exchange, 200, "application/octet-stream", body);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
