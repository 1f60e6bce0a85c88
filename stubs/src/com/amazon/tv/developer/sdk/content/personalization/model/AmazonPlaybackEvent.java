// Stand-in for the Fire TV Integration SDK (a device's shared library): one playback event,
// active (watched on this device now) or off-device (watched elsewhere, reported later).
package com.amazon.tv.developer.sdk.content.personalization.model;

public class AmazonPlaybackEvent {
    /** Taken when the event is built, so that later calls on its builder leave it as it was. */
    private final String description;

    private AmazonPlaybackEvent(Builder fields, boolean active) {
        description = (active ? "active" : "off-device")
                + " contentId=" + fields.contentId
                + " profileId=" + fields.profileId
                + " state=" + fields.state
                + " playbackPositionMs=" + fields.playbackPositionMs
                + " durationMs=" + fields.durationMs
                + " liveStationId=" + fields.liveStationId;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return description;
    }

    public static class Builder {
        private long playbackPositionMs;
        private long durationMs;
        private int state;
        private AmazonContentId contentId;
        private AmazonProfileId profileId;
        private AmazonContentId liveStationId;

        public Builder playbackPositionMs(long playbackPositionMs) {
            this.playbackPositionMs = playbackPositionMs;
            return this;
        }

        public Builder durationMs(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder state(int state) {
            this.state = state;
            return this;
        }

        public Builder contentId(AmazonContentId contentId) {
            this.contentId = contentId;
            return this;
        }

        public Builder profileId(AmazonProfileId profileId) {
            this.profileId = profileId;
            return this;
        }

        public Builder liveStationId(AmazonContentId liveStationId) {
            this.liveStationId = liveStationId;
            return this;
        }

        public AmazonPlaybackEvent buildActiveEvent() {
            return new AmazonPlaybackEvent(this, true);
        }

        public AmazonPlaybackEvent buildOffDeviceEvent() {
            return new AmazonPlaybackEvent(this, false);
        }
    }
}
