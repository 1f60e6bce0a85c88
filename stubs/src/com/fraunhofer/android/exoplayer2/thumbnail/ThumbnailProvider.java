// Stand-in for the DASH thumbnail library for ExoPlayer, which no registry serves here.
package com.fraunhofer.android.exoplayer2.thumbnail;

import android.graphics.Bitmap;

public interface ThumbnailProvider {
    /** The thumbnail for a position, or null while its tile is not loaded yet. */
    Bitmap getThumbnail(long positionMs);
}
