/*
 * Receives BOOT_COMPLETED and hands the broadcast to BootSessionRestore, which restores the
 * session of an owner who still wants one. goAsync keeps the broadcast open until the restore
 * finishes or its deadline passes; the epoch is the session boundary seen at delivery.
 */
package com.talnotia.steamcardfarmer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnotia.steamcardfarmer.steam.SessionBoundary;

public final class BootSessionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        BootSessionRestore.enqueue(context, goAsync(), SessionBoundary.epoch());
    }
}
