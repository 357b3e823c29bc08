package com.tencent.qnet.global;

import android.util.Log;

import com.google.gson.JsonObject;
import com.tencent.qnet.R;
import com.tencent.qnet.common.HttpProcessor;
import com.tencent.qnet.global.QnetGlobalDefine.QNET_HTTP_RESP_TYPE;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;

/**
 * The app's server. Its base URL is the setting KEY_SERVER_URL (default: the string
 * default_server_url), so a run points it at any server.
 */
public class ServerHelper {
    public static final String KEY_SERVER_URL = "server_url";
    /** The server host's addresses, as last resolved by getIPArrFromHost(). */
    public static String[] QNET_SERVER_IP = new String[0];

    /**
     * Base URL ending in "/", to which callers append the endpoint.
     */
    public static String getServerUrlPrefix() {
        QnetApplication app = (QnetApplication) QnetApplication.getContext();
        String url = app.getmSetting().getString(KEY_SERVER_URL, app.getString(R.string.default_server_url));
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Resolves the server's host; empty when it cannot be resolved.
     */
    public static String[] getIPArrFromHost() {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(new URL(getServerUrlPrefix()).getHost());
            String[] ips = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                ips[i] = addresses[i].getHostAddress();
            }
            return ips;
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "Failed To Resolve Server Host : " + e);
            return new String[0];
        }
    }

    /**
     * The lowest versionCode the server still serves, or -1 when it cannot be had.
     */
    public static int getQnetMinVersion() {
        HashMap<String, String> reply = HttpProcessor.httpGet(getServerUrlPrefix() + "getminversion");
        if (!QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString().equals(reply.get("state"))) {
            return -1;
        }
        try {
            return Integer.parseInt(reply.get("data").trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean reportUserInfo(String user, String loginTime, String appVersion) {
        JsonObject json = new JsonObject();
        json.addProperty("rtxName", user);
        json.addProperty("loginTime", loginTime);
        json.addProperty("appVersion", appVersion);
        return HttpProcessor.httpPost(getServerUrlPrefix() + "reportuserinfo", json.toString()) == HttpURLConnection.HTTP_OK;
    }

    public static boolean reportStartInfo(String profileName) {
        JsonObject json = new JsonObject();
        json.addProperty("rtxName", GlobalSettings.getInstance().getUserName());
        json.addProperty("profileName", profileName);
        return HttpProcessor.httpPost(getServerUrlPrefix() + "reportstartinfo", json.toString()) == HttpURLConnection.HTTP_OK;
    }
}
