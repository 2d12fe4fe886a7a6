// Stand-in for the Google IMA SDK (v3 API shape): written from the calls in this project; a plain ad service.
package com.google.ads.interactivemedia.v3.api.player;

public final class VideoProgressUpdate {

    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1L, -1L);

    private final float currentTime;
    private final float duration;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTime = currentTimeMs / 1000f;
        this.duration = durationMs / 1000f;
    }

    /** Seconds. */
    public float getCurrentTime() {
        return this.currentTime;
    }

    /** Seconds. */
    public float getDuration() {
        return this.duration;
    }
}
