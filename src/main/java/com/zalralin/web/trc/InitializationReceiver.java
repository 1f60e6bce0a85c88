/*
 * Handles the initialization broadcast by fetching EPG channel data asynchronously. When any
 * channels come back, it syncs them, schedules the recurring six-hour sync, and logs the stored
 * data of the first existing channel. All of this work happens in the fetch callback, after
 * onReceive has returned.
 */
package com.zalralin.web.trc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class InitializationReceiver extends BroadcastReceiver {
    private static final String TAG = "InitializationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received INITIALIZE_PROGRAMS action");

        // Fetch channels and insert them into the EPG
        EpgChannelManager epgChannelManager = new EpgChannelManager(context);
        epgChannelManager.fetchChannelData(new EpgChannelManager.AsyncCallback<List<EpgChannelManager.ChannelData>>() {
            @Override
            public void onSuccess(List<EpgChannelManager.ChannelData> channels) {
                Log.d(TAG, "Fetched " + (channels != null ? channels.size() : 0) + " channels from XML");
                if (channels != null && !channels.isEmpty()) {
                    epgChannelManager.syncChannels(channels);
                    
                    // Schedule periodic EPG sync every 6 hours
                    EpgSyncScheduler.schedulePeriodicSync(context);
                    Log.d(TAG, "Scheduled periodic EPG sync");
                    
                    // Log channel data for verification
                    List<EpgChannelManager.ExistingChannelData> existingChannels = epgChannelManager.getExistingChannels();
                    // Guards get(0): with no stored channels, the verification log is skipped.
                    if (!existingChannels.isEmpty()) {
                        String firstChannelName = existingChannels.get(0).displayName;
                        epgChannelManager.logChannelDataFromDatabase(firstChannelName);
                    }
                } else {
                    Log.w(TAG, "No channels fetched from EPG endpoint");
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures are only logged; nothing is retried or scheduled on this path.
                Log.e(TAG, "Error fetching/inserting channels", e);
            }
        });
    }
}
