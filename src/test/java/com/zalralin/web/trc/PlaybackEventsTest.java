/*
 * Robolectric tests for the Fire TV playback plugins, driven through Cordova's bridge.
 * DeviceInfoPlugin saves the device info, and CWSDKPlugin sends playback events and starts the
 * watch-history sync. FireTVDataIntegrationService fetches history from AppServer and hands events
 * to the Amazon playback receiver. Events are observed as log lines under the
 * AmazonPlaybackReceiver tag, and fetch failures through FetchPlaybackEventsTask's log. The served
 * history lists its three items out of time order, so the tests can check ordering and the time
 * cut-off.
 */
package com.zalralin.web.trc;

import static com.zalralin.web.trc.Hosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazon.tv.developer.sdk.content.personalization.AmazonPlaybackReceiver;

import cordova.custom.plugins.deviceinfo.DeviceInfo;
import cordova.custom.plugins.deviceinfo.DeviceInfoIOManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackEventsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private Path history;
    private Hosts.Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // The path matches the history endpoint under the server's root folder; tests rewrite or
        // delete the file to change the response.
        history = folder.getRoot().toPath().resolve("api/v2/bookmarker/continuewatching/platform");
        Files.createDirectories(history.getParent());
        // Written out of order: old, then newest, then newer, each with its own lastWatchedTime.
        Files.write(history, ("[" + item("old", 1740000000000L) + "," + item("newest", 1740200000000L) + ","
                + item("newer", 1740150000000L) + "]").getBytes());
        server = new AppServer(folder.getRoot().toPath(), 0);
        bridge = new Hosts.Bridge();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String item(String contentId, long lastWatchedTime) {
        // Only contentId and lastWatchedTime vary; the position of 5000 and the duration of 60000
        // are the same for every item.
        return "{\"contentId\":\"" + contentId + "\",\"playbackPositionMs\":5000,\"durationMs\":60000,"
                + "\"lastWatchedTime\":" + lastWatchedTime + "}";
    }

    /** saveDeviceInfo as the page sends it: one JSON string. */
    private String saveDeviceInfo(String accountId) throws Exception {
        JSONObject info = new JSONObject().put("baseUrl", server.baseUrl()).put("accountId", accountId)
                .put("headers", new JSONObject().put("Authorization", "Bearer token"));
        String result = bridge.exec("DeviceInfoPlugin", "saveDeviceInfo", new JSONArray().put(info.toString()).toString());
        // The info may be written after the bridge result arrives, so the test waits until it can
        // be read back.
        await(() -> DeviceInfoIOManager.loadDeviceInfo(app).isPresent());
        return result;
    }

    private String sendPlaybackEvent(String event) throws Exception {
        return bridge.exec("CWSDKPlugin", "sendPlaybackEvent", new JSONArray().put(event).toString());
    }

    private static List<String> received() {
        return ShadowLog.getLogsForTag("AmazonPlaybackReceiver").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("FetchPlaybackEventsTask").stream().anyMatch(log -> log.msg.equals(message));
    }

    private FireTVDataIntegrationService startService(Intent intent) {
        return Robolectric.buildService(FireTVDataIntegrationService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void saveDeviceInfoStoresItAndUnknownActionIsInvalid() throws Exception {
        assertTrue(saveDeviceInfo("account-1").startsWith("S01 "));

        DeviceInfo saved = DeviceInfoIOManager.loadDeviceInfo(app).get();
        assertEquals("account-1", saved.accountId);
        assertEquals(server.baseUrl(), saved.baseUrl);
        assertEquals("Bearer token", saved.headers.get("Authorization"));
        // Only saving is exposed; an unknown action answers with status 7, the bridge's code for
        // an invalid action.
        assertTrue(bridge.exec("DeviceInfoPlugin", "loadDeviceInfo", "[]").startsWith("F07 "));
    }

    @Test
    public void sendPlaybackEventHandsTheMappedEventToTheReceiver() throws Exception {
        saveDeviceInfo("account-1");

        // States are matched regardless of case: "pause" maps to state 1, "SEEK" to 0 and "exit"
        // to 2.
        assertTrue(sendPlaybackEvent("{\"contentId\":\"live-1\",\"state\":\"pause\",\"positionMs\":7,"
                + "\"durationMs\":9,\"mediaType\":\"LiveFeed\",\"stationId\":\"station-1\"}").startsWith("S01 "));
        assertTrue(sendPlaybackEvent("{\"contentId\":\"vod-1\",\"state\":\"SEEK\",\"mediaType\":\"movie\","
                + "\"stationId\":\"station-1\"}").startsWith("S01 "));
        assertTrue(sendPlaybackEvent("{\"contentId\":\"vod-1\",\"state\":\"exit\"}").startsWith("S01 "));

        List<String> events = received();
        // Content ids get the cdf_id: prefix, and the profile is app_internal: followed by the
        // saved account id. The station id is sent only for the LiveFeed media type, so the movie
        // event ends with liveStationId=null.
        assertEquals("active contentId=cdf_id:live-1 profileId=app_internal:account-1 state=1 playbackPositionMs=7"
                + " durationMs=9 liveStationId=cdf_id:station-1", events.get(0));
        assertTrue(events.get(1), events.get(1).contains("state=0") && events.get(1).endsWith("liveStationId=null"));
        assertTrue(events.get(2), events.get(2).contains("state=2"));
    }

    @Test
    public void sendPlaybackEventErrors() throws Exception {
        String play = "{\"contentId\":\"vod-1\",\"state\":\"PLAY\"}";
        // Each failure is checked in turn: no device info, an empty account id, no argument, an
        // unknown state and an event without content. None of them may reach the receiver.
        assertTrue(sendPlaybackEvent(play).contains("sNo device info found"));
        saveDeviceInfo("");
        assertTrue(sendPlaybackEvent(play).contains("sAccount ID is null or empty"));
        assertTrue(bridge.exec("CWSDKPlugin", "sendPlaybackEvent", "[]").contains("sMissing playback event data"));
        assertTrue(sendPlaybackEvent("{\"state\":\"REWIND\"}").contains("sInvalid playback state: REWIND"));
        assertTrue(sendPlaybackEvent("{}").contains("sFailed to send playback event"));
        assertTrue(received().isEmpty());
    }

    @Test
    public void syncCWItemsStartsTheServiceThatSendsNewerItemsAsActiveEventsOldestFirst() throws Exception {
        saveDeviceInfo("account-1");
        assertTrue(bridge.exec("CWSDKPlugin", "syncCWItems", "[]").startsWith("S01 "));

        Intent started = shadowOf(app).getNextStartedService();
        // The started intent has to resolve, which checks that the service is declared in the
        // manifest.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        assertEquals(FireTVDataIntegrationService.class.getName(), started.getComponent().getClassName());
        startService(started);

        // Only newer and newest are sent, oldest first; old is expected to be left out.
        await(() -> received().size() == 2);
        assertTrue(received().get(0), received().get(0).startsWith("active contentId=cdf_id:newer profileId=app_internal:account-1 state=2"));
        assertTrue(received().get(1).startsWith("active contentId=cdf_id:newest"));
        assertEquals("Bearer token", server.lastRequestHeaders.getFirst("Authorization"));
        // The history request carries the saved Authorization header plus the platform and source
        // id prefix headers.
        assertEquals("firetv", server.lastRequestHeaders.getFirst("platform"));
        assertEquals("firetv-", server.lastRequestHeaders.getFirst("source_id_prefix"));
    }

    @Test
    public void platformPullSendsOffDeviceEventsSinceTheTimestamp() throws Exception {
        saveDeviceInfo("account-1");
        FireTVDataIntegrationService service = startService(new Intent());
        // The given time equals newer's lastWatchedTime, so only newest, which is strictly later,
        // is sent, marked as off-device.
        service.getRecentPlaybackEventsSince(AmazonPlaybackReceiver.getInstance(app), 1740150000000L);

        await(() -> received().size() == 1);
        assertTrue(received().get(0).startsWith("off-device contentId=cdf_id:newest"));

        // An item from one second ago, which the ACTION_TEST_PLAYBACK intent is expected to pull
        // on its own.
        Files.write(history, ("[" + item("recent", System.currentTimeMillis() - 1000) + "]").getBytes());
        startService(new Intent(FireTVDataIntegrationService.ACTION_TEST_PLAYBACK));
        await(() -> received().size() == 2);
        assertTrue(received().get(1).startsWith("off-device contentId=cdf_id:recent"));
    }

    @Test
    public void historyThatIsNotServedOrIsMalformedSendsNothing() throws Exception {
        saveDeviceInfo("account-1");
        FireTVDataIntegrationService service = startService(new Intent());
        // One item has no lastWatchedTime, which fails the whole fetch, so even the valid item is
        // not sent.
        Files.write(history, ("[" + item("recent", 1740200000000L) + ",{\"contentId\":\"no-time\"}]").getBytes());
        service.getRecentPlaybackEventsSince(AmazonPlaybackReceiver.getInstance(app), 0);
        await(() -> logged("Error fetching watch history"));
        // With the file gone the server answers 404, which gets logged.
        Files.delete(history);
        service.getRecentPlaybackEventsSince(AmazonPlaybackReceiver.getInstance(app), 0);
        await(() -> logged("Server returned error code: 404"));

        assertTrue(received().isEmpty());
    }
}
