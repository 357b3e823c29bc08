package com.tencent.qnet.ui;

import android.content.Context;

public class AppProxyManager {
    public static AppProxyManager Instance;

    public AppProxyManager(Context context) {
        Instance = this;
    }

    public AppInfo getProxyApp() {
        return null;
    }
}
