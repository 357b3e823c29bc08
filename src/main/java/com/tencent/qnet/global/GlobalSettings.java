package com.tencent.qnet.global;

import android.content.SharedPreferences;

/**
 * The logged-in user and the last login report date, kept in the app's settings, and the app
 * version read at start.
 */
public class GlobalSettings {
    public static final String LOG_TAG = "QNet";
    /** The settings key under which the logged-in user's name is kept. */
    public static final String KEY_USER = "nick";
    private static final String KEY_LAST_LOGIN_DATE = "last_login_date";
    private static GlobalSettings s_instance = new GlobalSettings();

    public String appVersion = "";

    public static GlobalSettings getInstance() {
        return s_instance;
    }

    private SharedPreferences settings() {
        return ((QnetApplication) QnetApplication.getContext()).getmSetting();
    }

    public String getUserName() {
        return settings().getString(KEY_USER, "");
    }

    public String getLastLoginDate() {
        return settings().getString(KEY_LAST_LOGIN_DATE, "");
    }

    public void setLastLoginDate(String date) {
        settings().edit().putString(KEY_LAST_LOGIN_DATE, date).apply();
    }
}
