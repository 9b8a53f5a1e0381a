/*
 * The APK trust gate, run before a download is marked ready, before install and before export. The
 * file must have exactly the manifest's size and SHA-256; the archive must be this app's package
 * with the manifest's version code and name and a minimum SDK this device meets; and its signing
 * certificates must equal those of the installed app. The archive's signers come from the package
 * manager; where it reports none for an archive, the v1 (JAR) signature is verified here entry by
 * entry, every entry needing the same signers.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class ApkVerifier {

    private ApkVerifier() {}

    static void verify(Context context, File apk, UpdateManifest manifest) throws Exception {
        if (manifest == null || !apk.isFile() || apk.length() != manifest.size()) {
            throw new SecurityException("APK size mismatch");
        }
        if (!Hashing.sha256(apk.toPath()).equals(manifest.sha256())) {
            throw new SecurityException("APK digest mismatch");
        }
        PackageManager packages = context.getPackageManager();
        PackageInfo signed = packages.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo archive = signed != null ? signed : packages.getPackageArchiveInfo(apk.getPath(), 0);
        if (archive == null) throw new SecurityException("APK unreadable");
        if (!context.getPackageName().equals(manifest.packageId())
                || !manifest.packageId().equals(archive.packageName)
                || archive.getLongVersionCode() != manifest.versionCode()
                || !manifest.versionName().equals(archive.versionName)) {
            throw new SecurityException("APK identity mismatch");
        }
        int minSdk = archive.applicationInfo == null ? manifest.minSdk() : archive.applicationInfo.minSdkVersion;
        if (manifest.minSdk() > Build.VERSION.SDK_INT || minSdk > Build.VERSION.SDK_INT) {
            throw new SecurityException("APK needs a newer Android");
        }
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        Set<Signature> expected = signers(installed);
        Set<Signature> actual = signed != null && signed.signingInfo != null ? signers(signed) : jarSigners(apk);
        if (expected.isEmpty() || !expected.equals(actual)) throw new SecurityException("APK signer mismatch");
    }

    private static Set<Signature> signers(PackageInfo info) {
        if (info == null || info.signingInfo == null) return Set.of();
        Signature[] values = info.signingInfo.getApkContentsSigners();
        return values == null ? Set.of() : new HashSet<>(Arrays.asList(values));
    }

    /** Signers of a v1-signed archive, or none when any entry is unsigned or signed differently. */
    private static Set<Signature> jarSigners(File apk) throws Exception {
        Set<Signature> common = null;
        try (JarFile jar = new JarFile(apk, true)) {
            byte[] chunk = new byte[65536];
            for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading the entry to its end is what makes JarFile check its digest and signature.
                try (InputStream input = jar.getInputStream(entry)) {
                    while (input.read(chunk) != -1) { }
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return Set.of();
                Set<Signature> signers = new HashSet<>();
                for (CodeSigner signer : codeSigners) {
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
                if (common == null) common = signers;
                else if (!common.equals(signers)) return Set.of();
            }
        }
        return common == null ? Set.of() : common;
    }
}
