/*
 * The host's transport rules for one purpose: which URIs may be fetched, which origins may receive
 * credentials, the request headers, connection hooks, a gate checked throughout, and the hook that
 * adds credentials to an opened connection.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.download.HttpTransferClient;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Set;

public interface UpdateTransportAccess extends AutoCloseable {
    HttpTransferClient.UriPolicy uriPolicy();

    Set<URI> credentialOrigins();

    HttpTransferClient.HeaderProvider headers();

    HttpTransferClient.ConnectionLifecycle lifecycle();

    HttpTransferClient.Gate gate();

    void authorize(URI uri, HttpURLConnection connection);

    @Override
    void close();
}
