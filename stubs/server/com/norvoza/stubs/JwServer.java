/*
 * Stand-in for the school's academic system that JwClient talks to (it can't be reached here).
 * Sessions by the JSESSIONID cookie, a random captcha drawn into an image (and logged), the
 * AES-checked login, the welcome page, the timetable and its per-course details and the archive
 * endpoints, all answered from stubs/data/jw.json. A session that is not signed in gets the login
 * page from every data path. Starting it points JwClient at it (system property norvoza.jw.base).
 */
package com.norvoza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JwServer {
    static final String LOGIN_PAGE = "<html><body><form class=\"login-form\"><input name=\"account\">"
            + "<input name=\"pwd\" type=\"password\"><img src=\"/yzm\"></form></body></html>";
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";

    public final int port;
    /** While true the server answers 503 to everything, as a system that is down. */
    public volatile boolean down;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private volatile String lastCaptcha = "";

    private static final class Session {
        volatile String captcha;
        volatile String account;
    }

    private JwServer(String dataFile) throws Exception {
        data = Http.data(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = Http.serve(server, this::handle);
    }

    public static JwServer start(String dataFile) throws Exception {
        JwServer server = new JwServer(dataFile);
        System.setProperty("norvoza.jw.base", "http://127.0.0.1:" + server.port);
        return server;
    }

    /** The captcha drawn last, as its log line shows it. */
    public String lastCaptcha() {
        return lastCaptcha;
    }

    private void handle(HttpExchange ex) throws Exception {
        if (down) {
            Http.send(ex, 503, "text/plain", "service unavailable");
            return;
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = Http.params(ex.getRequestURI().getRawQuery());
        String sid = Http.cookie(ex, "JSESSIONID");
        Session session = sid == null ? null : sessions.get(sid);
        if (path.equals("/yzm")) {
            if (session == null) {
                sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                session = new Session();
                sessions.put(sid, session);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/; HttpOnly");
            }
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            session.captcha = code.toString();
            lastCaptcha = session.captcha;
            System.out.println("[jw stand-in] captcha for session " + sid + ": " + session.captcha);
            Http.send(ex, 200, "image/png", draw(session.captcha));
        } else if (path.equals("/new/login")) {
            Http.send(ex, 200, "application/json;charset=UTF-8", login(session, Http.params(Http.body(ex))).toString());
        } else if (session == null || session.account == null) {
            Http.send(ex, 200, "text/html;charset=UTF-8", LOGIN_PAGE);
        } else if (path.equals("/login!welcome.action")) {
            Http.send(ex, 200, "text/html;charset=UTF-8", "<html><body><div class=\"infoDiv\"><div class=\"top\">"
                    + account(session.account).optString("name") + "</div><div class=\"top\">" + session.account + "</div></div></body></html>");
        } else if (path.equals("/xsgrkbcx!xsAllKbList.action")) {
            JSONArray rows = data.getJSONObject("terms").optJSONArray(query.getOrDefault("xnxqdm", ""));
            Http.send(ex, 200, "text/html;charset=UTF-8", "<html><script>var kbxx=" + (rows == null ? "[]" : rows) + ";</script></html>");
        } else if (path.equals("/xsgrkbcx!getSkxxDataList.action")) {
            JSONArray rows = data.getJSONObject("details").optJSONArray(query.getOrDefault("kcrwdm", ""));
            Http.send(ex, 200, "application/json;charset=UTF-8", rows == null ? "[]" : rows.toString());
        } else if (data.getJSONObject("pages").has(path)) {
            Http.send(ex, 200, "text/html;charset=UTF-8", data.getJSONObject("pages").getString(path));
        } else if (data.getJSONObject("archive").has(path)) {
            Object rows = data.getJSONObject("archive").get(path);
            // A plan's courses are listed under its code.
            if (rows instanceof JSONObject) rows = ((JSONObject) rows).optJSONArray(query.getOrDefault("jxjhdm", ""));
            JSONArray list = rows == null ? new JSONArray() : (JSONArray) rows;
            Http.send(ex, 200, "application/json;charset=UTF-8", new JSONObject().put("total", list.length()).put("rows", list).toString());
        } else {
            Http.send(ex, 404, "text/plain", "not found");
        }
    }

    private JSONObject login(Session session, Map<String, String> form) throws Exception {
        String typed = form.getOrDefault("verifycode", "");
        if (session == null || session.captcha == null || !session.captcha.equalsIgnoreCase(typed)) {
            return new JSONObject().put("code", -1).put("message", "验证码不正确");
        }
        session.captcha = null;
        String password;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec((typed + typed + typed + typed).getBytes(StandardCharsets.UTF_8), "AES"));
            password = new String(cipher.doFinal(hex(form.getOrDefault("pwd", ""))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            password = null;
        }
        String account = form.getOrDefault("account", "");
        if (password == null || !password.equals(account(account).optString("password", null))) {
            return new JSONObject().put("code", -2).put("message", "账号或密码不正确");
        }
        session.account = account;
        return new JSONObject().put("code", 0).put("message", "登录成功");
    }

    private JSONObject account(String account) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("account").equals(account)) return accounts.getJSONObject(i);
        }
        return new JSONObject();
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static byte[] draw(String code) throws Exception {
        BufferedImage image = new BufferedImage(90, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 90, 32);
        g.setColor(new Color(0x15120E));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        g.drawString(code, 12, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
