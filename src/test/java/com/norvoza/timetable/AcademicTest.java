package com.norvoza.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.norvoza.stubs.StubRunner;
import com.norvoza.stubs.Stubs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in, timetable import and the academic archive through the bridge against the
 * academic-system stand-in, and the rules they rest on.
 */
@RunWith(StubRunner.class)
public class AcademicTest {
    static final String ACCOUNT = "20220101";
    static final String PASSWORD = "norvoza-2026";

    static JSONObject login(Page page) throws Exception {
        page.bridge.captcha();
        page.await("onCaptcha");
        page.bridge.login(ACCOUNT, PASSWORD, Stubs.jw().lastCaptcha(), "202501");
        return Page.json(page.await("onLogin"));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void loginShowsCaptchaSavesTheSessionAndName() throws Exception {
        Page page = Page.open();
        page.bridge.captcha();
        assertTrue(Page.json(page.await("onCaptcha")).getString("image").startsWith("data:image/png;base64,"));
        page.bridge.login(ACCOUNT, PASSWORD, Stubs.jw().lastCaptcha(), "202501");
        JSONObject result = Page.json(page.await("onLogin"));
        assertTrue(result.getBoolean("ok"));
        assertEquals("林知远", result.getString("name"));
        assertTrue(JwSession.hasSession(app()));
        assertTrue(JwSession.cookie(app()).startsWith("JSESSIONID="));
        assertEquals("202501", JwSession.semester(app()));
    }

    @Test
    public void importReportsProgressAndStoresLessonsCacheWidgetAndSyncMark() throws Exception {
        Page page = Page.open();
        login(page);
        page.bridge.importTimetable("");
        JSONObject payload = Page.json(page.await("onImport"));
        assertTrue(page.scripts.stream().anyMatch(s -> s.contains("RX.onImportProgress(\"正在核对第 3 \\/ 3 门课程\",0.73")));
        assertTrue(page.scripts.stream().anyMatch(s -> s.contains("RX.onImportProgress(\"正在整理课表\",0.9)")));
        assertEquals("202501", payload.getString("semester"));
        assertEquals("林知远", payload.getString("name"));
        assertEquals(4, payload.getInt("count"));
        assertEquals(payload.toString(), new JSONObject(page.bridge.lessons()).toString());
        assertTrue(JwSession.lastSync(app()) > 0);
        JSONObject widget = new JSONObject(NorvozaWidgetProvider.loadPayload(app()));
        assertEquals(4, widget.getJSONArray("lessons").length());
        assertEquals("2025-09-01", widget.getString("firstMonday"));
        // Weeks of one lesson are merged across its detail rows; a course without details comes from the summary.
        JSONObject monday = lesson(payload, "高等数学A", 1);
        assertEquals("[1,2,4]", monday.getJSONArray("weeks").toString());
        assertEquals("A3\\201", monday.getString("room"));
        JSONObject sport = lesson(payload, "体育", 4);
        assertEquals("[1,2,3,4,5,6,7,8]", sport.getJSONArray("weeks").toString());
        assertEquals(900, sport.getInt("startMin"));
    }

    private static JSONObject lesson(JSONObject payload, String course, int weekday) throws Exception {
        JSONArray lessons = payload.getJSONArray("lessons");
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject l = lessons.getJSONObject(i);
            if (l.getString("course").equals(course) && l.getInt("weekday") == weekday) return l;
        }
        throw new AssertionError(course + " on " + weekday);
    }

    @Test
    public void archiveIsFetchedSavedAndShownAgainOnOpen() throws Exception {
        Page page = Page.open();
        login(page);
        page.bridge.fetchArchive("");
        JSONObject archive = Page.json(page.await("onArchive"));
        JSONObject summary = archive.getJSONObject("summary");
        assertEquals(2, summary.getInt("courses"));
        assertEquals(7.5, summary.getDouble("credits"), 0.001);
        assertEquals(2, summary.getInt("planCourses"));
        assertEquals(8.5, summary.getDouble("planCredits"), 0.001);
        assertEquals("已注册", summary.getString("registered"));
        assertEquals(2, summary.getInt("attendanceFilled"));
        assertEquals(2, summary.getInt("notices"));
        assertTrue(summary.getBoolean("profile"));
        assertEquals(0, archive.getJSONArray("errors").length());
        assertEquals(archive.toString(), new JSONObject(Page.open().bridge.archive()).toString());
    }

    @Test
    public void loginRefusesEmptyOrWrongCaptchaAndWrongPassword() throws Exception {
        Page page = Page.open();
        page.bridge.login(ACCOUNT, PASSWORD, "", "");
        assertEquals("验证码不能为空", Page.json(page.await("onLogin")).getString("error"));

        JwClient jw = new JwClient();
        jw.fetchCaptcha();
        String wrong = Stubs.jw().lastCaptcha().equals("abcd") ? "wxyz" : "abcd";
        assertLoginFails(jw, PASSWORD, wrong, "验证码不正确");
        jw.fetchCaptcha();
        assertLoginFails(jw, "wrong-password", Stubs.jw().lastCaptcha(), "账号或密码不正确");
        assertEquals(0, jw.sessionState());
    }

    private static void assertLoginFails(JwClient jw, String password, String captcha, String message) {
        try {
            jw.login(ACCOUNT, password, captcha);
            fail("login passed");
        } catch (JwClient.JwException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void deadSessionIsStateZeroAndItsDataPathsFail() throws Exception {
        JwClient jw = new JwClient();
        jw.setSessionCookie("JSESSIONID=gone");
        assertEquals(0, jw.sessionState());
        try {
            jw.fetchTimetable("202501");
            fail("timetable of a dead session");
        } catch (JwClient.JwException e) {
            assertEquals("登录状态已失效，请重新登录", e.getMessage());
        }
        JwSession.saveLogin(app(), ACCOUNT, "JSESSIONID=gone", "202501");
        Page page = Page.open();
        page.bridge.fetchArchive("");
        assertEquals("登录状态已失效，请重新登录", Page.json(page.await("onArchive")).getString("error"));
        assertEquals("", JwSession.loadAcademic(app()));
    }

    @Test
    public void classNameGivesGradeLevelMajorAndRowTimesAreRead() throws Exception {
        Page page = Page.open();
        login(page);
        JwClient jw = new JwClient();
        jw.setSessionCookie(JwSession.cookie(app()));
        List<Lesson> lessons = jw.fetchTimetable("202502");
        assertEquals("2025级", jw.lastGrade);
        assertEquals("专科", jw.lastLevel);
        assertEquals("软件工程", jw.lastMajor);
        assertEquals(2, lessons.size());
        assertEquals(19 * 60, lessons.get(0).startMin);
        assertEquals(20 * 60 + 40, lessons.get(0).endMin);
        // 04:00 is before 05:00, so that row's time is not taken.
        assertEquals(-1, lessons.get(1).startMin);
        assertNotEquals(lessons.get(0).key, lessons.get(1).key);
        assertFalse(lessons.get(1).weeks.isEmpty());
    }
}
