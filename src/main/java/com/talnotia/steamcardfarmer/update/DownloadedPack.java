/*
 * The three files of one fetched signed pack, not yet verified, and the name of the route that
 * served them.
 */
package com.talnotia.steamcardfarmer.update;

public final class DownloadedPack {
    public final byte[] manifest;
    public final byte[] signature;
    public final byte[] payload;
    public final String route;

    public DownloadedPack(byte[] manifest, byte[] signature, byte[] payload, String route) {
        this.manifest = manifest;
        this.signature = signature;
        this.payload = payload;
        this.route = route;
    }
}
