/*
 * Serves the Amazon data-integration callbacks, answering only requests for recent playback
 * events. Each such request starts a FetchPlaybackEventsTask that reports off-device events to the
 * supplied receiver, while customer lists and entitlements are left unanswered. onStartCommand
 * also accepts two custom actions that start the same task directly, one for active events and one
 * for the last 24 hours, then defers to the base class.
 */
package com.zalralin.web.trc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.tv.developer.sdk.content.AmazonDataIntegrationService;
import com.amazon.tv.developer.sdk.content.entitlement.AmazonSubscriptionEntitlementReceiver;
import com.amazon.tv.developer.sdk.content.personalization.AmazonContentEntitlementReceiver;
import com.amazon.tv.developer.sdk.content.personalization.AmazonCustomerListReceiver;
import com.amazon.tv.developer.sdk.content.personalization.AmazonPlaybackReceiver;

public class FireTVDataIntegrationService extends AmazonDataIntegrationService {
    private static final String TAG = "FireTVDataIntegration";

    private boolean isFTVIntegrationSDKSupportedOnDevice(Context context) {
        return context.getPackageManager().hasSystemFeature("com.amazon.tv.developer.sdk.content");
    }

    @Override
    public void getAllCustomerListEntries(AmazonCustomerListReceiver receiver, int type) {
        // Intentionally empty
    }

    @Override
    public void getAllSubscriptionEntitlements(AmazonSubscriptionEntitlementReceiver entitlementsReceiver) {
        // Intentionally empty
    }

    @Override
    public void getAllContentEntitlements(AmazonContentEntitlementReceiver entitlementReceiver) {
        // Intentionally empty
    }

    @Override
    public void getRecentPlaybackEventsSince(AmazonPlaybackReceiver playbackReceiver, long startingTimestampMs) {
        // Runs asynchronously, so this method returns before any event reaches the receiver; false
        // selects off-device events.
        new FetchPlaybackEventsTask(getApplicationContext(), playbackReceiver, startingTimestampMs)
            .execute(false);
    }

    public static final String ACTION_SYNC_ACTIVE = "com.zalralin.web.trc.SYNC_ACTIVE";
    public static final String ACTION_TEST_PLAYBACK = "com.zalralin.web.trc.TEST_PLAYBACK";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SYNC_ACTIVE.equals(action)) {
                AmazonPlaybackReceiver receiver = AmazonPlaybackReceiver.getInstance(getApplicationContext());
                // Fixed lower bound used for every active sync, so each run resends all history
                // newer than this value rather than only what changed since the previous run.
                long sinceTimestampMs = 1740099600000L;
                new FetchPlaybackEventsTask(getApplicationContext(), receiver, sinceTimestampMs).execute(true);
            } else if (ACTION_TEST_PLAYBACK.equals(action)) {
                try {
                    AmazonPlaybackReceiver receiver = AmazonPlaybackReceiver.getInstance(getApplicationContext());
                    // Calculate timestamp for "since yesterday" (24 hours ago)
                    long sinceTimestampMs = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                    getRecentPlaybackEventsSince(receiver, sinceTimestampMs);
                } catch (Exception e) {
                    Log.e(TAG, "Error testing playback events", e);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public Context getApplicationContext() {
        // Returns the service itself, so the receivers and tasks created in this class get the
        // service instance as their context.
        return this;
    }
}
