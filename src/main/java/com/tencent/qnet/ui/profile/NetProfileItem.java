package com.tencent.qnet.ui.profile;

import android.view.View;

import com.tencent.qnet.net.NetProfile;

public class NetProfileItem {
    public NetProfile getProfile() { throw new UnsupportedOperationException("not done yet"); }
    public View getView() { throw new UnsupportedOperationException("not done yet"); }
}
