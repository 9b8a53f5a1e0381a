/*
 * Shows the dialog for a queued change the server rejected: the neutral button takes the account's
 * version, the positive button, when offered, keeps the local one, and cancel does nothing. show
 * reads the head of the queue and the server copy from the store and resolves through it;
 * showPrepared takes names the caller already formatted and passes the choice on as true for
 * keep-local and false for the account version.
 */
package com.talnotia.steamcardfarmer.account;

import android.app.Activity;
import android.app.AlertDialog;

import com.talnotia.steamcardfarmer.R;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class AccountConflictUi {
    private AccountConflictUi() {
    }

    public static void showPrepared(
            Activity activity,
            String remoteName,
            String localChange,
            boolean keepLocalAllowed,
            Consumer<Boolean> resolution
    ) {
        // An empty remoteName is shown as the "deleted" string.
        String body = activity.getString(R.string.cloud_conflict_review,
                remoteName.isEmpty() ? activity.getString(R.string.cloud_deleted)
                        : remoteName,
                localChange);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.cloud_conflict_title)
                .setMessage(body)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.cloud_use_account,
                        (dialog, which) -> resolution.accept(false));
        if (keepLocalAllowed) {
            builder.setPositiveButton(R.string.cloud_keep_local,
                    (dialog, which) -> resolution.accept(true));
        }
        builder.show();
    }

    public static void show(
            Activity activity,
            AccountCloudStore cloud,
            Runnable changed
    ) {
        JSONObject operation = cloud.conflictOperation();
        JSONObject remote = cloud.savedCollection(operation.optString("id"));
        JSONObject local = operation.optJSONObject("collection");
        // When the head has no collection, the member is shown, or failing that the op name.
        String localName = local == null ? operation.optString("member", operation.optString("op"))
                : local.optString("name");
        String remoteName = remote.optString("name", activity.getString(R.string.cloud_deleted));
        String message = activity.getString(R.string.cloud_conflict_review,
                remoteName, localName);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity)
                .setTitle(R.string.cloud_conflict_title)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.cloud_use_account, (dialog, which) -> {
                    // Calls the overload without a mutationId, so the click resolves only if the
                    // operation shown still heads the queue at that moment.
                    if (stillHead(cloud, operation)) {
                        cloud.resolveConflict(false);
                    }
                    changed.run();
                });
        // Offered only for put and delete, the same ops resolveConflict accepts for keepLocal.
        if (List.of("put", "delete")
                .contains(operation.optString("op"))) {
            builder.setPositiveButton(R.string.cloud_keep_local, (dialog, which) -> {
                if (stillHead(cloud, operation)) {
                    cloud.resolveConflict(true);
                }
                changed.run();
            });
        }
        builder.show();
    }

    private static boolean stillHead(AccountCloudStore cloud, JSONObject operation) {
        return cloud.conflictOperation().toString().equals(operation.toString());
    }
}
