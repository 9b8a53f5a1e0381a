/*
 * Target URI and headers for a provider call; the headers are held as an unmodifiable copy that
 * rejects null keys and values.
 */
package com.talnotia.skazka.media.pipeline;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

public record ProviderRequest(URI uri, Map<String, String> headers) {

    public ProviderRequest {
        uri = Objects.requireNonNull(uri, "uri");
        headers = Map.copyOf(Objects.requireNonNull(headers, "headers"));
    }
}
