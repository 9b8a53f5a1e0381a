package com.talnotia.steamcardfarmer;

import com.talnotia.skazka.auth.steam.AuthGuardType;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.SteamAuthApi;
import com.talnotia.stubs.StandIns;

/** The stand-in Steam account (stubs/steam-account.properties), signed in as the sign-in screen does. */
public final class TestAccount {
    private TestAccount() { }

    /** Starts the stand-ins and signs in with the password and the guard code. */
    public static AuthTokens signIn() throws Exception {
        StandIns.start();
        SteamAuthApi api = new SteamAuthApi("Skazka Cards", "Skazka Cards/0.3");
        AuthSession login = api.beginCredentials("skazka_farmer", "correct-horse-42".toCharArray());
        api.submitGuardCode(login, "F4RM7", AuthGuardType.DEVICE_CODE);
        return api.poll(login).tokens;
    }
}
