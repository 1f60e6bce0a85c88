// Stand-in for the DASH thumbnail library for ExoPlayer: the time range that one tile covers.
package com.fraunhofer.android.exoplayer2.thumbnail;

public class ThumbnailDescription {
    private final long startTimeMs;
    private final long durationMs;

    public ThumbnailDescription(long startTimeMs, long durationMs) {
        this.startTimeMs = startTimeMs;
        this.durationMs = durationMs;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public long getDurationMs() {
        return durationMs;
    }
}
