/*
 * Folds a flag, a long and six objects into one int hash, starting from the flag's hash and
 * multiplying by 31 before adding each next hash. Null objects add 0, overflow wraps, and argument
 * order changes the result.
 */
package com.talnotia.steamcardfarmer.service;

import java.util.Objects;

public final class DetachedTransportKeyHash {
    public static int combine(
            boolean flag,
            long number,
            Object first,
            Object second,
            Object third,
            Object fourth,
            Object fifth,
            Object sixth
    ) {
        int result = Boolean.hashCode(flag);
        result = 31 * result + Long.hashCode(number);
        result = 31 * result + Objects.hashCode(first);
        result = 31 * result + Objects.hashCode(second);
        result = 31 * result + Objects.hashCode(third);
        result = 31 * result + Objects.hashCode(fourth);
        result = 31 * result + Objects.hashCode(fifth);
        return 31 * result + Objects.hashCode(sixth);
    }
}
