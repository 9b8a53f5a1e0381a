/*
 * What an adapter may do on the network: check that its scope is still open, and read a small body
 * for one purpose with a byte limit.
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;
import java.net.URI;

public interface UpdateIo {
    void check() throws IOException;

    byte[] read(URI uri, UpdateAdapter.Purpose purpose, int limit) throws IOException;
}
