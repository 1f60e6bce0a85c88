/*
 * Registers EpgSyncJobService with the system JobScheduler under two fixed job IDs: 1001 for a
 * repeating six-hour sync and 1002 for a single delayed run. It can also cancel both. Each method
 * fetches the scheduler itself and returns silently if the service is unavailable, so callers need
 * no setup or call order.
 */
package com.zalralin.web.trc;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class EpgSyncScheduler {
    private static final String TAG = "EpgSyncScheduler";
    /**
     * The one-shot job uses this ID plus one (1002), and cancelAllSyncs relies on that offset to
     * reach it.
     */
    private static final int EPG_SYNC_JOB_ID = 1001;
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, small enough that the int arithmetic does not overflow
     * before widening to long.
     */
    private static final long SYNC_INTERVAL_MS = 6 * 60 * 60 * 1000; // 6 hours
    private static final long MIN_SYNC_INTERVAL_MS = 15 * 60 * 1000; // 15 minutes minimum
    
    /**
     * Schedules periodic EPG sync every 6 hours
     */
    public static void schedulePeriodicSync(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        
        // Cancel any existing job
        jobScheduler.cancel(EPG_SYNC_JOB_ID);
        
        ComponentName componentName = new ComponentName(context, EpgSyncJobService.class);
        JobInfo jobInfo = new JobInfo.Builder(EPG_SYNC_JOB_ID, componentName)
            .setPeriodic(SYNC_INTERVAL_MS)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true) // Survive device reboots
            .build();
        
        int result = jobScheduler.schedule(jobInfo);
        if (result == JobScheduler.RESULT_SUCCESS) {
            Log.d(TAG, "Periodic EPG sync scheduled successfully");
        } else {
            Log.e(TAG, "Failed to schedule periodic EPG sync");
        }
    }
    
    /**
     * Schedules a one-time sync after a minimum delay
     */
    public static void scheduleImmediateSync(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        
        ComponentName componentName = new ComponentName(context, EpgSyncJobService.class);
        // Scheduling with an ID that is already pending replaces that job, so repeated calls keep
        // a single one-shot run rather than stacking them.
        JobInfo jobInfo = new JobInfo.Builder(EPG_SYNC_JOB_ID + 1, componentName)
            .setMinimumLatency(MIN_SYNC_INTERVAL_MS) // Run after minimum delay
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build();
        
        int result = jobScheduler.schedule(jobInfo);
        if (result == JobScheduler.RESULT_SUCCESS) {
            Log.d(TAG, "Immediate EPG sync scheduled successfully");
        } else {
            Log.e(TAG, "Failed to schedule immediate EPG sync");
        }
    }
    
    /**
     * Cancels all scheduled EPG sync jobs
     */
    public static void cancelAllSyncs(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(EPG_SYNC_JOB_ID);
            jobScheduler.cancel(EPG_SYNC_JOB_ID + 1);
            Log.d(TAG, "All EPG sync jobs cancelled");
        }
    }
}
