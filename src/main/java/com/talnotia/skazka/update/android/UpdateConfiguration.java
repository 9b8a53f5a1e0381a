/*
 * Validates update configuration when the record is built: an app id of 1 to 80 lowercase letters,
 * digits or hyphens, and registry and asset URLs that are plain HTTPS. allows() then accepts only
 * URLs under the asset root.
 */
package com.talnotia.skazka.update.android;

import java.net.URI;

public record UpdateConfiguration(
        String appId,
        String registryUrl,
        String assetRoot,
        boolean english,
        boolean light,
        int background,
        int surface,
        int text,
        int muted,
        int accent
) {
    public interface Source {
        UpdateConfiguration updateConfiguration();
    }

    public UpdateConfiguration {
        if (appId == null || !appId.matches("[a-z0-9-]{1,80}")) {
            throw new IllegalArgumentException("Invalid app identity");
        }
        // A null or malformed string makes URI.create throw before any check runs.
        URI registry = URI.create(registryUrl);
        URI assets = URI.create(assetRoot);
        for (URI uri : new URI[]{registry, assets}) {
            if (!"https".equals(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getQuery() != null
                    || uri.getFragment() != null
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || !uri.getRawPath().equals(uri.getPath())
                    || !uri.normalize().equals(uri)) {
                throw new IllegalArgumentException("An explicit HTTPS origin is required");
            }
        }
        if (!assetRoot.endsWith("/")) {
            throw new IllegalArgumentException("Asset root must end with a slash");
        }
    }

    public boolean allows(String value) {
        try {
            URI uri = URI.create(value);
            URI root = URI.create(assetRoot);
            return "https".equals(uri.getScheme())
                    && root.getHost().equals(uri.getHost())
                    && uri.getPort() == root.getPort()
                    && uri.getUserInfo() == null
                    && uri.getQuery() == null
                    && uri.getFragment() == null
                    && uri.getRawPath().equals(uri.getPath())
                    && uri.normalize().equals(uri)
                    && value.startsWith(assetRoot);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
