/*
 * Shows one network profile as an editable list of integer parameters. The profile is looked up by
 * the "ID" extra in the proposal manager, or created from defaults when the lookup finds none.
 * initNetProfileUI builds one NetEditTextItem per sorted parameter key and hands the shared
 * m_listItems list to NetEditAdapter, whose dialogs change the items in place. Nothing is written
 * back to m_profile until saveProfile copies the name and item values into it, adds or edits it in
 * the manager, and returns RESULT_OK with the profile ID. Back and Up compare the screen with
 * m_profile and ask before leaving with changes.
 */
package com.tencent.qnet.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tencent.qnet.R;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.ProposalManager;

import java.util.ArrayList;
import java.util.List;

public class NetEditActivity
        extends AppCompatActivity {
    public static final int ACTIVITY_CODE = 2343;
    /**
     * Rows shown by the adapter; every entry added here is a NetEditTextItem, which
     * updateProfileFromUI relies on when it casts each one.
     */
    List<NetEditBaseItem> m_listItems = new ArrayList<>();
    NetProfile m_profile = null;
    /**
     * True when the lookup found no stored profile, so saving adds rather than edits.
     */
    boolean m_new = false;
    /**
     * From the "Select" extra; when true, delete only shows a message instead of removing the
     * profile.
     */
    boolean m_select = false;


    private void initNetProfileUI() {
        Intent intent = getIntent();
        String id = intent.getStringExtra("ID");
        m_select = intent.getBooleanExtra("Select", false);

        LinearLayout btnSave = findViewById(R.id.btn_save);
        LinearLayout btnDelete = findViewById(R.id.btn_delete);
        LinearLayout btnRoot = findViewById(R.id.net_edit_root);
        LinearLayout layoutName = findViewById(R.id.layoutProfileName);
        ListView list = findViewById(R.id.listViewEdit);

        EditText name = findViewById(R.id.txtProfileName);
        Resources res = getResources();
        boolean readonly = false;

        m_profile = ProposalManager.GetInstance().GetProposalById(id);
        if (m_profile != null) {
            // Preset profiles are read-only: the save button is removed, the name field and list
            // stop taking focus, and the adapter disables every row.
            readonly = m_profile.Preset;

            name.setText(m_profile.Name);
            setTitle(m_profile.Name);

            if (readonly)
                btnRoot.removeView(btnSave);

            setEnabledAll(layoutName, !readonly);
            setEnabledAll(list, !readonly);
        } else {
            m_new = true;
            m_profile = NetProfile.createDefault(this);
            name.setText(m_profile.Name);

            setTitle(res.getString(R.string.title_create_new_config));
            // A new profile has nothing stored to delete, so its delete button is removed.
            btnRoot.removeView(btnDelete);
        }

        List<String> keys = NetProfile.getSortedList();

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);

            int value = m_profile.getParam(key).getIntValue();
            m_listItems.add(new NetEditTextItem(key, value));
        }

        NetEditAdapter adapter = new NetEditAdapter(this, m_listItems);
        adapter.setEnabled(!readonly);
        list.setAdapter(adapter);

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context con = v.getContext();
                saveProfile(con);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Activity act = (Activity) v.getContext();
                if (act != null) {

                    final boolean select = m_select;
                    // When the "Select" extra was true the profile is kept; an OK-only dialog
                    // explains why and the screen stays open.
                    if (select) {
                        final AlertDialog.Builder dlg = new AlertDialog.Builder(act);
                        dlg.setMessage(getResources().getString(R.string.msg_cannot_delete_profile))
                                .setPositiveButton(v.getResources().getString(R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        dlg.create().show();
                    } else {
                        ProposalManager.GetInstance().DeleteProposal(m_profile.ID);

                        // The deleted profile's ID goes back to the caller under the same "ID" key
                        // and RESULT_OK that a save uses.
                        Intent data = new Intent();
                        data.putExtra("ID", m_profile.ID);
                        act.setResult(Activity.RESULT_OK, data);
                        act.finish();
                    }

                }
            }
        });
    }

    /**
     * Reports a change when either profile is null, the names differ, or any key from
     * getSortedList has a different parameter value; keys outside that list are not compared.
     */
    private boolean isProfileChanged(NetProfile profile1, NetProfile profile2) {
        if (profile1 == null || profile2 == null)
            return true;

        if (!profile1.Name.equals(profile2.Name))
            return true;

        List<String> keys = NetProfile.getSortedList();

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if (!profile1.getParamValue(key).equals(profile2.getParamValue(key)))
                return true;
        }
        return false;
    }

    /**
     * Copies the screen into m_profile, then adds it when m_new is set or edits it otherwise, and
     * finishes with RESULT_OK carrying the profile ID.
     */
    private void saveProfile(Context context) {
        Activity act = (Activity) context;
        if (act != null) {
            updateProfileFromUI(m_profile);

            if (m_new)
                ProposalManager.GetInstance().AddProposal(m_profile);
            else
                ProposalManager.GetInstance().EditProposal(m_profile);

            Intent data = new Intent();
            data.putExtra("ID", m_profile.ID);
            act.setResult(Activity.RESULT_OK, data);
            act.finish();
        }
    }

    /**
     * Turns focusability on or off for a view and, recursively, for every descendant; the enabled
     * state is left as it is.
     */
    private static void setEnabledAll(View v, boolean enable) {
        v.setFocusable(enable);

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                setEnabledAll(g.getChildAt(i), enable);
        }
    }

    /**
     * Writes the name field, and each row's integer as a decimal string, into the given profile's
     * parameter with the same key. Example: a row holding 250 sets that key's StringValue to
     * "250".
     */
    private void updateProfileFromUI(NetProfile profile) {
        EditText name = findViewById(R.id.txtProfileName);
        profile.Name = name.getText().toString();

        for (int i = 0; i < m_listItems.size(); i++) {
            NetEditTextItem editData = (NetEditTextItem) m_listItems.get(i);

            String key = editData.getName();

            int t = editData.getValue();
            String value = Integer.toString(t);

            profile.getParam(key).StringValue = value;
        }
    }

    @Override
    public void onBackPressed() {
        // A fresh default profile serves as scratch space, so reading the screen for the
        // comparison leaves m_profile untouched until a save.
        NetProfile profile = NetProfile.createDefault(this);
        updateProfileFromUI(profile);

        // if changed, then show dialog
        if (isProfileChanged(m_profile, profile)) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setMessage(getResources().getString(R.string.msg_save_profile))
                    .setPositiveButton(getResources().getString(R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveProfile(NetEditActivity.this);
                        }
                    }).setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel drops the edits and closes without setting a result.
                    finish();
                }
            });

            dlg.create().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initNetProfileUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up runs the same change check as the back key, so unsaved edits bring up the
                // dialog either way.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
