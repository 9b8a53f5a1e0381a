/*
 * Builds signed packs in memory and hands them to a DynamicPackManager whose ControlPlaneClient
 * fetches from the served map rather than the network. publish stores the manifest, its signature
 * and the payload under the pack type's route. install publishes a pack, then runs update with key
 * 97 and returns its result.
 */
package com.talnotia.steamcardfarmer.update;

import android.content.Context;

import com.talnotia.steamcardfarmer.core.SignedPackVerifier;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** Serves packs signed with the project's test key 97 (stubs/) to a DynamicPackManager. */
final class TestPacks {
    final Map<String, byte[]> served = new HashMap<>();
    final DynamicPackManager manager;

    TestPacks(Context context) {
        // The fetch ignores the size limit and returns null for any URL that was never published.
        manager = new DynamicPackManager(context, new ControlPlaneClient((url, limit) -> served.get(url)));
    }

    /** Publishes a pack at the bootstrap route; tamper alters the payload after signing. */
    void publish(String type, long version, String payload, Instant expiresAt, boolean tamper) throws Exception {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        // The manifest records the size and SHA-256 of the untouched payload. Only the manifest is
        // signed, so a changed payload is caught by the hash, not the signature.
        byte[] manifest = ("formatVersion=1\npackType=" + type + "\npackVersion=" + version + "\nkeyId=97\npayloadSize="
                + body.length + "\npayloadSha256=" + SignedPackVerifier.sha256(body) + "\nexpiresAt=" + expiresAt + "\n")
                .getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        // The private key is Base64 PKCS#8 text read from a path relative to the working
        // directory.
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder()
                .decode(Files.readString(Paths.get("stubs/pack-key-97.pk8.b64")).trim()))));
        signer.update(manifest);
        // The type is lower-cased in the route, and publishing the same type again replaces all
        // three entries.
        String base = "https://control.example/packs/" + type.toLowerCase() + "/current/";
        served.put(base + "manifest.properties", manifest);
        served.put(base + "manifest.p256.sig", signer.sign());
        // Flips the low bit of the last byte, so tampering needs a non-empty payload.
        if (tamper) body[body.length - 1] ^= 1;
        served.put(base + "payload.bin", body);
    }

    boolean install(String type, long version, String payload, Instant expiresAt) throws Exception {
        publish(type, version, payload, expiresAt, false);
        return manager.update(type, 97, null, null);
    }
}
