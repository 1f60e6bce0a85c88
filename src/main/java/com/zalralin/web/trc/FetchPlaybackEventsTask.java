/*
 * Pulls the account's continue-watching history from the backend on a background thread and hands
 * it to the Amazon playback receiver as playback events. doInBackground loads the saved device
 * info for its request headers. fetchWatchHistory reloads it for the base URL and account ID,
 * calls the endpoint, keeps only entries newer than the timestamp given at construction, and
 * converts them in time order. onPostExecute then pushes the resulting list to the receiver on the
 * main thread. The Boolean passed to execute chooses active or off-device events.
 */
package com.zalralin.web.trc;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.tv.developer.sdk.content.personalization.AmazonPlaybackReceiver;
import com.amazon.tv.developer.sdk.content.personalization.model.AmazonContentId;
import com.amazon.tv.developer.sdk.content.personalization.model.AmazonPlaybackEvent;
import com.amazon.tv.developer.sdk.content.personalization.model.AmazonProfileId;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cordova.custom.plugins.deviceinfo.DeviceInfo;
import cordova.custom.plugins.deviceinfo.DeviceInfoIOManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class FetchPlaybackEventsTask extends AsyncTask<Boolean, Void, List<AmazonPlaybackEvent>> {
    private static final String TAG = "FetchPlaybackEventsTask";
    private static final String CW_ENDPOINT = "/api/v2/bookmarker/continuewatching/platform";

    /**
     * Held weakly so a pending task does not keep the context alive; if it has been collected,
     * getDeviceInfo returns null and no events are sent.
     */
    private final WeakReference<Context> contextRef;
    private final AmazonPlaybackReceiver receiver;
    /**
     * Lower bound for lastWatchedTime; entries at or before it are dropped.
     */
    private final long timestamp;

    public FetchPlaybackEventsTask(Context context, AmazonPlaybackReceiver receiver, long timestamp) {
        this.contextRef = new WeakReference<>(context);
        this.receiver = receiver;
        this.timestamp = timestamp;
    }

    private DeviceInfo getDeviceInfo() {
        Context context = contextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null");
            return null;
        }
        Optional<DeviceInfo> deviceInfoOpt = DeviceInfoIOManager.loadDeviceInfo(context);
        if (!deviceInfoOpt.isPresent()) {
            Log.e(TAG, "No device info found");
            return null;
        }
        return deviceInfoOpt.get();
    }

    @Override
    protected List<AmazonPlaybackEvent> doInBackground(Boolean... params) {
        // Read before the try, so execute must be given at least one Boolean; both callers in
        // FireTVDataIntegrationService pass exactly one.
        boolean isActive = params[0];
        
        try {
            DeviceInfo deviceInfo = getDeviceInfo();
            if (deviceInfo == null) {
                Log.e(TAG, "No device info");
                // Returning null here, or on any exception below, makes onPostExecute skip
                // delivery entirely.
                return null;
            }

            return fetchWatchHistory(timestamp, deviceInfo.headers, isActive);
        } catch (Exception e) {
            Log.e(TAG, "Error fetching watch history", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<AmazonPlaybackEvent> events) {
        // An empty list also results in nothing being added; that happens when the backend call
        // fails or no entry is new enough.
        if (events != null) {
            Log.e(TAG, "Sending " + events.size() + " events to receiver");
            for (AmazonPlaybackEvent event : events) {
                receiver.addPlaybackEvent(event);
            }
        }
    }

    private List<AmazonPlaybackEvent> fetchWatchHistory(long lastSyncTime, Map<String, String> fireHeaders, boolean isActive) {
        List<AmazonPlaybackEvent> events = new ArrayList<>();
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            // Loaded a second time: the headers come from doInBackground's copy, while the base
            // URL and accountId come from this one.
            Optional<DeviceInfo> deviceInfoOpt = DeviceInfoIOManager.loadDeviceInfo(contextRef.get());
            if (!deviceInfoOpt.isPresent() || deviceInfoOpt.get().baseUrl == null) {
                Log.e(TAG, "No device info or base URL found");
                return events;
            }

            String endpointUrl = deviceInfoOpt.get().baseUrl + CW_ENDPOINT;
            URL url = new URL(endpointUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            // Add Fire TV headers
            for (Map.Entry<String, String> header : fireHeaders.entrySet()) {
                // setRequestProperty replaces any earlier value for the same key, so the two fixed
                // platform headers set next override same-named entries from this map.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            // Add required Fire TV platform headers
            connection.setRequestProperty("platform", "firetv");
            connection.setRequestProperty("source_id_prefix", "firetv-");

            // getResponseCode sends the request. Anything other than 200, including other 2xx
            // codes, goes to the error branch, which only logs and leaves the list empty.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                // The body must be a JSON array of objects. A non-array body, or an empty one that
                // Gson turns into null, throws and is caught below, so no events are produced.
                JsonArray historyArray = new Gson().fromJson(response.toString(), JsonArray.class);
                
                // Convert JsonArray to List for sorting
                List<JsonElement> historyList = new ArrayList<>();
                for (JsonElement element : historyArray) {
                    historyList.add(element);
                }
                
                // Sort by lastWatchedTime in ascending order
                Collections.sort(historyList, (a, b) -> {
                    // The casts throw for any non-object element, and get returns null so
                    // getAsLong fails if lastWatchedTime is missing; either case aborts the whole
                    // fetch through the outer catch.
                    JsonObject objA = (JsonObject) a;
                    JsonObject objB = (JsonObject) b;
                    long timeA = objA.get("lastWatchedTime").getAsLong();
                    long timeB = objB.get("lastWatchedTime").getAsLong();
                    return Long.compare(timeA, timeB);
                });

                // Process sorted items
                for (JsonElement element : historyList) {
                    JsonObject item = element.getAsJsonObject();
                    long lastWatchedTime = item.get("lastWatchedTime").getAsLong();

                    // Strictly greater: with lastSyncTime 1000 and sorted times 900, 1000, 1200,
                    // 1500, only the 1200 and 1500 entries become events, in that order.
                    if (lastWatchedTime > lastSyncTime) {
                        // Each entry must also carry playbackPositionMs, durationMs and contentId.
                        // A missing one throws mid-loop, but the events added before it are still
                        // returned because the method returns after the finally block.
                        AmazonPlaybackEvent.Builder eventBuilder = AmazonPlaybackEvent.builder()
                                .playbackPositionMs(item.get("playbackPositionMs").getAsLong())
                                .durationMs(item.get("durationMs").getAsLong())
                                .state(2)
                                .contentId(AmazonContentId.builder()
                                        .id(item.get("contentId").getAsString())
                                        .namespace("cdf_id")
                                        .build())
                                .profileId(AmazonProfileId.builder()
                                        .id(deviceInfoOpt.get().accountId)  // Use accountId from deviceInfo
                                        .namespace("app_internal")
                                        .build());

                        AmazonPlaybackEvent event = isActive ? 
                                eventBuilder.buildActiveEvent() : 
                                eventBuilder.buildOffDeviceEvent();
                        events.add(event);
                    }
                }
            } else {
                Log.e(TAG, "Server returned error code: " + responseCode);
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                StringBuilder errorResponse = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    errorResponse.append(line);
                }
                Log.e(TAG, "Error response: " + errorResponse);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error fetching watch history", e);
        } finally {
            // Cleanup runs on every path. The reader is set in both branches, and disconnect
            // releases the connection even when no stream was opened.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing reader", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return events;
    }
}
