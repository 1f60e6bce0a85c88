/*
 * Runs the app's Android and Cordova entry points one after another in one Robolectric test and
 * prints what each returns. An AppServer serving stubs/data supplies the baseUrl that goes into
 * the device info saved through the bridge. The broadcast, setup, sync and Fire TV steps all
 * depend on that saved info. Each step is followed by an await on a condition the step produces,
 * such as a log line or a finished job, before its outcome is read.
 */
package com.zalralin.web.trc;

import static com.zalralin.web.trc.Hosts.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.webkit.WebMessage;
import android.webkit.WebView;

import com.google.android.exoplayer2.ExoPlayer;
import com.zalralin.cordova.plugin.rokuthumbs.Renderer;

import cordova.custom.plugins.deviceinfo.DeviceInfoIOManager;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;
import stubs.TvProvider;

/**
 * The start, no test: plays only the hosts' part (Android under Robolectric, and cordova.exec on
 * Cordova's bridge) against the server stand-in serving stubs/data, and prints what each call
 * returned. The device info is saved first, because every other job reads its baseUrl.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering TvProvider under TvContract.AUTHORITY routes the app's content resolver
        // calls on TV channel URIs to it, so it must come before any step that stores channels.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        // Port 0 lets the system pick a free port, which baseUrl() then reports.
        AppServer server = new AppServer(Paths.get("stubs/data"), 0);
        Hosts.Bridge bridge = new Hosts.Bridge();
        String deviceInfo = new JSONObject().put("baseUrl", server.baseUrl()).put("accountId", "account-1")
                .put("headers", new JSONObject().put("Authorization", "Bearer sample")).toString();
        System.out.println("saveDeviceInfo: " + bridge.exec("DeviceInfoPlugin", "saveDeviceInfo", new JSONArray().put(deviceInfo).toString()));
        // Later steps read the saved device info, so the run waits until loadDeviceInfo finds it.
        await(() -> DeviceInfoIOManager.loadDeviceInfo(app).isPresent());

        app.sendBroadcast(new Intent("android.media.tv.action.INITIALIZE_PROGRAMS").setPackage(app.getPackageName()));
        // A "Stored channel" log line from EpgChannelManager shows the broadcast's work has stored
        // at least one channel.
        await(() -> ShadowLog.getLogsForTag("EpgChannelManager").stream().anyMatch(log -> log.msg.startsWith("Stored channel")));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        System.out.println("INITIALIZE_PROGRAMS: pending job 1001: " + jobs.getPendingJob(1001));
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        await(setup::isFinishing);
        System.out.println("SetupActivity finished, toast: " + ShadowToast.getTextOfLatestToast());
        EpgSyncJobService job = Robolectric.setupService(EpgSyncJobService.class);
        // The job is started with null parameters; its shadow then records whether jobFinished was
        // called and with what reschedule flag.
        job.onStartJob(null);
        await(() -> shadowOf(job).getIsJobFinished());
        System.out.println("EpgSyncJobService: jobFinished, reschedule " + shadowOf(job).getIsRescheduleNeeded());
        for (EpgChannelManager.ExistingChannelData channel : new EpgChannelManager(app).getExistingChannels()) {
            System.out.println("stored channel " + channel.rowId + ": " + channel.channelId + " = " + channel.displayName);
        }

        String event = "{\"contentId\":\"episode-2\",\"state\":\"PLAY\",\"positionMs\":1000,\"durationMs\":1800000}";
        System.out.println("sendPlaybackEvent: " + bridge.exec("CWSDKPlugin", "sendPlaybackEvent", new JSONArray().put(event).toString()));
        System.out.println("syncCWItems: " + bridge.exec("CWSDKPlugin", "syncCWItems", "[]"));
        // The bridge calls above leave the started service's intent recorded on the application's
        // shadow, and the next two lines create and start that service by hand.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FireTVDataIntegrationService.class, started).create().startCommand(0, 1);
        await(() -> !ShadowLog.getLogsForTag("FetchPlaybackEventsTask").isEmpty());

        // Unlike exec, send is read later with result, because setup is only answered once the
        // page replies on its port.
        String setupCall = bridge.send("ThumbsPlugin", "setup", "[\"token-1\"]");
        // Element 1 of the first port pair created on the WebView is taken as the page's end.
        RoboWebMessagePort page = shadowOf((WebView) bridge.appView.getView()).getCreatedPorts().get(0)[1];
        page.postMessage(new WebMessage("ready"));
        System.out.println("setup: " + bridge.result(setupCall));
        Renderer.create(new ExoPlayer.Builder(bridge.activity).build());
        System.out.println("getThumbnail: " + bridge.exec("ThumbsPlugin", "getThumbnail", "[{\"positionMS\":12000,\"width\":160}]"));
        // The thumbnail arrives as the first message on the page's port; a message shorter than
        // 200 characters prints whole.
        String image = page.getReceivedMessages().get(0);
        System.out.println("posted on the port: " + image.substring(0, Math.min(image.length(), 200)) + "...");

        // The playback receiver logs each event it is given under this tag, so these lines show
        // what the playback step delivered.
        ShadowLog.getLogsForTag("AmazonPlaybackReceiver").forEach(log -> System.out.println("receiver got: " + log.msg));
        server.stop();
    }
}
