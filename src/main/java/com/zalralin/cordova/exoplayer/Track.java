/*
 * Models one media track (codecs, id, label, language, sample MIME type, track type, plus
 * selection and support flags) for passing between ExoPlayer and the JavaScript bridge. Every
 * constructor funnels into the eight-argument one, which rejects bad input with
 * InvalidArgumentException and fills in defaults. toJSON writes the track out for the bridge, and
 * fromBridgeParams reads one back in. trackTypeAsString and trackTypeFromString map between
 * ExoPlayer's C.TRACK_TYPE_* constants and the names "audio", "video", "text" and "image". Any
 * other track type is rejected.
 */
package com.zalralin.cordova.exoplayer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.zalralin.cordova.util.Logger;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class Track {
  static final String TAG = "RokuExoPlayerTrack";
  public String codecs;
  public String id;
  public boolean isSelected;
  public boolean isSupported;
  public String label;
  public String language;
  public String sampleMimeType;
  public @C.TrackType int trackType;

  public Track(Format fmt, @C.TrackType int trackType) throws InvalidArgumentException {
    this(fmt, trackType, false, false);
  }

  public Track(
      Format fmt, @C.TrackType int trackType, boolean isSelected, boolean isSupported)
      throws InvalidArgumentException {
    // Takes the codecs, id, label, language and sample MIME type from the ExoPlayer Format, so a
    // Format with a null id or MIME type throws through the main constructor.
    this(
        fmt.codecs,
        fmt.id,
        isSelected,
        isSupported,
        fmt.label,
        fmt.language,
        fmt.sampleMimeType,
        trackType);
  }

  public Track(
      String codecs,
      String id,
      String label,
      String language,
      String sampleMimeType,
      @C.TrackType int trackType)
      throws InvalidArgumentException {
    this(codecs, id, false, false, label, language, sampleMimeType, trackType);
  }

  /**
   * The main constructor checks and fills arguments in a fixed order. The type decides the codecs
   * rule, then the language rule, and the label falls back last, because that fallback needs a
   * language that is already non-null.
   */
  @SuppressWarnings("WrongConstant")
  public Track(
      String codecs,
      String id,
      boolean isSelected,
      boolean isSupported,
      String label,
      String language,
      String sampleMimeType,
      @C.TrackType int trackType)
      throws InvalidArgumentException {
    if (id == null || sampleMimeType == null) {
      throw new InvalidArgumentException("null initializer");
    }
    // Video and audio need codecs, while text and image get "" for null codecs. Any other type
    // throws here, so the later switch never sees an unknown type.
    switch (trackType) {
      case C.TRACK_TYPE_VIDEO:
      case C.TRACK_TYPE_AUDIO:
        if (codecs == null) {
          throw new InvalidArgumentException(
              "null initialized for codecs for trackType: " + trackTypeAsString(trackType));
        }
        break;
      case C.TRACK_TYPE_TEXT:
      case C.TRACK_TYPE_IMAGE:
        if (codecs == null) {
          codecs = "";
        }
        break;
      default:
        throw new InvalidArgumentException("Unrecognized track type: " + trackType);
    }
    // Audio and text need a real language code. Video and image with a null language take the type
    // name, for example "video".
    switch (trackType) {
      case C.TRACK_TYPE_AUDIO:
      case C.TRACK_TYPE_TEXT:
        if (language == null) {
          throw new InvalidArgumentException(
              "Track of type "
                  + trackTypeAsString(trackType)
                  + " expected to have a language code");
        }
        break;
      case C.TRACK_TYPE_VIDEO:
      case C.TRACK_TYPE_IMAGE:
        if (language == null) {
          language = trackTypeAsString(trackType);
        }
        break;
    }
    // The label falls back to the language. For example, an audio track with language "en" and a
    // null label gets label "en". A video track with null language and label ends up with "video"
    // for both, after an error is logged.
    if (label == null) {
      Logger.e(
          TAG,
          "This might cause problems in track selection logic"
              + " - trackType: "
              + trackTypeAsString(trackType)
              + "language: "
              + language);
      // language is non-null by this point, so getLabelFromLanguage returns it and does not throw.
      label = getLabelFromLanguage(language);
    }
    this.codecs = codecs;
    this.id = id;
    this.isSelected = isSelected;
    this.isSupported = isSupported;
    this.label = label;
    this.language = language;
    this.sampleMimeType = sampleMimeType;
    this.trackType = trackType;
  }

  /**
   * trackType is written by name, not by its int value. Because the field is public, assigning an
   * unrecognized value after construction makes this throw.
   */
  public JSONObject toJSON() throws JSONException, InvalidArgumentException {
    JSONObject obj = new JSONObject();
    obj.put("codecs", codecs);
    obj.put("id", id);
    obj.put("isSelected", isSelected);
    obj.put("isSupported", isSupported);
    obj.put("label", label);
    obj.put("language", language);
    obj.put("sampleMimeType", sampleMimeType);
    obj.put("trackType", trackTypeAsString(trackType));
    return obj;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Track other = (Track) obj;
    // isSelected and isSupported are left out of the comparison, so the same track in a different
    // selection state counts as equal. hashCode uses the same six fields, so equal tracks hash
    // alike.
    return codecs.equals(other.codecs)
        && id.equals(other.id)
        && label.equals(other.label)
        && language.equals(other.language)
        && sampleMimeType.equals(other.sampleMimeType)
        && trackType == other.trackType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(codecs, id, label, language, sampleMimeType, trackType);
  }

  public static String trackTypeAsString(@C.TrackType int trackType)
      throws InvalidArgumentException {
    switch (trackType) {
      case C.TRACK_TYPE_AUDIO:
        return "audio";
      case C.TRACK_TYPE_VIDEO:
        return "video";
      case C.TRACK_TYPE_TEXT:
        return "text";
      case C.TRACK_TYPE_IMAGE:
        return "image";
      default:
        throw new InvalidArgumentException("Unexpected track type: " + trackType);
    }
  }

  /**
   * Passes null, so the object's own "trackType" field decides the type.
   */
  public static Track fromBridgeParams(JSONObject obj) throws InvalidArgumentException {
    return Track.fromBridgeParams(obj, null);
  }

  /**
   * Keys missing from obj come back from optString as empty strings, not null, so they pass the
   * constructor's null checks. The result always starts unselected and unsupported.
   */
  public static Track fromBridgeParams(JSONObject obj, String defaultTrackType)
      throws InvalidArgumentException {
    // a passed-in track type takes precedence over the one in the object
    String language = obj.optString("language");
    String codecs = obj.optString("codecs");
    String label = obj.optString("label");
    String id = obj.optString("id");
    String sampleMimeType = obj.optString("sampleMimeType");
    String trackTypeString = defaultTrackType != null ? defaultTrackType : obj.optString("trackType");
    return new Track(
        codecs,
        id,
        false,
        false,
        label,
        language,
        sampleMimeType,
        trackTypeFromString(trackTypeString));
  }

  /**
   * Returns the code unchanged as the label, and throws only for null.
   */
  public static String getLabelFromLanguage(String lang) throws InvalidArgumentException {
    if (lang == null) {
      throw new InvalidArgumentException("Need a valid language code");
    }
    return lang;
  }

  /**
   * Inverse of trackTypeAsString. Matching is exact and case-sensitive, so "Audio" throws, and a
   * null string throws a NullPointerException from the switch.
   */
  public static
  @C.TrackType
  int trackTypeFromString(String trackType) throws InvalidArgumentException {
    switch (trackType) {
      case "audio":
        return C.TRACK_TYPE_AUDIO;
      case "video":
        return C.TRACK_TYPE_VIDEO;
      case "text":
        return C.TRACK_TYPE_TEXT;
      case "image":
        return C.TRACK_TYPE_IMAGE;
      default:
        throw new InvalidArgumentException("Unexpected track type: " + trackType);
    }
  }

  /**
   * A checked exception used for every validation failure in this class.
   */
  public static final class InvalidArgumentException extends Exception {
    InvalidArgumentException(String message) {
      super(message);
    }
  }
}
