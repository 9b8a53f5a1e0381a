/*
 * Lets the user switch extended diagnostics on or off and request a send, and shows a status line
 * from Observability.snapshot. The line shows the queued count and whether remote and extended
 * remote sending are allowed or paused.
 */
package com.talnotia.steamcardfarmer;

import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

public final class DataDiagnosticsActivity extends BaseActivity {
    private Switch extended;
    private TextView status;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // While recovery boot is pending, no layout is set and the views stay null; onResume makes
        // the same check, so refresh never runs against them.
        if (recoveryBootPending()) return;
        setContentView(R.layout.activity_data_diagnostics);
        extended = findViewById(R.id.extendedDiagnostics);
        status = findViewById(R.id.observabilityStatus);
        extended.setChecked(Observability.extended(this));
        // Saves the new choice, then re-reads the snapshot so the switch and status show the
        // stored state.
        extended.setOnCheckedChangeListener((view, checked) -> {
            Observability.setExtended(this, checked);
            refresh();
        });
        findViewById(R.id.sendDiagnostics).setOnClickListener(view -> {
            Observability.flush(this);
            // Refreshes now and again 1.5 seconds later, so the status also shows the state after
            // the flush has had time to move on.
            status.postDelayed(this::refresh, 1500L);
            refresh();
        });
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (recoveryBootPending()) return;
        refresh();
    }

    private void refresh() {
        Observability.Snapshot snapshot = Observability.snapshot(this);
        // Sets the switch only when it differs, because setChecked on a change fires the listener;
        // the nested refresh then finds a match and stops.
        if (extended.isChecked() != snapshot.extended) {
            extended.setChecked(snapshot.extended);
        }
        status.setText(getString(
                R.string.observability_status,
                Integer.toString(snapshot.queued),
                snapshot.remote
                        ? getString(R.string.observability_allowed)
                        : getString(R.string.observability_paused),
                snapshot.remoteExtended
                        ? getString(R.string.observability_allowed)
                        : getString(R.string.observability_paused)));
    }
}
