/*
 * Shared URL rules for the recovery clients: requireHttpsBase accepts only a bare https origin
 * (no user info, no path beyond "/") and reduces it to its root; resolve joins an absolute
 * endpoint path onto that root.
 */
package com.talnotia.skazka.nodeidentity;

import java.net.MalformedURLException;
import java.net.URL;

final class RecoveryEndpoint {
    private RecoveryEndpoint() {
    }

    static URL requireHttpsBase(URL value) {
        // The same rule as the node client's.
        return RecoveryNodeClient.requireHttpsBase(value);
    }

    static URL resolve(URL base, String path) throws MalformedURLException {
        return new URL(base, path);
    }
}
