/*
 * Runs a sync or heartbeat on a new thread for each job, chosen by an extras flag. Throwables are
 * swallowed so jobFinished is still called without a reschedule, and onStartJob returns true to
 * keep the job open until then.
 */
package com.norvoza.timetable;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

public class TimetableSyncJobService extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {
    Context app = getApplicationContext();
    boolean heartbeat = params != null && params.getExtras() != null
      && params.getExtras().getBoolean(JwAutoSync.EXTRA_HEARTBEAT, false);
    new Thread(() -> {
      try {
        if (heartbeat) JwAutoSync.heartbeat(app); else JwAutoSync.syncNow(app, false);
      } catch (Throwable ignored) {
      }
      if (params != null) jobFinished(params, false);
    }, heartbeat ? "norvoza-jw-beat" : "norvoza-jw-job").start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Returning true asks the scheduler to reschedule a job stopped before it finished.
    return true;
  }
}
