/*
 * Identity of one installable APK: package, version, minimum SDK, exact size, SHA-256 and the URL it
 * is fetched from. Registry and adapter manifests are both built as schema 1.
 */
package com.talnotia.skazka.update;

public record UpdateManifest(
        int schema,
        String packageId,
        long versionCode,
        String versionName,
        int minSdk,
        long size,
        String sha256,
        String apkUrl,
        String notes
) {
    /** Newer than the installed code and installable on this SDK level. */
    public boolean isNewerThan(long installedCode, int sdk) {
        return versionCode > installedCode && minSdk <= sdk;
    }
}
