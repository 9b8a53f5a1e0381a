/*
 * Answers runtime policy questions from verified packs with built-in fallbacks: which config and
 * route registry apply, which release channel is offered, and whether farming or an update is
 * allowed. Decisions are gated by a canary bucket derived from a per-install id, so a device stays
 * in the same rollout slice across runs.
 */
package com.talnotia.steamcardfarmer.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.steamcardfarmer.core.BuildInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public final class RuntimeControl {
    private static final String PREFS = "runtime-control-v1";
    private static final String INSTALL_ID = "install_id";
    private final Context context;
    private final DynamicPackManager packs;

    public RuntimeControl(Context context) {
        this.context = context;
        this.packs = new DynamicPackManager(context);
    }

    /**
     * Unreadable or unavailable state yields the fail-safe config, which sets the kill switch,
     * canary 0 and farming off. The permissive bootstrap config is used only when no CFG pack was
     * ever installed.
     */
    public RuntimeConfig config() {
        try {
            byte[] payload = packs.currentPayload("CFG");
            if (payload != null) {
                try {
                    return RuntimeConfig.parse(payload);
                } catch (Exception malformedPayload) {
                    return failSafeConfig();
                }
            }
            // An installed version with no current payload counts as a broken install and fails
            // safe.
            return packs.installedVersion("CFG") > 0L ? failSafeConfig() : bootstrapConfig();
        } catch (Exception unavailableStore) {
            return failSafeConfig();
        }
    }

    private static RuntimeConfig bootstrapConfig() {
        return parseBuiltIn("""
                formatVersion=1
                killSwitch=false
                canaryPercent=100
                feature.farming=true
                feature.dynamicUpdates=true
                feature.telegramOps=true
                minSupportedAppCode=1
                """);
    }

    private static RuntimeConfig failSafeConfig() {
        return parseBuiltIn("""
                formatVersion=1
                killSwitch=true
                canaryPercent=0
                feature.farming=false
                feature.dynamicUpdates=true
                feature.telegramOps=true
                minSupportedAppCode=1
                """);
    }

    private static RuntimeConfig parseBuiltIn(String source) {
        try {
            return RuntimeConfig.parse(source.getBytes(StandardCharsets.UTF_8));
        } catch (Exception impossibleBuiltInDefect) {
            // The built-in texts are constants, so a parse failure here means a coding fault and
            // is rethrown unchecked.
            throw new IllegalStateException(impossibleBuiltInDefect);
        }
    }

    /**
     * Falls back to the bootstrap routes, numbered from 1. RuntimeRegistry.parse reads only
     * route.1 to route.16, so any bootstrap route past the sixteenth is dropped.
     */
    public RuntimeRegistry registry() {
        try {
            byte[] payload = packs.currentPayload("REG");
            if (payload != null) return RuntimeRegistry.parse(payload);
        } catch (Exception ignored) {
        }
        try {
            StringBuilder source = new StringBuilder("formatVersion=1\n");
            int index = 1;
            for (RouteEndpoint route : ControlPlaneClient.bootstrapRoutes()) {
                source.append("route.").append(index).append(".name=").append(route.name).append('\n');
                source.append("route.").append(index).append(".url=").append(route.baseUrl).append('\n');
                source.append("route.").append(index).append(".clientUsable=")
                        .append(route.clientUsable).append('\n');
                index++;
            }
            return RuntimeRegistry.parse(source.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception impossibleBuiltInRegistry) {
            throw new IllegalStateException(impossibleBuiltInRegistry);
        }
    }

    /**
     * Once an assignment record exists, the private path alone decides. It returns null rather
     * than falling back to the pack release when the node is missing, a denial is recorded or the
     * record is bound to a different node.
     */
    public ReleaseChannel releaseChannel() {
        PrivateReleaseStore.Assignment assignment = PrivateReleaseStore.assignment(context);
        if (assignment != null) {
            if (assignment.nodeId().isEmpty() || !assignment.denial().isEmpty()
                    || !assignment.nodeId().equals(NodeIdentityCore.nodeRef(context))) return null;
            return PrivateReleaseStore.load(context);
        }
        try {
            DynamicPackManager.VerifiedRelease release = packs.verifiedRelease(97);
            return release == null ? null : ReleaseChannel.parse(release.payload());
        } catch (Exception ignored) {
            return null;
        }
    }

    public boolean farmingAllowed() {
        RuntimeConfig config = config();
        // All four must hold, and any canary percent of 0 stops farming whatever the bucket.
        return !config.killSwitch
                && 97 >= config.minSupportedAppCode
                && config.feature("farming", true)
                && canaryBucket() < config.canaryPercent;
    }

    public boolean updateEligible() {
        ReleaseChannel channel = releaseChannel();
        return channel != null
                && channel.currentCode > BuildInfo.VERSION_CODE
                && canaryBucket() < channel.canaryPercent;
    }

    public int canaryBucket() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(installId().getBytes(StandardCharsets.UTF_8));
            // The first two digest bytes form a number from 0 to 65,535, reduced to 0..99.
            // Example: bytes 0x12 and 0x34 give 4660, so bucket 60, which passes canary 61 or more
            // but not 60.
            return (((digest[0] & 0xff) << 8) | (digest[1] & 0xff)) % 100;
        } catch (Exception impossible) {
            // Returns bucket 0 on failure, which passes any canary above 0.
            return 0;
        }
    }

    /**
     * Created once and committed, so later calls and the canary bucket stay stable for this
     * install.
     */
    private String installId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = preferences.getString(INSTALL_ID, "");
        if (value != null && !value.isBlank()) return value;
        String created = UUID.randomUUID().toString();
        preferences.edit().putString(INSTALL_ID, created).commit();
        return created;
    }
}
