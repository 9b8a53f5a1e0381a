/*
 * The route text of the advanced panel: the built-in control-plane routes in the order
 * ControlPlaneClient falls back through them, each as name and base URL; routes that are not
 * usable are left out.
 */
package com.talnotia.steamcardfarmer.core;

import com.talnotia.steamcardfarmer.update.ControlPlaneClient;
import com.talnotia.steamcardfarmer.update.RouteEndpoint;

import java.util.StringJoiner;

public final class RoutePolicy {
    private RoutePolicy() {}

    public static String displayChain() {
        StringJoiner chain = new StringJoiner(" → ");
        for (RouteEndpoint route : ControlPlaneClient.bootstrapRoutes()) {
            if (route.usable()) chain.add(route.name + " (" + route.baseUrl + ")");
        }
        return chain.length() == 0 ? "—" : chain.toString();
    }
}
