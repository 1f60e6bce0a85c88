package com.zalralin.web.trc;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

/**
 * Activity that runs when a user is setting up the TV input; it syncs the channels and finishes.
 */
public class SetupActivity extends Activity {
    private static final String TAG = "SetupActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "SetupActivity created");
        
        // Sync Roku Channel TV channels when setup activity is created
        EpgChannelManager epgChannelManager = new EpgChannelManager(this);
        // Every outcome finishes the activity, so it never stays open. UI work goes through
        // runOnUiThread because the callback may arrive off the main thread.
        epgChannelManager.fetchChannelData(new EpgChannelManager.AsyncCallback<List<EpgChannelManager.ChannelData>>() {
            @Override
            public void onSuccess(List<EpgChannelManager.ChannelData> channels) {
                if (channels != null && !channels.isEmpty()) {
                    epgChannelManager.syncChannels(channels);
                    // The toast and finish run only after syncChannels has returned.
                    runOnUiThread(() -> {
                        Toast.makeText(SetupActivity.this, "Roku Channel TV channels synced", Toast.LENGTH_SHORT).show();
                        // Channel setup complete - finish
                        finish();
                    });
                } else {
                    Log.w(TAG, "No channels fetched from EPG endpoint");
                    runOnUiThread(() -> finish());
                }
            }
            
            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Error fetching/inserting channels", e);
                runOnUiThread(() -> finish());
            }
        }, true);
    }
}
