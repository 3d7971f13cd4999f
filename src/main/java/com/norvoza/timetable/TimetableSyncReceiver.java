package com.norvoza.timetable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** JwAutoSync's alarm target: the alarm re-arms and hands its sync to the job; boot and app updates schedule again. */
public class TimetableSyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (JwAutoSync.ACTION_ALARM.equals(action)) {
            JwAutoSync.rescheduleAfterAlarm(context);
            JwAutoSync.enqueueNow(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            JwAutoSync.schedule(context);
        }
    }
}
