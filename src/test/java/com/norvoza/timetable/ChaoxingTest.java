/*
 * Checks the Chaoxing paths end to end under Robolectric: signing in through the WebView, fetching
 * and caching assignments and exams, signing out, the fetch cooldown, the exam-table fallback and
 * the local proxy. Some tests drive MainActivity's bridge through Page and wait for its reply
 * scripts, and others call ChaoxingClient and ChaoxingProxy directly and parse the JSON strings
 * they return. setUp moves a static clock forward an hour and clears the saved session, so no test
 * starts signed in or inside an earlier test's cooldown. signIn plants the session cookie, and
 * later moves the same clock within a test.
 */
package com.norvoza.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.norvoza.stubs.StubRunner;
import com.norvoza.stubs.Stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Chaoxing assignments and exams through the bridge, the real ChaoxingProxy and the Chaoxing stand-in. */
@RunWith(StubRunner.class)
@Config(instrumentedPackages = "com.norvoza.timetable")
public class ChaoxingTest {
    /** ChaoxingClient's cooldown outlives a test, so each test starts an hour after the last. */
    private static long clock = 1_800_000_000_000L;
    /**
     * Application context, set again for each test in setUp.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs before any fetch; the exam-table test uses the same call to change the lists that a
        // fetch reads.
        Stubs.chaoxing();
        app = RuntimeEnvironment.getApplication();
        // clock is static, so it carries over between tests; the first test runs at
        // 1_800_000_000_000 + 3_600_000 and each later test an hour after that.
        clock += 3_600_000L;
        SystemClock.setCurrentTimeMillis(clock);
        // Drops any session left by a previous test, so only tests that call signIn have one.
        ChaoxingClient.clearSession(app);
    }

    /** The cookie Chaoxing's sign-in page leaves in the WebView. */
    private static void signIn() {
        // The same cookie goes on four hosts, so any of them that the client or the login probe
        // reads finds a session.
        for (String host : new String[] {"i", "mooc1-api", "mooc1", "passport2"}) {
            CookieManager.getInstance().setCookie("https://" + host + ".chaoxing.com/", "_uid=88001234; Domain=.chaoxing.com; Path=/");
        }
    }

    /**
     * Moves the shared clock forward within a test, so successive fetches land inside or past a
     * cooldown window.
     */
    private static void later(long ms) {
        clock += ms;
        SystemClock.setCurrentTimeMillis(clock);
    }

    /**
     * Writes each item as "course/title;" in array order, so one string assertion checks both
     * which items are present and their order; an empty array gives "".
     */
    private static String titles(JSONArray items) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            out.append(item.getString("course")).append('/').append(item.getString("title")).append(';');
        }
        return out.toString();
    }

    @Test
    public void signInOnChaoxingsPageIsProbedAndTheAppPageComesBack() throws Exception {
        Page page = Page.open();
        page.bridge.chaoxingLogin();
        // The load is checked only after the main looper has idled, so the navigation that
        // chaoxingLogin schedules has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.CHAOXING_LOGIN_URL, page.web().getLastLoadedUrl());
        signIn();
        // With the cookie now set, a finished load on a chaoxing.com page is what starts the
        // sign-in probe.
        page.web().getWebViewClient().onPageFinished(page.webView, "https://i.chaoxing.com/base");
        long deadline = System.currentTimeMillis() + 20_000L;
        // The return to APP_URL arrives after onPageFinished returns, so the loop runs the main
        // looper every 10 ms for up to 20 s of wall time; if it never comes, the next assertion
        // fails.
        while (!MainActivity.APP_URL.equals(page.web().getLastLoadedUrl()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(MainActivity.APP_URL, page.web().getLastLoadedUrl());
        assertTrue(new JSONObject(page.bridge.chaoxingStatus()).getBoolean("connected"));
    }

    @Test
    public void fetchListsOpenItemsByTimeLeftKeepsACopyAndSignOutClears() throws Exception {
        signIn();
        Page page = Page.open();
        page.bridge.chaoxingFetch();
        // The reply comes back as an RX.onChaoxing script, so await runs the main looper until
        // that script is evaluated.
        JSONObject result = Page.json(page.await("onChaoxing"));
        assertTrue(result.getBoolean("ok"));
        // Finished, closed and ended items are dropped; the rest go by time left.
        assertEquals("写作/读书笔记;数据结构/第三章 习题;", titles(result.getJSONArray("assignments")));
        // dueMinutes counts the minutes left; the first item has the least time left, 320 minutes.
        assertEquals(320, result.getJSONArray("assignments").getJSONObject(0).getLong("dueMinutes"));
        // Its link is query-only, so it is resolved on the work list's address.
        assertEquals("https://mooc1-api.chaoxing.com/work/stu-work?courseId=&taskrefId=w40",
                result.getJSONArray("assignments").getJSONObject(0).getString("url"));
        assertEquals("操作系统/期中考试;", titles(result.getJSONArray("exams")));
        // The total is the two assignments plus the one exam, 3.
        assertEquals(3, result.getJSONObject("counts").getInt("total"));

        // A fresh activity reads the stored copy; matching the fetch result exactly shows the
        // result was saved.
        Page reopened = Page.open();
        assertEquals(result.toString(), new JSONObject(reopened.bridge.chaoxingCached()).toString());
        JSONObject status = new JSONObject(reopened.bridge.chaoxingStatus());
        assertTrue(status.getBoolean("connected") && status.getBoolean("hasCache"));

        // Sign-out returns the new status: both flags are false, and no session is left.
        JSONObject out = new JSONObject(reopened.bridge.chaoxingLogout());
        assertFalse(out.getBoolean("connected") || out.getBoolean("hasCache"));
        assertFalse(ChaoxingClient.hasSession());
    }

    @Test
    public void noCookieIsAnAuthErrorThatAllowsOneRetryInsideTheCooldown() throws Exception {
        // No cookie is set here, because setUp cleared the session and signIn has not run.
        JSONObject first = new JSONObject(ChaoxingClient.fetch(app));
        assertTrue(first.getBoolean("auth"));
        assertEquals("学习通会话已过期，请重新登录", first.getString("error"));
        later(1_000L);
        signIn();
        // This fetch comes one second after the failed one and still succeeds, so an auth failure
        // does not block the next attempt.
        assertTrue(new JSONObject(ChaoxingClient.fetch(app)).getBoolean("ok"));
        later(1_000L);
        // Two seconds after the start and one second after a successful fetch, so the cooldown
        // refuses it.
        assertEquals("操作太频繁，请稍等片刻再刷新", new JSONObject(ChaoxingClient.fetch(app)).getString("error"));
        later(20_000L);
        // 21 s after the last successful fetch, so the cooldown has passed.
        assertTrue(new JSONObject(ChaoxingClient.fetch(app)).getBoolean("ok"));
    }

    @Test
    public void examTableIsReadOnlyWhenThePhoneListIsEmptyAndMergedWithoutDuplicates() throws Exception {
        signIn();
        // Keeps the exams list from the data file, so the finally block can put it back and later
        // tests see it unchanged.
        String exams = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/chaoxing.json")),
                StandardCharsets.UTF_8)).getJSONArray("exams").toString();
        // An empty phone list makes the client read the exam table.
        Stubs.chaoxing().setList("exams", "[]");
        try {
            JSONObject result = new JSONObject(ChaoxingClient.fetch(app));
            // Each exam appears once, ordered by time left.
            assertEquals("数据结构/期末考试;操作系统/期中考试;", titles(result.getJSONArray("exams")));
            // 6 × 1440 = 8640 minutes, six days left for the first exam.
            assertEquals(6 * 1440, result.getJSONArray("exams").getJSONObject(0).getLong("dueMinutes"));
        } finally {
            Stubs.chaoxing().setList("exams", exams);
        }
    }

    @Test
    public void proxyTunnelsConnectRequestsAndWithoutItTheClientGoesDirect() throws Exception {
        int port = ChaoxingProxy.ensureStarted();
        assertTrue(port > 0);
        // A second call returns the same port, so the running proxy is reused and no second one
        // starts.
        assertEquals(port, ChaoxingProxy.ensureStarted());
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            // A CONNECT for the API host on port 443 is tunnelled; the reply head is read into a
            // 64-byte buffer.
            out.write("CONNECT mooc1-api.chaoxing.com:443 HTTP/1.1\r\nHost: mooc1-api.chaoxing.com:443\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] reply = new byte[64];
            InputStream in = socket.getInputStream();
            String head = new String(reply, 0, in.read(reply), StandardCharsets.US_ASCII);
            assertTrue(head, head.startsWith("HTTP/1.1 200"));
        }
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A plain GET is not tunnelled and gets a 405.
            socket.getOutputStream().write("GET http://i.chaoxing.com/ HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] reply = new byte[64];
            assertTrue(new String(reply, 0, socket.getInputStream().read(reply), StandardCharsets.US_ASCII).startsWith("HTTP/1.1 405"));
        }

        // Setting the private static port to -1 leaves the client with no proxy, so it connects
        // directly, and the test expects the network error message.
        Field started = ChaoxingProxy.class.getDeclaredField("port");
        started.setAccessible(true);
        started.setInt(null, -1);
        try {
            signIn();
            JSONObject direct = new JSONObject(ChaoxingClient.fetch(app));
            assertEquals("网络没有接通，请检查网络后重试", direct.getString("error"));
        } finally {
            // Puts the real port back, so later tests reuse the running proxy.
            started.setInt(null, port);
        }
    }
}
