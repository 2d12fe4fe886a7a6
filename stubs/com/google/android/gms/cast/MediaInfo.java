// Stand-in for the Google Cast SDK (play-services-cast, 9.x API shape): written from the calls in this project.
package com.google.android.gms.cast;

import java.util.List;

public final class MediaInfo {

    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    public static final long UNKNOWN_DURATION = -1L;

    public static final class Builder {

        private final MediaInfo info;

        /**
         * Null or empty ids are taken here; the Cast SDK's Builder throws IllegalArgumentException
         * for them.
         */
        public Builder(String contentId) {
            this.info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            this.info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.info.streamType = streamType;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            this.info.streamDuration = duration;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            this.info.mediaTracks = mediaTracks;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.info.metadata = metadata;
            return this;
        }

        /**
         * Build checks nothing here; the Cast SDK's build throws IllegalArgumentException when a
         * required field is missing.
         */
        public MediaInfo build() {
            return this.info;
        }
    }

    private final String contentId;
    private String contentType;
    private int streamType = STREAM_TYPE_NONE;
    private long streamDuration = UNKNOWN_DURATION;
    private List<MediaTrack> mediaTracks;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return this.contentId;
    }

    public String getContentType() {
        return this.contentType;
    }

    public int getStreamType() {
        return this.streamType;
    }

    public long getStreamDuration() {
        return this.streamDuration;
    }

    public List<MediaTrack> getMediaTracks() {
        return this.mediaTracks;
    }

    public MediaMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public String toString() {
        return "MediaInfo[" + this.contentId + ", " + this.contentType + "]";
    }
}
