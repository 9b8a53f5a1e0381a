/*
 * Holds a weak reference, a session snapshot, an authenticated session and the values first,
 * second and third, and on each evaluation passes them unchanged to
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
    public final long first;
    public final long second;
    public final long third;
    public DiscoveryCondition(WeakReference reference, SteamSessionStore.Snapshot snapshot, SteamAuthenticatedSession session, long first, long second, long third) {
        this.reference = reference; this.snapshot = snapshot; this.session = session;
        this.first = first; this.second = second; this.third = third;
    }
    /**
     * The fields are final, so any change in the answer comes from what that method reads. The
     * WeakReference alone does not keep its referent alive.
     */
    @Override public final boolean getAsBoolean() { return SteamSessionService.discoveryStillCurrent(reference, snapshot, session, first, second, third); }
}
