package com.tencent.qnet.ui.login.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;
import com.tencent.qnet.common.HttpProcessor;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.model.ConnInfo;
import com.tencent.qnet.ui.login.model.CookieInfo;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * The login state: the web login's cookie (kept in the app's settings and checked by the login
 * server) and the QQ Connect login that LoginActivity keeps in "login_info".
 */
public class LoginManager {
    public static final int LOGIN_TYPE_QQ = 2001;
    public static final int LOGIN_TYPE_OA = 2002;
    /** Seconds a QQ Connect login stays valid, as LoginActivity sets it. */
    private static final long QQ_CONNECT_EXPIRES = 604800;
    private static final String KEY_SESSION = "cookie_session_id";
    private static final String KEY_CSRF = "cookie_csrf_token";
    private static final String KEY_LOGIN_TYPE = "login_type";

    public static boolean IS_LOGIN = false;

    private static SharedPreferences settings() {
        return ((QnetApplication) QnetApplication.getContext()).getmSetting();
    }

    /**
     * Reads the session id and CSRF token out of a "k=v; k=v" cookie string.
     */
    public static void parseCookie(String cookies, CookieInfo cookieInfo) {
        for (String pair : cookies.split(";")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (key.equalsIgnoreCase("sessionid")) {
                cookieInfo.setSessionId(value);
            } else if (key.equalsIgnoreCase("csrftoken")) {
                cookieInfo.setCsrfToken(value);
            }
        }
    }

    public static void setCookie(CookieInfo cookieInfo, int loginType) {
        settings().edit()
                .putString(KEY_SESSION, cookieInfo.getLoginCookie())
                .putString(KEY_CSRF, cookieInfo.getCsrfToken())
                .putInt(KEY_LOGIN_TYPE, loginType)
                .commit();
    }

    /**
     * Asks the login server whether the stored cookie is still a login; its reply is the result.
     * Without a stored cookie nothing is asked and the answer is not successful.
     */
    public static ConnInfo autoLogin(Context context) {
        ConnInfo info = new ConnInfo();
        CookieInfo cookie = new CookieInfo();
        cookie.setSessionId(settings().getString(KEY_SESSION, ""));
        cookie.setCsrfToken(settings().getString(KEY_CSRF, ""));
        if (!cookie.hasCookie()) {
            info.setResult("no stored login");
            return info;
        }
        JsonObject json = new JsonObject();
        json.addProperty("sessionId", cookie.getSessionId());
        json.addProperty("csrfToken", cookie.getCsrfToken());
        json.addProperty("loginType", settings().getInt(KEY_LOGIN_TYPE, 0));
        StringBuilder reply = new StringBuilder();
        int code = HttpProcessor.httpPost(ServerHelper.getServerUrlPrefix() + "login", json.toString(), reply);
        info.setCode(code);
        info.setSuccess(code == HttpURLConnection.HTTP_OK);
        info.setResult(info.isSuccess() ? reply.toString() : "login refused: " + code);
        return info;
    }

    /**
     * Stores the user named in the login server's reply ({"userName": ...}) and opens the main
     * screen.
     */
    public static void autoLoginSuccess(Context context, String result) {
        try {
            String user = new JSONObject(result).getString("userName");
            settings().edit().putString(GlobalSettings.KEY_USER, user).commit();
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "Bad login reply : " + result);
        }
        IS_LOGIN = true;
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when LoginActivity stored a QQ Connect login less than its 604800 s ago; the SDK then
     * gets that token back.
     */
    public static boolean isAutoQQConnectLogin(Context context, Tencent tencent) {
        SharedPreferences sp = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
        String openId = sp.getString("qq_connect_openid", "");
        String access = sp.getString("qq_connect_access", "");
        long elapsed = (System.currentTimeMillis() - sp.getLong("qq_connect_lastlogintime", 0)) / 1000;
        if (openId.isEmpty() || access.isEmpty() || elapsed < 0 || elapsed >= QQ_CONNECT_EXPIRES) {
            return false;
        }
        tencent.setAccessToken(access, String.valueOf(QQ_CONNECT_EXPIRES - elapsed));
        tencent.setOpenId(openId);
        return true;
    }

    public static void logOut(Context context) {
        IS_LOGIN = false;
        context.getSharedPreferences("login_info", Context.MODE_PRIVATE).edit().clear().commit();
        settings().edit().remove(KEY_SESSION).remove(KEY_CSRF).remove(KEY_LOGIN_TYPE)
                .remove(GlobalSettings.KEY_USER).commit();
    }
}
