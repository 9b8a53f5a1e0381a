/*
 * The APK trust gate, run before a download is marked ready, before install and before export. The
 * file must have exactly the manifest's size and SHA-256; the archive must be this app's package
 * with the manifest's version code and name and a minimum SDK this device meets; and its signing
 * certificates must equal those of the installed app.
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
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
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
        Set<Signature> expected = signers(installed), actual = signers(archive);
        if (expected.isEmpty() || !expected.equals(actual)) throw new SecurityException("APK signer mismatch");
    }

    private static Set<Signature> signers(PackageInfo info) {
        if (info == null || info.signingInfo == null) return Set.of();
        Signature[] values = info.signingInfo.getApkContentsSigners();
        return values == null ? Set.of() : new HashSet<>(Arrays.asList(values));
    }
}
