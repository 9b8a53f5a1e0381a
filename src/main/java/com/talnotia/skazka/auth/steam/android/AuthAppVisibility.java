/*
 * Holds one process-wide flag saying whether the app is resumed; lifecycle code writes it and the
 * return controller polls it.
 */
package com.talnotia.skazka.auth.steam.android;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AuthAppVisibility {
    private static final AtomicBoolean RESUMED = new AtomicBoolean(false);

    private AuthAppVisibility() {
    }

    public static void setResumed(boolean resumed) {
        RESUMED.set(resumed);
    }

    public static boolean resumed() {
        return RESUMED.get();
    }
}
