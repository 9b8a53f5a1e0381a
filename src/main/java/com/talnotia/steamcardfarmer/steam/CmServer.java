/*
 * Holds one CM directory entry, ranked by weightedLoad. websocketUrl wraps endpoint in a wss
 * scheme and the /cmsocket/ path.
 */
package com.talnotia.steamcardfarmer.steam;

public final class CmServer {
    public final String endpoint;
    public final String dc;
    public final String realm;
    public final double weightedLoad;

    public CmServer(String endpoint, String dc, String realm, double weightedLoad) {
        this.endpoint = endpoint;
        this.dc = dc;
        this.realm = realm;
        this.weightedLoad = weightedLoad;
    }

    public String websocketUrl() {
        return "wss://" + endpoint + "/cmsocket/";
    }
}
