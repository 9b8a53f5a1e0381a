/*
 * Holds the fixed table of updater text keys. resource maps each key to the string id that
 * UpdateText reads. maxLength gives the longest override that fromVerifiedValues accepts for a
 * key. Both methods throw IllegalArgumentException for any key outside their own list, and that
 * exception is how unknown keys are rejected at lookup and at validation. The two lists are kept
 * apart, so adding a key means adding it to resource, to the check in maxLength and, if it needs a
 * limit other than 160, to the final switch there.
 */
package com.talnotia.skazka.update.android;

final class UpdateTextKeys {
    /**
     * A string switch matches by exact, case-sensitive equality, so "Update.title" or
     * "update.title " with a trailing space reaches default. A null key throws
     * NullPointerException rather than taking the default branch.
     */
    static int resource(String key) {return switch (key) {
        // Dotted keys map to underscored constant names, e.g. "update.status.checking" to
        // update_status_checking. Each case names its constant explicitly, so nothing derives one
        // form from the other.
        case "update.title"->R.string.update_title; case "update.checked"->R.string.update_checked;
        case "update.check"->R.string.update_check; case "update.install"->R.string.update_install; case "update.notes"->R.string.update_notes;
        case "update.available"->R.string.update_available; case "update.download"->R.string.update_download; case "update.cancel"->R.string.update_cancel;
        case "update.settings"->R.string.update_settings; case "update.auto_check"->R.string.update_auto_check; case "update.auto_download"->R.string.update_auto_download;
        case "update.auto_prompt"->R.string.update_auto_prompt; case "update.automation_help"->R.string.update_automation_help; case "update.allow_install"->R.string.update_allow_install;
        case "update.allow_install_help"->R.string.update_allow_install_help; case "update.open_settings"->R.string.update_open_settings;
        case "update.cancel_download"->R.string.update_cancel_download; case "update.status.checking"->R.string.update_status_checking;
        case "update.status.downloading"->R.string.update_status_downloading; case "update.status.verifying"->R.string.update_status_verifying;
        case "update.install_ready"->R.string.update_install_ready; case "update.current"->R.string.update_current; case "update.latest"->R.string.update_latest;
        case "update.history"->R.string.update_history; case "update.history_offline"->R.string.update_history_offline;
        case "update.history_refresh"->R.string.update_history_refresh; case "update.history_empty"->R.string.update_history_empty;
        case "update.date_missing"->R.string.update_date_missing; case "update.version_label"->R.string.update_version_label; case "update.channel_public"->R.string.update_channel_public;
        case "update.notes_missing"->R.string.update_notes_missing; case "update.gallery"->R.string.update_gallery;
        case "update.gallery_item"->R.string.update_gallery_item; case "update.error.screenshot"->R.string.update_error_screenshot;
        case "update.gallery_previous"->R.string.update_gallery_previous; case "update.gallery_next"->R.string.update_gallery_next; case "update.close"->R.string.update_close;
        case "update.channel"->R.string.update_channel; case "update.access_unavailable"->R.string.update_access_unavailable;
        case "update.no_release"->R.string.update_no_release; case "update.no_newer"->R.string.update_no_newer; case "update.busy"->R.string.update_busy;
        case "update.rollout_pending"->R.string.update_rollout_pending; case "update.copy_node"->R.string.update_copy_node;
        case "update.managed_channel"->R.string.update_managed_channel; case "update.external_install"->R.string.update_external_install;
        case "update.external_dispatched"->R.string.update_external_dispatched; case "update.runtime"->R.string.update_runtime;
        case "update.details"->R.string.update_details; case "update.show_details"->R.string.update_show_details;
        case "update.hide_details"->R.string.update_hide_details; case "update.history_more"->R.string.update_history_more; case "update.error.history"->R.string.update_error_history;
        case "update.gallery_locale_missing"->R.string.update_gallery_locale_missing; case "update.incompatible"->R.string.update_incompatible;
        case "update.release_new"->R.string.update_release_new; case "update.release_fixed"->R.string.update_release_fixed;
        case "update.release_improved"->R.string.update_release_improved; case "update.release_important"->R.string.update_release_important; case "update.release_changes"->R.string.update_release_changes;
        case "update.error.failed"->R.string.update_error_failed; case "update.error.cancelled"->R.string.update_error_cancelled;
        case "update.install_success"->R.string.update_install_success; case "update.install_waiting"->R.string.update_install_waiting; case "update.install_incomplete"->R.string.update_install_incomplete;
        case "update.notification_ready"->R.string.update_notification_ready; case "update.notification_channel"->R.string.update_notification_channel;
        case "update.back"->R.string.update_back; case "update.channel_stable"->R.string.update_channel_stable; case "update.channel_preview"->R.string.update_channel_preview;
        case "update.channel_private_test"->R.string.update_channel_private_test; case "update.channel_private"->R.string.update_channel_private;
        case "update.installed"->R.string.update_installed; case "update.node_id"->R.string.update_node_id;
        case "update.export"->R.string.update_export; case "update.support"->R.string.update_support;
        // Any unlisted key lands here. UpdateText.get and fromVerifiedValues rely on this
        // exception to reject the key before any lookup or copy.
        default->throw new IllegalArgumentException("Unknown updater text key: " + key);
    };}

    /**
     * The returned limit is compared with String.length, which counts UTF-16 units, so a character
     * outside the Basic Multilingual Plane uses two of the allowed chars.
     */
    static int maxLength(String key) {
        // This check runs before the switch because the switch's default returns 160 for any
        // string. Without it a misspelt key such as "update.titel" would get a limit instead of
        // failing.
        if (!key.equals("update.title") && !key.equals("update.checked") && !key.equals("update.check") && !key.equals("update.install")
                && !key.equals("update.available") && !key.equals("update.download") && !key.equals("update.cancel")
                && !key.equals("update.notes") && !key.equals("update.settings") && !key.equals("update.auto_check") && !key.equals("update.auto_download")
                && !key.equals("update.auto_prompt") && !key.equals("update.automation_help") && !key.equals("update.allow_install")
                && !key.equals("update.allow_install_help") && !key.equals("update.open_settings") && !key.equals("update.cancel_download")
                && !key.equals("update.status.checking") && !key.equals("update.status.downloading") && !key.equals("update.status.verifying")
                && !key.equals("update.install_ready") && !key.equals("update.current") && !key.equals("update.latest")
                && !key.equals("update.history") && !key.equals("update.history_offline") && !key.equals("update.history_refresh")
                && !key.equals("update.history_empty") && !key.equals("update.date_missing") && !key.equals("update.version_label")
                && !key.equals("update.channel_public") && !key.equals("update.notes_missing") && !key.equals("update.gallery")
                && !key.equals("update.gallery_item") && !key.equals("update.error.screenshot") && !key.equals("update.gallery_previous")
                && !key.equals("update.gallery_next") && !key.equals("update.close") && !key.equals("update.details")
                && !key.equals("update.channel") && !key.equals("update.access_unavailable") && !key.equals("update.no_release")
                && !key.equals("update.no_newer") && !key.equals("update.busy") && !key.equals("update.rollout_pending")
                && !key.equals("update.copy_node") && !key.equals("update.managed_channel") && !key.equals("update.external_install")
                && !key.equals("update.external_dispatched") && !key.equals("update.runtime")
                && !key.equals("update.show_details") && !key.equals("update.hide_details") && !key.equals("update.history_more") && !key.equals("update.error.history")
                && !key.equals("update.gallery_locale_missing")
                && !key.equals("update.incompatible") && !key.equals("update.release_new") && !key.equals("update.release_fixed")
                && !key.equals("update.release_improved") && !key.equals("update.release_important") && !key.equals("update.release_changes")
                && !key.equals("update.error.failed") && !key.equals("update.error.cancelled") && !key.equals("update.install_success")
                && !key.equals("update.install_waiting") && !key.equals("update.install_incomplete") && !key.equals("update.notification_ready")
                && !key.equals("update.notification_channel") && !key.equals("update.back") && !key.equals("update.channel_stable")
                && !key.equals("update.channel_preview") && !key.equals("update.channel_private_test")
                && !key.equals("update.channel_private") && !key.equals("update.installed") && !key.equals("update.node_id")
                && !key.equals("update.export") && !key.equals("update.support"))
            throw new IllegalArgumentException("Unknown updater key");
        // Only known keys get past the check above, so default covers the remaining listed keys
        // and never arbitrary input.
        return switch (key) {
            // These keys share the 240 limit; for example an "update.node_id" value of 240 chars
            // passes and one of 241 fails in fromVerifiedValues.
            case "update.channel", "update.access_unavailable", "update.rollout_pending", "update.node_id", "update.copy_node", "update.managed_channel",
                    "update.runtime", "update.external_install", "update.external_dispatched", "update.export", "update.support"-> 240;
            // Per-key limits: "update.automation_help" allows 250 chars and
            // "update.allow_install_help" allows 170.
            case "update.automation_help" -> 250; case "update.allow_install_help" -> 170;
            // "update.install_waiting" allows 176. Every other known key, e.g. "update.title" or
            // "update.back", allows 160, so a 160-char value passes and a 161-char value is
            // rejected.
            case "update.install_waiting" -> 176; default -> 160;
        };
    }
}
