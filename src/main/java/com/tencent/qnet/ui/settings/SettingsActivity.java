/*
 * Fills in the user name and app version and ties the capture switch straight to the static
 * PcapDump.DUMP flag. It then starts a thread that fetches the release log for this version and
 * posts it back to the main thread.
 */
package com.tencent.qnet.ui.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.pcap.PcapDump;
import com.tencent.qnet.profile.PersonalNetProposal;

/**
 * Shows the user, the packet-capture switch (PcapDump.DUMP, read when a test starts), the version
 * and the server's release log for it.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * The release log is fetched from the server on a background thread; nothing is shown when
     * there is none.
     */
    private void loadReleaseLog(final String version) {
        // The view is looked up on the main thread before the thread starts, and only the posted
        // Runnable touches it.
        final TextView tvLog = findViewById(R.id.settings_release_log);
        new Thread() {
            @Override
            public void run() {
                // This network query blocks, so it runs off the main thread; a null reply leaves
                // the log view unchanged.
                final String log = PersonalNetProposal.QueryVersionUpdate(version);
                if (log != null) {
                    // setText has to run on the main thread, so the result is posted back through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvLog.setText(String.format("%s\n%s", getString(R.string.settings_release_log), log));
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        GlobalSettings settings = GlobalSettings.getInstance();
        ((TextView) findViewById(R.id.settings_user)).setText(
                String.format("%s: %s", getString(R.string.settings_user), settings.getUserName()));
        ((TextView) findViewById(R.id.settings_version)).setText(
                String.format("%s: %s", getString(R.string.settings_version), settings.appVersion));

        Switch capture = findViewById(R.id.settings_capture);
        // The switch is checked before the listener is attached, so setting its starting state
        // does not write DUMP.
        capture.setChecked(PcapDump.DUMP);
        capture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                PcapDump.DUMP = isChecked;
            }
        });

        loadReleaseLog(settings.appVersion);
    }
}
