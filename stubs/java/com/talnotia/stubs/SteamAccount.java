/*
 * The stand-in Steam account behind the Steam Web API, CM and community stand-ins, loaded from
 * stubs/steam-account.properties: sign-in facts, games with playtime and card drops remaining, and an inventory
 * of trading cards seeded from the owned counts. While the CM stand-in reports games as played, each played game
 * gains playtime and, every drops.everySeconds of play, one card drop: its drops remaining fall by one and the
 * card of the set held least often goes into the inventory. Also issues and checks the JWT-shaped, unsigned
 * tokens (sub, exp, aud, jti), accepting only those it issued.
 */
package com.talnotia.stubs;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SteamAccount {
    static final class Game {
        final int appId;
        final String name;
        final String[] cards;
        long playtimeMillis;
        int drops;
        long dropProgressMillis;

        Game(int appId, String name, String[] cards, long playtimeMillis, int drops) {
            this.appId = appId;
            this.name = name;
            this.cards = cards;
            this.playtimeMillis = playtimeMillis;
            this.drops = drops;
        }
    }

    static final class Item {
        final long assetId;
        final int appId;
        final int card;
        final boolean foil;

        Item(long assetId, int appId, int card, boolean foil) {
            this.assetId = assetId;
            this.appId = appId;
            this.card = card;
            this.foil = foil;
        }
    }

    private static final Pattern SUB = Pattern.compile("\"sub\":\"(\\d+)\"");
    private static final Pattern EXP = Pattern.compile("\"exp\":(\\d+)");
    private static final Pattern AUD = Pattern.compile("\"aud\":\\[([^\\]]*)\\]");
    private static final Pattern JTI = Pattern.compile("\"jti\":\"([^\"]+)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    final String name;
    final String password;
    final String guardCode;
    final String steamId;
    final String guard;
    final int currency;
    final String country;
    final int badgesPerPage;
    final int heartbeatSeconds;
    final int cellId;
    private long dropMillis;
    final Map<Integer, Game> games = new LinkedHashMap<>();
    final List<Item> inventory = new ArrayList<>();
    private long nextAssetId = 30_000_000_001L;
    private final Set<String> issued = new HashSet<>();
    private final Map<Object, Set<Integer>> playedBy = new HashMap<>();
    private final Set<Integer> playing = new HashSet<>();
    private long lastTick = System.currentTimeMillis();

    private final Properties data;

    private SteamAccount(Properties data) {
        this.data = data;
        name = data.getProperty("account.name");
        password = data.getProperty("account.password");
        guardCode = data.getProperty("account.guardCode");
        steamId = data.getProperty("account.steamId");
        guard = data.getProperty("account.guard", "code");
        currency = Integer.parseInt(data.getProperty("account.currency", "1"));
        country = data.getProperty("account.country", "US");
        badgesPerPage = Integer.parseInt(data.getProperty("badges.perPage", "150"));
        heartbeatSeconds = Integer.parseInt(data.getProperty("cm.heartbeatSeconds", "9"));
        cellId = Integer.parseInt(data.getProperty("cm.cellId", "0"));
        reset();
    }

    /** Puts the games, inventory and drop pace back as the data file has them; sessions and tokens stay. */
    synchronized void reset() {
        tick();
        games.clear();
        inventory.clear();
        dropMillis = 1000L * Integer.parseInt(data.getProperty("drops.everySeconds", "1800"));
        for (String app : data.getProperty("games", "").split(",")) {
            if (app.isBlank()) continue;
            int appId = Integer.parseInt(app.trim());
            String prefix = "game." + appId + ".";
            String[] cards = data.getProperty(prefix + "cards").split("\\|");
            games.put(appId, new Game(appId, data.getProperty(prefix + "name"), cards,
                    60_000L * Long.parseLong(data.getProperty(prefix + "playtime", "0")),
                    Integer.parseInt(data.getProperty(prefix + "drops", "0"))));
            seed(appId, data.getProperty(prefix + "owned", ""), false);
            seed(appId, data.getProperty(prefix + "foil", ""), true);
        }
    }

    static SteamAccount load(Path file) throws Exception {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        return new SteamAccount(data);
    }

    private void seed(int appId, String counts, boolean foil) {
        String[] values = counts.split(",");
        for (int card = 0; card < values.length; card++) {
            if (values[card].isBlank()) continue;
            for (int n = Integer.parseInt(values[card].trim()); n > 0; n--) {
                inventory.add(new Item(nextAssetId++, appId, card, foil));
            }
        }
    }

    /** Brings playtime and drops up to now, then records the games the given CM session plays (none: empty). */
    synchronized void play(Object session, Set<Integer> apps) {
        tick();
        if (apps.isEmpty()) playedBy.remove(session);
        else playedBy.put(session, apps);
        playing.clear();
        for (Set<Integer> played : playedBy.values()) playing.addAll(played);
    }

    /** Sets the seconds of play per drop (the data file's drops.everySeconds), from now on. */
    synchronized void dropEvery(int seconds) {
        tick();
        dropMillis = 1000L * Math.max(1, seconds);
    }

    synchronized Set<Integer> playing() {
        tick();
        return new HashSet<>(playing);
    }

    /** Brings playtime and drops up to now; the community stand-in calls it before it reads the account. */
    synchronized void tick() {
        long now = System.currentTimeMillis();
        long elapsed = Math.max(0, now - lastTick);
        lastTick = now;
        for (int appId : playing) {
            Game game = games.get(appId);
            if (game == null) continue;
            game.playtimeMillis += elapsed;
            if (game.drops <= 0) continue;
            game.dropProgressMillis += elapsed;
            while (game.drops > 0 && game.dropProgressMillis >= dropMillis) {
                game.dropProgressMillis -= dropMillis;
                game.drops--;
                inventory.add(new Item(nextAssetId++, appId, leastHeld(game), false));
            }
        }
    }

    synchronized int owned(int appId, int card, boolean foil) {
        int count = 0;
        for (Item item : inventory) if (item.appId == appId && item.card == card && item.foil == foil) count++;
        return count;
    }

    private int leastHeld(Game game) {
        int best = 0;
        for (int card = 1; card < game.cards.length; card++) {
            if (owned(game.appId, card, false) < owned(game.appId, best, false)) best = card;
        }
        return best;
    }

    /** A JWT-shaped, unsigned token for this account, remembered as issued. */
    synchronized String token(long lifetimeSeconds, String... audience) {
        long now = System.currentTimeMillis() / 1000L;
        byte[] id = new byte[12];
        RANDOM.nextBytes(id);
        String jti = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
        issued.add(jti);
        StringBuilder aud = new StringBuilder();
        for (String entry : audience) aud.append(aud.length() == 0 ? "" : ",").append(Exchanges.quote(entry));
        String payload = "{\"iss\":\"steam-stand-in\",\"sub\":\"" + steamId + "\",\"aud\":[" + aud + "],\"exp\":"
                + (now + lifetimeSeconds) + ",\"nbf\":" + now + ",\"iat\":" + now + ",\"jti\":\"" + jti + "\"}";
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"typ\":\"JWT\",\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** True for a token this stand-in issued to this account, not expired, whose aud names the audience. */
    synchronized boolean accepts(String token, String audience) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length < 2) return false;
        String payload;
        try {
            payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException bad) {
            return false;
        }
        Matcher sub = SUB.matcher(payload), exp = EXP.matcher(payload), aud = AUD.matcher(payload), jti = JTI.matcher(payload);
        return sub.find() && sub.group(1).equals(steamId)
                && exp.find() && Long.parseLong(exp.group(1)) > System.currentTimeMillis() / 1000L
                && aud.find() && aud.group(1).contains("\"" + audience + "\"")
                && jti.find() && issued.contains(jti.group(1));
    }
}
