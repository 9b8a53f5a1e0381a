/*
 * The farm mode an owner chose: RUNNING plays the queue, PAUSED and STOPPED do not. PAUSED keeps
 * the auto flow's place, STOPPED ends it; an owner with no stored mode reads as STOPPED.
 */
package com.talnotia.steamcardfarmer.farm;

public enum FarmMode {
    RUNNING, PAUSED, STOPPED;

    public boolean shouldPlay() { return this == RUNNING; }
}
