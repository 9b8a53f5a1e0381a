/*
 * Starts the installed Steam app's launcher activity in a new task. When the package has no launch
 * intent, for example because it is not installed, it returns false and starts nothing.
 */
package com.talnotia.skazka.auth.steam.android;

import android.content.Context;
import android.content.Intent;

public final class SteamMobileLauncher {
    public static final String PACKAGE = "com.valvesoftware.android.steam.community";

    private SteamMobileLauncher() {
    }

    public static boolean openApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
