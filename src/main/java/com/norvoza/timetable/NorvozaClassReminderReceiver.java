/*
 * Routes broadcasts to NorvozaClassReminder: stop requests go to stopCurrent, alert and tick
 * alarms to onAlarm, and boot, clock, date, time-zone and app-update events to sync.
 */
package com.norvoza.timetable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NorvozaClassReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent maps to an empty action and a null action matches no branch, so such
        // broadcasts are ignored.
        String action = intent == null ? "" : intent.getAction();
        if (NorvozaClassReminder.ACTION_STOP.equals(action)) {
            NorvozaClassReminder.stopCurrent(context);
        } else if (NorvozaClassReminder.ACTION_ALERT.equals(action) || NorvozaClassReminder.ACTION_TICK.equals(action)) {
            NorvozaClassReminder.onAlarm(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            NorvozaClassReminder.sync(context);
        }
    }
}
