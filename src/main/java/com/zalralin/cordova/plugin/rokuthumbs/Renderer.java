/*
 * Wraps a DefaultThumbnailProvider for one ExoPlayer as a process-wide singleton: create sets it,
 * get reads it, and clear drops it. getBitmap answers at once when the provider already holds a
 * thumbnail. Otherwise it parks the callback in pendingThumbnails under the map's lock. When the
 * provider signals that a thumbnail is done, the listener takes out every pending position inside
 * that thumbnail's time range and calls each callback with its bitmap, or with null on failure.
 */
package com.zalralin.cordova.plugin.rokuthumbs;

import android.graphics.Bitmap;

import com.fraunhofer.android.exoplayer2.thumbnail.DefaultThumbnailProvider;
import com.fraunhofer.android.exoplayer2.thumbnail.ThumbnailDescription;
import com.fraunhofer.android.exoplayer2.thumbnail.ThumbnailProvider;
import com.google.android.exoplayer2.ExoPlayer;

import java.util.HashMap;

public class Renderer {
  class ThumbnailProviderListener implements DefaultThumbnailProvider.CompletionCallback {
    // Resolves every pending request whose position falls inside the completed thumbnail's time range
    @Override
    public void onComplete(boolean success, ThumbnailDescription thumbnailDescription) {
      long timeStart = thumbnailDescription.getStartTimeMs();
      // The range end is exclusive. With start 10000 and duration 5000, pending positions 10000
      // through 14999 resolve, and 15000 stays pending.
      long timeEnd = thumbnailDescription.getDurationMs() + timeStart;
      HashMap<Long, BitmapAsync> completed = new HashMap<>();

      synchronized (pendingThumbnails) {
        // Iterating over a copy of the keys lets entries be removed from the map during the loop.
        Long[] keys = pendingThumbnails.keySet().toArray(new Long[0]);
        for (int i = 0; i != keys.length; ++i) {
          Long timePending = keys[i];
          if (timePending >= timeStart && timePending < timeEnd) {
            completed.put(timePending, pendingThumbnails.remove(timePending));
          }
        }
      }
      // Callbacks run after the lock is released, so the lock is held only while entries are being
      // removed.
      completed.forEach((Long time, BitmapAsync callback) -> {
        // Each pending position is looked up separately, so every caller gets the thumbnail for
        // its own time.
        Bitmap bitmap = success ? thumbnailProvider.getThumbnail(time) : null;
        callback.onBitmap(time, bitmap);
      });
    }
  }

  interface BitmapAsync {
    void onBitmap(long positionMS, Bitmap bitmap);
  }

  static class StateException extends RuntimeException {
    StateException(String message) {
      super(message);
    }
  }

  private static Renderer singleton;
  private final ThumbnailProvider thumbnailProvider;

  // Simple mapping of positionMS -> async that gets completed once the bitmap resolves
  private HashMap<Long, BitmapAsync> pendingThumbnails = new HashMap<>();

  protected Renderer(ExoPlayer player) {
    ThumbnailProviderListener listener = new ThumbnailProviderListener();
    // The listener is an inner class, so its completion callbacks reach this instance's
    // pendingThumbnails and thumbnailProvider.
    thumbnailProvider = new DefaultThumbnailProvider(player, listener);
  }

  void getBitmap(long positionMS, BitmapAsync callback) {
    if(thumbnailProvider == null) callback.onBitmap(positionMS, null);

    Bitmap thumbnail = thumbnailProvider.getThumbnail(positionMS);
    if (thumbnail == null) {
      synchronized (pendingThumbnails) {
        // One entry per position. A second request for the same position is chained after the
        // first, so both are called.
        BitmapAsync previous = pendingThumbnails.get(positionMS);
        pendingThumbnails.put(positionMS, previous == null ? callback : (time, bitmap) -> {
          previous.onBitmap(time, bitmap);
          callback.onBitmap(time, bitmap);
        });
      }
    } else {
      callback.onBitmap(positionMS, thumbnail);
    }
  }

  /**
   * Returns null before create and after clear; Plugin treats null as "renderer not initialized".
   */
  public static Renderer get() {
    return singleton;
  }

  public static void clear() {
    singleton = null;
  }

  /**
   * Replaces any previous instance. Callbacks still pending on the old instance remain with its
   * provider.
   */
  public static void create(ExoPlayer player) {
    singleton = new Renderer(player);
  }
}
