/*
 * Opens the HTTP connection for one transfer hop. id names the transport in telemetry, and
 * http3Capable says whether it can speak HTTP/3.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

public interface TransferTransport {
    HttpURLConnection open(URI uri) throws IOException;

    String id();

    boolean http3Capable();
}
