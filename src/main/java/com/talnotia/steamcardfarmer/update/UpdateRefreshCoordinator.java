/*
 * Merges a public data refresh with an optional private one into one DynamicUpdateResult. The
 * private refresh runs first, and its failure is held rather than thrown. The public result's
 * release flag is then ORed with the private change flag. If the public refresh fails, an
 * available private result still produces a result carrying only its change flag. Otherwise the
 * public error is rethrown with any private error attached.
 */
package com.talnotia.steamcardfarmer.update;

public final class UpdateRefreshCoordinator {
    public static final class PrivateResult {
        public final boolean changed, available;
        public PrivateResult(boolean changed, boolean available) {
            this.changed = changed; this.available = available;
        }
    }

    public interface PublicRefresh { DynamicUpdateResult refresh() throws Exception; }
    public interface PrivateRefresh { PrivateResult refresh() throws Exception; }

    private UpdateRefreshCoordinator() {}

    public static DynamicUpdateResult refresh(PublicRefresh publicData,
            PrivateRefresh privateData) throws Exception {
        PrivateResult privateResult = null;
        Exception privateError = null;
        if (privateData != null) {
            try {
                privateResult = privateData.refresh();
            } catch (Exception e) {
                privateError = e;
            }
        }
        try {
            DynamicUpdateResult result = publicData.refresh();
            return new DynamicUpdateResult(result.regUpdated, result.cfgUpdated,
                    result.enUpdated, result.ruUpdated, result.releaseUpdated
                    || (privateResult != null && privateResult.changed));
        } catch (Exception publicError) {
            if (privateResult != null && privateResult.available) {
                return new DynamicUpdateResult(false, false, false, false, privateResult.changed);
            }
            // Throwable.addSuppressed rejects the exception itself, so an instance thrown by both
            // refreshes is not attached to itself.
            if (privateError != null && privateError != publicError) {
                publicError.addSuppressed(privateError);
            }
            throw publicError;
        }
    }
}
