package com.tencent.qnet.ui.profile;

import android.view.View;

import com.tencent.qnet.net.NetProfile;

/**
 * A row of the main screen's profile list: the profile and the row view built for it, which
 * MainActivity uses to tell rows apart and to highlight the selected one.
 */
public class NetProfileItem {
    private final NetProfile m_profile;
    private View m_view;

    public NetProfileItem(NetProfile profile) {
        m_profile = profile;
    }

    public NetProfile getProfile() {
        return m_profile;
    }

    /**
     * Null until the adapter builds the row.
     */
    public View getView() {
        return m_view;
    }

    public void setView(View view) {
        m_view = view;
    }
}
