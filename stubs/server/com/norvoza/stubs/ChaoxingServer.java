/*
 * Stand-in for Chaoxing's HTTPS hosts (passport2, i, mooc1-api, mooc1 .chaoxing.com), which can't
 * be reached here. Starting it sends ChaoxingProxy's tunnels to it (system property
 * norvoza.chaoxing.tunnel); its certificate for *.chaoxing.com (made by the build in target/) is
 * the one the test JVM trusts. The work list, phone exam list, exam table and course list come
 * from stubs/data/chaoxing.json, in the markup ChaoxingClient reads. A request without a sign-in
 * cookie is sent to the passport login page, whose form signs in an account from the data file.
 */
package com.norvoza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChaoxingServer {
    static final String[] AUTH_COOKIES = {"_uid", "uid", "jute_session_id", "uf", "login_uid"};

    public final int port;
    private final JSONObject data;

    private ChaoxingServer(String dataFile, String keyStore) throws Exception {
        data = Http.data(dataFile);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        port = Http.serve(server, this::handle);
    }

    public static ChaoxingServer start(String dataFile, String keyStore) throws Exception {
        ChaoxingServer server = new ChaoxingServer(dataFile, keyStore);
        System.setProperty("norvoza.chaoxing.tunnel", "127.0.0.1:" + server.port);
        return server;
    }

    /** Replaces one list of the data (works, exams, examTable, courses) with the given JSON array. */
    public void setList(String name, String json) throws Exception {
        data.put(name, new JSONArray(json));
    }

    private void handle(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = ex.getRequestURI().getPath();
        String html = "text/html;charset=UTF-8";
        if (host.startsWith("passport2.")) {
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, String> form = Http.params(Http.body(ex));
                JSONObject account = data.getJSONObject("accounts").optJSONObject(form.getOrDefault("uname", ""));
                if (account != null && account.getString("password").equals(form.get("password"))) {
                    ex.getResponseHeaders().add("Set-Cookie", "_uid=" + account.getString("uid") + "; Domain=.chaoxing.com; Path=/");
                    ex.getResponseHeaders().add("Set-Cookie", "UID=" + account.getString("uid") + "; Domain=.chaoxing.com; Path=/");
                    Http.redirect(ex, "https://i.chaoxing.com/base");
                    return;
                }
            }
            Http.send(ex, 200, html, "<html><head><title>用户登录</title></head><body><form method=\"post\" action=\"/mlogin\">"
                    + "<input name=\"uname\"><input name=\"password\" type=\"password\"><button>登录</button></form></body></html>");
            return;
        }
        if (!signedIn(ex)) {
            String from = "https://" + host + ex.getRequestURI();
            Http.redirect(ex, "https://passport2.chaoxing.com/mlogin?refer=" + URLEncoder.encode(from, "UTF-8"));
        } else if (path.equals("/work/stu-work")) {
            Http.send(ex, 200, html, works());
        } else if (path.equals("/exam-ans/exam/phone/examcode")) {
            Http.send(ex, 200, html, exams());
        } else if (path.equals("/exam-ans/exam/test/examcode/examlist")) {
            Http.send(ex, 200, html, examTable());
        } else if (path.equals("/mycourse/backclazzdata")) {
            JSONArray channels = new JSONArray();
            JSONArray courses = data.getJSONArray("courses");
            for (int i = 0; i < courses.length(); i++) {
                channels.put(new JSONObject().put("content", new JSONObject().put("course",
                        new JSONObject().put("data", new JSONArray().put(courses.getJSONObject(i))))));
            }
            Http.send(ex, 200, "application/json;charset=UTF-8", new JSONObject().put("result", 1).put("channelList", channels).toString());
        } else {
            Http.send(ex, 200, html, "<html><head><title>学习通</title></head><body>首页</body></html>");
        }
    }

    private static boolean signedIn(HttpExchange ex) {
        for (String name : AUTH_COOKIES) if (Http.cookie(ex, name) != null) return true;
        return false;
    }

    private String works() throws Exception {
        StringBuilder out = new StringBuilder("<html><body><div id=\"chaoxing-assignment-wrapper\"><ul class=\"nav\">");
        JSONArray works = data.getJSONArray("works");
        for (int i = 0; i < works.length(); i++) {
            JSONObject w = works.getJSONObject(i);
            out.append("<li data=\"").append(w.optString("path", "/mooc-ans/mooc2/work/dowork")).append("?courseId=").append(w.getString("courseId"))
                    .append("&amp;taskrefId=").append(w.getString("taskrefId")).append("\"><div role=\"option\"><p>")
                    .append(w.getString("title")).append("</p><span>").append(w.getString("status")).append("</span><span>")
                    .append(w.optString("course")).append("</span><div class=\"fr\">").append(w.getString("due"))
                    .append("</div></div></li>");
        }
        return out.append("</ul></div></body></html>").toString();
    }

    private String exams() throws Exception {
        StringBuilder out = new StringBuilder("<html><body><div id=\"chaoxing-assignment-wrapper\"><ul class=\"ks_list\">");
        JSONArray exams = data.getJSONArray("exams");
        for (int i = 0; i < exams.length(); i++) {
            JSONObject e = exams.getJSONObject(i);
            out.append("<li data=\"/exam-ans/exam/phone/task-exam?courseId=").append(e.getString("courseId"))
                    .append("&amp;taskrefId=").append(e.getString("taskrefId")).append("\"><div class=\"ks_pic\"><img src=\"/images/")
                    .append(e.optBoolean("ended") ? "ks_02" : "ks_01").append(".png\"></div><dl><dt>").append(e.getString("title"))
                    .append("</dt><dd>").append(e.getString("due")).append("</dd></dl><span class=\"ks_state\">")
                    .append(e.getString("status")).append("</span></li>");
        }
        return out.append("</ul></div></body></html>").toString();
    }

    /** Rows of ten cells when a time limit is given, else nine. */
    private String examTable() throws Exception {
        StringBuilder out = new StringBuilder("<html><body><table class=\"dataTable\">");
        JSONArray rows = data.getJSONArray("examTable");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            out.append("<tr class=\"dataTr\"><td>").append(i + 1).append("</td><td>").append(r.getString("title"))
                    .append("</td><td>").append(r.getString("schedule")).append("</td><td>").append(r.optString("course")).append("</td>");
            if (r.has("timeLimit")) out.append("<td>").append(r.getString("timeLimit")).append("</td>");
            out.append("<td>").append(r.getString("end")).append("</td><td>").append(r.optString("live"))
                    .append("</td><td></td><td></td><td><a onclick=\"go('/exam-ans/exam/test/reVersionTestStartNew?courseId=")
                    .append(r.getString("courseId")).append("&examId=").append(r.getString("examId")).append("')\">进入</a></td></tr>");
        }
        return out.append("</table></body></html>").toString();
    }
}
