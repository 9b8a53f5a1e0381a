/*
 * Folds an int, two longs and two objects into one hash by repeatedly multiplying by 31 and
 * adding, with null objects counting as 0.
 */
package com.talnotia.steamcardfarmer;

import java.util.Objects;

public final /* synthetic */ class MainActivity$HomeFarmAction$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hash(int first, long second, long third, Object fourth, Object fifth) {
        return (((((((first * 31) + Long.hashCode(second)) * 31) + Long.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth);
    }
}
