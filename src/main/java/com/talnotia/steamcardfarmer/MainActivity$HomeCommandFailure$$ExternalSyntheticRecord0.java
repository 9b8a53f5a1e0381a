/*
 * Folds a long and three objects into one hash by repeatedly multiplying by 31 and adding, with
 * null objects counting as 0.
 */
package com.talnotia.steamcardfarmer;

import java.util.Objects;

public final /* synthetic */ class MainActivity$HomeCommandFailure$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hash(long first, Object second, Object third, Object fourth) {
        return (((((Long.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
