/*
 * Combines three longs and one object into a single hash, multiplying by 31 at each step.
 */
package com.talnotia.steamcardfarmer.update;

import java.util.Objects;

public final /* synthetic */ class CardsUpdateAdapter$Admission$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(long first, long second, long third, Object value) {
        return (((Long.hashCode(first) * 31) + Long.hashCode(second)) * 31 + Long.hashCode(third)) * 31 + Objects.hashCode(value);
    }
}
