// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A plain player: prepare reads the media's duration and text tracks off the main thread
 * (BUFFERING), then the player is READY; while it plays, the position moves with the clock
 * (SystemClock.elapsedRealtime) and at the duration it is ENDED. Seeks move the position.
 * Listeners are called on the thread that made the player. Nothing is decoded or drawn.
 */
public class SimpleExoPlayer implements ExoPlayer {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA};

    private final TrackSelector trackSelector;
    private final Handler handler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private VideoListener videoListener;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long basePositionMs;
    private long baseRealtimeMs;
    private int generation;
    private boolean firstFrameRendered;
    private TrackGroupArray[] rendererTrackGroups;

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (playbackState == STATE_READY && durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) {
                basePositionMs = durationMs;
                baseRealtimeMs = SystemClock.elapsedRealtime();
                setState(STATE_ENDED);
            } else {
                scheduleEnd();
            }
        }
    };

    /**
     * The load control and the DRM session manager are ignored here. ExoPlayer uses the load
     * control to decide how much media to buffer, and the DRM session manager to open sessions for
     * protected content.
     */
    protected SimpleExoPlayer(Context context, TrackSelector trackSelector, LoadControl loadControl,
            DrmSessionManager drmSessionManager) {
        this.trackSelector = trackSelector;
        this.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        this.trackSelector.init(new TrackSelector.InvalidationListener() {
            @Override
            public void onTrackSelectionsInvalidated() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectTracks();
                    }
                });
            }
        });
    }

    @Override
    public void addListener(EventListener listener) {
        this.listeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    /**
     * Ignored in this stub, so no text cues ever arrive. ExoPlayer passes the text renderer's cues
     * to this output.
     */
    public void setTextOutput(TextRenderer.Output output) {
    }

    /**
     * Ignored here, whereas ExoPlayer passes decoded metadata to this output.
     */
    public void setMetadataOutput(MetadataRenderer.Output output) {
    }

    /**
     * This setter and the video one below keep no listener, whereas ExoPlayer reports audio and
     * video decoder events to them.
     */
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    /**
     * No view is used because nothing is drawn, whereas ExoPlayer renders video frames onto the
     * given view.
     */
    public void setVideoTextureView(TextureView textureView) {
    }

    /**
     * The volume is ignored here, whereas ExoPlayer applies it to its audio renderers.
     */
    public void setVolume(float audioVolume) {
    }

    @Override
    public int getPlaybackState() {
        return this.playbackState;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    @Override
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int loadGeneration = ++this.generation;
        if (resetPosition) {
            this.basePositionMs = 0;
        } else {
            this.basePositionMs = getCurrentPosition();
        }
        this.baseRealtimeMs = SystemClock.elapsedRealtime();
        if (resetState) {
            this.durationMs = C.TIME_UNSET;
            this.firstFrameRendered = false;
        }
        setState(STATE_BUFFERING);
        notifyLoading(true);
        new Thread("SimpleExoPlayer:Load") {
            @Override
            public void run() {
                try {
                    final long duration = mediaSource.readDurationMs();
                    final List<Format> textFormats = new ArrayList<>();
                    mediaSource.addTextFormats(textFormats);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadGeneration == generation) {
                                onPrepared(duration, textFormats);
                            }
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadGeneration == generation) {
                                onLoadError(e);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void onPrepared(long duration, List<Format> textFormats) {
        this.durationMs = duration;
        TrackGroup[] textGroups = new TrackGroup[textFormats.size()];
        for (int i = 0; i < textGroups.length; i++) {
            textGroups[i] = new TrackGroup(textFormats.get(i));
        }
        this.rendererTrackGroups = new TrackGroupArray[RENDERER_TYPES.length];
        for (int i = 0; i < RENDERER_TYPES.length; i++) {
            this.rendererTrackGroups[i] = RENDERER_TYPES[i] == C.TRACK_TYPE_TEXT ? new TrackGroupArray(textGroups) : TrackGroupArray.EMPTY;
        }
        final long windowDuration = duration;
        Timeline timeline = new Timeline() {
            @Override
            public String toString() {
                return "Timeline[" + windowDuration + "]";
            }
        };
        for (EventListener listener : this.listeners) {
            listener.onTimelineChanged(timeline, null);
        }
        selectTracks();
        if (this.durationMs != C.TIME_UNSET && this.basePositionMs > this.durationMs) {
            this.basePositionMs = this.durationMs;
        }
        this.baseRealtimeMs = SystemClock.elapsedRealtime();
        setState(this.durationMs != C.TIME_UNSET && this.basePositionMs >= this.durationMs ? STATE_ENDED : STATE_READY);
        // As a real player, loading ends once enough is buffered to play, not before.
        notifyLoading(false);
        // The first frame is reported as soon as preparation finishes, with nothing drawn, and
        // onVideoSizeChanged is never called. ExoPlayer reports both once video has actually been
        // decoded and rendered.
        if (!this.firstFrameRendered && this.videoListener != null) {
            this.firstFrameRendered = true;
            this.videoListener.onRenderedFirstFrame();
        }
    }

    private void onLoadError(Exception e) {
        this.generation++;
        this.basePositionMs = getCurrentPosition();
        notifyLoading(false);
        setState(STATE_IDLE);
        ExoPlaybackException error = ExoPlaybackException.createForSource(
                e instanceof IOException ? (IOException) e : new IOException(e));
        for (EventListener listener : this.listeners) {
            listener.onPlayerError(error);
        }
    }

    private void selectTracks() {
        if (this.rendererTrackGroups == null) {
            return;
        }
        TrackSelectionArray selections = this.trackSelector.selectTracks(RENDERER_TYPES, this.rendererTrackGroups);
        List<TrackGroup> all = new ArrayList<>();
        for (TrackGroupArray groups : this.rendererTrackGroups) {
            for (int i = 0; i < groups.length; i++) {
                all.add(groups.get(i));
            }
        }
        TrackGroupArray trackGroups = new TrackGroupArray(all.toArray(new TrackGroup[0]));
        for (EventListener listener : this.listeners) {
            listener.onTracksChanged(trackGroups, selections);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.basePositionMs = getCurrentPosition();
            this.baseRealtimeMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            notifyState();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return this.playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        long position = Math.max(0L, positionMs);
        if (this.durationMs != C.TIME_UNSET) {
            position = Math.min(position, this.durationMs);
        }
        this.basePositionMs = position;
        this.baseRealtimeMs = SystemClock.elapsedRealtime();
        for (EventListener listener : this.listeners) {
            listener.onPositionDiscontinuity();
        }
        if (this.playbackState == STATE_ENDED && (this.durationMs == C.TIME_UNSET || position < this.durationMs)) {
            setState(STATE_READY);
        } else if (this.playbackState == STATE_READY && this.durationMs != C.TIME_UNSET && position >= this.durationMs) {
            setState(STATE_ENDED);
        } else {
            scheduleEnd();
        }
    }

    @Override
    public void stop() {
        this.generation++;
        this.basePositionMs = getCurrentPosition();
        this.baseRealtimeMs = SystemClock.elapsedRealtime();
        this.rendererTrackGroups = null;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        this.generation++;
        this.handler.removeCallbacksAndMessages(null);
        this.basePositionMs = getCurrentPosition();
        this.playbackState = STATE_IDLE;
        this.listeners.clear();
        this.videoListener = null;
    }

    @Override
    public int getRendererCount() {
        return RENDERER_TYPES.length;
    }

    @Override
    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    @Override
    public long getDuration() {
        return this.durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = this.basePositionMs;
        if (this.playbackState == STATE_READY && this.playWhenReady) {
            position += SystemClock.elapsedRealtime() - this.baseRealtimeMs;
        }
        return this.durationMs != C.TIME_UNSET ? Math.min(position, this.durationMs) : position;
    }

    @Override
    public int getBufferedPercentage() {
        // Gives a fixed 100 once prepared with a known duration, and 0 otherwise, whereas
        // ExoPlayer derives the percentage from the buffered position.
        return (this.playbackState == STATE_READY || this.playbackState == STATE_ENDED) && this.durationMs != C.TIME_UNSET ? 100 : 0;
    }

    private void setState(int state) {
        if (this.playbackState != state) {
            if (this.playbackState == STATE_READY && this.playWhenReady) {
                this.basePositionMs = getCurrentPosition();
            }
            this.baseRealtimeMs = SystemClock.elapsedRealtime();
            this.playbackState = state;
            scheduleEnd();
            notifyState();
        }
    }

    private void scheduleEnd() {
        this.handler.removeCallbacks(this.endCheck);
        if (this.playbackState == STATE_READY && this.playWhenReady && this.durationMs != C.TIME_UNSET) {
            this.handler.postDelayed(this.endCheck, Math.max(0L, this.durationMs - getCurrentPosition()));
        }
    }

    private void notifyState() {
        for (EventListener listener : this.listeners) {
            listener.onPlayerStateChanged(this.playWhenReady, this.playbackState);
        }
    }

    private void notifyLoading(boolean loading) {
        for (EventListener listener : this.listeners) {
            listener.onLoadingChanged(loading);
        }
    }
}
