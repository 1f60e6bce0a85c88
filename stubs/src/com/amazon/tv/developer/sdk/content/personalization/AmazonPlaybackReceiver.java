// Stand-in for the Fire TV Integration SDK (a device's shared library). On a device the events go
// to the platform; here each one is logged under the tag "AmazonPlaybackReceiver", all its fields
// and whether it is active or off-device, so a run can read what the device received.
package com.amazon.tv.developer.sdk.content.personalization;

import android.content.Context;
import android.util.Log;

import com.amazon.tv.developer.sdk.content.personalization.model.AmazonPlaybackEvent;

public class AmazonPlaybackReceiver {
    private static final String TAG = "AmazonPlaybackReceiver";
    private static AmazonPlaybackReceiver instance;

    public static synchronized AmazonPlaybackReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new AmazonPlaybackReceiver();
        }
        return instance;
    }

    public void addPlaybackEvent(AmazonPlaybackEvent event) {
        Log.i(TAG, event.toString());
    }
}
