/*
 * Decides which packages may exchange node identities. It keeps a fixed list of package names,
 * each mapped to the SHA-256 digests of its accepted signing certificates. isTrustedPackage asks
 * PackageManager whether the named package is signed with any of its digests. isTrustedCaller lets
 * this app's own uid through and applies isTrustedPackage to every package under the Binder
 * calling uid. authority derives each package's provider authority from its name, and the digest
 * strings are parsed into bytes once, at class initialization.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;

import java.util.LinkedHashMap;
import java.util.Map;

final class NodeIdentityTrust {
    static final String SKAZKA_HUB = "com.talnotia.skazkahub";
    static final String SCREEN_AWAKE = "com.talnotia.screenawake";
    static final String SCREEN_AWAKE_LITE = "com.talnotia.screenawake.lite";
    static final String STEAM_CARD_FARMER = "com.talnotia.steamcardfarmer";
    static final String SKAZKA_NEXUS = "com.talnotia.skazkanexus";

    /**
     * This is also the order in which the coordinator queries siblings; the order does not affect
     * which identity wins.
     */
    static final String[] PACKAGES = {
            SKAZKA_HUB,
            SCREEN_AWAKE,
            SCREEN_AWAKE_LITE,
            STEAM_CARD_FARMER,
            SKAZKA_NEXUS
    };

    // SHA-256 digests of accepted signing certificates.
    private static final String SKAZKA_PRODUCTION_CERT =
            "f10c006e62880168b60f2faec0bc06ce0befbf8ee77ac851ff4cdba51ac2eaa5";
    private static final String SCREEN_AWAKE_LEGACY_CERT =
            "4ad8031f7e9ad7781ba2dbd485c82fa08eb9284705052b8d48a106aed1185830";

    /**
     * Built during class initialization, so a malformed digest string would make the class fail to
     * load.
     */
    private static final Map<String, byte[][]> CERTS = certificates();

    private NodeIdentityTrust() {
    }

    static boolean isTrustedCaller(Context context) {
        // Inside a provider call this is the remote caller's uid; outside a Binder transaction it
        // is this process's own uid, which passes the next check.
        int uid = Binder.getCallingUid();
        if (uid == android.os.Process.myUid()) return true;
        PackageManager packageManager = context.getPackageManager();
        // A shared uid can map to several packages, and any single trusted one is enough; a null
        // result means the uid is unknown and the caller is rejected.
        String[] packages = packageManager.getPackagesForUid(uid);
        if (packages == null) return false;
        for (String packageName : packages) {
            if (isTrustedPackage(packageManager, packageName)) return true;
        }
        return false;
    }

    static boolean isTrustedPackage(
            PackageManager packageManager, String packageName) {
        byte[][] certificates = CERTS.get(packageName);
        // A package missing from the map is never trusted, whatever it is signed with.
        if (certificates == null) return false;
        for (byte[] certificate : certificates) {
            if (packageManager.hasSigningCertificate(
                    packageName,
                    certificate,
                    PackageManager.CERT_INPUT_SHA256)) return true;
        }
        return false;
    }

    static String authority(String packageName) {
        // For example, package a.b gives authority a.b.skazka.node.
        return packageName + ".skazka.node";
    }

    private static Map<String, byte[][]> certificates() {
        LinkedHashMap<String, byte[][]> map = new LinkedHashMap<>();
        map.put(
                SKAZKA_HUB,
                certs("3406c89a905b7af6d94dd377311cdb22c3d8b4f71b46a037e8f53f667de3ba31"));
        map.put(SCREEN_AWAKE, certs(SCREEN_AWAKE_LEGACY_CERT, SKAZKA_PRODUCTION_CERT));
        map.put(SCREEN_AWAKE_LITE, certs(SCREEN_AWAKE_LEGACY_CERT, SKAZKA_PRODUCTION_CERT));
        map.put(
                STEAM_CARD_FARMER,
                certs("fc943bcd57c9fc3ec2db2df22b03549a2185ebf352f80ec19fd6aa764ffc30a7"));
        map.put(SKAZKA_NEXUS, certs(SKAZKA_PRODUCTION_CERT));
        return map;
    }

    private static byte[][] certs(String... values) {
        byte[][] result = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            result[i] = hex(values[i]);
        }
        return result;
    }

    private static byte[] hex(String value) {
        // An odd length cannot form whole bytes, so it is rejected.
        if (value.length() % 2 != 0) throw new IllegalArgumentException("hex");
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int left = Character.digit(value.charAt(i * 2), 16);
            int right = Character.digit(value.charAt(i * 2 + 1), 16);
            if (left < 0 || right < 0) throw new IllegalArgumentException("hex");
            // Worked example: the characters f and 1 give 15 << 4 | 1 = 241, stored as the byte
            // -15.
            result[i] = (byte) ((left << 4) | right);
        }
        return result;
    }
}
