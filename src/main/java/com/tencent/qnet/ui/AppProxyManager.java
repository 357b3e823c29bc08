package com.tencent.qnet.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.qnet.global.QnetApplication;

/**
 * The proxied app: the one app whose traffic the test carries, kept by package name in the app's
 * settings.
 */
public class AppProxyManager {
    public static final String KEY_PROXY_APP = "proxy_app";
    public static AppProxyManager Instance;
    private final Context m_context;

    public AppProxyManager(Context context) {
        m_context = context;
        Instance = this;
    }

    private SharedPreferences settings() {
        return ((QnetApplication) QnetApplication.getContext()).getmSetting();
    }

    /**
     * The saved app, or null when none is saved or it is no longer installed.
     */
    public AppInfo getProxyApp() {
        String pkgName = settings().getString(KEY_PROXY_APP, "");
        if (pkgName.isEmpty()) {
            return null;
        }
        PackageManager pm = m_context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            return new AppInfo(pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info), pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void setProxyApp(AppInfo app) {
        settings().edit().putString(KEY_PROXY_APP, app.getPkgName()).commit();
    }
}
