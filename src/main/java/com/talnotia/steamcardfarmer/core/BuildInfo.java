/*
 * The version text of the advanced panel: app version name and code, as the manifest and the
 * other screens name them, and the Android release the app runs on.
 */
package com.talnotia.steamcardfarmer.core;

import android.os.Build;

public final class BuildInfo {
    public static final String VERSION_NAME = "0.15.52";
    public static final int VERSION_CODE = 97;

    private BuildInfo() {}

    public static String versionSummary() {
        return "Skazka Cards " + VERSION_NAME + " (" + VERSION_CODE + ") · Android "
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
