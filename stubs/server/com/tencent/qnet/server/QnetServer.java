// Stand-in for the app's server (not available here): a small working replacement on loopback,
// on the JDK's HTTP server. It keeps each user's profiles in memory and answers the calls that
// PersonalNetProposal, ServerHelper and LoginManager make; its login call is the sign-in
// stand-in, knowing only the sessions it is given.
package com.tencent.qnet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QnetServer {
    private static final String[] FLAGS = {"bSelectedProfile", "bPreSetProfile"};
    private static final String[] TEXTS = {"profileGuid", "profileName", "profileDesc", "updateTime"};

    private final HttpServer m_server;
    private final int m_minVersion;
    private final Map<String, String> m_releaseLogs = new HashMap<>();
    private final Map<String, String> m_sessions = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> m_profiles = new HashMap<>();
    private final Map<String, List<JsonObject>> m_reports = new HashMap<>();

    /** Port 0 takes a free one; minVersion is what getminversion answers. */
    public QnetServer(int port, int minVersion) throws Exception {
        m_minVersion = minVersion;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
    }

    public QnetServer start() {
        m_server.start();
        return this;
    }

    public void stop() {
        m_server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
    }

    public synchronized void addSession(String sessionId, String user) {
        m_sessions.put(sessionId, user);
    }

    public synchronized void addReleaseLog(String version, String log) {
        m_releaseLogs.put(version, log);
    }

    /** A user's profiles as getproposal answers them, keyed by profileGuid. */
    public synchronized Map<String, JsonObject> profiles(String user) {
        return new LinkedHashMap<>(m_profiles.getOrDefault(user, new LinkedHashMap<>()));
    }

    /** The bodies of the reports received by one call, e.g. "reportuserinfo". */
    public synchronized List<JsonObject> reports(String call) {
        return new ArrayList<>(m_reports.getOrDefault(call, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String call = ex.getRequestURI().getPath().substring(1);
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        JsonObject body = null;
        if ("POST".equals(ex.getRequestMethod())) {
            body = JsonParser.parseString(read(ex.getRequestBody())).getAsJsonObject();
        }
        int code = 200;
        String reply = "";
        switch (call) {
            case "getminversion":
                reply = String.valueOf(m_minVersion);
                break;
            case "getreleaselog":
                reply = m_releaseLogs.get(query.get("version"));
                code = reply == null ? 404 : 200;
                break;
            case "getproposal": {
                JsonArray list = new JsonArray();
                for (String user : new String[]{query.get("rtxName"), query.get("preSetUserName")}) {
                    if (user != null) {
                        profiles(user).values().forEach(list::add);
                    }
                }
                reply = list.toString();
                break;
            }
            case "addproposal":
            case "updateproposal": {
                boolean encoded = call.equals("updateproposal");
                JsonObject profile = new JsonObject();
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    String value = e.getValue().getAsString();
                    value = encoded && !isText(e.getKey()) ? decode(value) : value;
                    if (isFlag(e.getKey())) {
                        profile.addProperty(e.getKey(), Boolean.parseBoolean(value) ? 1 : 0);
                    } else if (isText(e.getKey())) {
                        profile.addProperty(e.getKey(), value);
                    } else if (!e.getKey().equals("rtxName")) {
                        profile.addProperty(e.getKey(), Integer.parseInt(value));
                    }
                }
                String user = encoded ? decode(body.get("rtxName").getAsString()) : body.get("rtxName").getAsString();
                m_profiles.computeIfAbsent(user, k -> new LinkedHashMap<>())
                        .put(profile.get("profileGuid").getAsString(), profile);
                break;
            }
            case "delproposal": {
                Map<String, JsonObject> stored = m_profiles.get(body.get("rtxName").getAsString());
                code = stored != null && stored.remove(body.get("profileGuid").getAsString()) != null ? 200 : 404;
                break;
            }
            case "reportuserinfo":
            case "reportstartinfo":
                m_reports.computeIfAbsent(call, k -> new ArrayList<>()).add(body);
                break;
            case "login": {
                String user = m_sessions.get(body.get("sessionId").getAsString());
                JsonObject answer = new JsonObject();
                answer.addProperty("userName", user);
                reply = answer.toString();
                code = user == null ? 401 : 200;
                break;
            }
            default:
                code = 404;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isFlag(String key) {
        return key.equals(FLAGS[0]) || key.equals(FLAGS[1]);
    }

    private static boolean isText(String key) {
        for (String text : TEXTS) {
            if (text.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
