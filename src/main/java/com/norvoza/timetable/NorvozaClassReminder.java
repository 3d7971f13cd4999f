/*
 * Schedules and shows a single ongoing class-reminder notification, driven by AlarmManager
 * broadcasts and state kept in one SharedPreferences file. sync and onAlarm read the timetable
 * snapshot from NorvozaWidgetProvider and pick a lesson. They then either post the notification
 * and arm the next refresh tick, or arm one alarm at the reminder time. Every alarm reuses one
 * PendingIntent, so each new arm replaces the previous one. The shared state is the enabled
 * switch, the start of the lesson now on screen, a first-post flag and a mute deadline written by
 * stopCurrent. The remaining static methods report permission status as JSON and open system
 * settings screens.
 */
package com.norvoza.timetable;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Class-start reminder for all Android vendors.
 * An AlarmManager broadcast fires 40 minutes before class, then an ongoing
 * notification counts down to the class start and on to the class end.
 */
public final class NorvozaClassReminder {
  /**
   * ACTION_ALERT goes on every alarm intent and ACTION_STOP on the notification's stop intent;
   * both target NorvozaClassReminderReceiver.
   */
  public static final String ACTION_ALERT = "com.norvoza.timetable.class.ALERT";
  public static final String ACTION_STOP = "com.norvoza.timetable.class.STOP";
  public static final String ACTION_TICK = "com.norvoza.timetable.class.TICK";

  /**
   * KEY_ACTIVE_START holds the start millis of the lesson on screen, or 0 when there is none.
   * KEY_MUTED_UNTIL is a wall-clock deadline before which alarms only re-arm. KEY_VIVO_ACTIVE
   * turns true after the first successful post of a round.
   */
  static final String PREFS = "norvoza_notify";
  static final String KEY_ENABLED = "enabled";
  static final String KEY_VIVO_ACTIVE = "vivo_active";
  static final String KEY_ACTIVE_START = "active_start";
  static final String KEY_MUTED_UNTIL = "muted_until";
  static final String CHANNEL_ID = "norvoza_class_live";
  /**
   * With one fixed notification ID, each post replaces the previous notification instead of
   * stacking a new one; the three request codes keep the alarm, open and stop PendingIntents
   * apart.
   */
  static final int NOTIFICATION_ID = 4201;
  static final int REQUEST_ALARM = 4210;
  static final int REQUEST_OPEN = 4211;
  static final int REQUEST_STOP = 4212;
  // 上课前 40 分钟开始提醒；点“结束提醒”后这一轮之后不再自动补发。
  static final long LEAD_MS = 40L * 60L * 1000L;
  /**
   * Refresh interval of the countdown, two minutes; stopCurrent also uses it as the mute length
   * when no active lesson can be found.
   */
  static final long TICK_MS = 120L * 1000L;
  /**
   * This key is set both as a plain extra and through the reflective setRequestPromotedOngoing
   * call, so builders lacking that method still carry the flag.
   */
  static final String EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing";
  static final String ACTION_APP_NOTIFICATION_PROMOTION_SETTINGS =
      "android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS";
  /**
   * ARGB colours: GOLD is the normal accent, and INK is the colorized background that
   * ensurePromotable tries.
   */
  static final int GOLD = 0xFFBC863A;
  static final int INK = 0xFF15120E;

  private NorvozaClassReminder() {}

  /**
   * A missing key reads as true, so reminders are on by default; a null context reads as disabled.
   */
  static boolean enabled(Context ctx) {
    return ctx != null && ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_ENABLED, true);
  }

  /**
   * apply() updates the in-memory preferences at once, so the sync call that follows already sees
   * the new switch value.
   */
  static void setEnabled(Context ctx, boolean enabled) {
    if (ctx == null) return;
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_ENABLED, enabled).apply();
    if (enabled) sync(ctx);
    else cancelAll(ctx);
  }

  /**
   * Re-derives everything from preferences, the snapshot and the clock. Because armAt always
   * reuses the same PendingIntent, repeated calls replace the one alarm rather than stacking
   * alarms.
   */
  static void sync(Context ctx) {
    if (ctx == null || !enabled(ctx) || !hasNotificationPermission(ctx)) return;
    long now = System.currentTimeMillis();
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long mutedUntil = prefs.getLong(KEY_MUTED_UNTIL, 0L);
    // While muted, nothing is posted; one alarm is set at the deadline so the schedule resumes
    // after it.
    if (now < mutedUntil) {
      armAt(ctx, mutedUntil);
      return;
    }
    // An expired deadline is removed so later calls skip the mute check.
    if (mutedUntil > 0) prefs.edit().remove(KEY_MUTED_UNTIL).apply();
    long start = prefs.getLong(KEY_ACTIVE_START, 0L);
    NorvozaWidgetProvider.Snapshot snapshot = NorvozaWidgetProvider.Snapshot.parse(
        NorvozaWidgetProvider.loadPayload(ctx));
    // A recorded lesson keeps its notification up until endAtMillis. If that lesson is gone from
    // the snapshot or already over, the record is cleared and the notification removed before the
    // next lesson is looked up.
    if (start > 0) {
      NorvozaWidgetProvider.Next active = snapshot.atStart(start);
      if (active != null && now < active.endAtMillis) {
        post(ctx, active);
        armNextTick(ctx, active);
        return;
      }
      prefs.edit().remove(KEY_ACTIVE_START).remove(KEY_VIVO_ACTIVE).apply();
      cancelNotification(ctx);
    }
    NorvozaWidgetProvider.Next next = snapshot.next();
    // With no upcoming lesson, both the alarm and the notification are cleared, so nothing stays
    // scheduled.
    if (next == null) {
      cancelAlarm(ctx);
      cancelNotification(ctx);
      return;
    }
    // Example: a class at 10:00 gives reminderAt 09:20. At 09:30 the notification is posted and
    // ticks start; at 09:00 only an alarm for 09:20 is set.
    long reminderAt = next.triggerAtMillis - LEAD_MS;
    if (now >= reminderAt) {
      // If the chosen lesson's start has already passed, nothing is posted here, and a retry alarm
      // one minute later hands the case to the alarm path.
      if (now < next.triggerAtMillis) {
        post(ctx, next);
        armNextTick(ctx, next);
      } else armAt(ctx, now + 60_000L);
    } else {
      armAt(ctx, reminderAt);
    }
  }

  /**
   * Alarm entry point with the same mute handling as sync. It prefers the recorded lesson and
   * otherwise falls back to snapshot.currentOrNext(), where sync uses next().
   */
  static void onAlarm(Context ctx) {
    if (ctx == null || !enabled(ctx) || !hasNotificationPermission(ctx)) return;
    long now = System.currentTimeMillis();
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long mutedUntil = prefs.getLong(KEY_MUTED_UNTIL, 0L);
    if (now < mutedUntil) {
      armAt(ctx, mutedUntil);
      return;
    }
    if (mutedUntil > 0) prefs.edit().remove(KEY_MUTED_UNTIL).apply();
    NorvozaWidgetProvider.Snapshot snapshot = NorvozaWidgetProvider.Snapshot.parse(
        NorvozaWidgetProvider.loadPayload(ctx));
    // Preferring the recorded start keeps each refresh tick on the same lesson the notification
    // already shows.
    long activeStart = prefs.getLong(KEY_ACTIVE_START, 0L);
    NorvozaWidgetProvider.Next next = activeStart > 0 ? snapshot.atStart(activeStart) : null;
    if (next == null) next = snapshot.currentOrNext();
    if (next == null) {
      prefs.edit().remove(KEY_ACTIVE_START).remove(KEY_VIVO_ACTIVE).apply();
      cancelNotification(ctx);
      cancelAlarm(ctx);
      return;
    }
    // The lesson is over, so the record is cleared and sync schedules the reminder for the
    // following lesson.
    if (now >= next.endAtMillis) {
      prefs.edit().remove(KEY_ACTIVE_START).remove(KEY_VIVO_ACTIVE).apply();
      cancelNotification(ctx);
      sync(ctx);
      return;
    }
    // The alarm fired before the 40-minute window of this lesson, so the record is cleared and
    // sync re-arms at the proper reminder time.
    if (now < next.triggerAtMillis - LEAD_MS) {
      prefs.edit().remove(KEY_ACTIVE_START).remove(KEY_VIVO_ACTIVE).apply();
      cancelNotification(ctx);
      sync(ctx);
      return;
    }
    // Inside the window the notification is posted or refreshed, and the next tick is armed.
    post(ctx, next);
    armNextTick(ctx, next);
  }

  /**
   * Ends the current round. The mute runs until one minute after the active lesson ends, for
   * example an 11:40 end gives 11:41. It falls back to two minutes when that lesson isn't found or
   * parsing throws. The catch keeps a bad payload from blocking the stop, and the alarm armed at
   * the deadline wakes the reminder again.
   */
  static void stopCurrent(Context ctx) {
    if (ctx == null) return;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long activeStart = prefs.getLong(KEY_ACTIVE_START, 0L);
    long now = System.currentTimeMillis();
    long mutedUntil = now + TICK_MS;
    try {
      NorvozaWidgetProvider.Next active = NorvozaWidgetProvider.Snapshot.parse(
          NorvozaWidgetProvider.loadPayload(ctx)).atStart(activeStart);
      if (active != null) mutedUntil = active.endAtMillis + 60_000L;
    } catch (Throwable ignored) {}
    prefs.edit()
        .putLong(KEY_MUTED_UNTIL, mutedUntil)
        .remove(KEY_ACTIVE_START)
        .remove(KEY_VIVO_ACTIVE)
        .apply();
    cancelNotification(ctx);
    cancelAlarm(ctx);
    armAt(ctx, mutedUntil);
  }

  /**
   * Full reset used when the switch is turned off. It also drops the mute deadline, so turning
   * reminders back on starts with no pending mute.
   */
  static void cancelAll(Context ctx) {
    if (ctx == null) return;
    cancelAlarm(ctx);
    cancelNotification(ctx);
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().remove(KEY_ACTIVE_START).remove(KEY_VIVO_ACTIVE)
        .remove(KEY_MUTED_UNTIL).apply();
  }

  /**
   * Posts or refreshes the notification for one lesson. If the lesson has already ended, it
   * cancels the notification and defers to sync instead.
   */
  private static void post(Context ctx, NorvozaWidgetProvider.Next next) {
    long now = System.currentTimeMillis();
    if (now >= next.endAtMillis) {
      cancelNotification(ctx);
      sync(ctx);
      return;
    }
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // 本轮首次发布时为 true，用于 vivo 超级状态栏的操作类型。
    boolean shouldAlert = !prefs.getBoolean(KEY_VIVO_ACTIVE, false);
    // Before the start the countdown targets triggerAtMillis, and during class it targets
    // endAtMillis; subjectAt feeds both the minute text and the chronometer set below.
    boolean inClass = now >= next.triggerAtMillis;
    long subjectAt = inClass ? next.endAtMillis : next.triggerAtMillis;
    // Minutes round up, so 61 seconds left shows as 2.
    int minutes = minutesLeft(subjectAt, now);
    String statusLabel = inClass ? "上课中" : "下一节";
    String status = inClass
        ? "上课中 · 还剩 " + minutes + " 分钟" : "距上课 " + minutes + " 分钟";
    String timeRange = next.startText + "–" + next.endText;
    String title = statusLabel + " · " + next.course;
    String room = roomText(next.room);
    String shortRoom = shortRoomText(room);
    // The placeholder room text is shown on its own, and any real room gets a prefix.
    String roomLine = "教室待定".equals(room) ? room : "教室 " + room;
    String teacherDay = teacherDayLine(next);
    String detail = roomLine + " · " + timeRange;
    String expanded = detail + "\n" + teacherDay;
    // Below API level 36 the status with the minute count is appended to both the collapsed and
    // the expanded text.
    if (!liveUpdateSupported()) {
      detail += " · " + status;
      expanded += "\n" + status;
    }

    PendingIntent open = openIntent(ctx);
    PendingIntent stop = stopIntent(ctx);
    ensureChannel(ctx);
    // The channel-based constructor exists from O. Older versions use the plain constructor and
    // get priority and defaults set further down instead.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(ctx, CHANNEL_ID)
        : new Notification.Builder(ctx);
    // setOnlyAlertOnce keeps each tick's re-post silent. setDeleteIntent sends the same stop
    // broadcast as the action button when the user swipes the notification away.
    builder
        .setSmallIcon(R.drawable.ic_stat_norvoza)
        .setContentTitle(title)
        .setContentText(detail)
        // 周次与老师放在 subText。
        .setSubText(teacherDay)
        .setStyle(new Notification.BigTextStyle().bigText(expanded))
        .setTicker(title)
        .setContentIntent(open)
        .setDeleteIntent(stop)
        .setAutoCancel(false)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(true)
        .setWhen(subjectAt)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setColor(GOLD);
    // With a countdown chronometer and setWhen(subjectAt), the system shows the remaining time
    // live between the two-minute ticks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      builder.setUsesChronometer(true).setChronometerCountDown(true);
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder.setPriority(Notification.PRIORITY_HIGH)
          .setDefaults(Notification.DEFAULT_ALL);
    } else {
      builder.setChannelId(CHANNEL_ID);
    }
    builder.addAction(new Notification.Action.Builder(Icon.createWithResource(ctx,
        R.drawable.ic_stat_norvoza), "结束提醒", stop).build());

    // Focus extras are added only when the protocol setting is at least 3 and the content provider
    // grants permission. The picture key put here is the one the JSON param refers to by name.
    boolean xiaomiFocus = isXiaomi() && xiaomiFocusVersion(ctx) >= 3
        && hasXiaomiFocusPermission(ctx);
    if (xiaomiFocus) {
      Bundle picture = new Bundle();
      picture.putParcelable("miui.focus.pic_class",
          Icon.createWithResource(ctx, R.drawable.ic_launcher));
      Bundle extras = new Bundle();
      extras.putBundle("miui.focus.pics", picture);
      builder.addExtras(extras);
    }
    // setExtras replaces the builder's whole extras bundle, while addExtras merges into it; the
    // promoted flag is added afterwards, so it survives this replacement.
    if (isVivo()) builder.setExtras(vivoExtras(ctx, next, room, timeRange, title, status, open, shouldAlert));
    if (liveUpdateSupported()) {
      Bundle promoted = new Bundle();
      promoted.putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true);
      builder.addExtras(promoted);
      invokeRequestPromotedOngoing(builder);
      invokeShortCriticalText(builder, shortRoom);
    }

    // ensurePromotable may rebuild the notification with other colours, so the promoted flag is
    // written again into the extras of the final object.
    Notification notification = builder.build();
    if (liveUpdateSupported()) {
      notification = ensurePromotable(builder, notification);
      notification.extras.putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true);
    }
    // The JSON goes straight into the built notification's extras; xiaomiParam returns null when
    // the JSON is too long or building it fails, and then nothing is attached.
    if (xiaomiFocus) {
      String param = xiaomiParam(next, inClass, room, status, minutes, title);
      if (param != null) notification.extras.putString("miui.focus.param", param);
    }
    // If notify throws, the method returns before the lesson is recorded, so the next post of this
    // round still counts as the first one.
    try {
      NotificationManager manager = (NotificationManager)
          ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        manager.notify(NOTIFICATION_ID, notification);
      }
    } catch (Throwable ignored) {
      return;
    }
    // 记录当前提醒，后续刷新据此找回同一节课。
    prefs.edit().putLong(KEY_ACTIVE_START, next.triggerAtMillis)
        .putBoolean(KEY_VIVO_ACTIVE, true).apply();
  }

  /**
   * API level 36 or higher enables the promoted flag, the short critical text, the promotable
   * check and the extra status fields.
   */
  private static boolean liveUpdateSupported() {
    return Build.VERSION.SDK_INT >= 36;
  }

  /**
   * Called by reflection so the code builds against SDKs without this builder method; any failure
   * is ignored.
   */
  private static void invokeRequestPromotedOngoing(Notification.Builder builder) {
    try {
      Notification.Builder.class.getMethod("setRequestPromotedOngoing", boolean.class)
          .invoke(builder, true);
    } catch (Throwable ignored) {}
  }

  /**
   * Null or empty text skips the call; post passes the short room from shortRoomText.
   */
  private static void invokeShortCriticalText(Notification.Builder builder, String text) {
    if (text == null || text.isEmpty()) return;
    try {
      Notification.Builder.class.getMethod("setShortCriticalText", CharSequence.class)
          .invoke(builder, text);
    } catch (Throwable ignored) {}
  }

  /**
   * Example: "A101/B2 教室" first becomes "A101 / B2 教室", then loses the trailing room suffix,
   * giving "A101 / B2"; null or an empty result gives the placeholder.
   */
  private static String roomText(String raw) {
    if (raw == null) return "教室待定";
    String normalized = raw.replaceAll("\\s*[\\\\/]\\s*", " / ").trim()
        .replaceAll("\\s*教室$", "").trim();
    return normalized.isEmpty() ? "教室待定" : normalized;
  }

  /**
   * Example: teacher "Li", day "周一", week 5 give "Li · 周一 · 第 5 周"; a blank teacher leaves only
   * the day part.
   */
  private static String teacherDayLine(NorvozaWidgetProvider.Next next) {
    String day = next.dayLabel + " · 第 " + next.week + " 周";
    String teacher = next.teacher == null ? "" : next.teacher.trim();
    return teacher.isEmpty() ? day : teacher + " · " + day;
  }

  /**
   * Keeps the part before the first " / ", so "A101 / B2" gives "A101". Because the check is
   * separator > 0, text that starts with " / " stays whole.
   */
  private static String shortRoomText(String roomText) {
    if (roomText == null || roomText.isEmpty()) return "待定";
    if ("教室待定".equals(roomText)) return "待定";
    int separator = roomText.indexOf(" / ");
    return separator > 0 ? roomText.substring(0, separator) : roomText;
  }

  /**
   * Tries a colorized INK build when the first build isn't promotable. If that also fails the
   * check, it restores uncolorized GOLD and rebuilds, so a failed attempt doesn't leave the dark
   * colour behind. Any exception returns the first build.
   */
  private static Notification ensurePromotable(Notification.Builder builder, Notification source) {
    if (isPromotable(source)) return source;
    try {
      builder.setColorized(true).setColor(INK);
      Notification colored = builder.build();
      if (isPromotable(colored)) return colored;
      builder.setColorized(false).setColor(GOLD);
      return builder.build();
    } catch (Throwable ignored) {
      return source;
    }
  }

  /**
   * The method is looked up by reflection; when it is missing or throws, the notification counts
   * as promotable and ensurePromotable keeps it as built.
   */
  private static boolean isPromotable(Notification notification) {
    if (notification == null) return false;
    try {
      Object result = Notification.class.getMethod("hasPromotableCharacteristics").invoke(notification);
      return result instanceof Boolean && (Boolean) result;
    } catch (Throwable ignored) {
      return true;
    }
  }

  /**
   * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
   * one. FLAG_UPDATE_CURRENT with a fixed request code keeps a single PendingIntent.
   */
  private static PendingIntent openIntent(Context ctx) {
    Intent intent = new Intent(ctx, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(ctx, REQUEST_OPEN, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The same intent backs both the action button and the delete intent.
   */
  private static PendingIntent stopIntent(Context ctx) {
    Intent intent = new Intent(ctx, NorvozaClassReminderReceiver.class);
    intent.setAction(ACTION_STOP);
    return PendingIntent.getBroadcast(ctx, REQUEST_STOP, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Runs before every post. Re-creating a channel with an existing ID leaves its importance, sound
   * and vibration as first created or as the user changed them.
   */
  private static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      NotificationManager manager = (NotificationManager)
          ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager == null) return;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "上课实时提醒",
          NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("下一节课开始前 40 分钟提醒，显示教室、时间与实时倒计时。");
      channel.setShowBadge(false);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      channel.enableVibration(true);
      channel.setVibrationPattern(new long[]{0, 70, 50, 160});
      channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
      manager.createNotificationChannel(channel);
    } catch (Throwable ignored) {}
  }

  /**
   * The next alarm falls no later than the next boundary. With the start 10 minutes away it is now
   * plus 2 minutes; with 30 seconds left it is exactly the start, so the text flips to in-class on
   * time. The class end works the same way, and after the end one second leads onAlarm to clear
   * the notification.
   */
  private static void armNextTick(Context ctx, NorvozaWidgetProvider.Next next) {
    long now = System.currentTimeMillis();
    long trigger = now < next.triggerAtMillis
        ? Math.min(now + TICK_MS, next.triggerAtMillis)
        : now < next.endAtMillis
            ? Math.min(now + TICK_MS, next.endAtMillis)
            : now + 1_000L;
    armAt(ctx, trigger);
  }

  /**
   * A fixed action and request code mean a single alarm slot, so setting it again replaces the
   * earlier alarm. safeTrigger moves a past trigger to now plus one second.
   */
  private static void armAt(Context ctx, long trigger) {
    try {
      AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (alarm == null) return;
      Intent intent = new Intent(ctx, NorvozaClassReminderReceiver.class);
      intent.setAction(ACTION_ALERT);
      PendingIntent pending = PendingIntent.getBroadcast(ctx, REQUEST_ALARM, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      long safeTrigger = Math.max(System.currentTimeMillis() + 1_000L, trigger);
      // From S onward, without exact-alarm permission, the inexact idle-allowed variant is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
        // 没有精确闹钟权限时仍要保证提醒，宁可稍晚也绝不漏课。
        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pending);
      } else {
        alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTrigger, pending);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * The intent must match armAt's component, action and request code, or cancel would not find the
   * alarm.
   */
  private static void cancelAlarm(Context ctx) {
    try {
      AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (alarm == null) return;
      Intent intent = new Intent(ctx, NorvozaClassReminderReceiver.class);
      intent.setAction(ACTION_ALERT);
      PendingIntent pending = PendingIntent.getBroadcast(ctx, REQUEST_ALARM, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      alarm.cancel(pending);
    } catch (Throwable ignored) {}
  }

  private static void cancelNotification(Context ctx) {
    try {
      NotificationManager manager = (NotificationManager)
          ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) manager.cancel(NOTIFICATION_ID);
    } catch (Throwable ignored) {}
  }

  /**
   * Returns 0 once the target is reached and rounds partial minutes up, so 90 seconds gives 2.
   */
  private static int minutesLeft(long targetMs, long now) {
    if (targetMs <= now) return 0;
    return (int) Math.ceil((targetMs - now) / 60_000.0);
  }

  /**
   * Substring match on manufacturer and brand joined and lowercased.
   */
  private static boolean isVivo() {
    String who = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase();
    return who.contains("vivo") || who.contains("iqoo");
  }

  private static boolean isXiaomi() {
    String who = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase();
    return who.contains("xiaomi") || who.contains("redmi") || who.contains("poco");
  }

  /**
   * Reads a system setting; a missing or unreadable value gives 0, which keeps the focus extras
   * off.
   */
  private static int xiaomiFocusVersion(Context ctx) {
    if (!isXiaomi()) return 0;
    try {
      return Settings.System.getInt(ctx.getContentResolver(),
          "notification_focus_protocol", 0);
    } catch (Throwable ignored) {
      return 0;
    }
  }

  /**
   * Asks a system content provider about this package; a null result or any exception counts as no
   * permission.
   */
  private static boolean hasXiaomiFocusPermission(Context ctx) {
    if (!isXiaomi()) return false;
    try {
      Uri uri = Uri.parse("content://miui.statusbar.notification.public");
      Bundle args = new Bundle();
      args.putString("package", ctx.getPackageName());
      Bundle result = ctx.getContentResolver().call(uri, "canShowFocus", null, args);
      return result != null && result.getBoolean("canShowFocus", false);
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Builds the focus JSON with the titles cut to 24 characters, the course to 6 and the base
   * content to 40. It returns null when the result exceeds 3072 characters or building fails.
   */
  private static String xiaomiParam(NorvozaWidgetProvider.Next next, boolean inClass,
      String room, String status, int minutes, String title) {
    try {
      JSONObject payload = new JSONObject();
      JSONObject param = new JSONObject();
      param.put("protocol", 1);
      param.put("business", "schedule");
      param.put("enableFloat", false);
      param.put("islandFirstFloat", false);
      param.put("updatable", true);
      param.put("ticker", trim(title, 24));
      param.put("tickerPic", "miui.focus.pic_class");
      param.put("aodTitle", trim(title, 24));
      param.put("aodPic", "miui.focus.pic_class");

      JSONObject icon = new JSONObject();
      icon.put("type", 1);
      icon.put("pic", "miui.focus.pic_class");

      JSONObject island = new JSONObject();
      island.put("islandProperty", 1);
      JSONObject big = new JSONObject();
      JSONObject left = new JSONObject();
      left.put("type", 1);
      left.put("picInfo", icon);
      JSONObject text = new JSONObject();
      text.put("frontTitle", inClass ? "上课中" : "下一节");
      text.put("title", trim(next.course, 6));
      text.put("content", inClass ? "剩 " + minutes + " 分钟" : "距上课 " + minutes + " 分钟");
      text.put("useHighLight", false);
      left.put("textInfo", text);
      big.put("imageTextInfoLeft", left);
      // The icon is copied through a toString round trip so each area holds its own JSONObject.
      big.put("picInfo", new JSONObject(icon.toString()));
      island.put("bigIslandArea", big);
      JSONObject small = new JSONObject();
      small.put("picInfo", new JSONObject(icon.toString()));
      island.put("smallIslandArea", small);
      JSONObject share = new JSONObject();
      share.put("title", trim(title, 24));
      share.put("content", room + " · " + status);
      share.put("shareContent", room + " · " + status);
      island.put("shareData", share);
      param.put("param_island", island);

      JSONObject base = new JSONObject();
      base.put("title", trim(title, 24));
      base.put("content", trim(room + " · " + status, 40));
      base.put("colorTitle", "#BC863A");
      base.put("type", 2);
      param.put("baseInfo", base);

      payload.put("param_v2", param);
      String json = payload.toString();
      return json.length() <= 3072 ? json : null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * The title is cut to 20 characters and the content line to 44, and open is reused as the click
   * response.
   */
  private static Bundle vivoExtras(Context ctx, NorvozaWidgetProvider.Next next, String room,
      String timeRange, String title, String status,
      PendingIntent open, boolean alert) {
    Bundle superX = new Bundle();
    // 首次提醒用 0，之后的刷新用 1。
    superX.putInt("notification.superx.operation", alert ? 0 : 1);
    superX.putBoolean("notification.superx.showNotify", true);
    superX.putInt("notification.superx.template", 1);
    superX.putParcelable("notification.superx.clickResp", open);
    superX.putString("notification.superx.scene", "MEETING");
    Bundle info = new Bundle();
    info.putParcelable("notification.superx.baseInfos.icon",
        Icon.createWithResource(ctx, R.drawable.ic_launcher));
    info.putCharSequence("notification.superx.baseInfos.title", trim(title, 20));
    info.putCharSequence("notification.superx.baseInfos.content",
        trim(room + " · " + timeRange + " · " + status, 44));
    superX.putBundle("notification.superx.baseInfos", info);
    return superX;
  }

  /**
   * The result never exceeds max: "ABCDEFGH" with 6 gives "ABCDE…", and null gives an empty
   * string.
   */
  private static String trim(String text, int max) {
    if (text == null) return "";
    return text.length() > max ? text.substring(0, max - 1) + "…" : text;
  }

  /**
   * All puts share one try, so a failure stops the remaining keys but still returns what was
   * added; "active" is true while a lesson start is recorded.
   */
  static String statusJson(Context ctx) {
    JSONObject info = new JSONObject();
    try {
      info.put("enabled", enabled(ctx));
      info.put("permission", permissionState(ctx));
      info.put("active", ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getLong(KEY_ACTIVE_START, 0L) > 0L);
      info.put("exact", canExact(ctx));
      info.put("platform", platformName());
      info.put("liveSupported", liveUpdateSupported());
      info.put("livePermission", liveUpdatePermission(ctx));
      info.put("liveChannel", liveUpdateChannel());
      info.put("androidSdk", Build.VERSION.SDK_INT);
    } catch (Throwable ignored) {}
    return info.toString();
  }

  /**
   * Returns "standard" below API level 36 and otherwise a label derived from platformName().
   */
  private static String liveUpdateChannel() {
    if (!liveUpdateSupported()) return "standard";
    return "oppo".equals(platformName()) ? "fluid_cloud" : "live_update";
  }

  /**
   * Queried by reflection; a missing method or a non-Boolean result gives "unknown".
   */
  private static String liveUpdatePermission(Context ctx) {
    if (!liveUpdateSupported() || ctx == null) return "unsupported";
    try {
      NotificationManager manager = (NotificationManager)
          ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager == null) return "unknown";
      java.lang.reflect.Method method = NotificationManager.class
          .getMethod("canPostPromotedNotifications");
      Object result = method.invoke(manager);
      return result instanceof Boolean ? ((Boolean) result ? "granted" : "disabled") : "unknown";
    } catch (Throwable ignored) {
      return "unknown";
    }
  }

  /**
   * Checks run in order: runtime permission from TIRAMISU, the app-wide switch from N, then a
   * channel set to IMPORTANCE_NONE from O. Below TIRAMISU a device that passes the checks reports
   * "unavailable" rather than "granted".
   */
  static String permissionState(Context ctx) {
    if (ctx == null) return "unavailable";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return "denied";
    try {
      NotificationManager manager = (NotificationManager)
          ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && manager != null && !manager.areNotificationsEnabled()) {
        return "blocked";
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
        if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
          return "blocked";
        }
      }
    } catch (Throwable ignored) {}
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "granted" : "unavailable";
  }

  /**
   * "unavailable" counts as allowed, so versions without the runtime permission still post
   * reminders; "denied" and "blocked" stop them.
   */
  static boolean hasNotificationPermission(Context ctx) {
    String state = permissionState(ctx);
    return "granted".equals(state) || "unavailable".equals(state);
  }

  /**
   * Below S exact alarms need no permission, so this reports true.
   */
  private static boolean canExact(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    try {
      AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      return alarm != null && alarm.canScheduleExactAlarms();
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * The first match wins, and the third label checks only Build.MANUFACTURER, not the brand.
   */
  private static String platformName() {
    if (isVivo()) return "vivo";
    if (isXiaomi()) return "xiaomi";
    String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
    if (maker.contains("oppo") || maker.contains("oneplus") || maker.contains("realme")) return "oppo";
    return "android";
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is required when the activity is started from a context that isn't an
   * Activity.
   */
  static void openNotificationSettings(Context ctx) {
    if (ctx == null) return;
    try {
      Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
      if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
    } catch (Throwable ignored) {}
  }

  /**
   * Falls back to the general notification settings screen when the promotion screen can't be
   * started.
   */
  static void openPromotedSettings(Context ctx) {
    if (ctx == null) return;
    try {
      Intent intent = new Intent(promotedSettingsAction());
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
      if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
    } catch (Throwable ignored) {
      openNotificationSettings(ctx);
    }
  }

  /**
   * Reads the SDK constant by reflection when it exists, otherwise uses the literal action string.
   */
  private static String promotedSettingsAction() {
    try {
      Object value = Settings.class.getField("ACTION_APP_NOTIFICATION_PROMOTION_SETTINGS").get(null);
      if (value instanceof String) return (String) value;
    } catch (Throwable ignored) {}
    return ACTION_APP_NOTIFICATION_PROMOTION_SETTINGS;
  }

  /**
   * Only from S; the package URI opens the exact-alarm screen for this app.
   */
  static void openExactAlarmSettings(Context ctx) {
    if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
    try {
      Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
          Uri.parse("package:" + ctx.getPackageName()));
      if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
    } catch (Throwable ignored) {}
  }
}
