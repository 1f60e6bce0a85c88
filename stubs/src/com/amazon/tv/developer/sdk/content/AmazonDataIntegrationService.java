// Stand-in for the Fire TV Integration SDK, a device's shared library that no registry serves:
// the platform binds to this service and asks it for the app's data. Not the real SDK.
package com.amazon.tv.developer.sdk.content;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.tv.developer.sdk.content.entitlement.AmazonSubscriptionEntitlementReceiver;
import com.amazon.tv.developer.sdk.content.personalization.AmazonContentEntitlementReceiver;
import com.amazon.tv.developer.sdk.content.personalization.AmazonCustomerListReceiver;
import com.amazon.tv.developer.sdk.content.personalization.AmazonPlaybackReceiver;

public abstract class AmazonDataIntegrationService extends Service {
    public abstract void getAllCustomerListEntries(AmazonCustomerListReceiver receiver, int type);

    public abstract void getAllSubscriptionEntitlements(AmazonSubscriptionEntitlementReceiver entitlementsReceiver);

    public abstract void getAllContentEntitlements(AmazonContentEntitlementReceiver entitlementReceiver);

    public abstract void getRecentPlaybackEventsSince(AmazonPlaybackReceiver playbackReceiver, long startingTimestampMs);

    @Override
    public IBinder onBind(Intent intent) {
        // The platform's binding lives on the device; this stand-in offers none.
        return null;
    }
}
