/*
 * Builds an immutable routing table and a list of app ids excluded from farming from a properties
 * payload. Routes are read from fixed numbered slots.
 */
package com.talnotia.steamcardfarmer.update;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class RuntimeRegistry {
    public final List<RouteEndpoint> routes;
    public final List<Integer> farmBlacklist;

    private RuntimeRegistry(List<RouteEndpoint> routes, List<Integer> farmBlacklist) {
        // List.copyOf keeps callers from changing the parsed lists.
        this.routes = List.copyOf(routes);
        this.farmBlacklist = List.copyOf(farmBlacklist);
    }

    public static RuntimeRegistry parse(byte[] payload) throws Exception {
        Properties properties = new Properties();
        try (ByteArrayInputStream input = new ByteArrayInputStream(payload)) {
            properties.load(input);
        }
        ArrayList<RouteEndpoint> routes = new ArrayList<>();
        // Only slots 1 to 16 are scanned, and a gap is allowed: route.1 and route.3 alone give two
        // routes. A route missing its URL gets "" and one missing its flag is not client-usable.
        for (int index = 1; index <= 16; index++) {
            String name = properties.getProperty("route." + index + ".name");
            if (name == null || name.isBlank()) continue;
            routes.add(new RouteEndpoint(name.trim(),
                    properties.getProperty("route." + index + ".url", "").trim(),
                    Boolean.parseBoolean(properties.getProperty(
                            "route." + index + ".clientUsable", "false"))));
        }
        ArrayList<Integer> blacklist = new ArrayList<>();
        // Keeps positive ids in first-seen order without repeats. Example: "10, 20,abc,10,-5"
        // gives [10, 20].
        for (String value : properties.getProperty("farm.blacklist", "").split(",")) {
            try {
                int appId = Integer.parseInt(value.trim());
                if (appId > 0 && !blacklist.contains(appId)) blacklist.add(appId);
            } catch (NumberFormatException ignored) {
            }
        }
        return new RuntimeRegistry(routes, blacklist);
    }
}
