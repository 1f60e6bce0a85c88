/*
 * Runs one EPG channel sync as a scheduled job. onStartJob builds an EpgChannelManager and asks it
 * to fetch channel data asynchronously. The callback syncs any channels found and then releases
 * the job. The job is reported finished from the callback, not from onStartJob, so the system
 * treats the job as running while the fetch is in flight.
 */
package com.zalralin.web.trc;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.util.List;

public class EpgSyncJobService extends JobService {
    private static final String TAG = "EpgSyncJobService";
    
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Log.d(TAG, "Starting periodic EPG sync job");
            
            EpgChannelManager epgChannelManager = new EpgChannelManager(this);
            
            epgChannelManager.fetchChannelData(new EpgChannelManager.AsyncCallback<List<EpgChannelManager.ChannelData>>() {
                @Override
                public void onSuccess(List<EpgChannelManager.ChannelData> channels) {
                    if (channels != null && !channels.isEmpty()) {
                        Log.d(TAG, "Periodic sync completed. Synced " + epgChannelManager.syncChannels(channels).getTotal() + " channels");
                    } else {
                        Log.w(TAG, "No channels found during periodic sync");
                    }
                    // false: a run that found no channels still counts as done and is not retried.
                    jobFinished(params, false);
                }
                
                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Error during periodic sync", e);
                    // true asks the scheduler to retry this run with backoff.
                    jobFinished(params, true);
                }
            });
            
            return true; // Job is still running, we'll call jobFinished() when async operation completes
        } catch (Exception e) {
            Log.e(TAG, "Fatal error in onStartJob", e);
            jobFinished(params, true);
            return false;
        }
    }
    
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "EPG sync job stopped");
        return false; // Don't reschedule
    }
}
