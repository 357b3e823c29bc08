package com.tencent.qnet.ui;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the app list and the main screen show it.
 */
public class AppInfo {
    private final String m_label;
    private final Drawable m_icon;
    private final String m_pkgName;

    public AppInfo(String label, Drawable icon, String pkgName) {
        m_label = label;
        m_icon = icon;
        m_pkgName = pkgName;
    }

    public String getAppLabel() {
        return m_label;
    }

    /**
     * May be null; the caller then asks PackageManager.
     */
    public Drawable getAppIcon() {
        return m_icon;
    }

    public String getPkgName() {
        return m_pkgName;
    }
}
