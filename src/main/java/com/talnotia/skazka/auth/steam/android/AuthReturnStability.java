/*
 * Counts consecutive resumed observations and reports success only once the required streak is
 * reached. Any non-resumed observation resets the streak to zero.
 */
package com.talnotia.skazka.auth.steam.android;

final class AuthReturnStability {
    private final int requiredChecks;
    private int consecutiveChecks;

    AuthReturnStability(int requiredChecks) {
        this.requiredChecks = Math.max(1, requiredChecks);
    }

    boolean observe(boolean resumed) {
        if (!resumed) {
            consecutiveChecks = 0;
            return false;
        }
        consecutiveChecks += 1;
        return consecutiveChecks >= requiredChecks;
    }
}
