/*
 * Shared URL rules for the recovery clients: requireHttpsBase accepts only a bare https origin
 * (no user info, no path beyond "/") and reduces it to its root; resolve joins an absolute
 * endpoint path onto that root.
 */
package com.talnotia.skazka.nodeidentity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

final class RecoveryEndpoint {
    private RecoveryEndpoint() {
    }

    static URL requireHttpsBase(URL value) {
        if (value == null || !"https".equalsIgnoreCase(value.getProtocol())
            || value.getHost() == null || value.getHost().isBlank()
            || value.getUserInfo() != null) {
            throw new IllegalArgumentException("serviceBase");
        }
        try {
            String path = value.getPath();
            if (path != null && !path.isEmpty() && !"/".equals(path)) {
                throw new IllegalArgumentException("serviceBase");
            }
            // Rebuilding from host and port drops any query or fragment.
            return new URL("https", value.getHost(), value.getPort(), "/");
        } catch (IOException ex) {
            throw new IllegalArgumentException("serviceBase", ex);
        }
    }

    static URL resolve(URL base, String path) throws MalformedURLException {
        return new URL(base, path);
    }
}
