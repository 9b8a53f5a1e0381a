/*
 * Numbers install requests and classifies the result once the installer returns.
 */
package com.talnotia.skazka.update.android;

final class UpdateInstallReturn {

    static final int FIRST_REQUEST = 21_323;

    enum Outcome {
        IGNORE,
        SUCCESS,
        INCOMPLETE
    }

    static int nextRequest(int current) {
        // Accepts values from FIRST_REQUEST - 1 up to 65534. For example, 21322 gives 21323, and
        // 65535 throws.
        if (current < FIRST_REQUEST - 1 || current >= 65535) {
            throw new IllegalStateException(
                    "Install request sequence exhausted or invalid");
        }
        return current + 1;
    }

    static boolean matches(int request, int expected, long target) {
        return expected > 0 && request == expected && target > 0;
    }

    static Outcome resolve(
            int request,
            int expected,
            long target,
            long installedVersion
    ) {
        if (!matches(request, expected, target)) return Outcome.IGNORE;
        // Any installed version at or above the target counts as success.
        return installedVersion >= target ? Outcome.SUCCESS : Outcome.INCOMPLETE;
    }
}
