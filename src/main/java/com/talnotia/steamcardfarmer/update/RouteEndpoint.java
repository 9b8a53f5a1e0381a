package com.talnotia.steamcardfarmer.update;

public final class RouteEndpoint {
    public final String name;
    public final String baseUrl;
    public final boolean clientUsable;

    public RouteEndpoint(String name, String baseUrl, boolean clientUsable) {
        this.name = name == null ? "" : name;
        this.baseUrl = baseUrl == null ? "" : baseUrl;
        this.clientUsable = clientUsable;
    }

    public boolean usable() {
        return clientUsable && baseUrl.startsWith("https://");
    }
}
