package com.norvoza.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.norvoza.stubs.StubRunner;
import com.norvoza.stubs.Stubs;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Auto-sync through the bridge, the job service and the alarm receiver against the academic-system
 * stand-in. The app's clock is Robolectric's (instrumented package), set to Beijing times.
 */
@RunWith(StubRunner.class)
@Config(instrumentedPackages = "com.norvoza.timetable")
public class AutoSyncTest {
    private Application app;

    static long beijing(int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        cal.clear();
        cal.set(2026, Calendar.MARCH, day, hour, minute);
        return cal.getTimeInMillis();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(beijing(2, 10, 0));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Stubs.jw().down = false;
    }

    /** Signs in at the stand-in, as the page's login does, without opening the page. */
    private void signIn() throws Exception {
        JwClient jw = new JwClient();
        jw.fetchCaptcha();
        jw.login(AcademicTest.ACCOUNT, AcademicTest.PASSWORD, Stubs.jw().lastCaptcha());
        JwSession.saveLogin(app, AcademicTest.ACCOUNT, jw.sessionCookie(), "202501");
    }

    private List<JobInfo> jobs() {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private NotificationManager notices() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    @Test
    public void switchSchedulesJobsAndAlarmAndCopiesTheSessionOffCancelsAndClears() throws Exception {
        signIn();
        Page page = Page.open();
        SharedPreferences account = app.getSharedPreferences(NorvozaAccount.PREFS, Context.MODE_PRIVATE);

        JSONObject off = new JSONObject(page.bridge.setAutoSync(false));
        assertFalse(off.getBoolean("enabled"));
        assertTrue(jobs().isEmpty());
        assertTrue(alarms().isEmpty());
        assertEquals(0L, off.getLong("nextAlarm"));

        JSONObject on = new JSONObject(page.bridge.setAutoSync(true));
        assertTrue(on.getBoolean("enabled") && on.getBoolean("hasSession"));
        assertEquals(2, jobs().size());
        JobInfo heartbeat = jobs().stream().filter(j -> j.getExtras().getBoolean("heartbeat")).findFirst().get();
        assertEquals(JwAutoSync.HEARTBEAT_MS, heartbeat.getIntervalMillis());
        assertEquals(1, alarms().size());
        assertEquals(JwAutoSync.ACTION_ALARM, shadowOf(alarms().get(0).operation).getSavedIntent().getAction());
        assertEquals(beijing(2, 12, 0), on.getLong("nextAlarm"), 60_000);
        waitFor(() -> JwSession.cookie(app).equals(account.getString("jw_cookie", null)));
        assertEquals("202501", account.getString("jw_semester", null));
        assertEquals(AcademicTest.ACCOUNT, account.getString("jw_account", null));
        // The switch-on sync (at most one attempt) ends with the timetable cached.
        waitFor(() -> JwSession.lastSync(app) > 0);

        page.bridge.setAutoSync(false);
        waitFor(() -> !account.contains("jw_cookie"));
        assertTrue(jobs().isEmpty());
        assertTrue(alarms().isEmpty());
    }

    private static JobParameters params(int id, boolean heartbeat) {
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(JwAutoSync.EXTRA_HEARTBEAT, heartbeat);
        return new JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void jobServiceRunsTheFullSyncOrTheHeartbeatAndExpiryOpensTheLogin() throws Exception {
        signIn();
        TimetableSyncJobService service = Robolectric.buildService(TimetableSyncJobService.class).create().get();
        assertTrue(service.onStartJob(params(21073, false)));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertTrue(JwSession.lastSync(app) > 0);
        assertEquals(4, new JSONObject(JwSession.loadCache(app)).getInt("count"));
        assertTrue(JwSession.alive(app));

        JwSession.saveLogin(app, null, "JSESSIONID=gone", null);
        TimetableSyncJobService beat = Robolectric.buildService(TimetableSyncJobService.class).create().get();
        beat.onStartJob(params(21074, true));
        waitFor(() -> shadowOf(beat).getIsJobFinished());
        assertFalse(JwSession.alive(app));
        Notification expired = shadowOf(notices()).getNotification(4302);
        assertNotNull(expired);
        Intent open = shadowOf(expired.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        Page page = new Page(open);
        assertTrue(page.bridge.openLogin());
        assertFalse(page.bridge.openLogin());
    }

    @Test
    public void alarmReachesTheReceiverWhichRearmsAndLeavesTheSyncJobAndBootSchedules() throws Exception {
        signIn();
        JwAutoSync.schedule(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, alarms().size());
        assertEquals(beijing(2, 14, 0), alarms().get(0).triggerAtTime, 60_000);
        // The sync waits in the one-off job for a network; running it syncs.
        JobInfo now = jobs().stream().filter(j -> j.getId() == 21075).findFirst().get();
        assertEquals(JobInfo.NETWORK_TYPE_ANY, now.getNetworkType());
        TimetableSyncJobService service = Robolectric.buildService(TimetableSyncJobService.class).create().get();
        service.onStartJob(params(now.getId(), false));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertTrue(JwSession.lastSync(app) > 0);

        JwAutoSync.cancel(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, jobs().size());
        assertEquals(1, alarms().size());
    }

    @Test
    public void attemptsStay25MinutesApartUnlessForced() throws Exception {
        signIn();
        assertEquals("ok", JwAutoSync.syncNow(app, false));
        SystemClock.setCurrentTimeMillis(beijing(2, 10, 24));
        assertEquals("skip", JwAutoSync.syncNow(app, false));
        assertEquals("ok", JwAutoSync.syncNow(app, true));
        SystemClock.setCurrentTimeMillis(beijing(2, 10, 50));
        assertEquals("ok", JwAutoSync.syncNow(app, false));
    }

    @Test
    public void maintenanceWindowSkipsSyncAndPushesTheAlarmPastIt() throws Exception {
        signIn();
        // 22:30: two hours on falls at 00:30, inside the window, so the alarm waits for 06:10.
        SystemClock.setCurrentTimeMillis(beijing(2, 22, 30));
        JwAutoSync.schedule(app);
        assertEquals(beijing(3, 6, 10), alarms().get(0).triggerAtTime);
        SystemClock.setCurrentTimeMillis(beijing(3, 3, 0));
        assertEquals("maintenance", JwAutoSync.syncNow(app, true));
        JSONObject status = new JSONObject(JwAutoSync.statusJson(app));
        assertTrue(status.getBoolean("maintenance"));
        assertEquals("教务系统凌晨维护中", status.getString("lastError"));
        assertEquals(0L, JwSession.lastAttempt(app));
        JwAutoSync.rescheduleAfterAlarm(app);
        assertEquals(beijing(3, 6, 10), alarms().get(0).triggerAtTime);
    }

    @Test
    public void changeNoticeOnlyForARealChangeAndOnlyInTheBackground() throws Exception {
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertEquals("ok", JwAutoSync.syncNow(app, true));
        assertEquals("课表已自动同步", shadowOf(shadowOf(notices()).getNotification(4301)).getContentTitle());

        notices().cancelAll();
        JSONObject cache = new JSONObject(JwSession.loadCache(app));
        JSONArray lessons = cache.getJSONArray("lessons");
        JSONArray reordered = new JSONArray();
        for (int i = lessons.length() - 1; i >= 0; i--) reordered.put(lessons.get(i));
        JwSession.saveCache(app, cache.put("lessons", reordered).toString());
        assertEquals("ok", JwAutoSync.syncNow(app, true));
        assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());

        lessons.remove(0);
        JwSession.saveCache(app, cache.put("lessons", lessons).toString());
        assertEquals("ok", JwAutoSync.syncNow(app, true));
        assertEquals("教务有调课，课表已更新", shadowOf(shadowOf(notices()).getNotification(4301)).getContentTitle());

        notices().cancelAll();
        JwSession.saveCache(app, cache.toString());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("ok", JwAutoSync.syncNow(app, true));
        assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
    }

    @Test
    public void expiredSessionIsNotedOnceIn12HoursAndANetworkErrorIsNotExpiry() throws Exception {
        JwSession.saveLogin(app, AcademicTest.ACCOUNT, "JSESSIONID=gone", "202501");
        Stubs.jw().down = true;
        assertEquals("network", JwAutoSync.syncNow(app, true));
        assertTrue(JwSession.alive(app));
        assertEquals("连不上教务系统", JwSession.lastError(app));
        assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());

        Stubs.jw().down = false;
        assertEquals("expired", JwAutoSync.syncNow(app, true));
        assertFalse(JwSession.alive(app));
        assertEquals("教务会话已过期，需要重新验证", JwSession.lastError(app));
        assertNotNull(shadowOf(notices()).getNotification(4302));
        notices().cancelAll();
        SystemClock.setCurrentTimeMillis(beijing(2, 21, 0));
        assertEquals("expired", JwAutoSync.syncNow(app, true));
        assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
        SystemClock.setCurrentTimeMillis(beijing(3, 6, 30));
        assertEquals("expired", JwAutoSync.syncNow(app, true));
        assertNotNull(shadowOf(notices()).getNotification(4302));
    }

    @Test
    public void syncedBroadcastRefreshesTheOpenPage() throws Exception {
        signIn();
        Page page = Page.open();
        assertEquals("ok", JwAutoSync.syncNow(app, true));
        JSONObject payload = Page.json(page.await("onLessons"));
        assertEquals(payload.toString(), new JSONObject(JwSession.loadCache(app)).toString());
    }
}
