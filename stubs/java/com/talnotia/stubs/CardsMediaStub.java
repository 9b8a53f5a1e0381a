/*
 * Stand-in for cards-media.example, the app's media pipeline (ui/CardsMediaPolicy,
 * ui/CardsImageLoader). It answers the two routes the app asks for with a placeholder PNG drawn
 * here: /api/media/v1/image/steam/{sha256 of origin}/0?...&origin=... (the digest must match the
 * origin, which must be on a Steam CDN host) and /api/v1/media/assets/{64 hex} (the card
 * registry's delivery refs). Each image is one solid colour taken from its id and sized by the
 * width and height asked for (at most 512).
 */
package com.talnotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import javax.imageio.ImageIO;

public final class CardsMediaStub implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Map<String, String> query = Exchanges.query(exchange);
            String id;
            if (path.matches("/api/media/v1/image/steam/[a-f0-9]{64}/0")) {
                id = path.split("/")[6];
                String origin = query.getOrDefault("origin", "");
                String host = origin.startsWith("https://") ? URI.create(origin).getHost() : null;
                if (!id.equals(sha256(origin)) || host == null
                        || !(host.endsWith("steamstatic.com") || host.endsWith("steamusercontent.com"))) {
                    Exchanges.send(exchange, 400, "text/plain", "bad origin");
                    return;
                }
            } else if (path.matches("/api/v1/media/assets/[a-f0-9]{64}")) {
                id = path.substring(path.lastIndexOf('/') + 1);
            } else {
                Exchanges.send(exchange, 404, "text/plain", "not found");
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                Exchanges.send(exchange, 405, "text/plain", "");
                return;
            }
            Exchanges.send(exchange, 200, "image/png", placeholder(id, size(query.get("width")), size(query.get("height"))));
        }
    }

    private static byte[] placeholder(String id, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int colour = Integer.parseInt(id.substring(0, 6), 16);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static int size(String value) {
        try { return Math.max(16, Math.min(512, Integer.parseInt(value))); } catch (Exception none) { return 256; }
    }


    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
