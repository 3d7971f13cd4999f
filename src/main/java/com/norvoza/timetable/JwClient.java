/*
 * Talks to a teaching-administration web system over HttpURLConnection. It fetches a captcha
 * image, logs in with an AES-encrypted password, checks whether the session is still valid, and
 * pulls either a list of Lesson objects or a JSON bundle of academic records. Every request goes
 * through open, which sends the single JSESSIONID pair that captureCookies keeps in the cookie
 * field, so one instance carries the session from fetchCaptcha through login to the data calls.
 * get turns a returned login page into a JwException, and sessionState reads that message back.
 * fetchTimetable parses responses with the hand-written parseJsonArray, while fetchAcademicJson
 * uses org.json through jsonRows.
 */
package com.norvoza.timetable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 教务系统客户端：验证码、登录、拉取课表（解析成 {@link Lesson} 列表）和教务档案。
 *
 * <ol>
 *   <li>会话只认 Set-Cookie 里的 JSESSIONID，自己维护。</li>
 *   <li>返回的正文若是登录页（含 {@code name="account"} 和 {@code login-form}），就当会话失效。</li>
 *   <li>密码用 AES/ECB/PKCS5Padding 加密，密钥是 4 位验证码重复四遍。</li>
 *   <li>课表页面里 JS 变量 {@code var kbxx=[...]} 才是数据，用正则抠出数组字面量。</li>
 *   <li>每门课再用 {@code getSkxxDataList} 查一次明细，一门课一次请求，
 *       所以 {@link #fetchTimetable(String, Progress)} 要在后台线程里调，并逐门报进度。</li>
 * </ol>
 */
final class JwClient {

    /** The system property norvoza.jw.base points runs and tests at a stand-in server. */
    private static final String BASE = System.getProperty("norvoza.jw.base", "http://203.0.113.13");
    /**
     * Mobile browser User-Agent that open attaches to every request.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * Either empty or one "JSESSIONID=value" pair built by captureCookies; setSessionCookie can
     * store any string here, and open sends it verbatim as the Cookie header whenever it is
     * non-empty.
     */
    private String cookie = "";

    /** 最近一次解析到的专业名（如"信息管理与信息系统"），取不到就是空串。 */
    String lastMajor = "";
    /** 最近一次从班级名里读到的"某某级"年级（如"2022级"），取不到就是空串。 */
    String lastGrade = "";
    /** 最近一次从班级名里读到的学制（"本科"或"专科"），取不到就是空串。 */
    String lastLevel = "";
    /** 最近一次课表里出现最多的班级名（接口字段 jxbmc）原文，取不到就是空串。 */
    String lastClass = "";

    /** 进度回调：阶段说明和 0~1 的完成率。 */
    interface Progress { void on(String stage, double fraction); }

    /**
     * Carries a user-facing message; sessionState also compares the message text to tell a lost
     * session apart from other failures.
     */
    static final class JwException extends Exception {
        JwException(String msg) { super(msg); }
    }

    /** 登录页的验证码图片。 */
    static final class Captcha {
        /**
         * Raw image bytes, at least 16 long, since shorter bodies are rejected before
         * construction.
         */
        final byte[] data;
        /**
         * Lower-cased base type without parameters, taken from Content-Type or from
         * sniffImageMime.
         */
        final String mime;
        Captcha(byte[] data, String mime) { this.data = data; this.mime = mime; }
    }

    String sessionCookie() { return cookie; }
    /**
     * Null becomes "", so open never sends a Cookie header after a null restore.
     */
    void setSessionCookie(String value) { cookie = value == null ? "" : value; }

    /** 拉验证码图片，顺带记下会话 Cookie。 */
    Captcha fetchCaptcha() throws JwException {
        HttpURLConnection c = null;
        try {
            // The millisecond timestamp makes each URL distinct, so an intermediate cache cannot
            // hand back an earlier image.
            c = open("/yzm?d=" + System.currentTimeMillis(), "GET");
            c.setRequestProperty("Accept", "image/jpeg,image/png,image/*");
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("Referer", BASE + "/login!welcome.action");
            int code = c.getResponseCode();
            // Cookies are captured before the status check, so a JSESSIONID set on a non-2xx
            // response is still kept.
            captureCookies(c);
            if (code < 200 || code >= 300) {
                throw new JwException("验证码接口返回 HTTP " + code);
            }
            String type = c.getContentType();
            // For example "Image/PNG; charset=x" becomes "image/png"; a missing header gives "",
            // which then goes to sniffing.
            String mime = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase();
            byte[] bytes = readAll(c.getInputStream());
            if (bytes.length < 16) throw new JwException("验证码图片为空");
            // Content-Type 不是 image/* 时，靠文件头判断是不是图片
            if (!mime.startsWith("image/")) mime = sniffImageMime(bytes);
            // Only sniffImageMime can produce null here, meaning neither the header nor the
            // leading bytes looked like an image.
            if (mime == null) {
                throw new JwException("验证码接口返回的不是图片（"
                        + (type == null ? "未知类型" : type) + "）");
            }
            return new Captcha(bytes, mime);
        } catch (IOException e) {
            throw new JwException("连不上教务系统：" + e.getMessage());
        } finally {
            // Runs on every path, including the thrown JwExceptions, so the connection is always
            // released.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Checks leading magic bytes in order: JPEG, PNG, GIF, then the four-byte "RIFF" prefix, which
     * alone is reported as image/webp; bodies shorter than three bytes return null.
     */
    private static String sniffImageMime(byte[] b) {
        if (b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) {
            return "image/jpeg";
        }
        if (b.length >= 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length >= 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
            return "image/gif";
        }
        if (b.length >= 4 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F') {
            return "image/webp";
        }
        return null;
    }

    /** 登录。成功后 Cookie 已在 {@link #cookie} 里。 */
    void login(String account, String password, String captcha) throws JwException {
        if (captcha == null || captcha.trim().isEmpty()) throw new JwException("验证码不能为空");
        String vc = captcha.trim();
        // Requiring 4 ASCII characters guarantees the repeated key below is exactly 16 UTF-8
        // bytes, so aesEcbHex accepts it. For example "ab3D" gives the key "ab3Dab3Dab3Dab3D".
        if (vc.length() != 4 || !isAscii(vc)) throw new JwException("验证码必须是 4 个英文字符");
        String pwdHex = aesEcbHex(password, vc + vc + vc + vc);  // 密钥就是验证码重复四遍
        try {
            // LinkedHashMap keeps the body in the order account, pwd, verifycode.
            Map<String, String> form = new LinkedHashMap<>();
            form.put("account", account);
            form.put("pwd", pwdHex);
            form.put("verifycode", vc);
            HttpURLConnection c = open("/new/login", "POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            c.setRequestProperty("Referer", BASE + "/login!welcome.action");
            write(c, encode(form));
            // The status is not checked; for a 4xx or 5xx status, getInputStream throws
            // IOException, which becomes the login-failure JwException below.
            c.getResponseCode();
            captureCookies(c);
            String body = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            // Both values come from regex scans of the raw body, not a JSON parse. With
            // {"code":-2,"message":"m"} the login fails with "m"; with {"code":1} it succeeds.
            String message = jsonString(body, "message");
            if (jsonInt(body, "code") < 0) {
                // code 为负才是失败；这个字段缺失时默认 0，不能当成失败
                throw new JwException(message != null ? message : "登录失败");
            }
        } catch (IOException e) {
            throw new JwException("登录请求失败：" + e.getMessage());
        }
    }

    /**
     * 从欢迎页抠出姓名，拿不到就是空串。
     */
    String fetchStudentName() {
        // Any failure, including an expired session reported by get, yields "" rather than an
        // exception.
        try {
            String p = get("/login!welcome.action");
            int i = p.indexOf("class=\"infoDiv\"");
            if (i < 0) return "";
            i = p.indexOf("class=\"top\"", i);                 // infoDiv 下面头一个 top，是姓名栏
            if (i < 0) return "";
            int e = p.indexOf("</div>", i);
            if (e < 0) return "";
            // Text starts after the '>' that closes the top element, and all whitespace is
            // removed, so " A  B " becomes "AB".
            String n = p.substring(p.indexOf('>', i) + 1, e).replaceAll("\\s+", "").trim();
            return n.length() >= 1 && n.length() <= 12 ? n : "";   // 姓名长度限定 1-12
        } catch (Throwable t) { return ""; }
    }



    /** 读教务档案：课程、培养方案、成绩、考试、注册、考勤、学籍卡片等，汇总成 JSON 字符串。 */
    String fetchAcademicJson(String term) throws JwException {
        term = term == null ? "" : term.trim();
        // A null or blank term is rejected before any request is made.
        if (term.isEmpty()) throw new JwException("缺少学期代码");
        // A JwException from any step is rethrown unchanged by the final catch; any other
        // throwable, such as a JSONException, is wrapped with the archive-failure prefix.
        try {
            JSONObject o = new JSONObject();
            JSONArray errors = new JSONArray();
            o.put("ok", true); o.put("semester", term); o.put("fetchedAt", System.currentTimeMillis());

            // 1) 本学期课程列表
            List<Map<String, String>> rows = dataRows("/xskktzd!getDataList.action?xnxqdm=" + url(term) + "&page=1&rows=300");
            JSONArray courses = new JSONArray();
            // Raw credits are summed, and round1 is applied only once when writing the summary, so
            // per-row rounding does not accumulate.
            double credits = 0;
            for (Map<String, String> r : rows) {
                JSONObject c = new JSONObject(); c.put("course", value(r, "kcmc")); c.put("teacher", value(r, "teaxm"));
                c.put("class", value(r, "jxbmc")); c.put("credit", round1(number(r, "xf")));
                c.put("hours", value(r, "jhxs")); c.put("category", value(r, "kcdlmc")); courses.put(c); credits += number(r, "xf");
            }

            // 2) 培养方案：先取方案列表，再逐个取方案里的课程
            List<Map<String, String>> planRows = dataRows("/xsjxjhxx!getDataList1.action?page=1&rows=20");
            // planCourses and planCredits reflect only the first plan row, set where i == 0.
            JSONArray plans = new JSONArray(); int planCourses = 0; double planCredits = 0;
            for (int i = 0; i < planRows.size(); i++) {
                Map<String, String> p = planRows.get(i); String code = value(p, "jxjhdm"); String name = value(p, "jhfxmc");
                // The name falls back from jhfxmc to jhlxmc and is prefixed with nd: nd "2022" and
                // jhlxmc "X" give "2022级 · X".
                if (name.isEmpty()) name = value(p, "jhlxmc"); String year = value(p, "nd"); if (!year.isEmpty()) name = year + "级 · " + name;
                int count = 0; double chour = 0; JSONArray list = new JSONArray();
                // A plan without jxjhdm is still listed, with 0 courses and no detail request.
                if (!code.isEmpty()) {
                    List<Map<String, String>> detail = dataRows("/xsjxjhxx!getDataList.action?page=1&rows=500&jxjhdm=" + url(code)); count = detail.size();
                    // firstValue and numberAny try alternative keys in order; credit comes from
                    // xf, else from jxf, and chour sums these credits across the plan's rows.
                    for (Map<String, String> d : detail) { JSONObject it = new JSONObject(); it.put("course", firstValue(d, "kcmc", "kcmcMc", "kcMc", "kcname")); it.put("code", firstValue(d, "kcbh", "kcdm", "kcbhMc")); it.put("category", firstValue(d, "kclxmc", "kcdlmc", "kclx")); double c=numberAny(d,"xf","jxf"); it.put("credit", round1(c)); it.put("hours", firstValue(d, "xs", "jhxs", "jxs")); it.put("term", firstValue(d, "kkxqmc", "kkxq", "xnxqmc")); list.put(it); chour += c; }
                }
                JSONObject pj = new JSONObject(); pj.put("name", name); pj.put("courses", count); pj.put("credits", round1(chour)); pj.put("items", list); plans.put(pj);
                if (i == 0) { planCourses = count; planCredits = chour; }
            }

            // 3) 成绩与考试安排
            List<Map<String, String>> gradeRows = dataRows("/xskccjxx!getDataList.action?page=1&rows=50");
            // Grade fields stay as the server's strings and are not parsed or rounded.
            JSONArray grades = new JSONArray(); for (Map<String, String> r : gradeRows) { JSONObject g = new JSONObject(); g.put("course", value(r, "kcmc")); g.put("score", value(r, "zcj")); g.put("gpa", value(r, "cjjd")); g.put("credit", value(r, "xf")); g.put("semester", value(r, "xnxqmc")); grades.put(g); }
            // Exams are filtered by the term; the grade request above carries no term.
            List<Map<String, String>> examRows = dataRows("/xsksap!getDataList.action?page=1&rows=50&xnxqdm=" + url(term));
            JSONArray exams = new JSONArray(); for (Map<String, String> r : examRows) { JSONObject e = new JSONObject(); e.put("course", value(r, "kcmc")); e.put("date", value(r, "ksrq")); e.put("time", value(r, "kssj")); e.put("room", value(r, "jxcdmc")); e.put("seat", value(r, "zwh")); e.put("type", value(r, "ksaplxmc")); exams.put(e); }

            // 4) 注册状态与考勤（kq1..kq60 里非空的格子数）
            List<Map<String, String>> regRows = dataRows("/xsxqzccx!getDataList.action?page=1&rows=20");
            JSONArray registration = new JSONArray(); String registered = "";
            // registered takes the status of the first row only; later rows just add to the list.
            for (Map<String, String> r : regRows) { String st = value(r, "zczt"); if (registered.isEmpty()) registered = st; JSONObject x = new JSONObject(); x.put("semester", value(r, "xnxqmc")); x.put("status", st); registration.put(x); }
            List<Map<String, String>> attendanceRows = dataRows("/xsgrkqxx!getDataList.action?page=1&rows=300");
            JSONArray attendance = new JSONArray(); int attendanceCells = 0;
            // Counts non-empty kq1 to kq60 cells per row; a row with only kq1 and kq5 set gives
            // filled 2.
            for (Map<String, String> r : attendanceRows) { int filled = 0; for (int i = 1; i <= 60; i++) if (!value(r, "kq" + i).isEmpty()) filled++; attendanceCells += filled; JSONObject a = new JSONObject(); a.put("course", firstValue(r, "kcmc", "kcmcMc", "kcMc")); a.put("class", firstValue(r, "jxbmc", "jxbmcMc", "jxbm")); a.put("filled", filled); attendance.put(a); }
            // 5) 学籍卡片：页面是否就绪，以及表单字段数
            String profile = get("/xjkpxx!xjkpxx.action"); Set<String> inputs = new LinkedHashSet<>(); Matcher im = Pattern.compile("name=\"([^\"]+)\"").matcher(profile); while (im.find()) inputs.add(im.group(1));
            // ready needs both markers in the page. fields counts distinct name attribute values,
            // so repeated names count once.
            boolean ready = profile.contains("xjkpxx") && profile.contains("sfzh"); JSONObject pro = new JSONObject(); pro.put("ready", ready); pro.put("fields", inputs.size());

        // 6) 体测、证书、创新学分、社团和活动只统计条数；通知数取失败时记入 errors
        List<Map<String, String>> tcRows = dataRows("/xstccjxx!getDataList.action?page=1&rows=30");
        // Like every dataRows call above, each of these throws JwException on a network failure or
        // a login page, ending the whole method; only the notice count below degrades to 0 and
        // adds "notice" to errors.
        List<Map<String, String>> ljRows = dataRows("/xskjcjxx!getDataList.action?page=1&rows=30");
        List<Map<String, String>> cxRows = dataRows("/xscxxfxx!getDataList.action?page=1&rows=30");
        List<Map<String, String>> clubRows = dataRows("/new/student/blgl/data?page=1&rows=30");
        List<Map<String, String>> actRows = dataRows("/new/student/XsHdgl/getDateList?page=1&rows=30");
        // countOf counts non-overlapping occurrences of the detail-link prefix in the notice page.
        int noticeCount; try { noticeCount = countOf(get("/notice!getNotice.action"), "ggtzView.action?pk="); } catch (Throwable noticeError) { errors.put("notice"); noticeCount = 0; }
            // credits and planCredits are rounded to one decimal here; the other entries are
            // counts or the first registration status.
            JSONObject s = new JSONObject(); s.put("courses", courses.length()); s.put("credits", round1(credits)); s.put("attendance", attendanceRows.size()); s.put("attendanceFilled", attendanceCells); s.put("grades", grades.length()); s.put("exams", exams.length()); s.put("plans", planRows.size()); s.put("planCourses", planCourses); s.put("planCredits", round1(planCredits)); s.put("registered", registered); s.put("profile", ready); s.put("profileFields", inputs.size()); s.put("physical", tcRows.size()); s.put("certificates", ljRows.size()); s.put("innovation", cxRows.size()); s.put("clubs", clubRows.size()); s.put("activities", actRows.size()); s.put("notices", noticeCount); o.put("summary", s);
            o.put("courses", courses); o.put("plans", plans); o.put("grades", grades); o.put("attendance", attendance); o.put("exams", exams); o.put("registration", registration); o.put("profile", pro); o.put("errors", errors);
            return o.toString();
        } catch (JwException e) { throw e; } catch (Throwable e) { throw new JwException("教务档案整理失败：" + (e.getMessage() == null ? "未知错误" : e.getMessage())); }
    }
    /**
     * Network errors and login pages throw from get; a body that does not parse gives an empty
     * list instead.
     */
    private List<Map<String, String>> dataRows(String path) throws JwException { return jsonRows(get(path)); }
    private static List<Map<String, String>> jsonRows(String body) {
        if (body == null) return new ArrayList<>(); body = body.trim(); if (body.isEmpty()) return new ArrayList<>();
        // Order of attempts: a top-level array; otherwise "rows", replaced by "data" when rows is
        // missing or empty, then by data.rows when data is an object. {"rows":[]} with no data
        // returns an empty list; an object with neither key falls through to the scan below.
        try { if (body.startsWith("[")) return flattenRows(new JSONArray(body)); if (body.startsWith("{")) { JSONObject root = new JSONObject(body); JSONArray arr = root.optJSONArray("rows"); JSONArray alt = root.optJSONArray("data"); if ((arr == null || arr.length() == 0) && alt != null) arr = alt; if ((arr == null || arr.length() == 0) && root.opt("data") instanceof JSONObject) { JSONArray nested = ((JSONObject) root.opt("data")).optJSONArray("rows"); if (nested != null) arr = nested; } if (arr != null) return flattenRows(arr); } } catch (Exception ignored) {}
        int s = body.indexOf('['); if (s < 0) return new ArrayList<>();
        // Last resort: parse an array starting at the first '['; any failure gives an empty list.
        try { return flattenRows(new JSONArray(body.substring(s))); } catch (Exception e) { return new ArrayList<>(); }
    }
    private static List<Map<String, String>> flattenRows(JSONArray arr) {
        List<Map<String, String>> rows = new ArrayList<>(); if (arr == null) return rows;
        // Non-object elements are skipped. JSON null becomes "", and other values become their
        // trimmed string form, so 2 gives "2" and a nested object gives its JSON text.
        for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o == null) continue; Map<String, String> row = new LinkedHashMap<>(); Iterator<String> it = o.keys(); while (it.hasNext()) { String key = it.next(); Object v = o.opt(key); row.put(key, v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim()); } rows.add(row); }
        return rows;
    }
    /**
     * A missing or non-numeric value gives 0.
     */
    private static double number(Map<String, String> r, String k) { try { return Double.parseDouble(value(r, k)); } catch (Throwable e) { return 0; } }
    /**
     * Keys are tried in order, and a non-numeric value moves on to the next key: xf "abc" with jxf
     * "3" gives 3.0.
     */
    private static double numberAny(Map<String, String> r, String... ks) { for (String k : ks) { String s = value(r, k); if (!s.isEmpty()) try { return Double.parseDouble(s); } catch (Throwable ignored) {} } return 0; }
    private static String firstValue(Map<String, String> r, String... ks) { for (String k : ks) { String s = value(r, k); if (!s.isEmpty()) return s; } return ""; }
    /**
     * Rounds half up at one decimal: 2.25 gives 2.3, and -2.25 gives -2.2.
     */
    private static double round1(double v) { return Math.round(v * 10) / 10.0; }
    /**
     * Matches do not overlap: needle "aa" occurs once in "aaa".
     */
    private static int countOf(String s, String needle) { if (s == null || needle == null || needle.isEmpty()) return 0; int n = 0, at = 0; while ((at = s.indexOf(needle, at)) >= 0) { n++; at += needle.length(); } return n; }

    /** 0 = 确认掉线 1 = 确认在线 -1 = 拿不准（请求出错） */
    int sessionState() {
        try {
            // Any body without the infoDiv marker that is not a login page, such as an error page
            // served with status 200, counts as offline.
            String p = get("/login!welcome.action");
            return (p != null && p.contains("class=\"infoDiv\"")) ? 1 : 0;
        } catch (JwException e) {
            // The comparison is on the exact message text thrown in get, so the two strings must
            // stay identical.
            return "登录状态已失效，请重新登录".equals(e.getMessage()) ? 0 : -1;   // get 遇到登录页就是确认掉线
        } catch (Throwable t) { return -1; }
    }

    /** 便捷判断：只有确认在线才算活。 */
    boolean isSessionAlive() { return sessionState() == 1; }

    /** 不需要进度回调时用它。 */
    List<Lesson> fetchTimetable(String term) throws JwException { return fetchTimetable(term, null); }

    /** 拉课表。每门课一次请求，所以必须在后台线程里调。 */
    List<Lesson> fetchTimetable(String term, Progress progress) throws JwException {
        // url turns a null term into "", so the request is still sent with an empty xnxqdm.
        String page = get("/xsgrkbcx!xsAllKbList.action?xnxqdm=" + url(term));
        // The lazy match stops at the first "]" followed by ";", and the captured group includes
        // the brackets.
        Matcher m = Pattern.compile("var\\s+kbxx\\s*=\\s*(\\[[\\s\\S]*?\\]);").matcher(page);
        if (!m.find()) throw new JwException("页面里没找到课表数据，可能是会话过期了");
        List<Map<String, String>> rows = parseJsonArray(m.group(1));
        // Progress runs 0.42 after parsing, 0.45 to 0.87 across courses, then 0.9; this method
        // never reports 1.0.
        if (progress != null) progress.on("已读取课表，正在核对教室与周次", 0.42);
        // These fields are set before the empty-course check below, so they are updated even when
        // that check throws.
        lastMajor = pickMajor(rows);
        readClassMeta(rows, term);                         // 顺带从班级名里读出班级、年级、学制

        // 按课程任务代码 kcrwdm 去重，记下课程名和教师
        Map<String, String[]> byCourse = new LinkedHashMap<>();
        for (Map<String, String> r : rows) {
            String key = value(r, "kcrwdm");
            // Rows without kcrwdm are ignored, and only the first row of each task supplies the
            // name and teacher.
            if (key.isEmpty() || byCourse.containsKey(key)) continue;
            byCourse.put(key, new String[]{ value(r, "kcmc"), value(r, "teaxms") });
        }
        if (byCourse.isEmpty()) throw new JwException("课表里没有可用的排课记录");

        Map<String, Lesson> lessons = new LinkedHashMap<>();
        int total = byCourse.size();
        int i = 0;
        for (Map.Entry<String, String[]> e : byCourse.entrySet()) {
            i++;
            if (progress != null) progress.on(
                    "正在核对第 " + i + " / " + total + " 门课程",
                    0.45 + 0.42 * (i - 1) / Math.max(1, total));
            String task = e.getKey();
            String name = e.getValue()[0];
            String teacher = e.getValue()[1];

            List<Map<String, String>> details = null;
            // Any JwException, including a session that expired mid-loop, falls back to the
            // summary rows for that course instead of aborting.
            try { details = fetchTaskDetails(task); } catch (JwException ignored) { }
            if (details == null || details.isEmpty()) {
                appendSummary(lessons, rows, task, name, teacher);
                continue;
            }
            for (Map<String, String> d : details) {
                // Slashes in room names are replaced, so "A/101" becomes "A\101".
                String room = value(d, "jxcdmc").replace("/", "\\");
                String slot = value(d, "jcdm2").replace(",", "");  // "09,10" → "0910"
                String dow = value(d, "xq");
                String weekSpec = value(d, "zc");
                // Detail rows missing the weekday, period or week value are dropped.
                if (dow.isEmpty() || slot.isEmpty() || weekSpec.isEmpty()) continue;

                // For example "Math|A\101|T|0910|3"; rows sharing this key merge into one Lesson.
                String k = name + "|" + room + "|" + teacher + "|" + slot + "|" + dow;
                Lesson existing = lessons.get(k);
                if (existing == null) {
                    // xq must be an integer string; anything else propagates as an unchecked
                    // NumberFormatException.
                    Lesson lesson = new Lesson(name, room, teacher, slot, Integer.parseInt(dow), weekSpec);
                    // 行里带具体时间就一并记下
                    int[] rt = parseRowTime(d);
                    // Start and end minutes come only from the first row that creates the lesson.
                    if (rt != null) { lesson.startMin = rt[0]; lesson.endMin = rt[1]; }
                    lessons.put(k, lesson);
                } else {
                    try {
                        // Later rows add their zc only when it is a plain integer. With zc "3"
                        // then "5", the lesson is built with "3", then week 5 is added; a later
                        // "1-8" is skipped.
                        int w = Integer.parseInt(weekSpec.trim());
                        if (!existing.weeks.contains(w)) existing.weeks.add(w);
                    } catch (NumberFormatException ignored) { }
                }
            }
        }
        if (progress != null) progress.on("正在整理课表", 0.9);
        // Order follows course insertion, then detail order within each course.
        return new ArrayList<>(lessons.values());
    }

    /** 从课表里出现最多的班级名读出班级、"某某级"年级和学制。 */
    private void readClassMeta(List<Map<String, String>> rows, String term) {
        lastClass = ""; lastGrade = ""; lastLevel = "";     // 上一次拉课表留下的值不沿用
        Map<String, Integer> classes = new LinkedHashMap<>();
        for (Map<String, String> r : rows) {
            String cls = value(r, "jxbmc");
            if (cls.isEmpty()) continue;
            // Only the first comma-separated class in a row is counted.
            String one = cls.split(",")[0].trim();
            classes.merge(one, 1, (a, b) -> a + b);
        }
        String best = "";
        int bestN = 0;
        for (Map.Entry<String, Integer> e : classes.entrySet()) {
            // The strict comparison keeps the first-seen class on ties.
            if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
        }
        if (best.isEmpty()) return;
        lastClass = best;
        // 年级:"2022级"、"25级"、"2025级"都碰得到，两位数补成四位
        Matcher gm = Pattern.compile("^(\\d{2,4})级").matcher(best);
        if (gm.find()) {
            String y = gm.group(1);
            if (y.length() == 2) y = "20" + y;
            // A term shorter than 4 characters skips the adjustment, and non-digit leading
            // characters are ignored through the caught NumberFormatException.
            String termY = term == null || term.length() < 4 ? "" : term.substring(0, 4);
            if (y.length() == 4 && !termY.isEmpty()) {
                try {
                    int ny = Integer.parseInt(y);
                    int ty = Integer.parseInt(termY);
                    if (ny > ty + 1) y = termY;              // 年级比学期起始年份晚一年以上时，改用学期起始年份
                } catch (NumberFormatException ignored) { }
            }
            // A three-digit year such as "202级" is neither padded nor adjusted and is stored as
            // is.
            lastGrade = y + "级";
        }
        // 学制:含"本科"或以"本"(可带 -编号)结尾算本科，专科同理
        if (best.contains("本科") || best.matches(".*本(?:-\\d+)?$")) lastLevel = "本科";
        else if (best.contains("专科") || best.matches(".*专(?:-\\d+)?$")) lastLevel = "专科";
    }

    /** 从班级名里抠专业：去掉年级前缀、编号和本/专后缀，取出现次数最多的那个。 */
    private String pickMajor(List<Map<String, String>> rows) {
        Map<String, Integer> votes = new LinkedHashMap<>();
        for (Map<String, String> r : rows) {
            String cls = value(r, "jxbmc");
            if (cls.isEmpty()) continue;
            // The number is stripped before the 本/专 suffix so both go: "2022级ABC本-1" becomes
            // "ABC本", then "ABC". Reversing the order would leave the suffix.
            String name = cls.split(",")[0].trim()
                    .replaceAll("^\\d{2,4}级", "")
                    .replaceAll("-\\d+$", "")
                    .replaceAll("[本专]$", "");
            // Names shorter than 2 or longer than 12 characters do not vote; the first-seen name
            // wins ties.
            if (name.length() < 2 || name.length() > 12) continue;
            votes.merge(name, 1, (a, b) -> a + b);
        }
        String best = "";
        int bestN = 0;
        for (Map.Entry<String, Integer> e : votes.entrySet()) {
            if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
        }
        return best;
    }

    private List<Map<String, String>> fetchTaskDetails(String task) throws JwException {
        // Only one page of up to 200 rows is requested.
        String x = get("/xsgrkbcx!getSkxxDataList.action?kcrwdm=" + url(task)
                + "&teadm=&page=1&rows=200&sort=kxh&order=asc");
        int i = x.indexOf('[');
        // Parsing starts at the first '[', and a body without one gives an empty list, which
        // triggers the summary fallback.
        return i < 0 ? new ArrayList<>() : parseJsonArray(x.substring(i));
    }

    private void appendSummary(Map<String, Lesson> lessons, List<Map<String, String>> rows,
                               String task, String name, String teacher) {
        for (Map<String, String> r : rows) {
            if (!task.equals(value(r, "kcrwdm"))) continue;
            // The summary rows use the plural fields jxcdmcs and zcs, and unlike detail rows an
            // empty week value is accepted.
            String room = value(r, "jxcdmcs").replace("/", "\\");
            String slot = value(r, "jcdm2").replace(",", "");
            String dow = value(r, "xq");
            String weekSpec = value(r, "zcs");
            if (dow.isEmpty() || slot.isEmpty()) continue;
            String k = name + "|" + room + "|" + teacher + "|" + slot + "|" + dow;
            // An existing key is kept, so the first matching summary row wins.
            if (lessons.containsKey(k)) continue;
            // xq must again be an integer string, or NumberFormatException propagates.
            Lesson l = new Lesson(name, room, teacher, slot, Integer.parseInt(dow), weekSpec);
            int[] rt = parseRowTime(r);
            if (rt != null) { l.startMin = rt[0]; l.endMin = rt[1]; }
            lessons.put(k, l);
        }
    }

    /** 会话是否还活着。GET 课表主页，页面里含 xsgrkbcx 就算活。 */
    boolean sessionAlive() {
        try {
            // Checks the timetable main page rather than the welcome page used by sessionState,
            // and any JwException counts as not alive.
            String page = get("/xsgrkbcx!xsgrkbMain.action");
            return page.contains("xsgrkbcx");
        } catch (JwException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private String post(String path, String body) throws IOException {
        // Like login, the status is only used to force the request; error statuses surface as
        // IOException from getInputStream.
        HttpURLConnection c = open(path, "POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        write(c, body);
        c.getResponseCode();
        captureCookies(c);
        return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        // Connect times out after 15 seconds and reads after 20 seconds.
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        // When the server redirects, get inspects the body of the final page, so a redirect to the
        // login form is still recognised.
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", UA);
        if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
        return c;
    }

    /**
     * Wraps IOException, including error statuses thrown by getInputStream, as a JwException with
     * the request-failure prefix.
     */
    private String get(String path) throws JwException {
        try {
            HttpURLConnection c = open(path, "GET");
            c.getResponseCode();
            captureCookies(c);
            String body = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            // 返回的是登录页，就当登录状态已失效
            if (body.contains("name=\"account\"") && body.contains("login-form")) {
                throw new JwException("登录状态已失效，请重新登录");
            }
            return body;
        } catch (IOException e) {
            throw new JwException("请求失败：" + e.getMessage());
        }
    }

    /** 只保留 JSESSIONID，其它 Cookie 都丢掉。 */
    private void captureCookies(HttpURLConnection c) {
        // Header names are compared case-insensitively; the null key holds the status line and is
        // skipped.
        Map<String, List<String>> headers = c.getHeaderFields();
        if (headers == null) return;
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            if (h.getKey() == null || !"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
            List<String> values = h.getValue();
            if (values == null) continue;
            for (String raw : values) {
                String nameValue = raw.split(";", 2)[0].trim();
                // The name matches case-insensitively but is stored in canonical form:
                // "jsessionid=ABC; Path=/" gives "JSESSIONID=ABC". The last JSESSIONID wins, and a
                // response without one leaves the cookie unchanged.
                if (nameValue.regionMatches(true, 0, "JSESSIONID=", 0, "JSESSIONID=".length())) {
                    cookie = "JSESSIONID=" + nameValue.substring("JSESSIONID=".length());
                }
            }
        }
    }

    private static void write(HttpURLConnection c, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // setDoOutput and the fixed length must be set before getOutputStream. Fixed-length mode
        // also sends Content-Length without buffering the body.
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(data.length);
        try (OutputStream out = c.getOutputStream()) { out.write(data); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream as well as the buffer.
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Pairs are joined with '&' after URL-encoding; a space becomes '+', so "a b" is sent as
     * "a+b".
     */
    private static String encode(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(url(e.getKey())).append('=').append(url(e.getValue()));
        }
        return sb.toString();
    }

    private static String url(String s) {
        // UTF-8 is always available, so the fallback to "" is reached only for null input, through
        // the NullPointerException.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * Treats code units up to 127 as ASCII; an empty string returns true.
     */
    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- AES

    /** AES-ECB/PKCS5Padding，key 是 16 字节明文，返回小写十六进制。 */
    static String aesEcbHex(String plain, String key) throws JwException {
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            if (keyBytes.length != 16) throw new JwException("验证码必须是 4 个字符");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(out.length * 2);
            for (byte b : out) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (JwException e) {
            throw e;
        } catch (Exception e) {
            throw new JwException("密码加密失败：" + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- JSON

    /** 解析形似 {@code [{"a":"1","b":"2"},...]} 的数组，只认平面的字符串字段。 */
    static List<Map<String, String>> parseJsonArray(String json) throws JwException {
        // Repeatedly takes the next '{' and its closing brace, so text between objects is ignored.
        // An unterminated object stops the scan and keeps the objects already read.
        List<Map<String, String>> out = new ArrayList<>();
        int i = 0;
        int len = json.length();
        while (i < len) {
            int start = json.indexOf('{', i);
            if (start < 0) break;
            int end = findObjectEnd(json, start);
            if (end < 0) break;
            out.add(parseFlatObject(json.substring(start + 1, end)));
            i = end + 1;
        }
        return out;
    }

    /** 跳过字符串字面量，找对象结尾的右花括号，找不到返回 -1。 */
    private static int findObjectEnd(String s, int open) {
        boolean inString = false;
        for (int i = open; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (inString) {
                if (ch == '\\') { i++; continue; }
                if (ch == '"') inString = false;
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '}') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each value is expected to be a quoted string, read from the first quote after the colon up
     * to the next unescaped quote. A value left unterminated runs to the end of the body.
     */
    private static Map<String, String> parseFlatObject(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = 0;
        while (i < body.length()) {
            int q1 = body.indexOf('"', i);
            if (q1 < 0) break;
            int q2 = body.indexOf('"', q1 + 1);
            if (q2 < 0) break;
            String key = body.substring(q1 + 1, q2);
            int colon = body.indexOf(':', q2 + 1);
            if (colon < 0) break;
            int v1 = body.indexOf('"', colon + 1);
            if (v1 < 0) break;
            StringBuilder val = new StringBuilder();
            int j = v1 + 1;
            while (j < body.length()) {
                char ch = body.charAt(j);
                if (ch == '\\' && j + 1 < body.length()) {
                    char n = body.charAt(j + 1);
                    // Only \n is translated; any other escaped character is kept literally, so
                    // "a\/b" gives "a/b" and \t gives "t".
                    val.append(n == 'n' ? '\n' : n);
                    j += 2;
                    continue;
                }
                if (ch == '"') break;
                val.append(ch);
                j++;
            }
            out.put(key, val.toString());
            i = j + 1;
        }
        return out;
    }

    // ---- 课程时间 -------------------------------------------------------
    // 行里的时间字段可能是 sksj、sksjms 或 skSJ（如 "15:15:00-17:10:00"），只取 HH:MM，秒丢掉。

    private static final Pattern CLOCK_RANGE = Pattern.compile(
            "(\\d{1,2})[:：](\\d{2})(?::\\d{2})?\\s*[-–—~至]\\s*(\\d{1,2})[:：](\\d{2})");

    /** 从一行里捞 [开始,结束] 分钟，捞不到返回 null。 */
    private static int[] parseRowTime(Map<String, String> r) {
        // The named fields are tried first, then every value in row order, so a range in any other
        // field can be used: "15:15:00-17:10:00" gives [915, 1030].
        if (r == null) return null;
        // 先看 sksj / sksjms / skSJ 里第一个非空的
        int[] t = parseClockRange(firstNonEmpty(value(r, "sksj"), value(r, "sksjms"), value(r, "skSJ")));
        if (t != null) return t;
        // 认不到再扫整行的所有值
        for (String v : r.values()) {
            int[] rt = parseClockRange(v);
            if (rt != null) return rt;
        }
        return null;
    }

    /**
     * "9" and "05" give 545; an out-of-range or non-numeric part gives -1.
     */
    private static int minutesOf(String h, String m) {
        try {
            int hh = Integer.parseInt(h), mm = Integer.parseInt(m);
            if (hh < 0 || hh > 23 || mm < 0 || mm > 59) return -1;
            return hh * 60 + mm;
        } catch (Throwable t) { return -1; }
    }

    /** 多个候选字段里认第一个非空。 */
    private static String firstNonEmpty(String... ss) {
        if (ss == null) return "";
        for (String s : ss) if (s != null && !s.trim().isEmpty()) return s.trim();
        return "";
    }

    /** 抠 HH:MM-HH:MM 区间，抠不到或时间不合理返回 null。 */
    private static int[] parseClockRange(String s) {
        // Only the first match in the string is considered. Full-width colons and the separators
        // -, –, —, ~ and 至 are accepted, so "8：00 ~ 9:40" gives [480, 580].
        if (s == null || s.isEmpty()) return null;
        Matcher mt = CLOCK_RANGE.matcher(s);
        if (!mt.find()) return null;
        int s0 = minutesOf(mt.group(1), mt.group(2));
        int s1 = minutesOf(mt.group(3), mt.group(4));
        if (s0 < 0 || s1 < 0) return null;
        // 开始不早于 5:00，结束晚于开始且不晚于 23:00
        if (s0 < 5 * 60 || s1 <= s0 || s1 > 23 * 60) return null;
        return new int[]{ s0, s1 };
    }

    /**
     * A missing key and a stored value both come back trimmed, with missing keys as "".
     */
    private static String value(Map<String, String> row, String key) {
        String v = row.get(key);
        return v == null ? "" : v.trim();
    }

    private static String jsonString(String body, String key) {
        // The key is inserted into the regex unescaped, so it must be plain text. The first
        // occurrence anywhere in the body wins, even inside a nested object, and a value stops at
        // its first quote.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static int jsonInt(String body, String key) {
        // No match gives 0; "code":1.5 reads as 1, and digits beyond int range throw
        // NumberFormatException.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(body);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }
}
