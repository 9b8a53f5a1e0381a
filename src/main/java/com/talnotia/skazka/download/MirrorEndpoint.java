/*
 * Holds one validated download source: a trimmed id, an absolute http or https URI, a non-negative
 * priority and an unmodifiable header map. The constructor rejects bad input with
 * IllegalArgumentException, so every instance meets these rules. Value equality and hashing cover
 * all four fields. In toString the header map is shown by its names only.
 */
package com.talnotia.skazka.download;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One HTTP(S) source in a {@link MirrorSet}.
 *
 * <p>The {@code id} is a non-empty identifier, the URI is an absolute HTTP or
 * HTTPS URI, the priority is non-negative and the headers are an immutable
 * copy of the supplied request headers.</p>
 */
public final class MirrorEndpoint {
    private final String id;
    private final URI uri;
    private final int priority;
    private final Map<String, String> headers;

    public MirrorEndpoint(String id, URI uri, int priority,
                          Map<String, String> headers) {
        // Null and whitespace-only ids both count as missing; the stored id is always trimmed.
        String cleanId = id == null ? "" : id.trim();
        if (cleanId.isEmpty()) {
            throw new IllegalArgumentException("Mirror id is required");
        }
        if (uri == null || !uri.isAbsolute()) {
            throw new IllegalArgumentException("Absolute mirror URI is required");
        }
        // Scheme is compared in lower case, so "HTTPS" is accepted as well.
        String scheme = uri.getScheme() == null
                ? ""
                : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("Mirror URI must be HTTP(S)");
        }
        if (priority < 0) {
            throw new IllegalArgumentException("Mirror priority must be >= 0");
        }
        this.id = cleanId;
        this.uri = uri;
        this.priority = priority;
        // Map.copyOf throws NullPointerException on null header names or values, and the resulting
        // map cannot be modified.
        this.headers = headers == null
                ? Map.of()
                : Map.copyOf(new LinkedHashMap<>(headers));
    }

    public MirrorEndpoint(String id, URI uri, int priority) {
        this(id, uri, priority, Map.of());
    }

    public String id() {
        return id;
    }

    public URI uri() {
        return uri;
    }

    public int priority() {
        return priority;
    }

    public Map<String, String> headers() {
        return headers;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MirrorEndpoint)) {
            return false;
        }
        MirrorEndpoint that = (MirrorEndpoint) other;
        // Two endpoints with the same id but different headers or priority are not equal.
        return priority == that.priority && id.equals(that.id)
                && uri.equals(that.uri) && headers.equals(that.headers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uri, priority, headers);
    }

    @Override
    public String toString() {
        // Only header names are printed, never their values.
        return "MirrorEndpoint[id=" + id + ", uri=" + uri + ", priority=" + priority
                + ", headers=" + headers.keySet() + "]";
    }
}
