/*
 * Checks class reminders as NorvozaClassReminder posts them, under Robolectric. Each test saves a
 * widget payload built by Timetable with one class starting a set number of minutes from the real
 * clock. It then delivers a broadcast, fires the alarm or opens Page. Afterwards it reads the
 * notification under id 4201 and the scheduled alarm whose intent carries ACTION_ALERT. setUp
 * grants POST_NOTIFICATIONS first, and the bridge test expects reminderStatus to report that
 * permission as granted.
 */
package com.norvoza.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.norvoza.stubs.StubRunner;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Class reminders as Android delivers them (alarm, stop action, clock change) and through the bridge; inputs from the real clock. */
@RunWith(StubRunner.class)
public class ClassReminderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private Notification reminder() {
        // Looks the reminder up by notification id 4201; returns null when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4201);
    }

    /** The reminder's pending alarm (the widget arms its own). */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Scans every scheduled alarm and returns the first whose saved intent has ACTION_ALERT,
        // skipping the widget's own alarms; returns null if there is none.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms) {
            if (NorvozaClassReminder.ACTION_ALERT.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    private void deliver(Intent broadcast) {
        // setPackage keeps the broadcast within this app's receivers, and idling the main looper
        // runs onReceive before the caller asserts.
        app.sendBroadcast(broadcast.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void classWithin40MinutesCountsDownWithAStopActionAndTicksUntilStopped() throws Exception {
        // 20 minutes ahead, inside the 40-minute lead, so the countdown is posted at once.
        long start = Timetable.inMinutes(20);
        NorvozaWidgetProvider.savePayload(app, new Timetable().add("操作系统", start, 95).payload());
        // A clock-change broadcast makes the reminder re-read the saved payload.
        deliver(new Intent(Intent.ACTION_TIME_CHANGED));

        Notification n = reminder();
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("下一节 · 操作系统", shadowOf(n).getContentTitle().toString());
        // The expected start and end text come from the same parser the widget uses, so the test
        // does not hard-code the time format.
        NorvozaWidgetProvider.Next next = NorvozaWidgetProvider.Snapshot.parse(NorvozaWidgetProvider.loadPayload(app)).next();
        assertTrue(shadowOf(n).getContentText().toString().startsWith("教室 A3 / 201 · " + next.startText + "–" + next.endText));
        assertEquals(start, n.when);
        assertEquals("结束提醒", n.actions[0].title.toString());
        long tick = alarm().triggerAtTime;
        // The tick is after now and no later than the earlier of the class start and now +
        // TICK_MS.
        assertTrue(tick > System.currentTimeMillis() && tick <= Math.min(start, System.currentTimeMillis() + NorvozaClassReminder.TICK_MS));

        // The tick alarm refreshes the same countdown.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm());
        // Idling runs the receiver the alarm targets; afterwards both the notification and the
        // next tick alarm exist again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(reminder());
        assertNotNull(alarm());

        // Stop: cleared, and muted until one minute after the class ends.
        n.actions[0].actionIntent.send();
        // After stop, the only alarm left is the end of the mute: start + 95 min + 1 min, i.e.
        // start + 5_760_000 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reminder());
        assertEquals(start + 95 * 60_000L + 60_000L, alarm().triggerAtTime);
        // While muted, a boot broadcast does not post the reminder again.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(reminder());
    }

    @Test
    public void alarmForTheOnlyRemainingClassPostsItsCountdown() throws Exception {
        NorvozaWidgetProvider.savePayload(app, new Timetable().add("编译原理", Timetable.inMinutes(40), 90).payload());
        // The alarm armed 40 minutes before the class fires; no countdown has been posted yet.
        deliver(new Intent(app, NorvozaClassReminderReceiver.class).setAction(NorvozaClassReminder.ACTION_ALERT));
        assertEquals("下一节 · 编译原理", shadowOf(reminder()).getContentTitle().toString());
        assertNotNull(alarm());
    }

    @Test
    public void laterClassOnlyArmsTheAlarm40MinutesBefore() throws Exception {
        // 180 minutes ahead is beyond the lead, so a boot only arms the alarm, at start − LEAD_MS;
        // with the 40-minute lead the test name gives, that is 140 minutes from now.
        long start = Timetable.inMinutes(180);
        NorvozaWidgetProvider.savePayload(app, new Timetable().add("数据结构", start, 90).payload());
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(reminder());
        assertEquals(start - NorvozaClassReminder.LEAD_MS, alarm().triggerAtTime);
    }

    @Test
    public void switchStatusAndSettingsScreensThroughTheBridge() throws Exception {
        // 30 minutes ahead, so opening the page is enough to post the reminder.
        NorvozaWidgetProvider.savePayload(app, new Timetable().add("操作系统", Timetable.inMinutes(30), 90).payload());
        Page page = Page.open();
        assertNotNull(reminder());
        JSONObject status = new JSONObject(page.bridge.reminderStatus());
        assertEquals("granted", status.getString("permission"));
        assertTrue(status.getBoolean("active"));
        assertFalse(status.getBoolean("liveSupported"));

        // Turning reminders off removes both the notification and the alarm; turning them on again
        // makes the reminder active.
        JSONObject off = new JSONObject(page.bridge.setReminders(false));
        assertFalse(off.getBoolean("enabled"));
        assertNull(reminder());
        assertNull(alarm());
        assertTrue(new JSONObject(page.bridge.setReminders(true)).getBoolean("active"));

        page.bridge.openNotificationSettings();
        page.bridge.openPromotedSettings();
        page.bridge.openExactAlarmSettings();
        // The assertions expect getNextStartedActivity to return the latest start first, so the
        // intents are checked in reverse order of the calls.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(page.activity).getNextStartedActivity().getAction());
        assertEquals(NorvozaClassReminder.ACTION_APP_NOTIFICATION_PROMOTION_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
        Intent notifications = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // The notification-settings intent names this app's package.
        assertEquals(app.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
