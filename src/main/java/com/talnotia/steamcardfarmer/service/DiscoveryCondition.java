/*
 * Holds a weak reference, a session snapshot, an authenticated session, the observed farm intent
 * and connection epoch and the login epoch, and on each evaluation passes them unchanged to
 * SteamSessionService.discoveryStillCurrent, returning its answer.
 */
package com.talnotia.steamcardfarmer.service;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.steamcardfarmer.steam.SteamAuthenticatedSession;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

public final class DiscoveryCondition implements BooleanSupplier {
    public final WeakReference reference;
    public final SteamSessionStore.Snapshot snapshot;
    public final SteamAuthenticatedSession session;
    public final long observedIntent;
    public final long observedEpoch;
    public final long loginEpoch;
    public DiscoveryCondition(WeakReference reference, SteamSessionStore.Snapshot snapshot, SteamAuthenticatedSession session, long observedIntent, long observedEpoch, long loginEpoch) {
        this.reference = reference; this.snapshot = snapshot; this.session = session;
        this.observedIntent = observedIntent; this.observedEpoch = observedEpoch; this.loginEpoch = loginEpoch;
    }
    /**
     * The fields are final, so any change in the answer comes from what that method reads. The
     * WeakReference alone does not keep its referent alive.
     */
    @Override public final boolean getAsBoolean() { return SteamSessionService.discoveryStillCurrent(reference, snapshot, session, observedIntent, observedEpoch, loginEpoch); }
}
