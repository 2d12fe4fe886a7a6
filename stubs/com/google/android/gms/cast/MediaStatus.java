// Stand-in for the Google Cast SDK (play-services-cast, 9.x API shape): written from the calls in this project.
package com.google.android.gms.cast;

/** The remote player's status, a snapshot taken by the cast manager. */
public final class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private final MediaInfo mediaInfo;
    private final int playerState;
    private final int idleReason;
    private final int loadingItemId;
    private final double playbackRate;
    private final long streamPosition;
    private final long[] activeTrackIds;

    public MediaStatus(MediaInfo mediaInfo, int playerState, int idleReason, int loadingItemId, double playbackRate,
            long streamPosition, long[] activeTrackIds) {
        this.mediaInfo = mediaInfo;
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.loadingItemId = loadingItemId;
        this.playbackRate = playbackRate;
        this.streamPosition = streamPosition;
        this.activeTrackIds = activeTrackIds;
    }

    public MediaInfo getMediaInfo() {
        return this.mediaInfo;
    }

    public int getPlayerState() {
        return this.playerState;
    }

    public int getIdleReason() {
        return this.idleReason;
    }

    public int getLoadingItemId() {
        return this.loadingItemId;
    }

    public double getPlaybackRate() {
        return this.playbackRate;
    }

    public long getStreamPosition() {
        return this.streamPosition;
    }

    public long[] getActiveTrackIds() {
        return this.activeTrackIds;
    }
}
