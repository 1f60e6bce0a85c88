/*
 * Robolectric tests for EPG channel sync from end to end. TvProvider is registered for the TV
 * contract authority, and AppServer serves a temporary folder, so the XMLTV feed is a file that
 * tests rewrite or delete between steps. The saved device info points at that server and carries
 * an Authorization header, which the tests check arrived. Covered entry points are the
 * INITIALIZE_PROGRAMS broadcast, SetupActivity, the job service and scheduler, the TV input, and
 * EpgChannelManager's fetch and sync called directly.
 */
package com.zalralin.web.trc;

import static com.zalralin.web.trc.Hosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;

import cordova.custom.plugins.deviceinfo.DeviceInfo;
import cordova.custom.plugins.deviceinfo.DeviceInfoIOManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;
import stubs.TvProvider;

@RunWith(RobolectricTestRunner.class)
public class ChannelSyncTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private AppServer server;
    private Path feed;

    @Before
    public void setUp() throws Exception {
        // Registers TvProvider under TvContract's authority so ContentResolver calls in the code
        // under test reach it.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        // The file path mirrors the feed endpoint, so the server maps the request URL onto this
        // file.
        feed = folder.getRoot().toPath().resolve("api/v2/epg/channels.xml");
        Files.createDirectories(feed.getParent());
        serveFeed("a", "News", "b", "Movies", "c", "Kids");
        // The feed is written before the server starts; later steps rewrite or delete it to change
        // what the server returns.
        server = new AppServer(folder.getRoot().toPath(), 0);
        saveDeviceInfo(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serveFeed(String... idsAndNames) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<tv>\n");
        // Arguments come as id and name pairs. Each channel gets a second display-name holding the
        // pair's index (0, 2, 4 …), so the tests prove only the first name is used; the trailing
        // programme element checks that other elements are ignored.
        for (int i = 0; i < idsAndNames.length; i += 2) {
            xml.append("<channel id=\"").append(idsAndNames[i]).append("\"><display-name>")
                    .append(idsAndNames[i + 1]).append("</display-name><display-name>")
                    .append(i).append("</display-name></channel>\n");
        }
        xml.append("<programme channel=\"a\" start=\"20260101000000\"><title>Show</title></programme>\n</tv>\n");
        Files.write(feed, xml.toString().getBytes());
    }

    private void saveDeviceInfo(String baseUrl) {
        DeviceInfo info = new DeviceInfo();
        info.baseUrl = baseUrl;
        info.headers = new HashMap<>();
        info.headers.put("Authorization", "Bearer token");
        DeviceInfoIOManager.saveDeviceInfo(app, info);
    }

    /**
     * Entries read "id=name", in the order getExistingChannels returns them.
     */
    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (EpgChannelManager.ExistingChannelData channel : new EpgChannelManager(app).getExistingChannels()) {
            names.add(channel.channelId + "=" + channel.displayName);
        }
        return names;
    }

    private List<EpgChannelManager.ChannelData> fetch() throws Exception {
        CompletableFuture<List<EpgChannelManager.ChannelData>> result = new CompletableFuture<>();
        new EpgChannelManager(app).fetchChannelData(new EpgChannelManager.AsyncCallback<List<EpgChannelManager.ChannelData>>() {
            @Override
            public void onSuccess(List<EpgChannelManager.ChannelData> channels) {
                result.complete(channels);
            }

            @Override
            public void onError(Exception e) {
                result.completeExceptionally(e);
            }
        });
        // Waits at most ten seconds; an onError becomes an ExecutionException whose cause
        // fetchError unwraps.
        return result.get(10, TimeUnit.SECONDS);
    }

    private Throwable fetchError() throws Exception {
        try {
            fetch();
        } catch (ExecutionException e) {
            return e.getCause();
        }
        // Reached only when fetch returned normally, which every caller of fetchError treats as a
        // failure.
        throw new AssertionError("fetch succeeded");
    }

    @Test
    public void initializeProgramsBroadcastSyncsSchedulesAndLogsFirstChannel() throws Exception {
        // Setting the package limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("android.media.tv.action.INITIALIZE_PROGRAMS").setPackage(app.getPackageName()));

        // Waiting until periodic job 1001 is pending gives the broadcast's work time to run; the
        // stored channels are checked only after that.
        await(() -> jobs.getPendingJob(1001) != null);
        assertEquals(Arrays.asList("a=News", "b=Movies", "c=Kids"), storedNames());
        JobInfo periodic = jobs.getPendingJob(1001);
        // Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
        assertEquals(6 * 60 * 60 * 1000L, periodic.getIntervalMillis());
        assertTrue(periodic.isPersisted());
        assertEquals("Bearer token", server.lastRequestHeaders.getFirst("Authorization"));
        // The first stored channel, News, is expected to be logged with all its columns through
        // logChannelDataFromDatabase.
        await(() -> ShadowLog.getLogsForTag("EpgChannelManager").stream()
                .anyMatch(log -> log.msg.startsWith("Stored channel:") && log.msg.contains("display_name=News")));
    }

    @Test
    public void setupActivitySyncsShowsToastAndFinishes() throws Exception {
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();

        await(activity::isFinishing);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(Arrays.asList("a=News", "b=Movies", "c=Kids"), storedNames());
        // The setup screen fetches with forceRefresh, which shows up at the server as the no-cache
        // header.
        assertEquals("no-cache", server.lastRequestHeaders.getFirst("Cache-Control"));
    }

    @Test
    public void setupActivityFinishesWithoutToastOnErrorOrEmptyFeed() throws Exception {
        // An empty feed parses to no channels, and the second activity then runs without device
        // info, so its fetch fails. Neither case may show a toast or store anything.
        serveFeed();
        await(Robolectric.buildActivity(SetupActivity.class).setup().get()::isFinishing);
        DeviceInfoIOManager.deleteDeviceInfo(app);
        await(Robolectric.buildActivity(SetupActivity.class).setup().get()::isFinishing);

        assertNull(ShadowToast.getLatestToast());
        assertTrue(storedNames().isEmpty());
    }

    @Test
    public void syncJobSyncsAndFinishesOrAsksForRetryOnError() throws Exception {
        EpgSyncJobService service = Robolectric.setupService(EpgSyncJobService.class);
        // true means the job continues on another thread and calls jobFinished itself.
        assertTrue(service.onStartJob(null));
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(3, storedNames().size());

        // With the feed gone the server answers 404, and the failing job asks to be rescheduled.
        Files.delete(feed);
        EpgSyncJobService failing = Robolectric.setupService(EpgSyncJobService.class);
        failing.onStartJob(null);
        await(() -> shadowOf(failing).getIsJobFinished());
        assertTrue(shadowOf(failing).getIsRescheduleNeeded());
    }

    @Test
    public void schedulerKeepsPeriodicAndOneShotJobsPendingUntilCancelled() {
        EpgSyncScheduler.schedulePeriodicSync(app);
        EpgSyncScheduler.scheduleImmediateSync(app);

        ComponentName jobService = new ComponentName(app, EpgSyncJobService.class);
        assertEquals(jobService, jobs.getPendingJob(1001).getService());
        assertTrue(jobs.getPendingJob(1001).isPeriodic());
        // 15 minutes, 15 × 60 × 1000 = 900,000 ms, must pass before the one-shot job may run.
        assertEquals(15 * 60 * 1000L, jobs.getPendingJob(1002).getMinLatencyMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.getPendingJob(1002).getNetworkType());

        EpgSyncScheduler.cancelAllSyncs(app);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void tvInputIsThisAppsInputAndItsSetupOpensSetupActivity() throws Exception {
        ComponentName service = new ComponentName(app, TvInputService.class);
        TvInputInfo input = new TvInputInfo.Builder(app, service).build();

        assertEquals(TvContract.buildInputId(service), input.getId());
        Intent setup = input.createSetupIntent();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // The input offers no playback sessions, so session creation returns null.
        assertNull(new TvInputService().onCreateSession(input.getId()));
    }

    @Test
    public void secondSyncInsertsNewUpdatesRenamedAndDeletesDroppedChannelsOfThisInputOnly() throws Exception {
        EpgChannelManager manager = new EpgChannelManager(app);
        // A channel of another input has to survive both syncs, which shows deletions only touch
        // this input's rows.
        ContentValues otherInput = new ContentValues();
        otherInput.put(TvContract.Channels.COLUMN_INPUT_ID, "other/.Input");
        otherInput.put(TvContract.Channels.COLUMN_DISPLAY_NAME, "Other");
        app.getContentResolver().insert(TvContract.Channels.CONTENT_URI, otherInput);
        assertEquals(3, manager.syncChannels(fetch()).getTotal());
        // Row id of b, the second row after the first sync, kept to check later that the rename
        // updated that row in place.
        long moviesRow = manager.getExistingChannels().get(1).rowId;

        // a is dropped, b renamed, c unchanged and d new; 2 updates plus 1 insert give a total of
        // 3 again.
        serveFeed("b", "Movies HD", "c", "Kids", "d", "Sport");
        assertEquals(3, manager.syncChannels(fetch()).getTotal());

        assertEquals(Arrays.asList("b=Movies HD", "c=Kids", "d=Sport"), storedNames());
        // a's row is gone, so b's kept row now comes first.
        assertEquals(moviesRow, manager.getExistingChannels().get(0).rowId);
        try (Cursor all = app.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
            // Four rows: b, c and d plus the other input's channel.
            assertEquals(4, all.getCount());
        }
    }

    @Test
    public void fetchReportsMissingDeviceInfoHttpErrorsBadXmlAndIoErrors() throws Exception {
        // A truncated document fails inside the parser.
        Files.write(feed, "<tv><channel id=".getBytes());
        assertTrue(fetchError() instanceof org.xmlpull.v1.XmlPullParserException);

        Files.delete(feed);
        assertTrue(fetchError().getMessage().contains("404"));

        // With the server stopped, the connection itself fails.
        server.stop();
        assertTrue(fetchError() instanceof java.io.IOException);

        // Done last because missing device info stops fetch before any network access.
        DeviceInfoIOManager.deleteDeviceInfo(app);
        assertTrue(fetchError() instanceof IllegalStateException);
    }
}
