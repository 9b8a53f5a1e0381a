/*
 * Carries the non-OK result of a logon response; connect rethrows it without trying other CM
 * candidates, and isTransient lets callers treat some result codes as retryable.
 */
package com.talnotia.steamcardfarmer.steam;

public final class SteamLogonRejectedException extends Exception {
    public final int result;

    public SteamLogonRejectedException(int result) {
        super("Steam logon result " + result);
        this.result = result;
    }

    /** EResult values treated as temporary, retryable failures. */
    public boolean isTransient() {
        return result == 3
                || result == 10
                || result == 16
                || result == 20
                || result == 87
                || result == 84;
    }
}
