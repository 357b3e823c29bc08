package com.tencent.qnet.global;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.tencent.qnet.R;
import com.tencent.qnet.common.XmlService;

/**
 * The application: a static handle for code without a Context, the app's settings, and the
 * default network profile template read when the process starts.
 */
public class QnetApplication extends Application {
    private static QnetApplication s_instance;
    private SharedPreferences mSetting;

    public static Context getContext() {
        return s_instance;
    }

    /**
     * A debuggable build is a test build, not a release.
     */
    public static boolean ReleaseMode() {
        return (s_instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public SharedPreferences getmSetting() {
        return mSetting;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
        mSetting = getSharedPreferences("settings", Context.MODE_PRIVATE);
        XmlService.loadDefaultTemplate(getResources().getXml(R.xml.default_profile));
    }
}
