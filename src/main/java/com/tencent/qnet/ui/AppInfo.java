package com.tencent.qnet.ui;

import android.graphics.drawable.Drawable;

public class AppInfo {
    public String getAppLabel() { throw new UnsupportedOperationException("not done yet"); }
    public Drawable getAppIcon() { throw new UnsupportedOperationException("not done yet"); }
    public String getPkgName() { throw new UnsupportedOperationException("not done yet"); }
}
