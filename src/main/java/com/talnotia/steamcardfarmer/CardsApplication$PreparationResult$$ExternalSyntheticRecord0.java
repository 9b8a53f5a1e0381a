/*
 * Combines an epoch and an outcome into one hash: the epoch's hash times 31, plus the outcome's
 * hash, with null counting as 0.
 */
package com.talnotia.steamcardfarmer;

import java.util.Objects;

public final /* synthetic */ class CardsApplication$PreparationResult$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hash(long epoch, Object outcome) {
        return (Long.hashCode(epoch) * 31) + Objects.hashCode(outcome);
    }
}
