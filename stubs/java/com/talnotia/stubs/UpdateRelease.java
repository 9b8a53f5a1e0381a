/*
 * Stand-in data for the app's own update servers (updates.example, control.example): the release
 * described in stubs/update-release.properties, with the APK the build made (target/stub-apk), its
 * digest and signing certificate, generated screenshots, and the signed packs built from the
 * description and signed with the project's test key 97 (stubs/pack-key-97.pk8.b64). The description is re-read when its
 * file changes; pack versions are the file's modification time in seconds, so every edit publishes
 * newer packs.
 */
package com.talnotia.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;

/**
 * Loads the release description properties file, reads the matching APK, and records the APK's
 * SHA-256 digest and its signer certificate digest. It also draws ru and en screenshots and builds
 * the five signed packs from keys under their prefixes. current() repeats all of this only when
 * the file's modification time differs from the last load, and the packs take that time in seconds
 * as their version. The other accessors read fields that only current() fills, so value() and
 * everything built on it need current() to have run at least once.
 */
final class UpdateRelease {
    static final String ASSET_ROOT = "https://updates.example/open-source/releases/steam-card-farmer-releases/";

    private final Path data;
    private final Path apks;
    private long loadedAt = Long.MIN_VALUE;
    private Properties description;
    private byte[] apk;
    private String apkSha256;
    private String signerSha256;
    /** Screenshot path (under the host) to its PNG bytes and locale. */
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final Map<String, String> imageLocales = new LinkedHashMap<>();
    /** Pack type (lower case) to its three files. */
    private final Map<String, Map<String, byte[]>> packs = new TreeMap<>();

    /** data is the stubs/ folder; apks the folder the build put the stand-in APKs in. */
    UpdateRelease(Path data, Path apks) {
        this.data = data;
        this.apks = apks;
    }

    private Path file() {
        return data.resolve("update-release.properties");
    }

    /** Reloads everything when the description changed since the last load. */
    synchronized UpdateRelease current() throws Exception {
        long modified = Files.getLastModifiedTime(file()).toMillis();
        if (modified == loadedAt) return this;
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            values.load(reader);
        }
        description = values;
        String suffix = "other".equals(value("signer")) ? "-other" : "";
        Path file = apks.resolve("steam-card-farmer-" + value("versionName") + suffix + ".apk");
        apk = Files.readAllBytes(file);
        apkSha256 = hex(MessageDigest.getInstance("SHA-256").digest(apk));
        signerSha256 = signer(file);
        images.clear();
        imageLocales.clear();
        int count = Integer.parseInt(value("screenshots").isEmpty() ? "0" : value("screenshots"));
        for (String locale : new String[]{"ru", "en"}) {
            for (int i = 1; i <= count; i++) {
                String path = "/open-source/releases/steam-card-farmer-releases/v" + value("versionName")
                        + "/screenshots/" + locale + "-" + i + ".png";
                images.put(path, screenshot("en".equals(locale), i));
                imageLocales.put(path, locale);
            }
        }
        packs.clear();
        long version = modified / 1000;
        pack("REG", version, "reg.");
        pack("CFG", version, "cfg.");
        pack("I18N_EN", version, "i18n_en.");
        pack("I18N_RU", version, "i18n_ru.");
        pack("RELEASE", version, "release.");
        loadedAt = modified;
        return this;
    }

    String value(String key) {
        return description.getProperty(key, "").trim();
    }

    byte[] apk() { return apk; }

    String apkSha256() { return apkSha256; }

    String apkUrl() {
        return ASSET_ROOT + "v" + value("versionName") + "/steam-card-farmer-" + value("versionName") + ".apk";
    }

    Map<String, byte[]> images() { return images; }

    byte[] packFile(String type, String name) {
        Map<String, byte[]> files = packs.get(type);
        return files == null ? null : files.get(name);
    }

    /** The registry document the public updater reads. */
    String registry() throws Exception {
        StringBuilder shots = new StringBuilder();
        for (Map.Entry<String, byte[]> image : images.entrySet()) {
            if (shots.length() > 0) shots.append(',');
            shots.append("{\"sha256\":").append(Exchanges.quote(hex(MessageDigest.getInstance("SHA-256").digest(image.getValue()))))
                    .append(",\"url\":").append(Exchanges.quote("https://updates.example" + image.getKey()))
                    .append(",\"locale\":").append(Exchanges.quote(imageLocales.get(image.getKey())))
                    .append(",\"artifactSha256\":").append(Exchanges.quote(apkSha256)).append('}');
        }
        String commit = hex(MessageDigest.getInstance("SHA-1").digest(apk));
        return "{\"format\":\"skazka-release-registry\",\"schema\":1,\"source\":\"hostkey\",\"status\":\"ready\","
                + "\"audience\":\"public\",\"configured\":true,\"releases\":[{\"appId\":\"steam-card-farmer\","
                + "\"channel\":\"public\",\"versionName\":" + Exchanges.quote(value("versionName"))
                + ",\"versionCode\":" + Long.parseLong(value("versionCode"))
                + ",\"sha256\":" + Exchanges.quote(apkSha256) + ",\"sourceCommit\":" + Exchanges.quote(commit)
                + ",\"signingCertSha256\":" + Exchanges.quote(signerSha256) + ",\"artifactUrl\":" + Exchanges.quote(apkUrl())
                + ",\"changelog\":{\"ru\":" + Exchanges.quote(notes("notes.ru")) + ",\"en\":" + Exchanges.quote(notes("notes.en")) + "}"
                + ",\"publishedAt\":" + Exchanges.quote(value("publishedAt")) + ",\"screenshots\":[" + shots + "]}],"
                + "\"products\":[{\"appId\":\"steam-card-farmer\",\"packageId\":\"com.talnotia.steamcardfarmer\","
                + "\"channels\":{\"public\":{\"available\":true,\"artifactVerified\":true,\"releaseGate\":\"pass\","
                + "\"expired\":false,\"stale\":false,\"packageId\":\"com.talnotia.steamcardfarmer\","
                + "\"versionCode\":" + Long.parseLong(value("versionCode")) + ",\"versionName\":" + Exchanges.quote(value("versionName"))
                + ",\"sha256\":" + Exchanges.quote(apkSha256) + ",\"artifactUrl\":" + Exchanges.quote(apkUrl())
                + ",\"artifactSize\":" + apk.length + ",\"minSdk\":" + Integer.parseInt(value("minSdk")) + "}}}]}";
    }

    /** A release descriptor in the ReleaseChannel properties form. */
    String channel(boolean privateChannel, String url) {
        return "channel=" + (privateChannel ? "private" : "public") + "\nprivateChannel=" + privateChannel
                + "\ncurrentVersion=" + value("versionName") + "\ncurrentCode=" + value("versionCode")
                + "\ncurrentSha256=" + apkSha256 + "\ncurrentUrl=" + url
                + "\ncanaryPercent=" + value("canaryPercent") + "\n";
    }

    private String notes(String key) {
        return value(key).replace("\\n", "\n");
    }

    /** Builds, signs and stores one pack; its payload is the description's keys under prefix. */
    private void pack(String type, long version, String prefix) throws Exception {
        StringBuilder payload = new StringBuilder();
        if (type.equals("RELEASE")) {
            payload.append(channel(false, apkUrl()));
        } else {
            for (String key : new TreeSet<>(description.stringPropertyNames())) {
                if (!key.startsWith(prefix) || key.startsWith(prefix + "pack.")) continue;
                payload.append(key.substring(prefix.length())).append('=').append(escaped(value(key))).append('\n');
            }
        }
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        String hours = value(prefix + "pack.expiresInHours");
        Instant expires = Instant.now().plusSeconds(3600L * (hours.isEmpty() ? 24 * 30 : Long.parseLong(hours)));
        byte[] manifest = ("formatVersion=1\npackType=" + type + "\npackVersion=" + version + "\nkeyId=97\npayloadSize="
                + body.length + "\npayloadSha256=" + hex(MessageDigest.getInstance("SHA-256").digest(body))
                + "\nexpiresAt=" + expires + "\n").getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder()
                .decode(Files.readString(data.resolve("pack-key-97.pk8.b64")).trim()))));
        signer.update(manifest);
        if (Boolean.parseBoolean(value(prefix + "pack.tamper")) && body.length > 0) body[body.length - 1] ^= 1;
        Map<String, byte[]> files = new TreeMap<>();
        files.put("manifest.properties", manifest);
        files.put("manifest.p256.sig", signer.sign());
        files.put("payload.bin", body);
        packs.put(type.toLowerCase(Locale.ROOT), files);
    }

    /** A .properties value as Properties.store writes it: non-ASCII characters as Unicode escapes. */
    private static String escaped(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            out.append(c < 0x80 ? String.valueOf(c) : String.format(Locale.ROOT, "\\u%04X", (int) c));
        }
        return out.toString();
    }

    /** SHA-256 of the certificate that signed the APK (read through JarFile, which verifies it). */
    private static String signer(Path apk) throws Exception {
        try (JarFile jar = new JarFile(apk.toFile(), true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (var input = jar.getInputStream(entry)) {
                input.readAllBytes();
            }
            Certificate certificate = entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0);
            return hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        }
    }

    /** A plain phone-shaped picture: a dark screen with a bar whose place marks the shot. */
    private static byte[] screenshot(boolean english, int index) throws IOException {
        BufferedImage image = new BufferedImage(270, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x17, 0x1a, 0x21));
        g.fillRect(0, 0, 270, 480);
        g.setColor(english ? new Color(0x2a, 0x6f, 0xdb) : new Color(0x00, 0xa3, 0xa3));
        g.fillRect(20, 60 * index, 230, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

}
