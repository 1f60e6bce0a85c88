/*
 * Bridges two JavaScript actions to native work: syncCWItems starts the sync service with its
 * sync-active action, and sendPlaybackEvent forwards a JSON playback event to the content
 * personalization SDK's playback receiver. A playback event flows from execute, which parses
 * args[0] with the shared Gson instance, into sendPlaybackEvent. That method maps the state string
 * to a numeric code, loads the stored DeviceInfo for its account id and builds the SDK event. Each
 * path reports its outcome through the callback context.
 */
package cordova.custom.plugins.cwsdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.tv.developer.sdk.content.personalization.AmazonPlaybackReceiver;
import com.amazon.tv.developer.sdk.content.personalization.model.AmazonContentId;
import com.amazon.tv.developer.sdk.content.personalization.model.AmazonPlaybackEvent;
import com.amazon.tv.developer.sdk.content.personalization.model.AmazonProfileId;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zalralin.web.trc.FireTVDataIntegrationService;

import java.util.Locale;

import cordova.custom.plugins.deviceinfo.DeviceInfo;
import cordova.custom.plugins.deviceinfo.DeviceInfoIOManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class CWSDKPlugin extends CordovaPlugin {
    private static final String TAG = "CWSDKPlugin";
    /**
     * Reused for every sendPlaybackEvent call to turn the JSON string into PlaybackEventData.
     */
    private final Gson gson = new Gson();

    /**
     * Represents a playback event from the JavaScript side
     */
    private static class PlaybackEventData {
        /**
         * Gson fills these fields by their JSON key names, so a missing key leaves a string field
         * null and a long field 0.
         */
        @SerializedName("contentId")
        private String contentId;
        
        /**
         * Matched case-insensitively against PLAY, PROGRESS, SEEK, PAUSE and EXIT in
         * sendPlaybackEvent, and any other value is rejected.
         */
        @SerializedName("state")
        private String state;
        
        @SerializedName("positionMs")
        private long positionMs;
        
        @SerializedName("durationMs")
        private long durationMs;
        
        /**
         * Only the value livefeed, in any case, adds a live station id to the event.
         */
        @SerializedName("mediaType")
        private String mediaType;
        
        @SerializedName("stationId")
        private String stationId;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // The callback gets success as soon as the service start is requested, not when the sync
        // has finished.
        if (action.equals("syncCWItems")) {
            try {
                Intent intent = new Intent(cordova.getActivity(), FireTVDataIntegrationService.class);
                intent.setAction(FireTVDataIntegrationService.ACTION_SYNC_ACTIVE);
                cordova.getActivity().startService(intent);
                callbackContext.success();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error syncing CW items", e);
                callbackContext.error("Failed to sync CW items: " + e.getMessage());
                return false;
            }
        } else if (action.equals("sendPlaybackEvent")) {
            try {
                if (args.length() == 0) {
                    callbackContext.error("Missing playback event data");
                    return false;
                }
                
                // Parse the playback event from JavaScript
                PlaybackEventData playbackData = gson.fromJson(args.getString(0), PlaybackEventData.class);
                // Returns true even when sendPlaybackEvent rejects the event, because that method
                // reports its own failures through the callback. A null state makes toUpperCase
                // throw, and that exception lands in the catch below.
                sendPlaybackEvent(playbackData, callbackContext);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error sending playback event", e);
                callbackContext.error("Failed to send playback event: " + e.getMessage());
                return false;
            }
        }
        // Unknown actions return false without touching the callback, which Cordova reports as an
        // invalid action.
        return false;
    }

    /**
     * Sends a playback event to Amazon's SDK
     */
    private void sendPlaybackEvent(PlaybackEventData eventData, CallbackContext callbackContext) {
        final int playbackState;
        
        // Map JavaScript state to Amazon's state
        switch (eventData.state.toUpperCase(Locale.ROOT)) {
            // Play, progress and seek share one SDK state code, and pause and exit each get their
            // own.
            case "PLAY":
            case "PROGRESS":
            case "SEEK":
                playbackState = 0;
                break;
            case "PAUSE":
                playbackState = 1;
                break;
            case "EXIT":
                playbackState = 2;
                break;
            default:
                Log.e(TAG, "Invalid playback state: " + eventData.state);
                callbackContext.error("Invalid playback state: " + eventData.state);
                return;
        }

        try {
            Context context = cordova.getActivity().getApplicationContext();
            Optional<DeviceInfo> accountInfo = DeviceInfoIOManager.loadDeviceInfo(context);
            
            // Without saved DeviceInfo there is no account id to send as the profile id, so the
            // event is dropped with an error.
            if (!accountInfo.isPresent()) {
                Log.e(TAG, "No device info found, cannot send playback event");
                callbackContext.error("No device info found, cannot send playback event");
                return;
            }

            String accountId = accountInfo.get().accountId;
            if (accountId == null || accountId.isEmpty()) {
                Log.e(TAG, "Account ID is null or empty, cannot send playback event");
                callbackContext.error("Account ID is null or empty, cannot send playback event");
                return;
            }
            AmazonPlaybackReceiver playbackReceiver = AmazonPlaybackReceiver.getInstance(context);
            // The content id and live station id use the cdf_id namespace, while the stored
            // account id is sent as the profile id in the app_internal namespace.
            AmazonPlaybackEvent.Builder builder = AmazonPlaybackEvent.builder()
                  .playbackPositionMs(eventData.positionMs)
                  .durationMs(eventData.durationMs)
                  .state(playbackState)
                  .contentId(AmazonContentId.builder()
                          .id(eventData.contentId)
                          .namespace("cdf_id")
                          .build())
                  .profileId(AmazonProfileId.builder()
                          .id(accountId)
                          .namespace("app_internal")
                          .build());
            // mediaType is null-checked first because Gson leaves it null when the key is missing,
            // and the station id is passed through as given.
            if (eventData.mediaType != null && eventData.mediaType.equalsIgnoreCase("livefeed")) {
                builder.liveStationId(AmazonContentId.builder()
                          .id(eventData.stationId)
                          .namespace("cdf_id")
                          .build());
            }
            playbackReceiver.addPlaybackEvent(builder.buildActiveEvent());
            
            Log.i(TAG, "Successfully sent playback event: " + eventData.state + " for content: " + eventData.contentId+"for type: "+eventData.mediaType);
            callbackContext.success();
        } catch (Exception e) {
            Log.e(TAG, "Error sending playback event to Amazon SDK", e);
            callbackContext.error("Failed to send playback event: " + e.getMessage());
        }
    }

}
