/*
 * Receives ExoPlayer callbacks for general playback, video and audio rendering, DRM sessions,
 * adaptive and extractor media sources and metadata output, and turns each one into one debug log
 * line under a single static tag. Each handler builds a message that names the callback and lists
 * every argument in square brackets, using each argument's string form. The class holds no
 * instance fields, so one object can be registered with several event sources at once. The nested
 * NoOpListener overrides every handler with an empty final method except onTracksChanged and
 * onMetadata, so track changes are the only events it still logs.
 */
package com.evrinor.videa.module.core.videoplayers.exoplayer;

import android.view.Surface;

import com.evrinor.support.Logger;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

/**
 * Exo Player event logger that listens to all the playback events.
 */
class ExoPlayerLogger implements
        // General events.
        ExoPlayer.EventListener,
        // Video events.
        VideoRendererEventListener,
        // Audio events.
        AudioRendererEventListener,
        // DRM events
        StreamingDrmSessionManager.EventListener,
        // Media source events
        AdaptiveMediaSourceEventListener,
        ExtractorMediaSource.EventListener,
        MetadataRenderer.Output
{
    //CONSTANTS
    private static final String logTag = Logger.getTag(ExoPlayerLogger.class);

    /********************************************** General Events ************************************ */

    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray)
    {
        // Both arrays are printed through their own toString. NoOpListener does not override this
        // method, so track changes are logged by both classes.
        Logger.debug(logTag, "onTracksChanged() called with: " +
                "trackGroupArray = [" + trackGroupArray + "], trackSelectionArray = [" + trackSelectionArray + "]");
    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {
        // The message string is built by concatenation before Logger.debug is called, whatever
        // level the logger is set to. The same holds for every handler below.
        Logger.debug(logTag, "onLoadingChanged() called with: isLoading = [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        // playbackState is written as the raw int constant, not a name, so reading the log needs
        // ExoPlayer's state constants. playWhenReady false together with the ready state shows a
        // paused player.
        Logger.debug(logTag, "onPlayerStateChanged() called with: playWhenReady = [" + playWhenReady + "], " +
                "playbackState = [" + playbackState + "]");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest)
    {
        // manifest is typed Object and printed with its own toString. A null manifest appears as
        // [null], because string concatenation turns null into that text instead of throwing.
        Logger.debug(logTag, "onTimelineChanged() called with: timeline = [" + timeline + "], manifest = [" + manifest + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        // The error is only logged at debug level. This handler does not rethrow it or attempt any
        // recovery.
        Logger.debug(logTag, "onPlayerError() called with: error = [" + error + "]");
    }

    @Override
    public void onPositionDiscontinuity()
    {
        // The callback carries no arguments, so only the event name is logged.
        Logger.debug(logTag, "onPositionDiscontinuity() called");
    }

    /**
     * Present only to satisfy MetadataRenderer.Output, and nothing is logged. NoOpListener
     * inherits this empty body unchanged.
     */
    @Override
    public void onMetadata(Metadata metadata)
    {
        // empty
    }

    /********************************************** Audio events *********************************************/

    @Override
    public void onAudioEnabled(DecoderCounters counters)
    {
        // DecoderCounters is printed through its toString, so what appears depends on that class.
        Logger.debug(logTag, "onAudioEnabled() called with: counters = [" + counters + "]");
    }

    @Override
    public void onAudioSessionId(int audioSessionId)
    {
        // The session id is logged as a plain int.
        Logger.debug(logTag, "onAudioSessionId() called with: audioSessionId = [" + audioSessionId + "]");
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
    {
        // Both long values are written as raw milliseconds with no formatting.
        Logger.debug(logTag, "onAudioDecoderInitialized() called with: decoderName = [" + decoderName + "], " +
                "initializedTimestampMs = [" + initializedTimestampMs + "], " +
                "initializationDurationMs = [" + initializationDurationMs + "]");
    }

    @Override
    public void onAudioInputFormatChanged(Format format)
    {
        // Format is printed whole, with whatever fields its toString includes.
        Logger.debug(logTag, "onAudioInputFormatChanged() called with: format = [" + format + "]");
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs)
    {
        // The buffer size in bytes, the buffer length in ms and the time since the last feed are
        // logged side by side, so a gap in feeding shows up next to the buffer length.
        Logger.debug(logTag, "onAudioTrackUnderrun() called with: bufferSize = [" + bufferSize + "], " +
                "bufferSizeMs = [" + bufferSizeMs + "], " +
                "elapsedSinceLastFeedMs = [" + elapsedSinceLastFeedMs + "]");
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters)
    {
        // Logged with the same counters layout as onAudioEnabled, so the two lines can be
        // compared.
        Logger.debug(logTag, "onAudioDisabled() called with: counters = [" + counters + "]");
    }

    /************************************************ DRM events ***************************************** */

    @Override
    public void onDrmKeysLoaded()
    {
        // No arguments, so the line only records that the keys arrived.
        Logger.debug(logTag, "onDrmKeysLoaded() called");
    }

    @Override
    public void onDrmSessionManagerError(Exception e)
    {
        // Exception.toString gives the class name and message but no stack trace, so only those
        // reach the log.
        Logger.debug(logTag, "onDrmSessionManagerError() called with: e = [" + e + "]");
    }

    /*********************************************** Media source events ********************************************* */

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                              int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                              long mediaEndTimeMs, long elapsedRealtimeMs)
    {
        // From AdaptiveMediaSourceEventListener. dataType, trackType and trackSelectionReason are
        // raw int constants, and trackSelectionData is an untyped Object printed through toString,
        // often as [null].
        Logger.debug(logTag, "onLoadStarted() called with: dataSpec = [" + dataSpec + "], " +
                "dataType = [" + dataType + "], " +
                "trackType = [" + trackType + "], " +
                "trackFormat = [" + trackFormat + "], " +
                "trackSelectionReason = [" + trackSelectionReason + "], " +
                "trackSelectionData = [" + trackSelectionData + "], " +
                "mediaStartTimeMs = [" + mediaStartTimeMs + "], " +
                "mediaEndTimeMs = [" + mediaEndTimeMs + "], " +
                "elapsedRealtimeMs = [" + elapsedRealtimeMs + "]");
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                                int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                                long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded)
    {
        // Same fields as onLoadStarted plus loadDurationMs and bytesLoaded, so the start and
        // completion lines for one DataSpec can be matched.
        Logger.debug(logTag, "onLoadCompleted() called with: dataSpec = [" + dataSpec + "], " +
                "dataType = [" + dataType + "], " +
                "trackType = [" + trackType + "], " +
                "trackFormat = [" + trackFormat + "], " +
                "trackSelectionReason = [" + trackSelectionReason + "], " +
                "trackSelectionData = [" + trackSelectionData + "], " +
                "mediaStartTimeMs = [" + mediaStartTimeMs + "], " +
                "mediaEndTimeMs = [" + mediaEndTimeMs + "], " +
                "elapsedRealtimeMs = [" + elapsedRealtimeMs + "], " +
                "loadDurationMs = [" + loadDurationMs + "], " +
                "bytesLoaded = [" + bytesLoaded + "]");
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                               int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                               long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded)
    {
        // Uses the same layout as onLoadCompleted. Only the method name in the message tells a
        // cancellation apart from a completion.
        Logger.debug(logTag, "onLoadCanceled() called with: dataSpec = [" + dataSpec + "], " +
                "dataType = [" + dataType + "], " +
                "trackType = [" + trackType + "], " +
                "trackFormat = [" + trackFormat + "], " +
                "trackSelectionReason = [" + trackSelectionReason + "], " +
                "trackSelectionData = [" + trackSelectionData + "], " +
                "mediaStartTimeMs = [" + mediaStartTimeMs + "], " +
                "mediaEndTimeMs = [" + mediaEndTimeMs + "], " +
                "elapsedRealtimeMs = [" + elapsedRealtimeMs + "], " +
                "loadDurationMs = [" + loadDurationMs + "], " +
                "bytesLoaded = [" + bytesLoaded + "]");
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                            long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs,
                            long bytesLoaded, IOException error, boolean wasCanceled)
    {
        // This overload comes from AdaptiveMediaSourceEventListener. The one-argument onLoadError
        // further down serves ExtractorMediaSource.EventListener. Both print the same method name,
        // so only the argument list tells them apart in the log.
        Logger.debug(logTag, "onLoadError() called with: dataSpec = [" + dataSpec + "], " +
                "dataType = [" + dataType + "], " +
                "trackType = [" + trackType + "], " +
                "trackFormat = [" + trackFormat + "], " +
                "trackSelectionReason = [" + trackSelectionReason + "], " +
                "trackSelectionData = [" + trackSelectionData + "], " +
                "mediaStartTimeMs = [" + mediaStartTimeMs + "], " +
                "mediaEndTimeMs = [" + mediaEndTimeMs + "], " +
                "elapsedRealtimeMs = [" + elapsedRealtimeMs + "], " +
                "loadDurationMs = [" + loadDurationMs + "], " +
                "bytesLoaded = [" + bytesLoaded + "], " +
                "error = [" + error + "], " +
                "wasCanceled = [" + wasCanceled + "]");
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs)
    {
        // The start and end are media times in ms for the discarded range, logged as raw longs.
        Logger.debug(logTag, "onUpstreamDiscarded() called with: trackType = [" + trackType + "], " +
                "mediaStartTimeMs = [" + mediaStartTimeMs + "], " +
                "mediaEndTimeMs = [" + mediaEndTimeMs + "]");
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason,
                                          Object trackSelectionData, long mediaTimeMs)
    {
        // Logs the format that reached the renderer, as opposed to the loader-side formats in the
        // load callbacks.
        Logger.debug(logTag, "onDownstreamFormatChanged() called with: trackType = [" + trackType + "], " +
                "trackFormat = [" + trackFormat + "], " +
                "trackSelectionReason = [" + trackSelectionReason + "], " +
                "trackSelectionData = [" + trackSelectionData + "], " +
                "mediaTimeMs = [" + mediaTimeMs + "]");
    }

    @Override
    public void onLoadError(IOException error)
    {
        // The ExtractorMediaSource overload receives only the IOException, which is printed with
        // toString and without a stack trace.
        Logger.debug(logTag, "onLoadError() called with: error = [" + error + "]");
    }

    /******************************************* Video events ***************************************************/

    @Override
    public void onVideoEnabled(DecoderCounters counters)
    {
        // Same counters layout as the audio equivalent.
        Logger.debug(logTag, "onVideoEnabled() called with: counters = [" + counters + "]");
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
    {
        // Same layout as onAudioDecoderInitialized, so audio and video decoder startup times line
        // up in the log.
        Logger.debug(logTag, "onVideoDecoderInitialized() called with: decoderName = [" + decoderName + "], " +
                "initializedTimestampMs = [" + initializedTimestampMs + "], " +
                "initializationDurationMs = [" + initializationDurationMs + "]");
    }

    @Override
    public void onVideoInputFormatChanged(Format format)
    {
        // The video Format is printed whole through toString.
        Logger.debug(logTag, "onVideoInputFormatChanged() called with: format = [" + format + "]");
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs)
    {
        // count is the number of frames dropped and elapsedMs is the period they were counted
        // over, so the drop rate is count divided by elapsedMs.
        Logger.debug(logTag, "onDroppedFrames() called with: count = [" + count + "], elapsedMs = [" + elapsedMs + "]");
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        // unappliedRotationDegrees and pixelWidthHeightRatio are logged unchanged. Any rotation or
        // aspect correction is left to whoever draws the surface.
        Logger.debug(logTag, "onVideoSizeChanged() called with: width = [" + width + "], " +
                "height = [" + height + "], " +
                "unappliedRotationDegrees = [" + unappliedRotationDegrees + "], " +
                "pixelWidthHeightRatio = [" + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onRenderedFirstFrame(Surface surface)
    {
        // Surface is printed through its toString, which identifies the surface that got the first
        // frame.
        Logger.debug(logTag, "onRenderedFirstFrame() called with: surface = [" + surface + "]");
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters)
    {
        // Same counters layout as onVideoEnabled, so the two lines can be compared across the
        // renderer's life.
        Logger.debug(logTag, "onVideoDisabled() called with: counters = [" + counters + "]");
    }

    /**
     * Listener that ignores all events except track changes, which are still logged
     */
    static final class NoOpListener extends ExoPlayerLogger
    {
        /**
         * Each override here is final and NoOpListener is itself final, so no subclass can turn
         * the silenced events back into log output.
         */
        @Override
        public final void onLoadingChanged(boolean isLoading)
        {
            // empty
        }

        /**
         * Player state changes are silenced.
         */
        @Override
        public final void onPlayerStateChanged(boolean playWhenReady, int playbackState)
        {
            // empty
        }

        /**
         * Timeline and manifest updates produce no output.
         */
        @Override
        public final void onTimelineChanged(Timeline timeline, Object manifest)
        {
            // empty
        }

        /**
         * Playback errors are not logged here either, so this listener gives no trace of failures.
         */
        @Override
        public final void onPlayerError(ExoPlaybackException error)
        {
            // empty
        }

        /**
         * Position jumps are ignored.
         */
        @Override
        public final void onPositionDiscontinuity()
        {
            // empty
        }

        /**
         * All six audio callbacks are overridden, so audio events produce no output.
         */
        @Override
        public final void onAudioEnabled(DecoderCounters counters)
        {
            // empty
        }

        @Override
        public final void onAudioSessionId(int audioSessionId)
        {
            // empty
        }

        @Override
        public final void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
        {
            // empty
        }

        @Override
        public final void onAudioInputFormatChanged(Format format)
        {
            // empty
        }

        /**
         * Underruns are also silenced, including this one.
         */
        @Override
        public final void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs)
        {
            // empty
        }

        @Override
        public final void onAudioDisabled(DecoderCounters counters)
        {
            // empty
        }

        /**
         * Both DRM callbacks are emptied, covering key loads and session manager errors.
         */
        @Override
        public final void onDrmKeysLoaded()
        {
            // empty
        }

        /**
         * DRM session manager exceptions are dropped with no trace.
         */
        @Override
        public final void onDrmSessionManagerError(Exception e)
        {
            // empty
        }

        /**
         * The adaptive media source load lifecycle (started, completed, canceled, error) is
         * silenced as a group.
         */
        @Override
        public final void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                                        int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                                        long mediaEndTimeMs, long elapsedRealtimeMs)
        {
            // empty
        }

        @Override
        public final void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                                          int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                                          long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded)
        {
            // empty
        }

        @Override
        public final void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                                         int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                                         long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded)
        {
            // empty
        }

        /**
         * This overload and the one-argument onLoadError below must both be overridden to silence
         * load errors from both source types.
         */
        @Override
        public final void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                                      int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                                      long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs,
                                      long bytesLoaded, IOException error, boolean wasCanceled)
        {
            //Empty
        }

        /**
         * Upstream discards produce no output.
         */
        @Override
        public final void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs)
        {
            // empty
        }

        /**
         * Downstream format switches are ignored.
         */
        @Override
        public final void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs)
        {
            // empty
        }

        /**
         * The extractor-source load error is silenced as well.
         */
        @Override
        public final void onLoadError(IOException error)
        {
            // empty
        }

        /**
         * All seven video callbacks follow, each overridden with an empty body.
         */
        @Override
        public final void onVideoEnabled(DecoderCounters counters)
        {
            // empty
        }

        @Override
        public final void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
        {
            // empty
        }

        @Override
        public final void onVideoInputFormatChanged(Format format)
        {
            // empty
        }

        /**
         * Dropped-frame reports are silenced.
         */
        @Override
        public final void onDroppedFrames(int count, long elapsedMs)
        {
            // empty
        }

        /**
         * Size and aspect changes produce no output.
         */
        @Override
        public final void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
        {
            // empty
        }

        @Override
        public final void onRenderedFirstFrame(Surface surface)
        {
            // empty
        }

        /**
         * The last override. onTracksChanged is never overridden, so it is the only handler still
         * logging, while onMetadata is inherited already empty.
         */
        @Override
        public final void onVideoDisabled(DecoderCounters counters)
        {
            // empty
        }
    }
}
