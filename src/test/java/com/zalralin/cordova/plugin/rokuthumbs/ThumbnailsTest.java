/*
 * Robolectric tests for the thumbnail plugin as the page drives it through Cordova's bridge. setup
 * opens a WebMessage channel and waits for the page's answer. getThumbnail renders a frame through
 * Renderer and posts it as a JSON message on that channel, and encodeBitmap scales the image.
 * Renderer is a static singleton, so setUp clears it and each test creates one only when needed.
 * The shadow WebView records the target origin of the posted setup message instead of delivering
 * it, and the tests read what the page's fake port received.
 */
package com.zalralin.cordova.plugin.rokuthumbs;

import static com.zalralin.web.trc.Hosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import com.fraunhofer.android.exoplayer2.thumbnail.ThumbnailDescription;
import com.google.android.exoplayer2.ExoPlayer;
import com.zalralin.web.trc.Hosts;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThumbnailsTest.PostRecordingWebView.class)
public class ThumbnailsTest {
    /** Keeps the origin that the setup message is posted to. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static so the test can read it after the plugin posts; each post overwrites it.
         */
        static Uri targetOrigin;

        @Implementation
        protected void postWebMessage(WebMessage message, Uri targetOrigin) {
            PostRecordingWebView.targetOrigin = targetOrigin;
        }
    }

    private Hosts.Bridge bridge;
    private RoboWebMessagePort page;

    @Before
    public void setUp() {
        // Renderer keeps a process-wide instance, which would otherwise carry one test's renderer
        // into the next.
        Renderer.clear();
        bridge = new Hosts.Bridge();
    }

    /** setup as the page sees it: the page's port arrives, and the page answers on it. */
    private String setup() throws Exception {
        String callbackId = bridge.send("ThumbsPlugin", "setup", "[\"token-1\"]");
        // The second port of the first created channel is the page's end; posting "ready" on it is
        // the answer setup waits for before it reports success.
        page = shadowOf((WebView) bridge.appView.getView()).getCreatedPorts().get(0)[1];
        page.postMessage(new WebMessage("ready"));
        return bridge.result(callbackId);
    }

    private String getThumbnail(String request) throws Exception {
        return bridge.exec("ThumbsPlugin", "getThumbnail", "[" + request + "]");
    }

    @Test
    public void setupSucceedsOnceThePageAnswersAndRejectsAnEmptyToken() throws Exception {
        // "S01 " is how the bridge encodes an OK result.
        assertTrue(setup().startsWith("S01 "));
        assertEquals("file://", PostRecordingWebView.targetOrigin.toString());
        // The error text follows an "s", the bridge's marker for a string payload.
        assertTrue(bridge.exec("ThumbsPlugin", "setup", "[\"\"]").endsWith("sExpected one non-empty string argument."));
    }

    @Test
    public void getThumbnailPostsTheScaledJpegOnThePort() throws Exception {
        setup();
        Renderer.create(new ExoPlayer.Builder(bridge.activity).build());

        assertTrue(getThumbnail("{\"positionMS\":12000,\"width\":160}").startsWith("S01 "));
        JSONObject image = new JSONObject(page.getReceivedMessages().get(0));
        assertEquals("com.zalralin.thumbs.channel.image", image.getString("type"));
        assertEquals(12000, image.getLong("positionMS"));
        assertEquals(160, image.getInt("width"));
        // The frame here is 320 by 180, so a requested width of 160 keeps the aspect ratio: 180 ×
        // 160 / 320 = 90.
        assertEquals(90, image.getInt("height"));
        // byteCount reports the size of the unscaled source bitmap, 320 × 180 × 4 bytes for
        // ARGB_8888, not the size of the sent image.
        assertEquals(320 * 180 * 4, image.getLong("byteCount"));
        assertTrue(image.getString("url").startsWith("data:image/jpg;base64,"));

        assertTrue(getThumbnail("{\"positionMS\":15000}").startsWith("S01 "));
        assertEquals(2, page.getReceivedMessages().size());
        JSONObject second = new JSONObject(page.getReceivedMessages().get(1));
        assertEquals(15000, second.getLong("positionMS"));
        // With no width requested, the full 320-pixel frame width is sent.
        assertEquals(320, second.getInt("width"));
    }

    @Test
    public void aFailedTileAnswersGetThumbnailWithAnError() throws Exception {
        setup();
        Renderer.create(new ExoPlayer.Builder(bridge.activity).build());
        String callbackId = bridge.send("ThumbsPlugin", "getThumbnail", "[{\"positionMS\":25000}]");
        // Position 25000 lies in the tile that starts at 20000 and lasts 10000 ms, so that tile's
        // failure answers the pending call with an error.
        Renderer.get().new ThumbnailProviderListener().onComplete(false, new ThumbnailDescription(20000, 10000));
        assertTrue(bridge.result(callbackId).endsWith("sgetBitmap load error"));
    }

    @Test
    public void getThumbnailNeedsTheRendererAndTheChannel() throws Exception {
        // The renderer is checked before the message channel, so the channel error appears only
        // once a renderer exists.
        assertTrue(getThumbnail("{\"positionMS\":0}").endsWith("sThumbnail renderer not intialized"));
        Renderer.create(new ExoPlayer.Builder(bridge.activity).build());
        assertTrue(getThumbnail("{\"positionMS\":0}").endsWith("sMessage channel not initialized"));
    }

    @Test
    public void encodeBitmapScalesToTheRequestedSides() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888);
        int[][] requests = {{-1, -1}, {32, -1}, {-1, 18}, {32, 40}, {400, 18}};
        // Expected sizes in order: no sides keeps 192×108; one side derives the other from the
        // 16:9 ratio, 32 → 18 and 18 → 32; two sides are used as given even though the ratio
        // changes; a width beyond the source falls back to the source size.
        int[][] sizes = {{192, 108}, {32, 18}, {32, 18}, {32, 40}, {192, 108}};
        for (int i = 0; i < requests.length; i++) {
            JSONObject image = new JSONObject(MessageChannelUtil.encodeBitmap(bitmap, 1, requests[i][0], requests[i][1]));
            assertEquals(sizes[i][0] + "x" + sizes[i][1], image.getInt("width") + "x" + image.getInt("height"));
            // In every case byteCount is the unscaled 192 × 108 × 4 = 82944 bytes.
            assertEquals(192 * 108 * 4, image.getLong("byteCount"));
        }
    }

    @Test
    public void aLoadedTileCompletesEveryPendingPositionInItAndAFailedOneGivesNull() throws Exception {
        Renderer.create(new ExoPlayer.Builder(bridge.activity).build());
        Renderer renderer = Renderer.get();
        Map<Long, Bitmap> bitmaps = new HashMap<>();
        // Bitmaps may be delivered off the test thread, so every access to the map is
        // synchronized.
        Renderer.BitmapAsync callback = (position, bitmap) -> {
            synchronized (bitmaps) {
                bitmaps.put(position, bitmap);
            }
        };
        renderer.getBitmap(1000, callback);
        renderer.getBitmap(9999, callback);
        await(() -> {
            synchronized (bitmaps) {
                return bitmaps.size() == 2;
            }
        });
        // Positions 1000 and 9999 are expected to fall in one tile, so both get the same Bitmap
        // object.
        assertSame(bitmaps.get(1000L), bitmaps.get(9999L));

        // Pending requests are put in directly, so the failure path is tested without a real load.
        Map<Long, Renderer.BitmapAsync> pending = ReflectionHelpers.getField(renderer, "pendingThumbnails");
        pending.put(25000L, callback);
        pending.put(35000L, callback);
        renderer.new ThumbnailProviderListener().onComplete(false, new ThumbnailDescription(20000, 10000));
        assertTrue(bitmaps.containsKey(25000L));
        assertNull(bitmaps.get(25000L));
        // 25000 lies inside the failed tile's range of 20000 to 30000, so it is completed with
        // null and removed; 35000 lies outside and stays pending.
        assertEquals(1, pending.size());
    }
}
