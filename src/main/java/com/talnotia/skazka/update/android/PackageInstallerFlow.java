/*
 * Installs a verified APK through a PackageInstaller session when no activity handles
 * ACTION_INSTALL_PACKAGE. The APK is streamed into the session with the gate checked per chunk, the
 * gate is checked once more before commit, and the result goes to UpdateInstallReceiver through a
 * mutable broadcast PendingIntent (the installer fills in the status). A failure abandons the
 * session.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class PackageInstallerFlow {

    private PackageInstallerFlow() {}

    static void launch(Activity activity, File apk, UpdateManifest manifest, Intent statusIntent,
                       HttpTransferClient.Gate gate) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(manifest.packageId());
        params.setSize(apk.length());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                byte[] chunk = new byte[65536];
                for (int n; (n = input.read(chunk)) != -1; ) {
                    gate.check();
                    output.write(chunk, 0, n);
                }
                session.fsync(output);
            }
            gate.check();
            PendingIntent status = PendingIntent.getBroadcast(activity,
                    statusIntent.getIntExtra(UpdateInstallReceiver.EXTRA_REQUEST, 0),
                    statusIntent.setPackage(activity.getPackageName()),
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(status.getIntentSender());
        } catch (Exception e) {
            installer.abandonSession(id);
            throw e;
        }
    }
}
