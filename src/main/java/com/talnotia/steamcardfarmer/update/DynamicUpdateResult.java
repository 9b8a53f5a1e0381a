/*
 * Immutable set of per-pack "installed something new" flags from one refresh pass.
 */
package com.talnotia.steamcardfarmer.update;

public final class DynamicUpdateResult {
    public final boolean regUpdated;
    public final boolean cfgUpdated;
    public final boolean enUpdated;
    public final boolean ruUpdated;
    public final boolean releaseUpdated;

    public DynamicUpdateResult(boolean regUpdated, boolean cfgUpdated, boolean enUpdated, boolean ruUpdated,
                        boolean releaseUpdated) {
        this.regUpdated = regUpdated;
        this.cfgUpdated = cfgUpdated;
        this.enUpdated = enUpdated;
        this.ruUpdated = ruUpdated;
        this.releaseUpdated = releaseUpdated;
    }

    /**
     * True when at least one pack changed.
     */
    public boolean changed() {
        return regUpdated || cfgUpdated || enUpdated || ruUpdated || releaseUpdated;
    }
}
