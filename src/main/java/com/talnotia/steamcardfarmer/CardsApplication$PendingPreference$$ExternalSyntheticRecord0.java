/*
 * Declares an empty final class in the application package, with no members.
 */
package com.talnotia.steamcardfarmer;

public final /* synthetic */ class CardsApplication$PendingPreference$$ExternalSyntheticRecord0 {
}
