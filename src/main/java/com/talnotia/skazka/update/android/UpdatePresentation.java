/*
 * Lets the host app customise the update screen. Every member has a default, so an implementation
 * overrides only what it needs.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.net.URI;

public interface UpdatePresentation extends UpdateConfiguration.Source {

    default boolean updatesEnabled() { return true; }
    default String updateChannel() { return null; }
    default UpdateAdapter updateAdapter() { return null; }
    default UpdateDetails updateDetails() { return UpdateDetails.EMPTY; }
    default boolean openUpdateSupport(Activity activity) { return false; }
    /**
     * Converts the java.net.URI to an Android Uri through its string form and opens it with a view
     * intent.
     */
    default void openExternalUpdate(Activity activity, URI instructionsUrl) {
        activity.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(instructionsUrl.toString())));
    }

    default void updatePreferencesChanged(
            boolean check,
            boolean download,
            boolean prompt
    ) {}
    default boolean canExportUpdate() { return false; }
    /**
     * Throws unless overridden. This keeps it consistent with canExportUpdate, which reports false
     * by default.
     */
    default void exportUpdate(Activity activity, File verifiedApk, UpdateManifest manifest)
            throws Exception {
        throw new UnsupportedOperationException("Export unavailable");
    }

    /** Fixed theme override, or null for none. */
    default ThemePalette updatePalette() { return null; }

    /**
     * Defaults to an empty text snapshot rather than null.
     */
    default UpdateText.Snapshot updateTextSnapshot() { return UpdateText.Snapshot.EMPTY; }
}
