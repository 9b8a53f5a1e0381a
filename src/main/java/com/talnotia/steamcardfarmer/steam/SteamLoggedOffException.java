/*
 * Carries the result code from Steam's logged-off message, also included in the exception message.
 */
package com.talnotia.steamcardfarmer.steam;

/** Steam завершил сессию. */
public final class SteamLoggedOffException extends Exception {
    public final int result;

    public SteamLoggedOffException(int result) {
        super("steam_logged_off_" + result);
        this.result = result;
    }
}
