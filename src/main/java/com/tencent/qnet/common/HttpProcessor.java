/*
 * Sends GET and POST requests through HttpURLConnection with a 10-second connect and read timeout,
 * and reads UTF-8 reply bodies line by line. Failures come back as results rather than exceptions.
 * Both entry points open the connection through open(), read a 200 body through readBody(), and
 * disconnect in a finally block. GET reports the outcome as a state name plus the body; POST
 * reports the status code, or -1.
 */
package com.tencent.qnet.common;

import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine.QNET_HTTP_RESP_TYPE;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

/**
 * Plain HTTP calls to the app's server. GET answers a map with "state" (a QNET_HTTP_RESP_TYPE
 * name) and "data" (the body); POST answers the status code, or -1 when no answer came.
 */
public class HttpProcessor {
    /**
     * Used for both the connect and each read; going past it raises SocketTimeoutException, which
     * httpGet reports as HTTP_RESP_TIMEOUT.
     */
    private static final int TIMEOUT_MS = 10000;

    public static HashMap<String, String> httpGet(String url) {
        return httpGet(url, false);
    }

    /**
     * keepLineBreaks keeps the body's lines apart with '\n' (a text such as a release log);
     * otherwise they are joined.
     */
    public static HashMap<String, String> httpGet(String url, boolean keepLineBreaks) {
        HashMap<String, String> result = new HashMap<String, String>();
        HttpURLConnection conn = null;
        try {
            conn = open(url, "GET");
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                result.put("state", QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString());
                result.put("data", readBody(conn, keepLineBreaks));
            } else {
                result.put("state", QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString());
            }
        } catch (SocketTimeoutException e) {
            result.put("state", QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT.toString());
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "httpGet " + url + " : " + e);
            result.put("state", QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString());
        } finally {
            // Runs on every path, including timeouts, so each call releases its connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    public static int httpPost(String url, String jsonBody) {
        return httpPost(url, jsonBody, null);
    }

    /**
     * As httpPost(url, jsonBody), and the body of a 200 reply goes into reply when it is given.
     */
    public static int httpPost(String url, String jsonBody, StringBuilder reply) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body must be written and closed before getResponseCode(), which completes the
            // request and waits for the reply.
            OutputStream out = conn.getOutputStream();
            out.write(jsonBody.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // A non-200 code is still returned, but reply is left untouched.
            if (reply != null && code == HttpURLConnection.HTTP_OK) {
                reply.append(readBody(conn, false));
            }
            return code;
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "httpPost " + url + " : " + e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private static String readBody(HttpURLConnection conn, boolean keepLineBreaks) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine() strips the line terminators. For the body "a\nb" the result is "ab", or
        // "a\nb" when keepLineBreaks is set. No break follows the last line.
        while ((line = reader.readLine()) != null) {
            if (keepLineBreaks && sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }
}
