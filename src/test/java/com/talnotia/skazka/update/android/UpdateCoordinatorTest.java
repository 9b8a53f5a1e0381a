/*
 * Runs UpdateCoordinator, with CardsUpdateAdapter supplied by a test Application, against the
 * endpoints that UpdateConfiguration names. Before each test StandIns.start() and
 * BackupRecovery.ready are called. Each test then gives the installed package the signing
 * certificate of a signed APK under stub-apk, runs a check and waits for the coordinator's busy
 * flag to clear. One test also downloads the release, verifies its hash and reads it back through
 * the .updates content provider; the other uses an APK with a different certificate and expects
 * the release to be refused.
 */
package com.talnotia.skazka.update.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import com.talnotia.skazka.download.UrlConnectionTransport;
import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.UpdateManifest;
import com.talnotia.steamcardfarmer.data.BackupRecovery;
import com.talnotia.steamcardfarmer.update.CardsUpdateAdapter;
import com.talnotia.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** The app's updater (CardsUpdateAdapter behind UpdateCoordinator) against the update stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpdateCoordinatorTest.App.class)
public class UpdateCoordinatorTest {

    /** The update host as CardsApplication configures it, with updates enabled. */
    public static class App extends Application implements UpdatePresentation {
        /**
         * Built with the App itself as its context, so the adapter exists as soon as the
         * Application does.
         */
        private final CardsUpdateAdapter adapter = new CardsUpdateAdapter(this);
        @Override public UpdateAdapter updateAdapter() { return adapter; }
        @Override public UpdateConfiguration updateConfiguration() {
            return new UpdateConfiguration("steam-card-farmer", "https://updates.example/api/releases",
                    "https://updates.example/open-source/releases/steam-card-farmer-releases/", false, true, 0, 0, 0, 0, 0);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        StandIns.start();
        BackupRecovery.ready(app);
    }

    /** Marks the installed app as signed by the certificate that signed the given stand-in APK. */
    private void installedSignedLike(String apk) throws Exception {
        byte[] certificate;
        // The APKs sit in stub-apk beside the stubs directory: the parent of stubs.dir, which
        // defaults to target/stubs, so target/stub-apk. The jar is opened with verification on.
        try (JarFile jar = new JarFile(new File(new File(System.getProperty("stubs.dir", "target/stubs")).getParentFile(), "stub-apk/" + apk), true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // JarEntry.getCodeSigners returns null until the entry's bytes have been read to the
            // end, so the whole manifest is read and discarded first.
            jar.getInputStream(entry).readAllBytes();
            // The first certificate in the first signer's path is taken as the signing
            // certificate.
            certificate = entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded();
        }
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[]{new Signature(certificate)});
        // The package's mutable PackageInfo is changed in place, so lookups of the app's own
        // package see this signer from now on.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = signing;
    }

    private static void finish(UpdateCoordinator coordinator) throws InterruptedException {
        // Polls up to 3000 times with a 10 ms sleep each, about 30 s, idling the main looper so
        // that posted results are delivered. The last idle runs anything posted after busy
        // cleared, before the assertion.
        for (int i = 0; i < 3000 && coordinator.busy; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(coordinator.busy);
    }

    @Test
    public void checkDownloadAndVerifyLeaveTheApkReadyForTheInstaller() throws Exception {
        installedSignedLike("steam-card-farmer-0.15.53.apk");
        UpdateCoordinator coordinator = new UpdateCoordinator(app, UrlConnectionTransport.INSTANCE, System::currentTimeMillis);
        coordinator.check(null);
        finish(coordinator);
        // An empty errorKey means the check recorded no error.
        assertEquals("", coordinator.prefs.getString("errorKey", ""));
        assertTrue(coordinator.newer());
        // Newer but not ready: the check only learned about the release, and ready needs the
        // download.
        assertFalse(coordinator.ready());

        coordinator.download();
        finish(coordinator);
        assertEquals("", coordinator.prefs.getString("errorKey", ""));
        assertTrue(coordinator.ready());
        UpdateManifest manifest = coordinator.manifest(coordinator.latest());
        assertEquals(98, manifest.versionCode());
        // The kept file must hash to the manifest's sha256, the same value that names it in the
        // provider URI below.
        assertEquals(manifest.sha256(), Hashing.sha256(coordinator.file(manifest).toPath()));
        // The installer reads the verified file through the package's .updates provider.
        try (InputStream apk = app.getContentResolver().openInputStream(
                Uri.parse("content://com.talnotia.steamcardfarmer.updates/" + manifest.sha256() + ".apk"))) {
            assertEquals(manifest.size(), apk.readAllBytes().length);
        }
    }

    @Test
    public void releaseSignedByAnotherCertificateIsNotOffered() throws Exception {
        installedSignedLike("steam-card-farmer-0.15.53-other.apk");
        UpdateCoordinator coordinator = new UpdateCoordinator(app, UrlConnectionTransport.INSTANCE, System::currentTimeMillis);
        coordinator.check(null);
        finish(coordinator);
        // With a different signer the check records update.error.failed, reports nothing newer and
        // leaves latest() empty.
        assertEquals("update.error.failed", coordinator.prefs.getString("errorKey", ""));
        assertFalse(coordinator.newer());
        assertEquals(0, coordinator.latest().length());
    }
}
