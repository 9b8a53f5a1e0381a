/*
 * Reads a PackageInstaller status broadcast. A pending user action starts the system's
 * confirmation screen and reports STATUS_PENDING_USER_ACTION; every other status is returned as
 * it is.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

final class InstallStatus {

    private InstallStatus() {}

    static int handlePendingUserAction(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return status;
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (confirm == null) return PackageInstaller.STATUS_FAILURE;
        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return PackageInstaller.STATUS_PENDING_USER_ACTION;
    }
}
