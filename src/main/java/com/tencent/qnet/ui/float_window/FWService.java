/*
 * Inflates a layout into a system overlay window when the service is created and publishes itself
 * through a static field until it is destroyed. The profile label toggles the list below it.
 * Picking a list item hides the list and passes the index to ProposalManager, whose reply comes
 * back as a call to onProfileChanged. onProfileChanged reads the names and the selected index from
 * ProposalManager and rebuilds the label and the list.
 */
package com.tencent.qnet.ui.float_window;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.profile.ProposalManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The float window shown over the proxied app while the test runs: the current profile's name;
 * a tap on it lists the profiles, and picking one selects it in MainActivity through
 * ProposalManager.
 */
public class FWService extends Service {
    /**
     * This is set in onCreate and cleared in onDestroy, so callers of getInstance must handle null
     * when no window is shown.
     */
    private static FWService s_instance;
    private WindowManager m_windowManager;
    private View m_window;
    private TextView m_tvProfile;
    private ListView m_profileList;

    /**
     * The running service, or null.
     */
    public static FWService getInstance() {
        return s_instance;
    }

    /**
     * Reloads the profile names and shows the selected one. Runs on the main thread.
     */
    public void onProfileChanged() {
        List<String> names = ProposalManager.GetInstance().getProfileList();
        // A null list counts as empty, so the label goes blank and the list empties.
        if (names == null) {
            names = new ArrayList<String>();
        }
        int selected = ProposalManager.GetInstance().GetSelectedProfileIndex();
        // An index past the end, such as 3 when there are 2 names, shows an empty label.
        m_tvProfile.setText(selected < names.size() ? names.get(selected) : "");
        // A fresh adapter replaces the old one on each call, so added or removed profiles show up.
        m_profileList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;

        m_window = LayoutInflater.from(this).inflate(R.layout.layout_float_window, null);
        m_tvProfile = m_window.findViewById(R.id.fw_profile);
        m_profileList = m_window.findViewById(R.id.fw_profile_list);

        m_tvProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_profileList.setVisibility(m_profileList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        m_profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_profileList.setVisibility(View.GONE);
                // MainActivity selects it and calls onProfileChanged back.
                ProposalManager.GetInstance().OnSelectedProfileChanged(position, true);
            }
        });

        // From Android 8.0 (API 26), overlays must use TYPE_APPLICATION_OVERLAY; older versions
        // use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the app underneath while taps
        // on the window still reach it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // START follows the layout direction, so this is the top-left corner in left-to-right
        // locales.
        params.gravity = Gravity.TOP | Gravity.START;
        m_windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        m_windowManager.addView(m_window, params);

        // This runs only after the views are found and the window is added, because
        // onProfileChanged writes to m_tvProfile and m_profileList.
        onProfileChanged();
    }

    @Override
    public void onDestroy() {
        // The overlay must be removed here, or it stays on screen after the service ends.
        m_windowManager.removeView(m_window);
        s_instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so it offers no binding.
        return null;
    }
}
