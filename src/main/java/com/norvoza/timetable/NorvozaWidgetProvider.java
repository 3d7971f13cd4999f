/*
 * Shows the next scheduled lesson on a home-screen widget, using a JSON timetable that savePayload
 * stores in shared preferences. Each redraw path (onUpdate, onReceive, updateAll,
 * onAppWidgetOptionsChanged) parses that payload into a Snapshot, which scans up to 31 days from
 * today for the earliest lesson that qualifies. buildViews then picks a themed layout and fills it
 * by a height tier. updateAll finishes with scheduleNext, which sets an RTC alarm that broadcasts
 * ACTION_REFRESH back to this provider, so the widget moves on once a lesson has started. Lesson
 * times come from explicit minute fields or from period numbers, which are mapped through a summer
 * or a winter table chosen by the lesson's date.
 */
package com.norvoza.timetable;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NorvozaWidgetProvider extends AppWidgetProvider {
    /**
     * onReceive redraws every instance on this action, and the alarm set in scheduleNext
     * broadcasts it to this provider.
     */
    public static final String ACTION_REFRESH = "com.norvoza.timetable.widget.REFRESH";
    /**
     * The preferences file and key hold the whole JSON payload. savePayload writes it, and
     * loadPayload reads it back with "" as the default.
     */
    private static final String PREFS = "norvoza_widget";
    private static final String KEY_PAYLOAD = "payload";
    /**
     * Indexed by weekday - 1, where weekday 1 is Monday. dayLabel uses it only for offsets of
     * three days or more.
     */
    private static final String[] WEEK_NAMES = new String[] {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    // 两套作息时间：按节次编号（下标 0 不用）保存每一节的开始/结束分钟。
    private static final int[][] WINTER_PERIODS = new int[][] {
        null,
        {480, 520}, {530, 570}, {590, 630}, {640, 680},
        {690, 730}, {840, 880}, {890, 930}, {940, 980},
        {990, 1030}, {1040, 1080}, {1140, 1180},
        {1190, 1230},
    };
    /**
     * The morning periods 1–5 match the winter table. From period 6 on, each window starts and
     * ends 30 minutes later, so period 6 runs 870–910 minutes (14:30–15:10) instead of 840–880.
     */
    private static final int[][] SUMMER_PERIODS = new int[][] {
        null,
        {480, 520}, {530, 570}, {590, 630}, {640, 680},
        {690, 730}, {870, 910}, {920, 960}, {970, 1010},
        {1020, 1060}, {1070, 1110}, {1170, 1210},
        {1220, 1260},
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // The given ids are ignored. Every instance is redrawn from the stored payload, and the
        // refresh alarm is rescheduled.
        updateAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        // A resize redraws only this instance, using the new height from newOptions, and does not
        // touch the alarm.
        if (context == null || manager == null) {
            return;
        }

        manager.updateAppWidget(
            appWidgetId,
            buildViews(context, Snapshot.parse(loadPayload(context)), widgetHeightDp(newOptions))
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks. The four actions below are handled here because each one can change which
        // lesson counts as next.
        super.onReceive(context, intent);
        String action = intent == null ? null : intent.getAction();
        if (ACTION_REFRESH.equals(action)
            || Intent.ACTION_TIME_CHANGED.equals(action)
            || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
            || Intent.ACTION_DATE_CHANGED.equals(action)) {
            updateAll(context);
        }
    }

    public static void savePayload(Context context, String payload) {
        if (context == null || payload == null) {
            return;
        }
        // commit() writes synchronously, so an updateAll called right after this reads the new
        // payload.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PAYLOAD, payload)
            .commit();
    }

    public static String loadPayload(Context context) {
        // When nothing is stored this returns "". Snapshot.parse then fails to build a JSON object
        // and falls back to hasData false, which draws the "not yet synced" view.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PAYLOAD, "");
    }

    public static void updateAll(Context context) {
        if (context == null) {
            return;
        }

        // Every placed instance of this provider is collected. With none, the method returns
        // before scheduling, so no alarm is set.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, NorvozaWidgetProvider.class));
        if (ids == null || ids.length == 0) {
            return;
        }
        // The payload is parsed once and shared by all instances. Only the height differs from one
        // instance to the next.
        Snapshot snapshot = Snapshot.parse(loadPayload(context));
        for (int appWidgetId : ids) {
            Bundle options = null;
            // A failure to read the options leaves them null, which gives height -1 and so the
            // smallest tier.
            try {
                options = manager.getAppWidgetOptions(appWidgetId);
            } catch (Throwable ignored) {
            }
            manager.updateAppWidget(appWidgetId, buildViews(context, snapshot, widgetHeightDp(options)));
        }
        // scheduleNext parses the payload again on its own, so it runs after the redraw loop.
        scheduleNext(context);
    }

    /**
     * The minimum height is preferred. For example, min 0 and max 200 give 200, while both missing
     * give -1, which tierOf treats as tier 0.
     */
    private static int widgetHeightDp(Bundle options) {
        if (options == null) {
            return -1;
        }
        int min = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
        int max = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);
        return min > 0 ? min : max;
    }

    /**
     * Each slash or backslash, with any spaces around it, becomes " / ", and then runs of
     * whitespace collapse. For example "A3\  201 " becomes "A3 / 201", and null becomes "".
     */
    private static String cleanRoom(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("\\s*[\\\\/]\\s*", " / ").trim().replaceAll("\\s+", " ");
    }

    /**
     * Heights of 0 or less and below 156 give tier 0, 156–179 gives tier 1, and 180 and up gives
     * tier 2. For example 170 gives 1 and 200 gives 2. Only tier 2 shows the "after" line.
     */
    private static int tierOf(int heightDp) {
        if (heightDp <= 0) {
            return 0;
        }
        if (heightDp < 156) {
            return 0;
        }
        if (heightDp < 180) {
            return 1;
        }
        return 2;
    }

    private static void applyType(RemoteViews views, int tier) {
        // Text sizes step up by tier. For example tier 1 gives course 18sp, meta 9sp and time
        // 17sp, while the tag stays at 7sp in every tier.
        float courseSize = tier == 0 ? 17F : tier == 1 ? 18F : 19F;
        float metaSize = tier == 0 ? 8.5F : 9F;
        float timeSize = tier == 0 ? 16F : tier == 1 ? 17F : 18F;
        views.setTextViewTextSize(R.id.widget_course, TypedValue.COMPLEX_UNIT_SP, courseSize);
        views.setTextViewTextSize(R.id.widget_meta, TypedValue.COMPLEX_UNIT_SP, metaSize);
        views.setTextViewTextSize(R.id.widget_time, TypedValue.COMPLEX_UNIT_SP, timeSize);
        views.setTextViewTextSize(R.id.widget_tag, TypedValue.COMPLEX_UNIT_SP, 7F);
    }

    private static RemoteViews buildViews(Context context, Snapshot snapshot) {
        return buildViews(context, snapshot, -1);
    }

    private static RemoteViews buildViews(Context context, Snapshot snapshot, int heightDp) {
        int tier = tierOf(heightDp);
        // Snapshot.parse has already narrowed the theme to ink, gold or paper, so any other value
        // ends up on the paper layout.
        int layout = "ink".equals(snapshot.theme)
            ? R.layout.norvoza_widget_ink
            : "gold".equals(snapshot.theme)
                ? R.layout.norvoza_widget_gold
                : R.layout.norvoza_widget_paper;

        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        applyType(views, tier);
        // Request code 300 keeps this tap intent apart from the alarm broadcast, which uses code
        // 301. Tapping anywhere on the root opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(
            context,
            300,
            new Intent(context, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.widget_root, open);

        // next is null whenever hasData is false, so the unsynced branch below is reached with
        // next unused.
        Next next = snapshot.next();
        // Without data only the tag, course and meta texts are shown. Every other row, including
        // the footer rule and the bottom strip, is hidden.
        if (!snapshot.hasData) {
            views.setTextViewText(R.id.widget_tag, "待同步");
            views.setTextViewText(R.id.widget_course, "尚未同步课表");
            views.setTextViewText(R.id.widget_meta, "打开 NORVOZA 同步课表");
            views.setViewVisibility(R.id.widget_meta, View.VISIBLE);
            views.setViewVisibility(R.id.widget_teacher, View.GONE);
            views.setViewVisibility(R.id.widget_time, View.GONE);
            views.setViewVisibility(R.id.widget_after, View.GONE);
            views.setViewVisibility(R.id.widget_footer_rule, View.GONE);
            views.setViewVisibility(R.id.widget_bottom, View.GONE);
            return views;
        }
        // Data exists but no lesson qualifies within the 31-day window that findNext scans.
        if (next == null) {
            views.setTextViewText(R.id.widget_tag, "课表");
            views.setTextViewText(R.id.widget_course, "暂无下一节");
            views.setTextViewText(R.id.widget_meta, "本学期暂无后续排课");
            views.setViewVisibility(R.id.widget_meta, View.VISIBLE);
            views.setViewVisibility(R.id.widget_teacher, View.GONE);
            views.setViewVisibility(R.id.widget_time, View.GONE);
            views.setViewVisibility(R.id.widget_after, View.GONE);
            views.setViewVisibility(R.id.widget_footer_rule, View.GONE);
            views.setViewVisibility(R.id.widget_bottom, View.GONE);
            return views;
        }

        views.setTextViewText(R.id.widget_tag, "下一节");
        views.setTextViewText(R.id.widget_course, next.course);
        // The lesson after next is searched from next's own day, and on that day only later starts
        // count.
        Next after = snapshot.after(next);

        // 教室和教师合并写入 meta 一行，teacher 视图始终隐藏。
        StringBuilder meta = new StringBuilder();
        // Room and teacher are each added only when their setting is on and the value is
        // non-empty, joined by " · ". For example a room of "A3/201" plus a teacher name gives "A3
        // / 201 · " followed by the name.
        if (snapshot.showRoom && next.room != null && !next.room.isEmpty()) {
            meta.append(cleanRoom(next.room));
        }
        if (snapshot.showTeacher && next.teacher != null && !next.teacher.isEmpty()) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append(next.teacher.trim());
        }
        if (meta.length() > 0) {
            views.setTextViewText(R.id.widget_meta, meta.toString());
            views.setViewVisibility(R.id.widget_meta, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_meta, View.GONE);
        }
        views.setViewVisibility(R.id.widget_teacher, View.GONE);
        // The start time row needs both showTime and a non-empty startText. startText always comes
        // from clockText, so it is never empty in practice.
        if (snapshot.showTime && next.startText != null && !next.startText.isEmpty()) {
            views.setTextViewText(R.id.widget_time, next.startText);
            views.setViewVisibility(R.id.widget_time, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_time, View.GONE);
        }
        // The "after" line appears only in the tallest tier, even when a following lesson exists.
        if (after != null && tier >= 2) {
            views.setTextViewText(R.id.widget_after, afterText(snapshot, after));
            views.setViewVisibility(R.id.widget_after, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_after, View.GONE);
        }

        // The footer rule and bottom strip are hidden together unless showTime or showWeek is on,
        // or period text is both enabled and non-empty.
        boolean hasBottom = snapshot.showTime
            || snapshot.showWeek
            || (snapshot.showPeriod && next.periodText != null && !next.periodText.isEmpty());
        views.setViewVisibility(R.id.widget_footer_rule, hasBottom ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_bottom, hasBottom ? View.VISIBLE : View.GONE);
        if (snapshot.showWeek) {
            // For example, week 3 with a dayLabel of 明天 renders as "第 3 周 · 明天".
            views.setTextViewText(R.id.widget_week, "第 " + next.week + " 周 · " + next.dayLabel);
            views.setViewVisibility(R.id.widget_week, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_week, View.GONE);
        }
        if (snapshot.showPeriod && next.periodText != null && !next.periodText.isEmpty()) {
            views.setTextViewText(R.id.widget_period, next.periodText);
            views.setViewVisibility(R.id.widget_period, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_period, View.GONE);
        }
        return views;
    }

    /**
     * A day prefix is added only when the lesson is on a later day. For example a later lesson
     * today at 15:20 gives "随后 15:20 · " plus the course, and one tomorrow with time hidden gives
     * "随后 明天 · " plus the course.
     */
    private static String afterText(Snapshot snapshot, Next after) {
        String when = "";
        if (snapshot.showTime && after.startText != null && !after.startText.isEmpty()) {
            when = (after.dayOffset > 0 ? after.dayLabel + " " : "") + after.startText;
        } else if (after.dayOffset > 0) {
            when = after.dayLabel;
        }
        return "随后" + (when.length() > 0 ? " " + when : "") + " · " + after.course;
    }

    private static void scheduleNext(Context context) {
        // The payload is re-read, and next is found with includeActive false, so it is the first
        // lesson starting strictly after the current minute.
        Next next = Snapshot.parse(loadPayload(context)).next();
        long now = System.currentTimeMillis();
        long trigger;

        if (next != null) {
            // The alarm fires one minute after the next lesson starts, when findNext will skip it
            // and move on. For example, now 10:00 with a lesson at 10:30 gives an alarm at 10:31.
            // The clamp keeps the trigger at least a minute in the future.
            trigger = Math.max(now + 60_000L, next.triggerAtMillis + 60_000L);
        } else {
            // With no upcoming lesson, the widget refreshes at 00:05 tomorrow, when a new day
            // enters the scan.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 5);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            trigger = cal.getTimeInMillis();
        }

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;
            Intent intent = new Intent(context, NorvozaWidgetProvider.class);
            intent.setAction(ACTION_REFRESH);
            // The fixed request code and the same intent give an equal PendingIntent each time, so
            // each call replaces the previously set alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                301,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            // RTC does not wake the device, so the broadcast arrives once the device is awake. Any
            // failure while scheduling is swallowed.
            alarmManager.set(AlarmManager.RTC, trigger, pendingIntent);
        } catch (Throwable ignored) {
        }
    }


    /**
     * Parsing is strict yyyy-MM-dd, so an empty or malformed firstMonday returns null. Every
     * search method then returns null, and the widget shows "暂无下一节".
     */
    private static Calendar parseDay(String day) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            df.setLenient(false);
            Date date = df.parse(day == null ? "" : day);
            if (date == null) return null;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static long midday(Calendar calendar) {
        Calendar cal = (Calendar) calendar.clone();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static int weekOfDate(Calendar date, Calendar firstMonday) {
        // Both dates are measured at noon so the time of day does not change the count, and the
        // days are rounded so a daylight-saving hour does not either. Dates
        // before the first Monday give week 0. The first Monday itself gives week 1, and seven
        // days later gives week 2.
        long diff = midday(date) - midday(firstMonday);
        // For example, a day 13 days after the first Monday gives 13 / 7 = 1, which is week 2, and
        // a day 6 days after gives week 1.
        if (diff < 0) return 0;
        return (int) (Math.round(diff / 86_400_000d) / 7L) + 1;
    }

    /**
     * Minutes since local midnight. For example 14:35 gives 875, the same scale as the period
     * tables.
     */
    private static int nowMinutes() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /**
     * Offsets 0, 1 and 2 get relative words. Beyond that the weekday name is used, with weekday
     * clamped to 1–7 so the array index stays in range.
     */
    private static String dayLabel(int offset, int weekday) {
        if (offset == 0) return "今天";
        if (offset == 1) return "明天";
        if (offset == 2) return "后天";
        return WEEK_NAMES[Math.max(0, Math.min(6, weekday - 1))];
    }

    /**
     * Negative input is clamped to 0. For example 875 gives "14:35" and 480 gives "08:00".
     */
    private static String clockText(int minutes) {
        int h = Math.max(0, minutes) / 60;
        int m = Math.max(0, minutes) % 60;
        return (h < 10 ? "0" + h : String.valueOf(h)) + ":" + (m < 10 ? "0" + m : String.valueOf(m));
    }

    /**
     * Only digits are kept. The first two are the start period, and the last two are the end
     * period when there are four or more digits. For example "第01-02节" gives digits "0102" and the
     * text "第1–2节", "05" gives "第5节", and a start below 1 gives "".
     */
    private static String periodText(String rawPeriods) {
        String digits = rawPeriods == null ? "" : rawPeriods.replaceAll("[^0-9]", "");
        if (digits.length() < 2) return "";
        int start = parseInt(digits.substring(0, 2), -1);
        int end = digits.length() >= 4 ? parseInt(digits.substring(digits.length() - 2), start) : start;
        if (start < 1) return "";
        String range = start == end ? ("第" + start) : ("第" + start + "–" + end);
        return range + "节";
    }

    /**
     * Explicit startMin and endMin win when start is positive and end is after start. Otherwise
     * the periods string is mapped through the season's table.
     */
    private static int[] lessonRange(JSONObject lesson, Calendar day) {
        int start = lesson.optInt("startMin", -1);
        int end = lesson.optInt("endMin", -1);
        if (start > 0 && end > start) return new int[] {start, end};
        return periodRange(lesson.optString("periods", ""), day);
    }

    /**
     * The parsing matches periodText, but both numbers must lie in 1–12 with end ≥ start, or the
     * result is null. For example "0304" on a winter day gives {590, 680}, the start of period 3
     * through the end of period 4.
     */
    private static int[] periodRange(String rawPeriods, Calendar day) {
        String digits = rawPeriods == null ? "" : rawPeriods.replaceAll("[^0-9]", "");
        if (digits.length() < 2) return null;
        int start = parseInt(digits.substring(0, 2), -1);
        int end = digits.length() >= 4 ? parseInt(digits.substring(digits.length() - 2), start) : start;
        if (start < 1 || start > 12 || end < start || end > 12) return null;
        int[][] windows = isSummer(day) ? SUMMER_PERIODS : WINTER_PERIODS;
        return new int[] {windows[start][0], windows[end][1]};
    }

    // 夏季作息：5 月 1 日至 10 月 7 日。
    private static boolean isSummer(Calendar day) {
        // A null day counts as winter. Calendar months are zero-based, hence the +1, so October 7
        // is summer and October 8 is winter.
        if (day == null) return false;
        int month = day.get(Calendar.MONTH) + 1;
        int date = day.get(Calendar.DAY_OF_MONTH);
        if (month >= 5 && month <= 9) return true;
        return month == 10 && date <= 7;
    }

    /**
     * Returns the fallback for any string Integer.parseInt rejects, such as a null or non-numeric
     * value.
     */
    private static int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * One dated occurrence of a lesson. dayOffset counts days from today, weekday runs from 1
     * (Monday) to 7, and the two millisecond fields place the start and end on that date.
     */
    static class Next {
        final String course;
        final String room;
        final String teacher;
        final String periods;
        final int startMin;
        final int endMin;
        final int week;
        final int weekday;
        final int dayOffset;
        final String dayLabel;
        final String periodText;
        final String startText;
        final String endText;
        final long triggerAtMillis;
        final long endAtMillis;

        Next(String course, String room, String teacher, String periods,
             int startMin, int endMin, int week, int weekday, int dayOffset,
             String dayLabel, String periodText, String startText, Calendar day) {
            this.course = course;
            this.room = room;
            this.teacher = teacher;
            this.periods = periods;
            this.startMin = startMin;
            // An end not after the start is replaced by start + 100 minutes, and endText is
            // formatted from this adjusted value.
            this.endMin = endMin > startMin ? endMin : startMin + 100;
            this.week = week;
            this.weekday = weekday;
            this.dayOffset = dayOffset;
            this.dayLabel = dayLabel;
            this.periodText = periodText;
            this.startText = startText;
            this.endText = clockText(this.endMin);

            // day is noon of the lesson's date. Setting the hour and minute on a clone turns the
            // minute values into absolute times on that date.
            Calendar start = (Calendar) day.clone();
            start.set(Calendar.HOUR_OF_DAY, startMin / 60);
            start.set(Calendar.MINUTE, startMin % 60);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            this.triggerAtMillis = start.getTimeInMillis();

            Calendar end = (Calendar) day.clone();
            end.set(Calendar.HOUR_OF_DAY, this.endMin / 60);
            end.set(Calendar.MINUTE, this.endMin % 60);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            this.endAtMillis = end.getTimeInMillis();
        }
    }

    /**
     * The parsed payload: the lesson array, the first Monday that anchors week numbering, and the
     * display switches read by buildViews.
     */
    static class Snapshot {
        final boolean hasData;
        final String firstMonday;
        final JSONArray lessons;
        final boolean showRoom;
        final boolean showTime;
        final boolean showTeacher;
        final boolean showWeek;
        final boolean showPeriod;
        final String theme;

        Snapshot(boolean hasData, String firstMonday, JSONArray lessons,
               boolean showRoom, boolean showTime, boolean showTeacher,
               boolean showWeek, boolean showPeriod, String theme) {
            this.hasData = hasData;
            this.firstMonday = firstMonday;
            this.lessons = lessons;
            this.showRoom = showRoom;
            this.showTime = showTime;
            this.showTeacher = showTeacher;
            this.showWeek = showWeek;
            this.showPeriod = showPeriod;
            this.theme = theme;
        }

        /**
         * A null payload is read as "{}". Unparseable text leaves root null, which gives no
         * lessons, hasData false and the default settings.
         */
        static Snapshot parse(String payload) {
            JSONObject root = null;
            try {
                root = new JSONObject(payload == null ? "{}" : payload);
            } catch (Throwable ignored) {
            }
            JSONObject settings = root == null ? null : root.optJSONObject("settings");
            JSONArray lessons = root == null ? null : root.optJSONArray("lessons");
            if (lessons == null) lessons = new JSONArray();
            // An explicit hasData flag wins. Without it, any lessons present count as data. An
            // empty "{}" gives false.
            boolean hasData = root != null && root.optBoolean("hasData", lessons.length() > 0);
            String firstMonday = root == null ? "" : root.optString("firstMonday", "");
            // Without a settings object, room, time and week are shown, teacher and period are
            // hidden, and the theme is paper. The same defaults apply to each missing key.
            boolean showRoom = settings == null || settings.optBoolean("showRoom", true);
            boolean showTime = settings == null || settings.optBoolean("showTime", true);
            boolean showTeacher = settings != null && settings.optBoolean("showTeacher", false);
            boolean showWeek = settings == null || settings.optBoolean("showWeek", true);
            boolean showPeriod = settings != null && settings.optBoolean("showPeriod", false);
            String theme = settings == null ? "paper" : settings.optString("theme", "paper");
            if (!"ink".equals(theme) && !"gold".equals(theme)) theme = "paper";
            return new Snapshot(hasData, firstMonday, lessons, showRoom, showTime, showTeacher, showWeek, showPeriod, theme);
        }

        Next next() {
            return findNext(false);
        }

        /**
         * The scan starts at next's day and, like findNext, runs to offset 30. On that first day
         * only lessons starting after next.startMin count, so a lesson sharing next's start time
         * is never returned. The clock is not consulted here.
         */
        Next after(Next next) {
            if (next == null || !hasData || lessons.length() == 0) return null;
            Calendar first = parseDay(firstMonday);
            if (first == null) return null;
            for (int offset = next.dayOffset; offset <= 30; offset += 1) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_YEAR, offset);
                day.set(Calendar.HOUR_OF_DAY, 12);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                int week = weekOfDate(day, first);
                if (week < 1) continue;
                // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. This remaps it so Monday (2)
                // gives (2+5)%7+1 = 1 and Sunday (1) gives 7, matching the payload's weekday
                // field.
                int weekday = ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
                Next best = null;
                for (int i = 0; i < lessons.length(); i += 1) {
                    JSONObject lesson = lessons.optJSONObject(i);
                    if (lesson == null || lesson.optInt("weekday", 0) != weekday || !containsWeek(lesson.optJSONArray("weeks"), week)) continue;
                    int[] range = lessonRange(lesson, day);
                    int startMin = range == null ? -1 : range[0];
                    if (startMin < 0) continue;
                    if (offset == next.dayOffset && startMin <= next.startMin) continue;
                    int endMin = range == null ? startMin + 100 : range[1];
                    if (endMin <= startMin) endMin = startMin + 100;
                    // The strict comparison keeps the earliest start, and among equal starts the
                    // first one in array order.
                    if (best == null || startMin < best.startMin) {
                        best = new Next(lesson.optString("course", "未命名课程"), lesson.optString("room", ""), lesson.optString("teacher", ""), lesson.optString("periods", ""), startMin, endMin, week, weekday, offset, dayLabel(offset, weekday), periodText(lesson.optString("periods", "")), clockText(startMin), day);
                    }
                }
                if (best != null) return best;
            }
            return null;
        }

        Next currentOrNext() {
            // Like next(), but a lesson today that has started and not yet ended still qualifies.
            return findNext(true);
        }

        /**
         * Looks for the lesson whose computed start time equals triggerAtMillis exactly, within
         * the same 31-day window. It returns the first match in day and then array order, or null.
         */
        Next atStart(long triggerAtMillis) {
            if (!hasData || lessons.length() == 0 || triggerAtMillis <= 0) return null;
            Calendar first = parseDay(firstMonday);
            if (first == null) return null;
            for (int offset = 0; offset <= 30; offset += 1) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_YEAR, offset);
                day.set(Calendar.HOUR_OF_DAY, 12);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                int week = weekOfDate(day, first);
                if (week < 1) continue;
                int weekday = ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
                for (int i = 0; i < lessons.length(); i += 1) {
                    JSONObject lesson = lessons.optJSONObject(i);
                    if (lesson == null || lesson.optInt("weekday", 0) != weekday || !containsWeek(lesson.optJSONArray("weeks"), week)) continue;
                    int[] range = lessonRange(lesson, day);
                    int start = range == null ? -1 : range[0];
                    if (start < 0) continue;
                    Calendar startAt = (Calendar) day.clone();
                    startAt.set(Calendar.HOUR_OF_DAY, start / 60);
                    startAt.set(Calendar.MINUTE, start % 60);
                    startAt.set(Calendar.SECOND, 0);
                    startAt.set(Calendar.MILLISECOND, 0);
                    if (startAt.getTimeInMillis() == triggerAtMillis) {
                        int end = range == null ? start + 100 : range[1];
                        if (end <= start) end = start + 100;
                        return new Next(lesson.optString("course", "未命名课程"), lesson.optString("room", ""), lesson.optString("teacher", ""), lesson.optString("periods", ""), start, end, week, weekday, offset, dayLabel(offset, weekday), periodText(lesson.optString("periods", "")), clockText(start), day);
                    }
                }
            }
            return null;
        }

        /**
         * Days are scanned from today (offset 0) through offset 30, and the first day with any
         * qualifying lesson decides the result, giving its earliest start.
         */
        private Next findNext(boolean includeActive) {
            if (!hasData || lessons.length() == 0) return null;
            Calendar first = parseDay(firstMonday);
            if (first == null) return null;
            // The current minute is read once, so every lesson today is compared against the same
            // instant.
            int nowMin = nowMinutes();
            for (int offset = 0; offset <= 30; offset += 1) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_YEAR, offset);
                // Noon keeps daylight-saving shifts from moving the computed date, and weekOfDate
                // measures at noon as well.
                day.set(Calendar.HOUR_OF_DAY, 12);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                int week = weekOfDate(day, first);
                if (week < 1) continue;
                int weekday = ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
                Next best = null;

                for (int i = 0; i < lessons.length(); i += 1) {
                    JSONObject lesson = lessons.optJSONObject(i);
                    if (lesson == null) continue;
                    if (lesson.optInt("weekday", 0) != weekday) continue;
                    if (!containsWeek(lesson.optJSONArray("weeks"), week)) continue;
                    int[] range = lessonRange(lesson, day);
                    int startMin = range == null ? -1 : range[0];
                    if (startMin < 0) continue;
                    int endMin = range == null ? startMin + 100 : range[1];
                    if (endMin <= startMin) endMin = startMin + 100;
                    // Only today is filtered by the clock. With includeActive, every lesson today
                    // that has not ended qualifies (now < end), so one in progress wins over the
                    // next. Otherwise a lesson qualifies only if it starts strictly after the
                    // current minute. On later days every matching lesson qualifies.
                    if (offset == 0) {
                        if (includeActive) {
                            if (endMin <= nowMin) continue;
                        } else if (startMin <= nowMin) continue;
                    }
                    if (best == null || startMin < best.startMin) {
                        best = new Next(
                            lesson.optString("course", "未命名课程"),
                            lesson.optString("room", ""),
                            lesson.optString("teacher", ""),
                            lesson.optString("periods", ""),
                            startMin,
                            endMin,
                            week,
                            weekday,
                            offset,
                            dayLabel(offset, weekday),
                            periodText(lesson.optString("periods", "")),
                            clockText(startMin),
                            day
                        );
                    }
                }

                if (best != null) return best;
            }
            return null;
        }

        /**
         * A missing weeks array matches no week, so such a lesson is never shown. Entries that are
         * not integers read as -1, which also never matches.
         */
        private boolean containsWeek(JSONArray weeks, int week) {
            if (weeks == null) return false;
            for (int i = 0; i < weeks.length(); i += 1) {
                if (weeks.optInt(i, -1) == week) {
                    return true;
                }
            }
            return false;
        }
    }
}
