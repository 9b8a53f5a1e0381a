/*
 * Handles install-status broadcasts for the current install request and ignores any other request
 * number.
 */
package com.talnotia.skazka.update.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateInstallReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.talnotia.skazka.update.INSTALL_STATUS";
    static final String EXTRA_REQUEST =
            "com.talnotia.skazka.update.INSTALL_REQUEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        UpdateCoordinator updates = UpdateCoordinator.get(context);
        int request = intent.getIntExtra(EXTRA_REQUEST, 0);
        // Stale or unknown request numbers are dropped before the status is read.
        if (!updates.matchesInstallRequest(request)) return;
        // A missing status extra is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // A pending user action that is not allowed is reported as aborted.
        int handled = status == PackageInstaller.STATUS_PENDING_USER_ACTION
                && !updates.pendingUserActionAllowed()
                ? PackageInstaller.STATUS_FAILURE_ABORTED
                : InstallStatus.handlePendingUserAction(context, intent);
        // A pending user action records that confirmation is pending and notifies listeners. Every
        // other result ends the request through installerReturned.
        if (handled == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            updates.prefs.edit().putString("installState", "confirmation").apply();
            updates.changed();
        } else {
            updates.installerReturned(request);
        }
    }
}
