/*
 * Keeps a school timetable in sync in the background and publishes each result. schedule()
 * registers a two-hour full-sync job and a 15-minute heartbeat job, both on
 * TimetableSyncJobService, plus a wake-up alarm broadcast to TimetableSyncReceiver. syncNow checks
 * the session through JwClient, fetches lessons and passes them to store, which writes the cached
 * JSON, marks the sync, refreshes the widget payload and reminders, broadcasts ACTION_SYNCED and
 * notifies on a real schedule change. Session flags, timestamps and the cache live in JwSession;
 * only the next alarm time lives in this class's own preference file. LOCK keeps heartbeat and
 * sync from running concurrently, and a nightly maintenance window in China time blocks both.
 */
package com.norvoza.timetable;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 教务课表自动同步：周期 Job、心跳 Job 和闹钟负责调度，同步结果写入本机缓存和桌面组件。
 */
final class JwAutoSync {
    static final String ACTION_ALARM = "com.norvoza.timetable.timetable.ALARM";
    static final String ACTION_SYNCED = "com.norvoza.timetable.timetable.SYNCED";
    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_HEARTBEAT = "heartbeat";
    /**
     * Two hours, or 7,200,000 ms. It is the period of the full job and the normal spacing between
     * alarms.
     */
    static final long INTERVAL_MS = 2L * 60L * 60L * 1000L;
    // 整轮同步的周期 Job。
    private static final int JOB_FULL = 21073;
    // 轻量心跳，只检查会话是否还有效，15 分钟一次。
    static final long HEARTBEAT_MS = 15L * 60L * 1000L;
    private static final int JOB_HEARTBEAT = 21074;
    // 立即调度一次的同步 Job。
    private static final int JOB_NOW = 21075;
    /**
     * Minimum spacing between sync attempts unless forced. It is measured from the last attempt
     * rather than the last success, so a failed run also holds off the next one for 25 minutes.
     */
    static final long MIN_GAP_MS = 25L * 60L * 1000L;
    private static final int REQUEST_ALARM = 4301;
    private static final int REQUEST_OPEN = 4302;
    private static final int NOTIFY_CHANGED = 4301;
    private static final int NOTIFY_EXPIRED = 4302;
    private static final String PREF = "norvoza_jw";
    private static final String KEY_NEXT_ALARM = "next_alarm";
    // 维护窗口（北京时间 0:00-6:10），期间不同步。
    private static final int MAINT_START_MIN = 0;
    /**
     * 370 minutes, so the window covers minutes [0, 370) of the China-time day.
     */
    private static final int MAINT_END_MIN = 6 * 60 + 10;
    /**
     * A fixed zone, so the window does not move with the device's own time zone.
     */
    private static final TimeZone CST = TimeZone.getTimeZone("Asia/Shanghai");
    /**
     * Shared by heartbeat and syncNow, so a session probe and a full sync never overlap within
     * this process.
     */
    private static final Object LOCK = new Object();

    private JwAutoSync() {
    }

    private static SharedPreferences pref(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return JwSession.enabled(c);
    }

    /**
     * The flag is written first because schedule and syncIfStale both return early while sync is
     * off. A minimum staleness of 0 lets the 25-minute attempt gap and the maintenance window
     * decide whether an immediate sync runs.
     */
    static void setEnabled(Context c, boolean on) {
        JwSession.setEnabled(c, on);
        final Context app = c.getApplicationContext();
        if (on) {
            schedule(c);
            syncIfStale(c, 0L);
            // 开启时把会话上传到云端一次；关闭时清除云端那份。
            if (JwSession.hasSession(app)) {
                // The cloud copy is sent on its own thread and nothing waits for it; a failure
                // there does not affect local scheduling.
                new Thread(() -> new NorvozaAccount(app).uploadJwSession(
                        JwSession.cookie(app), JwSession.semester(app),
                        JwSession.account(app)), "norvoza-jw-cloud").start();
            }
        } else {
            cancel(c);
            new Thread(() -> new NorvozaAccount(app).clearJwSession(), "norvoza-jw-cloud-off").start();
        }
    }

    /**
     * All puts share one try, so a failure partway returns the fields written so far. nextAlarm
     * reads 0 when no alarm is stored.
     */
    static String statusJson(Context c) {
        JSONObject o = new JSONObject();
        try {
            o.put("enabled", enabled(c));
            o.put("hasSession", JwSession.hasSession(c));
            o.put("alive", JwSession.alive(c));
            o.put("lastSync", JwSession.lastSync(c));
            o.put("lastAttempt", JwSession.lastAttempt(c));
            o.put("lastError", JwSession.lastError(c));
            o.put("maintenance", inMaintenance());
            long nextAlarm = 0L;
            try {
                nextAlarm = pref(c).getLong(KEY_NEXT_ALARM, 0L);
            } catch (Throwable ignored) {
            }
            o.put("nextAlarm", nextAlarm);
            o.put("exact", canExact(c));
        } catch (Throwable ignored) {
        }
        return o.toString();
    }

    /**
     * Converts the instant to minutes since midnight in China time. For example, 05:59 gives 359,
     * which is inside the window, and 06:10 gives 370, which is outside it.
     */
    private static boolean maintenanceAt(long at) {
        Calendar cal = Calendar.getInstance(CST);
        cal.setTimeInMillis(at);
        int min = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        return min >= MAINT_START_MIN && min < MAINT_END_MIN;
    }

    static boolean inMaintenance() {
        return maintenanceAt(System.currentTimeMillis());
    }

    /**
     * Outside the window it returns now unchanged. Inside, it returns 06:10:00.000 of the same
     * China day; for example, 02:30 maps to 06:10 that morning. One day is added only if that end
     * is not later than now.
     */
    private static long endOfMaintenance(long now) {
        if (!maintenanceAt(now)) return now;
        Calendar cal = Calendar.getInstance(CST);
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, MAINT_END_MIN / 60);
        cal.set(Calendar.MINUTE, MAINT_END_MIN % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long end = cal.getTimeInMillis();
        return end > now ? end : end + 24L * 3600_000L;
    }

    /**
     * Inside the window the next sync is the window's end. Otherwise it is now plus two hours,
     * pushed to 06:10 if that lands in the window. For example, 23:00 gives 01:00, which becomes
     * 06:10 that morning.
     */
    private static long nextSyncAt(long now) {
        if (maintenanceAt(now)) return endOfMaintenance(now);
        long next = now + INTERVAL_MS;
        return maintenanceAt(next) ? endOfMaintenance(next) : next;
    }

    static boolean canExact(Context c) {
        // Before Android 12, exact alarms need no special access, so true is returned. A failed
        // check returns false, which falls back to an inexact alarm.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Does nothing when the context is null or sync is off. The job step and the alarm step are
     * wrapped separately, so a JobScheduler failure still lets the alarm be set.
     */
    static void schedule(Context c) {
        if (c == null || !enabled(c)) return;
        final Context app = c.getApplicationContext();
        try {
            JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) {
                // Any network will do, and the job survives reboots. Failed runs back off linearly
                // starting at 30 minutes.
                JobInfo.Builder b = new JobInfo.Builder(JOB_FULL, new ComponentName(app, TimetableSyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setBackoffCriteria(30L * 60L * 1000L, JobInfo.BACKOFF_POLICY_LINEAR);
                // From Android 7, the 20-minute flex lets the job run anywhere in the last 20
                // minutes of each two-hour period.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) b.setPeriodic(INTERVAL_MS, 20L * 60L * 1000L);
                else b.setPeriodic(INTERVAL_MS);
                // 已有同 id 的待执行任务时不再重排。
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || js.getPendingJob(JOB_FULL) == null) {
                    js.schedule(b.build());
                }

                // Targets the same service as JOB_FULL. The EXTRA_HEARTBEAT flag in its extras is
                // what sets it apart from the full sync.
                JobInfo.Builder hb = new JobInfo.Builder(JOB_HEARTBEAT, new ComponentName(app, TimetableSyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true);
                PersistableBundle hbExtras = new PersistableBundle();
                hbExtras.putBoolean(EXTRA_HEARTBEAT, true);
                hb.setExtras(hbExtras);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) hb.setPeriodic(HEARTBEAT_MS, 2L * 60L * 1000L);
                else hb.setPeriodic(HEARTBEAT_MS);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || js.getPendingJob(JOB_HEARTBEAT) == null) {
                    js.schedule(hb.build());
                }
            }
        } catch (Throwable ignored) {
        }

        final long now = System.currentTimeMillis();
        long stored = 0L;
        try {
            stored = pref(app).getLong(KEY_NEXT_ALARM, 0L);
        } catch (Throwable ignored) {
        }
        // 已排好的闹钟还在合理范围内且不落在维护窗里时，不重排。
        if (stored > now + 8L * 60L * 1000L && stored < now + INTERVAL_MS + HEARTBEAT_MS && !maintenanceAt(stored)) {
            return;
        }
        final long at = nextSyncAt(now);
        // The request code, target and action match those in cancel, so AlarmManager.cancel finds
        // this alarm. FLAG_UPDATE_CURRENT reuses the same PendingIntent each time instead of
        // creating a second one.
        PendingIntent pi = PendingIntent.getBroadcast(
                app,
                REQUEST_ALARM,
                new Intent(app, TimetableSyncReceiver.class).setAction(ACTION_ALARM),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            if (canExact(app)) {
                // The allow-while-idle variants let the alarm fire during Doze.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                // 没有精确闹钟权限时退化为非精确唤醒。
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
            // The time is saved only after the alarm is set. If setting it throws, nothing is
            // stored and the next schedule call tries again.
            pref(app).edit().putLong(KEY_NEXT_ALARM, at).apply();
        } catch (Throwable ignored) {
        }
    }

    static void rescheduleAfterAlarm(Context c) {
        // Clearing the stored time makes the range check above fail, so a new alarm is always
        // computed from now.
        pref(c).edit().remove(KEY_NEXT_ALARM).apply();
        schedule(c);
    }

    /**
     * Schedules a one-shot run under its own id. Calling again replaces any pending JOB_NOW, so
     * repeated calls collapse into one. The 30-second override deadline makes the job run by then
     * even if the network constraint is unmet. Unlike schedule, this does not check whether sync
     * is on.
     */
    static void enqueueNow(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            js.schedule(new JobInfo.Builder(JOB_NOW, new ComponentName(c, TimetableSyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(0L)
                    .setOverrideDeadline(30_000L)
                    .build());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each step has its own try, so a failure in one still lets the others run. Only the
     * expired-session notice is dismissed; a shown change notice stays.
     */
    static void cancel(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) {
                js.cancel(JOB_FULL);
                js.cancel(JOB_HEARTBEAT);
                js.cancel(JOB_NOW);
            }
        } catch (Throwable ignored) {
        }
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getBroadcast(
                    c,
                    REQUEST_ALARM,
                    new Intent(c, TimetableSyncReceiver.class).setAction(ACTION_ALARM),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (am != null) am.cancel(pi);
            pref(c).edit().remove(KEY_NEXT_ALARM).apply();
        } catch (Throwable ignored) {
        }
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFY_EXPIRED);
        } catch (Throwable ignored) {
        }
    }

    /**
     * minStaleMs is the minimum age of the last successful sync, and negative values count as 0.
     * For example, with 1 hour and a sync 30 minutes ago, it returns. The non-forced syncNow runs
     * on a new thread and repeats every check itself.
     */
    static void syncIfStale(Context c, long minStaleMs) {
        if (c == null || !enabled(c) || !JwSession.hasSession(c) || inMaintenance()) return;
        long now = System.currentTimeMillis();
        if (now - JwSession.lastSync(c) < Math.max(0L, minStaleMs)) return;
        if (now - JwSession.lastAttempt(c) < MIN_GAP_MS) return;
        final Context app = c.getApplicationContext();
        new Thread(() -> syncNow(app, false), "norvoza-jw-stale").start();
    }

    /**
     * Probes the session on the calling thread while holding LOCK. State 1 marks it alive and
     * state 0 marks it expired. Any other value leaves the stored state untouched, so a network
     * failure does not count as expiry.
     */
    static void heartbeat(Context c) {
        if (c == null || !enabled(c) || !JwSession.hasSession(c) || inMaintenance()) return;
        synchronized (LOCK) {
            JwClient jw = new JwClient();
            jw.setSessionCookie(JwSession.cookie(c));
            int state = jw.sessionState();
            if (state == 1) {
                JwSession.markAlive(c);
            } else if (state == 0) {
                JwSession.markExpired(c, "教务会话已过期，需要重新验证");
                if (JwSession.shouldNotifyExpired(c)) notifyExpired(c);
            }
        }
    }

    /**
     * Returns one of off, no-session, maintenance, skip, expired, network, error or ok. force
     * bypasses only the 25-minute gap, not the enabled, session or maintenance checks.
     */
    static String syncNow(Context c, boolean force) {
        if (c == null) return "error";
        if (!enabled(c)) return "off";
        if (!JwSession.hasSession(c)) return "no-session";
        if (inMaintenance()) {
            JwSession.markMaintenance(c);
            return "maintenance";
        }
        long now = System.currentTimeMillis();
        if (!force && now - JwSession.lastAttempt(c) < MIN_GAP_MS) return "skip";

        synchronized (LOCK) {
            // Checked again under the lock, because another thread may have recorded an attempt
            // while this one was waiting.
            if (!force && System.currentTimeMillis() - JwSession.lastAttempt(c) < MIN_GAP_MS) return "skip";
            // Recorded before any network call, so a failing run still counts toward the 25-minute
            // gap.
            JwSession.markAttempt(c);
            String cookie = JwSession.cookie(c);
            String semester = JwSession.semester(c);
            if (semester == null || semester.trim().isEmpty()) semester = semesterCode();
            JwClient jw = new JwClient();
            jw.setSessionCookie(cookie);
            int state = jw.sessionState();
            if (state == 0) {
                JwSession.markExpired(c, "教务会话已过期，需要重新验证");
                if (JwSession.shouldNotifyExpired(c)) notifyExpired(c);
                return "expired";
            }
            if (state < 0) {
                JwSession.markError(c, "连不上教务系统");
                return "network";
            }
            try {
                List<Lesson> lessons = jw.fetchTimetable(semester);
                // An empty result is treated as a failure and store is skipped, so the previous
                // cached timetable stays in place.
                if (lessons == null || lessons.isEmpty()) {
                    JwSession.markError(c, "课表是空的");
                    return "error";
                }
                store(c, jw, lessons, semester);
                return "ok";
            } catch (Throwable t) {
                JwSession.markError(c, t.getMessage() == null ? "同步失败" : t.getMessage());
                // After an exception, the session is probed again to tell expiry apart from other
                // failures. The error message is recorded first, and the expiry mark follows it.
                if (jw.sessionState() == 0) {
                    JwSession.markExpired(c, "教务会话已过期，需要重新验证");
                    if (JwSession.shouldNotifyExpired(c)) notifyExpired(c);
                    return "expired";
                }
                return "error";
            }
        }
    }

    /** Stores a fetched timetable as a sync does: cache, sync mark, widget, broadcast, notice. */
    static String store(Context c, JwClient jw, List<Lesson> lessons, String semester) throws Exception {
        String payload = buildPayload(c, jw, lessons, semester);
        String old = JwSession.loadCache(c);
        // Only lesson signatures are compared, so changes to teacher, key, name or syncedAt alone
        // do not count. An empty old cache has an empty signature, so any fetched lessons count as
        // changed.
        boolean changed = !signature(old).equals(signature(payload));
        JwSession.saveCache(c, payload);
        JwSession.markSynced(c);
        updateWidget(c, lessons, semester);
        broadcast(c, payload);
        // No notification while MainActivity is in the foreground. An empty previous cache selects
        // the first-save wording.
        if (changed && !MainActivity.isForeground()) {
            notifyChanged(c, lessons.size(), old.isEmpty());
        }
        return payload;
    }

    /**
     * Whitespace-only counts as empty. For example, (" ", "CS") gives "CS", and (null, null) gives
     * "".
     */
    private static String firstNonEmpty(String a, String b) {
        return a == null || a.trim().isEmpty() ? (b == null ? "" : b) : a;
    }

    /**
     * The student name is copied from the previous cache and fetched only when the cache has none;
     * a failed fetch leaves it as "".
     */
    private static String buildPayload(Context c, JwClient jw, List<Lesson> lessons, String semester) throws Exception {
        JSONObject previous = parse(JwSession.loadCache(c));
        JSONObject payload = new JSONObject();
        payload.put("ok", true);
        String name = previous == null ? "" : previous.optString("name", "");
        if (name.isEmpty()) {
            try {
                name = jw.fetchStudentName();
            } catch (Throwable ignored) {
            }
        }
        payload.put("name", name);
        payload.put("account", JwSession.account(c));
        // 本次解析到的值优先，解析不到时沿用上次缓存里的值。
        payload.put("grade", firstNonEmpty(jw.lastGrade, previous == null ? "" : previous.optString("grade", "")));
        payload.put("major", firstNonEmpty(jw.lastMajor, previous == null ? "" : previous.optString("major", "")));
        payload.put("level", firstNonEmpty(jw.lastLevel, previous == null ? "" : previous.optString("level", "")));
        payload.put("semester", semester);
        payload.put("count", lessons.size());
        payload.put("syncedAt", System.currentTimeMillis());
        JSONArray arr = new JSONArray();
        for (Lesson lesson : lessons) {
            JSONObject row = new JSONObject();
            row.put("course", lesson.course);
            row.put("room", lesson.room);
            row.put("teacher", lesson.teacher);
            row.put("periods", lesson.periods);
            row.put("weekday", lesson.weekday);
            row.put("startMin", lesson.startMin);
            row.put("endMin", lesson.endMin);
            row.put("key", lesson.key);
            JSONArray weeks = new JSONArray();
            for (Integer w : lesson.weeks) weeks.put(w);
            row.put("weeks", weeks);
            arr.put(row);
        }
        payload.put("lessons", arr);
        return payload.toString();
    }

    /**
     * Builds an order-independent fingerprint: weeks are sorted within each row and rows are
     * sorted overall. A server returning the same lessons in another order therefore yields the
     * same string. Missing or unparseable lessons give "".
     */
    private static String signature(String json) {
        JSONObject o = parse(json);
        if (o == null) return "";
        JSONArray arr = o.optJSONArray("lessons");
        if (arr == null) return "";
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject row = arr.optJSONObject(i);
            if (row == null) continue;
            List<Integer> weeks = new ArrayList<>();
            JSONArray weekArr = row.optJSONArray("weeks");
            if (weekArr != null) for (int j = 0; j < weekArr.length(); j++) weeks.add(weekArr.optInt(j));
            Collections.sort(weeks);
            rows.add(row.optString("course") + "|" + row.optInt("weekday") + "|" + row.optString("periods") + "|" + row.optString("room") + "|" + row.optInt("startMin") + "|" + row.optInt("endMin") + "|" + weeks.toString());
        }
        Collections.sort(rows);
        StringBuilder sb = new StringBuilder();
        for (String row : rows) sb.append(row).append('\n');
        return sb.toString();
    }

    /**
     * Updates the existing widget payload instead of replacing it, so other fields survive.
     * firstMonday is filled only when missing or empty. Rows here have no key field. Any failure
     * is swallowed, and store carries on.
     */
    private static void updateWidget(Context c, List<Lesson> lessons, String semester) {
        try {
            JSONObject old = parse(NorvozaWidgetProvider.loadPayload(c));
            JSONObject out = old != null ? old : new JSONObject();
            out.put("version", 1);
            out.put("hasData", true);
            out.put("semester", semester);
            if (!out.has("firstMonday") || out.optString("firstMonday", "").isEmpty()) {
                out.put("firstMonday", defaultFirstMonday(semester));
            }
            JSONArray arr = new JSONArray();
            for (Lesson lesson : lessons) {
                JSONObject row = new JSONObject();
                row.put("course", lesson.course);
                row.put("room", lesson.room);
                row.put("teacher", lesson.teacher);
                row.put("periods", lesson.periods);
                row.put("weekday", lesson.weekday);
                row.put("startMin", lesson.startMin);
                row.put("endMin", lesson.endMin);
                JSONArray weeks = new JSONArray();
                for (Integer w : lesson.weeks) weeks.put(w);
                row.put("weeks", weeks);
                arr.put(row);
            }
            out.put("lessons", arr);
            NorvozaWidgetProvider.savePayload(c, out.toString());
            NorvozaWidgetProvider.updateAll(c);
            NorvozaClassReminder.sync(c);
        } catch (Throwable ignored) {
        }
    }

    private static void broadcast(Context c, String payload) {
        try {
            // setPackage limits delivery to receivers inside this app.
            Intent i = new Intent(ACTION_SYNCED).setPackage(c.getPackageName());
            i.putExtra(EXTRA_PAYLOAD, payload);
            c.sendBroadcast(i);
        } catch (Throwable ignored) {
        }
    }

    private static boolean canNotify(Context c) {
        // Before Android 13, posting notifications needs no runtime permission. A failed check
        // also returns true, and the later notify call is wrapped in its own try.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        try {
            return c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return true;
        }
    }

    static final String CHANNEL_ID = "norvoza_timetable_sync";

    /**
     * Shared by both notices. It opens MainActivity with openLogin set, reusing an existing top
     * instance.
     */
    private static PendingIntent openIntent(Context c) {
        Intent open = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("openLogin", true);
        return PendingIntent.getActivity(
                c, REQUEST_OPEN, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder builder(Context c, String channel) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, channel) : new Notification.Builder(c);
    }

    /**
     * Called before every notice. Creating a channel that already exists does not reset the
     * importance a user has chosen for it.
     */
    private static void channel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "课表自动同步", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("后台检查教务调课，只在本机提示变化");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A fixed id, so a newer change notice replaces the older one instead of stacking.
     */
    private static void notifyChanged(Context c, int count, boolean firstSave) {
        if (!canNotify(c)) return;
        channel(c);
        try {
            Notification n = builder(c, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_norvoza)
                    .setContentTitle(firstSave ? "课表已自动同步" : "教务有调课，课表已更新")
                    .setContentText((firstSave ? "已保存 " : "检测到变化 · 已刷新 ") + count + " 条排课")
                    .setContentIntent(openIntent(c))
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build();
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_CHANGED, n);
        } catch (Throwable ignored) {
        }
    }

    private static void notifyExpired(Context c) {
        if (!canNotify(c)) return;
        channel(c);
        try {
            Notification n = builder(c, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_norvoza)
                    .setContentTitle("教务登录已过期")
                    .setContentText("自动同步已暂停，打开 RUOXI课表 重新验证一次")
                    .setContentIntent(openIntent(c))
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build();
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_EXPIRED, n);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null for null, blank or invalid JSON, so callers need only one null check.
     */
    private static JSONObject parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            return new JSONObject(raw);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the device's default zone. September to December of year Y gives Y + "01", January
     * gives (Y-1) + "01", and February to August gives (Y-1) + "02".
     */
    static String semesterCode() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        if (month >= 9) return year + "01";
        if (month == 1) return (year - 1) + "01";
        return (year - 1) + "02";
    }

    /**
     * The first four characters give the start year; a parse failure or a value of 0 or less falls
     * back to the current year. A code ending in "02" starts on February 1 of the following year,
     * and any other code on September 1 of the start year.
     */
    private static String defaultFirstMonday(String semester) {
        String code = semester == null ? "" : semester;
        int startYear;
        try {
            startYear = Integer.parseInt(code.substring(0, Math.min(4, code.length())));
        } catch (Throwable ignored) {
            startYear = 0;
        }
        if (startYear <= 0) startYear = Calendar.getInstance().get(Calendar.YEAR);
        boolean spring = code.endsWith("02");
        Calendar cal = Calendar.getInstance();
        cal.set(spring ? startYear + 1 : startYear, spring ? Calendar.FEBRUARY : Calendar.SEPTEMBER, 1, 12, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        // Moves forward to the Monday on or after the 1st. For example, a Wednesday (7 minus 2
        // plus 2, i.e. day-of-week 4) gives (2-4+7)%7 = 5 days, and a Monday gives 0.
        cal.add(Calendar.DATE, (Calendar.MONDAY - dow + 7) % 7);
        return String.format("%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
    }
}
