/*
 * Fetches a signed-in user's pending assignments and exams from the course site's mobile pages,
 * using the cookies held by the app's WebView, and returns them as JSON strings. fetch drives a
 * run: it loads the work list, the exam list and a course-name map through get, which follows
 * redirects by hand and keeps cookies in sync with CookieManager. The parse methods then turn HTML
 * rows into item objects, dropping finished or expired entries and giving each one an id and a
 * due-in-minutes sort key. A fully successful result is cached in shared preferences; statusJson
 * and cachedJson read that cache without network access, and clearSession wipes it. The static
 * fields lastFetchAt and allowRetryAfterAuth are shared by every caller and decide whether fetch
 * may hit the network.
 */
package com.norvoza.timetable;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class ChaoxingClient {
    private static final String PREFS = "norvoza_chaoxing";
    /**
     * Holds the last successful fetch result as a JSON string; readCache only accepts it when its
     * ok field is true.
     */
    private static final String CACHE_KEY = "cache.v1";
    /**
     * Boolean flag set by markVerified after a page loads without a login redirect; only
     * clearSession removes it.
     */
    private static final String VERIFIED_KEY = "session.verified";
    private static final String COURSE_URL = "https://mooc1-api.chaoxing.com/mycourse/backclazzdata?view=json&mcode=";
    private static final String WORK_URL = "https://mooc1-api.chaoxing.com/work/stu-work";
    private static final String EXAM_URL = "https://mooc1-api.chaoxing.com/exam-ans/exam/phone/examcode";
    private static final String EXAM_TABLE_URL = "https://mooc1.chaoxing.com/exam-ans/exam/test/examcode/examlist?edition=1&nohead=0&fid=";
    /**
     * Minimum gap between network fetches. Example: a fetch at t=0 makes a second call at t=15000
     * ms return the rate-limit error, while a call at t=20000 ms proceeds.
     */
    private static final long FETCH_COOLDOWN_MS = 20_000L;
    private static final int MAX_REDIRECTS = 5;
    /**
     * Cap of 8 MiB on a single response body; get aborts the read once the running total passes
     * it.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Stamped by every fetch that gets past the cooldown check, before any request is made, so
     * failed attempts also start a new cooldown.
     */
    private static long lastFetchAt = 0L;
    /**
     * Set by authError and read-and-cleared at the start of the next fetch, so it grants at most
     * one cooldown bypass per auth failure.
     */
    private static volatile boolean allowRetryAfterAuth = false;

    private ChaoxingClient() {}

    /**
     * Checks the stored cookies for a fixed set of site hosts and reports true as soon as any
     * host's cookie string carries a non-empty login cookie; any CookieManager failure yields
     * false.
     */
    public static boolean hasSession() {
        try {
            CookieManager cm = CookieManager.getInstance();
            String[] urls = new String[] {"https://i.chaoxing.com/base", "https://i.chaoxing.com/", "https://www.chaoxing.com/", "https://mooc1-api.chaoxing.com/", "https://mooc1.chaoxing.com/", "https://passport2.chaoxing.com/", "https://v4.chaoxing.com/"};
            for (String url : urls) if (isAuthCookie(cm.getCookie(url))) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Splits a "name=value; name=value" cookie header and compares names in lower case. Example:
     * "UID=42; foo=" is true, while "uid=" (empty value) and "=x" (empty name, idx 0) do not
     * count.
     */
    private static boolean isAuthCookie(String cookie) {
        if (cookie == null || cookie.trim().isEmpty()) return false;
        String[] parts = cookie.split(";");
        for (String p : parts) {
            String item = p.trim();
            int idx = item.indexOf('=');
            if (idx <= 0) continue;
            String name = item.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            String value = item.substring(idx + 1).trim();
            if (value.isEmpty()) continue;
            if ("_uid".equals(name) || "uid".equals(name) || "jute_session_id".equals(name) || "uf".equals(name) || "login_uid".equals(name)) return true;
        }
        return false;
    }

    /**
     * Removes every cookie in the WebView store, not only this site's, then drops the cache and
     * the verified flag; each half is guarded separately so a cookie failure still clears the
     * preferences.
     */
    public static void clearSession(Context context) {
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.removeAllCookies(null);
            cm.flush();
        } catch (Throwable ignored) {}
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(CACHE_KEY).remove(VERIFIED_KEY).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Builds a status object from local state only: connected is true with a live login cookie or
     * an earlier verified session, and the cached timestamp and counts are copied when a valid
     * cache exists.
     */
    public static String statusJson(Context context) {
        try {
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("connected", hasSession() || isVerified(context));
            JSONObject cache = readCache(context);
            out.put("hasCache", cache != null);
            out.put("cachedAt", cache == null ? 0L : cache.optLong("fetchedAt"));
            if (cache != null && cache.optJSONObject("counts") != null) out.put("counts", cache.optJSONObject("counts"));
            return out.toString();
        } catch (Throwable error) {
            return "{\"ok\":false,\"connected\":false,\"error\":\"状态读取失败\"}";
        }
    }

    /**
     * Returns the whole cached fetch result as is, or a fixed not-cached object when the cache is
     * missing, invalid or unreadable.
     */
    public static String cachedJson(Context context) {
        try {
            JSONObject cache = readCache(context);
            return cache == null ? "{\"ok\":false,\"hasCache\":false}" : cache.toString();
        } catch (Throwable error) {
            return "{\"ok\":false,\"hasCache\":false}";
        }
    }

    /**
     * Returns null for an empty preference, unparsable JSON, or a stored object whose ok is not
     * true, so callers only see cached successful results.
     */
    private static JSONObject readCache(Context context) {
        try {
            String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CACHE_KEY, "");
            if (raw == null || raw.trim().isEmpty()) return null;
            JSONObject cache = new JSONObject(raw);
            return cache.optBoolean("ok", false) ? cache : null;
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Saves asynchronously through apply; a write failure is ignored and leaves the previous cache
     * in place.
     */
    private static void writeCache(Context context, JSONObject out) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CACHE_KEY, out.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Makes one request to the work page and treats any result that is not a login page as a live
     * session, recording that in the verified flag; network errors return false without touching
     * the flag.
     */
    public static boolean probeSession(Context context) {
        try {
            HttpResult workResult = get(context, WORK_URL, WORK_URL);
            boolean ok = !isLoginPage(workResult);
            if (ok) markVerified(context);
            return ok;
        } catch (Throwable error) {
            return false;
        }
    }

    private static boolean isVerified(Context context) {
        try { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(VERIFIED_KEY, false); } catch (Throwable error) { return false; }
    }

    private static void markVerified(Context context) {
        try { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(VERIFIED_KEY, true).apply(); } catch (Throwable ignored) {}
    }

    /**
     * Runs a full refresh. The work and exam pages must both load without a login redirect or the
     * call ends in authError; the course map and the exam table are optional extras. Only a run
     * that reaches the end marks the session verified and replaces the cache.
     */
    public static String fetch(Context context) {
        long now = System.currentTimeMillis();
        // After an auth error, the next fetch may skip the cooldown once.
        boolean forcedSessionCheck = allowRetryAfterAuth;
        // The flag is cleared before the cooldown check, so the bypass is used up even if this
        // call fails.
        allowRetryAfterAuth = false;
        if (!forcedSessionCheck && lastFetchAt > 0L && now - lastFetchAt < FETCH_COOLDOWN_MS) {
            return "{\"ok\":false,\"error\":\"操作太频繁，请稍等片刻再刷新\"}";
        }
        lastFetchAt = now;
        JSONArray warnings = new JSONArray();
        try {
            HttpResult workResult = get(context, WORK_URL, WORK_URL);
            if (isLoginPage(workResult)) return authError(now);
            String workHtml = workResult.body;
            HttpResult examResult = get(context, EXAM_URL, EXAM_URL);
            if (isLoginPage(examResult)) return authError(now);
            String examHtml = examResult.body;
            // Course names are optional: a network error here only adds a warning and leaves the
            // map empty, though a login page still counts as an auth failure.
            Map<String, String> courses = new HashMap<>();
            try {
                HttpResult courseResult = get(context, COURSE_URL, "https://i.chaoxing.com/");
                if (isLoginPage(courseResult)) return authError(now);
                courses = parseCourses(courseResult.body);
            } catch (Throwable e) {
                warnings.put("课程名未读取");
            }
            JSONArray assignments = parseAssignments(workHtml, courses);
            JSONArray exams = parseExams(examHtml, courses);
            // The exam table is tried only when the exam list produced nothing; any error there is
            // ignored and leaves the list empty.
            if (exams.length() == 0) {
                try {
                    HttpResult tableResult = get(context, EXAM_TABLE_URL, EXAM_TABLE_URL);
                    if (!isLoginPage(tableResult)) mergeExams(exams, parseExamTable(tableResult.body, courses));
                } catch (Throwable ignored) {}
            }
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("connected", true);
            out.put("fetchedAt", now);
            out.put("assignments", assignments);
            out.put("exams", exams);
            out.put("counts", counts(assignments, exams));
            out.put("warnings", warnings);
            out.put("source", "chaoxing");
            // Verification and caching happen only here, after both lists parsed, so an error path
            // never overwrites an older good cache.
            markVerified(context);
            writeCache(context, out);
            return out.toString();
        } catch (Throwable error) {
            // Generic failure: connected reflects whether a login cookie is still present, the
            // message comes from safeError, and warnings gathered so far are kept.
            JSONObject out = emptyResult(hasSession(), now);
            try { out.put("ok", false); out.put("error", safeError(error)); out.put("warnings", warnings); } catch (Throwable ignored) {}
            return out.toString();
        }
    }

    /**
     * Reports an expired session with auth set to true and connected false, and arms
     * allowRetryAfterAuth so a fetch right after a fresh login is not blocked by the cooldown.
     */
    private static String authError(long now) {
        allowRetryAfterAuth = true;
        JSONObject out = emptyResult(false, now);
        try { out.put("ok", false); out.put("auth", true); out.put("error", "学习通会话已过期，请重新登录"); } catch (Throwable ignored) {}
        return out.toString();
    }

    /**
     * Template with ok set to true and empty lists; authError and the error path in fetch
     * overwrite ok to false after building it.
     */
    private static JSONObject emptyResult(boolean connected, long fetchedAt) {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            out.put("connected", connected);
            out.put("fetchedAt", fetchedAt);
            out.put("assignments", new JSONArray());
            out.put("exams", new JSONArray());
            out.put("counts", counts(new JSONArray(), new JSONArray()));
            out.put("warnings", new JSONArray());
            out.put("source", "chaoxing");
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Total is the sum of both list lengths, e.g. 3 assignments and 2 exams give total 5.
     */
    private static JSONObject counts(JSONArray assignments, JSONArray exams) {
        JSONObject counts = new JSONObject();
        try {
            counts.put("assignments", assignments.length());
            counts.put("exams", exams.length());
            counts.put("total", assignments.length() + exams.length());
        } catch (Throwable ignored) {}
        return counts;
    }

    /**
     * Maps an exception message to a fixed user-facing message by keyword. Order matters: "connect
     * timed out" contains both "timed out" and "connect" and gets the timeout message because that
     * test runs first. get's own "HTTP 503" errors lower-case to "http 503" and match the "http "
     * test.
     */
    private static String safeError(Throwable error) {
        String raw = error == null ? "" : error.getMessage();
        if (raw == null || raw.trim().isEmpty()) return "暂时无法连接学习通，请稍后重试";
        String lower = raw.toLowerCase(Locale.ROOT);
        if (lower.contains("timeout") || lower.contains("timed out")) return "学习通响应超时，请重试";
        if (lower.contains("unknownhost") || lower.contains("connect")) return "网络没有接通，请检查网络后重试";
        if (lower.contains("http ")) return "学习通返回异常，请稍后重试";
        return "暂时无法连接学习通，请稍后重试";
    }

    /**
     * Issues GET requests with the stored cookies, following redirects itself so that each hop's
     * Set-Cookie headers are saved before the next hop reads cookies for its own URL. The loop
     * allows MAX_REDIRECTS + 1 requests, i.e. five redirects are followed and a sixth raises "too
     * many redirects". The returned final URL lets isLoginPage spot a redirect to the login host.
     */
    private static HttpResult get(Context context, String startUrl, String referer) throws Exception {
        String current = startUrl;
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection connection = null;
            try {
                // A positive port sends the request through a local HTTP proxy on that port;
                // otherwise the connection is made directly.
                int port = ChaoxingProxy.ensureStarted();
                Proxy proxy = port > 0 ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)) : null;
                connection = (HttpURLConnection) (proxy == null ? new URL(current).openConnection() : new URL(current).openConnection(proxy));
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(18000);
                // Automatic redirects are off so the loop sees each 3xx response and its cookies.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", userAgent(context));
                connection.setRequestProperty("Accept", "text/html,application/json,application/xhtml+xml,*/*;q=0.8");
                connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.6");
                connection.setRequestProperty("Cache-Control", "no-cache");
                // A null or empty referer falls back to a fixed site page.
                connection.setRequestProperty("Referer", referer == null || referer.isEmpty() ? "https://i.chaoxing.com/" : referer);
                String cookie = CookieManager.getInstance().getCookie(current);
                if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                int code = connection.getResponseCode();
                // Cookies are stored before the status is checked, so they are kept from redirects
                // and error responses too.
                absorbCookies(current, connection);
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) throw new IOException("HTTP " + code);
                    // Location is resolved against the current URL, so relative redirect targets
                    // work.
                    current = new URL(new URL(current), location).toString();
                    continue;
                }
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                InputStream input = connection.getInputStream();
                if (input == null) throw new IOException("HTTP " + code);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int total = 0;
                int n;
                while ((n = input.read(buf)) > 0) {
                    // The total is checked before the chunk is written, so a body over MAX_BYTES
                    // fails with an IOException instead of being returned cut short.
                    total += n;
                    if (total > MAX_BYTES) throw new IOException("响应过大");
                    out.write(buf, 0, n);
                }
                input.close();
                CookieManager.getInstance().flush();
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return new HttpResult(new String(out.toByteArray(), "UTF-8"), current, code);
            } finally {
                // Runs on every exit, including the continue taken for redirects, so each hop's
                // connection is released.
                if (connection != null) connection.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /**
     * Copies each Set-Cookie header into CookieManager under the URL that sent it. The null key
     * skipped here is the status line, which HttpURLConnection includes in its header map;
     * failures are ignored.
     */
    private static void absorbCookies(String url, HttpURLConnection connection) {
        try {
            Map<String, List<String>> headers = connection.getHeaderFields();
            if (headers == null) return;
            CookieManager manager = CookieManager.getInstance();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() == null || !"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
                List<String> values = entry.getValue();
                if (values == null) continue;
                for (String cookie : values) if (cookie != null && !cookie.trim().isEmpty()) manager.setCookie(url, cookie);
            }
            manager.flush();
        } catch (Throwable ignored) {}
    }

    /**
     * Uses the WebView's default user agent so requests match the browser that holds the cookies,
     * with a fixed mobile string if that lookup throws.
     */
    private static String userAgent(Context context) {
        try { return WebSettings.getDefaultUserAgent(context); } catch (Throwable ignored) { return "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0 Mobile Safari/537.36"; }
    }

    /**
     * A null result, a final URL on the login hosts or a login path, or a body whose title is one
     * of the login page titles all count as logged out.
     */
    private static boolean isLoginPage(HttpResult result) {
        if (result == null) return true;
        String url = result.finalUrl == null ? "" : result.finalUrl.toLowerCase(Locale.ROOT);
        if (url.contains("passport2.chaoxing.com") || url.contains("passport2-api.chaoxing.com") || url.contains("/mlogin")) return true;
        String body = result.body == null ? "" : result.body.toLowerCase(Locale.ROOT);
        return body.contains("<title>用户登录</title>") || body.contains("<title>登录</title>");
    }

    /**
     * Reads the work list. Each usable row needs an option div with a non-empty title paragraph;
     * its first span is the status, its second the course name, which a courseId match in the map
     * overrides. Finished or expired rows are dropped, duplicate ids are kept once, and the list
     * is returned sorted by dueMinutes.
     */
    private static JSONArray parseAssignments(String html, Map<String, String> courses) {
        JSONArray out = new JSONArray();
        if (html == null || html.trim().isEmpty()) return out;
        Document doc = Jsoup.parse(html, WORK_URL);
        Element wrapper = doc.selectFirst("#chaoxing-assignment-wrapper");
        Elements items = wrapper != null ? wrapper.select("ul.nav > li") : doc.select("ul.nav > li");
        // When no nav list items match, any li carrying a data attribute is tried instead.
        if (items.isEmpty()) items = doc.select("li[data]");
        Set<String> seen = new HashSet<>();
        for (Element li : items) {
            Element option = li.selectFirst("div[role=option]");
            if (option == null) continue;
            String title = text(option.selectFirst("p"));
            if (title.isEmpty()) continue;
            Elements spans = option.select("span");
            String status = spans.size() > 0 ? text(spans.get(0)) : "";
            String course = spans.size() > 1 ? text(spans.get(1)) : "";
            String dueText = text(option.selectFirst(".fr"));
            String data = li.attr("data");
            String courseId = query(data, "courseId");
            String mapped = courseId.isEmpty() ? null : courses.get(courseId);
            if (mapped != null && !mapped.isEmpty()) course = mapped;
            if (course.isEmpty()) course = "学习通";
            if (isFinished(status) || isExpired(dueText) || isExpired(status)) continue;
            String taskRef = query(data, "taskrefId");
            // The w: prefix keeps work ids apart from exam ids. Without a taskrefId the id is a
            // hash of title, course and due text, so the same row gets the same id on each fetch.
            String id = !taskRef.isEmpty() ? "w:" + taskRef : "w:" + stable(title + "|" + course + "|" + dueText);
            if (!seen.add(id)) continue;
            JSONObject item = new JSONObject();
            try {
                item.put("id", id);
                item.put("title", title);
                item.put("course", course);
                item.put("courseId", courseId);
                item.put("status", status.isEmpty() ? "待完成" : status);
                item.put("dueText", dueText);
                item.put("dueMinutes", parseRemaining(dueText));
                item.put("url", taskUrl(data, WORK_URL));
                item.put("kind", "work");
                out.put(item);
            } catch (Throwable ignored) {}
        }
        sortByDue(out);
        return out;
    }

    /**
     * Reads the exam list in the same way as parseAssignments, but the title and due text come
     * from the dl's dt and dd, the course name only from the map, and an exam is also dropped as
     * ended when its status image src contains the marker tested below.
     */
    private static JSONArray parseExams(String html, Map<String, String> courses) {
        JSONArray out = new JSONArray();
        if (html == null || html.trim().isEmpty()) return out;
        Document doc = Jsoup.parse(html, EXAM_URL);
        Element wrapper = doc.selectFirst("#chaoxing-assignment-wrapper");
        Elements items = wrapper != null ? wrapper.select("ul.ks_list > li") : doc.select("ul.ks_list > li");
        if (items.isEmpty()) items = doc.select("li[data]");
        Set<String> seen = new HashSet<>();
        for (Element li : items) {
            Element dl = li.selectFirst("dl");
            Element img = li.selectFirst("div.ks_pic > img");
            if (dl == null) continue;
            String title = text(dl.selectFirst("dt"));
            if (title.isEmpty()) continue;
            String dueText = text(dl.selectFirst("dd"));
            String status = text(li.selectFirst("span.ks_state"));
            boolean ended = (img != null && img.attr("src").contains("ks_02")) || isExpired(dueText) || isExpired(status);
            if (ended || isFinished(status)) continue;
            String data = li.attr("data");
            String taskRef = query(data, "taskrefId");
            String courseId = query(data, "courseId");
            String course = courses.get(courseId);
            if (course == null || course.isEmpty()) course = "学习通";
            // The fallback hash uses title and due text only, because the course name here is just
            // the map lookup.
            String id = !taskRef.isEmpty() ? "e:" + taskRef : "e:" + stable(title + "|" + dueText);
            if (!seen.add(id)) continue;
            JSONObject item = new JSONObject();
            try {
                item.put("id", id);
                item.put("title", title);
                item.put("course", course);
                item.put("courseId", courseId);
                item.put("status", status.isEmpty() ? "待参加" : status);
                item.put("dueText", dueText);
                item.put("dueMinutes", parseRemaining(dueText));
                item.put("url", taskUrl(data, EXAM_URL));
                item.put("kind", "exam");
                out.put(item);
            } catch (Throwable ignored) {}
        }
        sortByDue(out);
        return out;
    }

    /**
     * Appends items from addition whose id and title are both new, checking against target and
     * against items added earlier in the same pass, then re-sorts target in place. Example: with
     * "e:1"/"Quiz" in target, an addition "e:2"/"Quiz" is skipped because the title repeats.
     */
    private static void mergeExams(JSONArray target, JSONArray addition) {
        Set<String> ids = new HashSet<>();
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < target.length(); i++) {
            JSONObject item = target.optJSONObject(i);
            if (item != null) { ids.add(item.optString("id")); titles.add(item.optString("title")); }
        }
        for (int i = 0; i < addition.length(); i++) {
            JSONObject item = addition.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            String title = item.optString("title");
            if (ids.contains(id) || titles.contains(title)) continue;
            ids.add(id);
            titles.add(title);
            target.put(item);
        }
        sortByDue(target);
    }

    /**
     * Reads the exam table page. Rows need at least 9 cells, and a row with 10 or more has an
     * extra time-limit column at index 4 that shifts the later ones: with 10 cells the end state
     * is cell 5, the live state cell 6 and the link cell 9; with 9 cells they are 4, 5 and 8, with
     * no time limit. This method has no duplicate check; mergeExams applies one when the rows are
     * added.
     */
    private static JSONArray parseExamTable(String html, Map<String, String> courses) {
        JSONArray out = new JSONArray();
        if (html == null || html.trim().isEmpty()) return out;
        Document doc = Jsoup.parse(html, EXAM_TABLE_URL);
        Elements rows = doc.select("table.dataTable tr.dataTr");
        for (Element row : rows) {
            Elements tds = row.select("td");
            if (tds.size() < 9) continue;
            String title = text(tds.get(1));
            if (title.isEmpty()) continue;
            String scheduleText = text(tds.get(2));
            String timeLimit = tds.size() >= 10 ? text(tds.get(4)) : "";
            String endState = text(tds.size() >= 10 ? tds.get(5) : tds.get(4));
            String live = text(tds.size() >= 10 ? tds.get(6) : tds.get(5));
            // The live state is preferred as the status, with the end state used when it is blank.
            String status = live.isEmpty() ? endState : live;
            // The time-limit text is used as due text only when it carries the remaining-time
            // marker that parseRemaining reads; otherwise the schedule text is used.
            String dueText = timeLimit.contains("剩余") ? timeLimit : scheduleText;
            if (isFinished(status) || isFinished(endState) || isExpired(status) || isExpired(endState) || isExpired(dueText) || isExpired(scheduleText)) continue;
            Element op = tds.get(tds.size() >= 10 ? 9 : 8).selectFirst("a");
            String onclick = op == null ? "" : op.attr("onclick");
            String url = "";
            // Takes the first quoted argument of a go(...) call in the onclick handler as the exam
            // link.
            Matcher matcher = Pattern.compile("go\\(['\"]([^'\"]+)['\"]").matcher(onclick);
            if (matcher.find()) url = matcher.group(1);
            String examId = query(url, "examId");
            String courseId = query(url, "courseId");
            String refer = query(url, "refer");
            // The refer parameter holds another encoded URL. It is decoded once more and then
            // searched for courseId, then moocId, then examId, for whichever is still empty.
            if (!refer.isEmpty()) {
                try {
                    String decoded = URLDecoder.decode(refer, "UTF-8");
                    if (courseId.isEmpty()) courseId = query(decoded, "courseId");
                    if (courseId.isEmpty()) courseId = query(decoded, "moocId");
                    if (examId.isEmpty()) examId = query(decoded, "examId");
                } catch (Throwable ignored) {}
            }
            String course = courses.get(courseId);
            if (course == null || course.isEmpty()) course = "学习通";
            String id = !examId.isEmpty() ? "e:" + examId : "e:" + stable(title + "|" + scheduleText);
            JSONObject item = new JSONObject();
            try {
                item.put("id", id);
                item.put("title", title);
                item.put("course", course);
                item.put("courseId", courseId);
                item.put("status", status.isEmpty() ? "待参加" : status);
                item.put("dueText", dueText);
                // Remaining-time text is counted by parseRemaining; schedule text is parsed as an
                // absolute date by parseDeadline.
                item.put("dueMinutes", dueText.contains("剩余") ? parseRemaining(dueText) : parseDeadline(dueText));
                item.put("url", taskUrl(url, EXAM_TABLE_URL));
                item.put("kind", "exam");
                out.put(item);
            } catch (Throwable ignored) {}
        }
        sortByDue(out);
        return out;
    }

    /**
     * Builds a courseId-to-name map from channelList[i].content.course.data, using only the first
     * data entry of each channel and skipping entries missing an id or name. A JSON error stops
     * the loop, and the entries read up to that point are still returned.
     */
    private static Map<String, String> parseCourses(String json) {
        Map<String, String> out = new HashMap<>();
        if (json == null || json.trim().isEmpty()) return out;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray channels = root.optJSONArray("channelList");
            if (channels == null) return out;
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.optJSONObject(i);
                if (channel == null) continue;
                JSONObject content = channel.optJSONObject("content");
                JSONObject course = content == null ? null : content.optJSONObject("course");
                JSONArray data = course == null ? null : course.optJSONArray("data");
                if (data == null || data.length() == 0) continue;
                JSONObject first = data.optJSONObject(0);
                if (first == null) continue;
                String id = first.optString("id", "");
                String name = first.optString("name", "");
                if (!id.isEmpty() && !name.isEmpty()) out.put(id, name);
            }
        } catch (Throwable e) {}
        return out;
    }

    /**
     * Returns "" for a missing element; otherwise it turns non-breaking spaces into spaces and
     * collapses runs of whitespace, so substring tests and ids do not depend on the page's layout.
     */
    private static String text(Element element) {
        if (element == null) return "";
        return element.text().replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Substring match against a fixed set of completed, submitted or graded status words; null is
     * treated as not finished.
     */
    private static boolean isFinished(String status) {
        if (status == null) return false;
        return status.contains("已完成") || status.contains("已提交") || status.contains("待批阅") || status.contains("已批阅") || status.contains("已评分") || status.contains("已互评") || status.contains("已通过");
    }

    /**
     * Substring match against a fixed set of ended, expired, past-deadline or closed words; null
     * is treated as not expired.
     */
    private static boolean isExpired(String status) {
        if (status == null) return false;
        return status.contains("已结束") || status.contains("已过期") || status.contains("已截止") || status.contains("已关闭");
    }

    /**
     * Returns the decoded value of the first query parameter named wanted, or "" when the input is
     * blank, has no query, lacks the key or cannot be parsed. Relative values such as
     * "?courseId=12&clazzId=3" are resolved against a fixed https base first, so that call with
     * "courseId" gives "12". Pairs with no '=' or an empty name are skipped.
     */
    private static String query(String rawUrl, String wanted) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return "";
        try {
            URL url = new URL(new URL("https://mooc1-api.chaoxing.com"), rawUrl);
            String query = url.getQuery();
            if (query == null) return "";
            for (String pair : query.split("&")) {
                int idx = pair.indexOf('=');
                if (idx <= 0) continue;
                String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                if (wanted.equals(key)) return URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Returns base for empty input, javascript: links, or anything that does not end up as
     * http(s). Protocol-relative links get https, root-relative links are resolved against base,
     * and query-only links take base's address with their own query.
     */
    private static String taskUrl(String value, String base) {
        if (value == null) return base;
        String url = value.trim();
        if (url.isEmpty() || url.toLowerCase(Locale.ROOT).startsWith("javascript:")) return base;
        if (url.startsWith("//")) url = "https:" + url;
        if (url.startsWith("/")) {
            // If base itself cannot be parsed, the path is appended to a fixed API host instead.
            try { url = new URL(new URL(base), url).toString(); } catch (Throwable ignored) { url = "https://mooc1-api.chaoxing.com" + url; }
        }
        if (url.startsWith("?")) url = base.split("\\?", 2)[0] + url;
        if (!url.startsWith("http://") && !url.startsWith("https://")) return base;
        return url;
    }

    /**
     * Converts remaining-time text to minutes. Spaces are removed first, and each unit is matched
     * only after the remaining marker with any larger units before it. Example: 1 day, 2 hours and
     * 30 minutes gives 1440 + 120 + 30 = 1590. Blank text, text with no match, or a total of 0
     * gives Long.MAX_VALUE, and ended wording gives -1.
     */
    private static long parseRemaining(String text) {
        if (text == null || text.trim().isEmpty()) return Long.MAX_VALUE;
        String s = text.replace(" ", "");
        if (s.contains("已结束") || s.contains("已过期") || s.contains("已截止")) return -1L;
        long days = 0L, hours = 0L, minutes = 0L;
        Matcher m = Pattern.compile("剩余([0-9]+)天").matcher(s);
        if (m.find()) days = Long.parseLong(m.group(1));
        Matcher h = Pattern.compile("剩余(?:[0-9]+天)?([0-9]+)小时").matcher(s);
        if (h.find()) hours = Long.parseLong(h.group(1));
        Matcher mi = Pattern.compile("剩余(?:[0-9]+天)?(?:[0-9]+小时)?([0-9]+)分").matcher(s);
        if (mi.find()) minutes = Long.parseLong(mi.group(1));
        long total = days * 24L * 60L + hours * 60L + minutes;
        return total > 0L ? total : Long.MAX_VALUE;
    }

    /**
     * Finds the first "20YY-M-D H:MM" stamp (with -, / or . between date parts and a space or T
     * before the time) and returns whole minutes from now until then in the device's default time
     * zone. Example: at 10:00 a same-day 12:30 deadline gives 150. A past deadline is clamped to
     * 0, so it sorts first, while no stamp gives Long.MAX_VALUE.
     */
    private static long parseDeadline(String text) {
        if (text == null || text.trim().isEmpty()) return Long.MAX_VALUE;
        String s = text.trim();
        if (isExpired(s)) return -1L;
        Matcher matcher = Pattern.compile("(20[0-9]{2})[-/.]([0-9]{1,2})[-/.]([0-9]{1,2})(?:\\s+|T)([0-9]{1,2}):([0-9]{2})").matcher(s);
        if (!matcher.find()) return Long.MAX_VALUE;
        try {
            Calendar deadline = Calendar.getInstance();
            deadline.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                    Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                    Integer.parseInt(matcher.group(5)), 0);
            // Calendar.getInstance carries the current milliseconds, so they are zeroed to make
            // the deadline exactly on the minute.
            deadline.set(Calendar.MILLISECOND, 0);
            long remaining = deadline.getTimeInMillis() - System.currentTimeMillis();
            return Math.max(0L, remaining / 60000L);
        } catch (Throwable ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Sorts the array in place by dueMinutes, smallest first. Missing values and negative (ended)
     * values both count as Long.MAX_VALUE and go last. Collections.sort is stable, so equal keys
     * keep their parse order. Entries that are not JSON objects are dropped when the array is
     * rebuilt.
     */
    private static void sortByDue(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) items.add(item);
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                long av = a.optLong("dueMinutes", Long.MAX_VALUE);
                long bv = b.optLong("dueMinutes", Long.MAX_VALUE);
                if (av < 0) av = Long.MAX_VALUE;
                if (bv < 0) bv = Long.MAX_VALUE;
                return Long.compare(av, bv);
            }
        });
        while (array.length() > 0) array.remove(array.length() - 1);
        for (JSONObject item : items) array.put(item);
    }

    /**
     * Hex form of String.hashCode, which is fixed for a given string, so fallback ids repeat
     * across fetches; two inputs with the same hash would be treated as one item by the duplicate
     * checks.
     */
    private static String stable(String value) {
        return Integer.toHexString(String.valueOf(value).hashCode());
    }

    /**
     * Result of one get call: the decoded body, the URL reached after redirects, and the final 2xx
     * status code.
     */
    private static final class HttpResult {
        final String body;
        final String finalUrl;
        final int code;

        HttpResult(String body, String finalUrl, int code) {
            this.body = body;
            this.finalUrl = finalUrl;
            this.code = code;
        }
    }
}
