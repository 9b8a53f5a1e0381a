/*
 * Runs one refresh pass over the dynamic packs through DynamicPackManager, passing 97 as the
 * published signing key id for every pack. REG is updated first, then CFG, then the English and
 * Russian localization packs; the kill switch stops the pass before the localization packs.
 * refresh() adds a check by UpdateCoordinator after this pass.
 */
package com.talnotia.steamcardfarmer.update;

import android.content.Context;

import com.talnotia.skazka.update.android.UpdateCoordinator;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public final class DynamicUpdateEngine {
    private final Context context;
    private final DynamicPackManager packs;
    private final RuntimeControl control;

    public DynamicUpdateEngine(Context context) {
        this.context = context;
        packs = new DynamicPackManager(context);
        control = new RuntimeControl(context);
    }

    public DynamicUpdateResult refresh() throws Exception {
        DynamicUpdateResult result = refreshRuntime();
        // Runs after the pack pass. If it throws, the result is lost even though packs may already
        // be installed.
        UpdateCoordinator.get(context).check(null);
        return result;
    }

    public DynamicUpdateResult refreshRuntime() throws Exception {
        // The feature defaults to on. When it is off, no pack is touched and every flag is false.
        if (!control.config().feature("dynamicUpdates", true)) {
            return new DynamicUpdateResult(false, false, false, false, false);
        }
        return refreshPublic();
    }

    private DynamicUpdateResult refreshPublic() throws Exception {
        boolean regUpdated = updateValidated("REG", control.registry(), RuntimeRegistry::parse);
        // Read again after the REG step, so CFG and both localization fetches use whatever
        // control.registry() returns at that point.
        RuntimeRegistry registry = control.registry();
        boolean cfgUpdated = updateValidated("CFG", registry, RuntimeConfig::parse);
        // Skip the localization packs while the kill switch is set.
        if (control.config().killSwitch) {
            return new DynamicUpdateResult(regUpdated, cfgUpdated, false, false, false);
        }
        boolean enUpdated = updateI18n("I18N_EN", registry);
        boolean ruUpdated = updateI18n("I18N_RU", registry);
        // This engine never updates the release, so the last flag is always false here.
        return new DynamicUpdateResult(regUpdated, cfgUpdated, enUpdated, ruUpdated, false);
    }

    private boolean updateValidated(String packType, RuntimeRegistry registry,
                                    DynamicPackManager.PayloadValidator validator) throws Exception {
        return packs.update(packType, 97, registry, validator);
    }

    private boolean updateI18n(String packType, RuntimeRegistry registry) throws Exception {
        // The payload must load as Java Properties with at least one entry. Load errors propagate
        // and abort that pack's update.
        DynamicPackManager.PayloadValidator validator = payload -> {
            Properties properties = new Properties();
            try (ByteArrayInputStream input = new ByteArrayInputStream(payload)) {
                properties.load(input);
            }
            if (properties.isEmpty()) throw new IllegalArgumentException("Empty localization pack");
        };
        return packs.update(packType, 97, registry, validator);
    }
}
