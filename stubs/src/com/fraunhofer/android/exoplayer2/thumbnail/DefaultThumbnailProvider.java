// Stand-in for the DASH thumbnail library for ExoPlayer, which no registry serves and whose real
// work (reading the stream's thumbnail tiles) would outgrow its one caller. Thumbnails come in
// tiles of a fixed length; a tile's image is a plain solid placeholder, loaded off the calling
// thread on first request, and the completion is reported on the player's application looper.
package com.fraunhofer.android.exoplayer2.thumbnail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DefaultThumbnailProvider implements ThumbnailProvider {
    private static final long TILE_DURATION_MS = 10000;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 180;

    public interface CompletionCallback {
        void onComplete(boolean success, ThumbnailDescription thumbnailDescription);
    }

    private final CompletionCallback callback;
    private final Handler playerHandler;
    private final Map<Long, Bitmap> tiles = new ConcurrentHashMap<>();
    private final Map<Long, Boolean> loading = new ConcurrentHashMap<>();
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    public DefaultThumbnailProvider(ExoPlayer player, CompletionCallback callback) {
        this.callback = callback;
        this.playerHandler = new Handler(player.getApplicationLooper());
    }

    @Override
    public Bitmap getThumbnail(long positionMs) {
        long tile = positionMs / TILE_DURATION_MS;
        Bitmap bitmap = tiles.get(tile);
        if (bitmap == null && loading.putIfAbsent(tile, true) == null) {
            loader.execute(() -> {
                Bitmap placeholder = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
                placeholder.eraseColor(Color.DKGRAY);
                tiles.put(tile, placeholder);
                loading.remove(tile);
                playerHandler.post(() -> callback.onComplete(true,
                        new ThumbnailDescription(tile * TILE_DURATION_MS, TILE_DURATION_MS)));
            });
        }
        return bitmap;
    }
}
