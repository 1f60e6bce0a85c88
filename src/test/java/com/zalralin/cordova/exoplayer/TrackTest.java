/*
 * Robolectric tests for the behaviour expected of Track: turning an ExoPlayer Format into JSON and
 * back, filling defaults in the constructor, and rejecting incomplete or unsupported tracks with
 * Track.InvalidArgumentException.
 */
package com.zalralin.cordova.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Test
    public void trackFromFormatGoesToJsonAndBackAndEqualsIgnoreSelection() throws Exception {
        Format format = new Format.Builder().setId("v1").setSampleMimeType("video/avc").setCodecs("avc1.4d401f").build();
        Track track = new Track(format, C.TRACK_TYPE_VIDEO, true, true);

        JSONObject json = track.toJSON();
        // The format has neither language nor label, so both are expected to fall back to the
        // track type name, "video".
        assertEquals("video", json.getString("trackType"));
        assertEquals("video", json.getString("language"));
        assertEquals("video", json.getString("label"));
        assertTrue(json.getBoolean("isSelected"));

        Track back = Track.fromBridgeParams(json);
        assertEquals(track, back);
        // Matching hash codes are checked as well, so the round-tripped track also works as an
        // equal map or set key.
        assertEquals(track.hashCode(), back.hashCode());
        // The explicit "text" argument is expected to win over the JSON's trackType of "audio",
        // which gives a text track.
        assertEquals(new Track("c", "t1", "English", "en", "text/vtt", C.TRACK_TYPE_TEXT),
                Track.fromBridgeParams(new JSONObject("{\"codecs\":\"c\",\"id\":\"t1\",\"label\":\"English\","
                        + "\"language\":\"en\",\"sampleMimeType\":\"text/vtt\",\"trackType\":\"audio\"}"), "text"));
    }

    @Test
    public void constructorFillsDefaultsAndRejectsIncompleteTracks() throws Exception {
        Track text = new Track(null, "t1", null, "de", "text/vtt", C.TRACK_TYPE_TEXT);
        // Null codecs become an empty string, and a null label takes the language, "de".
        assertEquals("", text.codecs);
        assertEquals("de", text.label);
        // With no language, an image track's language is expected to default to its type name,
        // "image".
        assertEquals("image", new Track(null, "i1", null, null, "image/jpeg", C.TRACK_TYPE_IMAGE).language);

        // Each call leaves out something the test treats as required: the id, the codecs of a
        // video track, or an audio track's language. A metadata track is refused outright, and so
        // is JSON holding only an id.
        assertThrows(Track.InvalidArgumentException.class, () -> new Track("c", null, "l", "en", "audio/mp4a-latm", C.TRACK_TYPE_AUDIO));
        assertThrows(Track.InvalidArgumentException.class, () -> new Track(null, "v1", "l", "en", "video/avc", C.TRACK_TYPE_VIDEO));
        assertThrows(Track.InvalidArgumentException.class, () -> new Track("c", "a1", "l", null, "audio/mp4a-latm", C.TRACK_TYPE_AUDIO));
        assertThrows(Track.InvalidArgumentException.class, () -> new Track("c", "m1", "l", "en", "application/id3", C.TRACK_TYPE_METADATA));
        assertThrows(Track.InvalidArgumentException.class, () -> Track.fromBridgeParams(new JSONObject("{\"id\":\"a\"}")));
        // Type names are matched case-sensitively, so "Audio" is rejected.
        assertThrows(Track.InvalidArgumentException.class, () -> Track.trackTypeFromString("Audio"));
    }
}
