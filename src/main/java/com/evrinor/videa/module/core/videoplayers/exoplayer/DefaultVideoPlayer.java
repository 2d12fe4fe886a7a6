/*
 * Plays a CMS asset through ExoPlayer and reports what it is doing as media-session playback
 * states. onAssetReady picks an HLS or progressive MP4 source from the stream format, merges any
 * WebVTT caption files into it, then builds, prepares and starts a SimpleExoPlayer that this class
 * listens to. Player callbacks, control calls and the periodic progress tick all go through
 * updatePlaybackState, which turns the player state plus the stopped and endSimulated flags into a
 * PlaybackStateCompat. Speeds other than 1 pause the player, and a timer then steps the position
 * by seeking. Caption tracks are listed, read and chosen through the track selector's text
 * renderer, and on the first rendered frame a track matching the user's language is picked.
 */
package com.evrinor.videa.module.core.videoplayers.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.TextureView;
import android.widget.Toast;

import com.evrinor.support.AndroidUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.AspectRatioFrameLayout;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.evrinor.videa.module.core.videoplayers.StreamingType;
import com.evrinor.videa.module.core.videoplayers.SubtitleFormat;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * An implementation of {@link VideoPlayer} that is backed by the ExoPlayer API.
 * </p>
 */
public class DefaultVideoPlayer extends VideoPlayer implements
        ExoPlayer.EventListener,
        SimpleExoPlayer.VideoListener {

    /**
     * View references start out null and are looked up in onPlayerReady, so they stay null if an
     * asset is handled before that call.
     */
    private TextureView textureView;
    private SubtitleView subtitleView;
    private AspectRatioFrameLayout aspectRatioFrame;

    /**
     * Built in onAssetReady and released and cleared in destroy; nearly every method checks it for
     * null first.
     */
    private SimpleExoPlayer player;
    /**
     * Created in onAssetReady along with the player and used for all caption track queries and
     * choices.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * The final prepared source, caption sources included; handleError and onLoadingChanged
     * prepare the player with it again.
     */
    private MediaSource mediaSource;

    /**
     * A no-op logger stands in when analytics is off, so registering it below never needs a null
     * check.
     */
    private final ExoPlayerLogger eventLogger = CoreConfig.analyticsEnabled ? new ExoPlayerLogger() : new ExoPlayerLogger.NoOpListener();

    /**
     * Last duration accepted by setKnownDuration, so the same value isn't offered again on every
     * state change.
     */
    private final AtomicLong lastDuration = new AtomicLong(0L);
    /**
     * Set by the first READY state so captions state is pushed once per player; destroy clears it.
     */
    private final AtomicBoolean readyNotified = new AtomicBoolean(false);
    /**
     * Armed by onAssetReady and destroy and consumed by onRenderedFirstFrame, so automatic caption
     * selection runs once per asset.
     */
    private final AtomicBoolean awaitingFirstFrame = new AtomicBoolean(true);

    /**
     * Holds the trick-play stepping timer; startPositionTimer replaces it and cancelPositionTimer
     * clears it.
     */
    private Timer progressTimer;
    /**
     * True only after stopPlayer; it makes buildPlaybackState report STOPPED whatever the player
     * says. Every other control call clears it.
     */
    private boolean stopped;
    /**
     * Set by performSeek when the target is at or past the duration; buildPlaybackState then
     * reports ENDED without a real seek.
     */
    private boolean endSimulated;

    public DefaultVideoPlayer(Context context) {
        super(context);
    }

    @Override
    protected final int getLayoutId() {
        return AppResources.Layouts.video_player_exo;
    }

    /**
     * The superclass call runs before the views are looked up, so the layout is in place before
     * the lookups.
     */
    @Override
    public void onPlayerReady() {
        super.onPlayerReady();

        this.textureView = (TextureView)this.findViewById(AppResources.Ids.exo_video_view);
        this.subtitleView = (SubtitleView)this.findViewById(AppResources.Ids.subtitle_view);
        this.aspectRatioFrame = (AspectRatioFrameLayout)this.findViewById(AppResources.Ids.aspect_ratio_frame);
    }

    @Override
    protected void onProgressTick() {
        this.updatePlaybackState();
    }

    /**
     * Both flags are cleared so a state published after a stop or a simulated end reflects the new
     * speed instead.
     */
    @Override
    protected final void setPlaybackSpeed(int speed) {
        this.stopped = false;
        this.endSimulated = false;

        if (speed == 1) {
            // user wants normal playback; just ask the Player normally...
            this.startPlayback();
            this.cancelPositionTimer();

        } else {
            // trick-play speed: pause the player and step through the media with a timer instead
            this.pausePlayer();
            if(this.player != null) {
                this.player.setPlayWhenReady(false);
            }

            // pausePlayer above cancels any running timer, so the timer starts here fresh, with
            // its first step at once.
            this.startPositionTimer();
        }
    }

    /**
     * Clears stopped and endSimulated before deciding, so a second seek below the duration cancels
     * an earlier simulated end.
     */
    @Override
    protected final void performSeek(long position) {
        this.stopped = false;
        this.endSimulated = false;

        if(this.player != null) {
            // A target at or past a known duration is never passed to the player. Instead
            // endSimulated is set, and buildPlaybackState reports ENDED.
            final long duration = this.player.getDuration();
            // For example, with a duration of 60000 ms a seek to 60000 or 75000 sets endSimulated,
            // while 59999 is passed to the player.
            if(duration != C.TIME_UNSET && position >= duration) {
                Logger.warn(logTag, "Attempt to seek past the end of playback; simulating a normal end of playback");
                this.endSimulated = true;

            } else {
                this.player.seekTo((int) position);
            }

            // Published whichever branch ran, so listeners see ENDED at once for a simulated end.
            this.updatePlaybackState();
        }
    }

    /**
     * Also stops the trick-play timer, so no further step seeks can restart a stopped player.
     */
    @Override
    protected final void stopPlayer() {
        // Set before player.stop so the state published below reads IDLE and maps to STATE_STOPPED
        // rather than STATE_NONE.
        this.stopped = true;
        this.endSimulated = false;

        this.cancelPositionTimer();

        if (this.player != null) {
            this.player.stop();
            this.updatePlaybackState();
        }
    }

    /**
     * Cancels the trick-play timer first, so a paused player isn't moved on by stepping seeks.
     */
    @Override
    protected final void pausePlayer() {
        this.stopped = false;
        this.endSimulated = false;

        this.cancelPositionTimer();

        if(this.player != null) {
            this.player.setPlayWhenReady(false);
            this.updatePlaybackState();
        }
    }

    /**
     * Leaves trick play by cancelling the timer, then asks the player to play when ready.
     */
    @Override
    protected final void startPlayer() {
        this.stopped = false;
        this.endSimulated = false;

        this.cancelPositionTimer();

        if(this.player != null) {
            this.player.setPlayWhenReady(true);
            this.updatePlaybackState();
        }
    }

    @Override
    protected final void setVolume(float volume) {
        if(this.player != null) {
            this.player.setVolume(volume);
        }
    }

    /**
     * Any failure before the player exists goes through handleError and returns with no player
     * built, so later control calls do nothing.
     */
    @Override
    protected void onAssetReady(CMSAsset asset, final VideoDataFetchFactory.PlayableAssetInfo assetInfo) {
        this.awaitingFirstFrame.set(true);

        // A Handler made with no arguments binds to the calling thread's Looper, so the media
        // source's events reach the logger on that thread.
        final Handler handler = new Handler();
        StreamingType streamingType = StreamingType.parse(assetInfo.getStreamFormat());
        // An unknown stream format string parses to null and is reported as an error, not played.
        if (streamingType == null) {
            this.handleError(new NullPointerException("Could not determine video stream type: " + assetInfo.getStreamFormat()));
            return;

        }

        // The same bandwidth meter feeds both the data source factory and the adaptive track
        // selection, so both see the same bandwidth estimates.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory mediaDataSourceFactory =
                new DefaultDataSourceFactory(this.getContext().getApplicationContext(), this.getUserAgent(), bandwidthMeter);

        MediaSource mediaSource;
        // Only HLS and PROGRESSIVE_MP4 get a source; any other type is reported through
        // handleError and nothing is prepared.
        switch (streamingType) {
            case HLS:
                mediaSource = new HlsMediaSource(assetInfo.getPlaybackUri(), mediaDataSourceFactory, handler, this.eventLogger);
                break;

            case PROGRESSIVE_MP4:
                mediaSource = new ExtractorMediaSource(assetInfo.getPlaybackUri(), mediaDataSourceFactory, new DefaultExtractorsFactory() /* default extractors */, handler, this.eventLogger);
                break;

            default:
                this.handleError(new RuntimeException(streamingType + " is not supported by this implementation of the ExoPlayer"));
                return;
        }

        // setup the track selector
        this.trackSelector = new DefaultTrackSelector(new AdaptiveVideoTrackSelection.Factory(bandwidthMeter, this.getBufferSize(this.getContext()),
                10000, 25000, 25000, 0.75f));

        // create the player, add our listeners, set the video texture view
        this.player = ExoPlayerFactory.newSimpleInstance(this.getContext(), this.trackSelector, new DefaultLoadControl(), null);
        // This class gets state and error callbacks; the logger gets the same player events plus
        // audio, video and metadata debug output.
        this.player.addListener(this);
        this.player.addListener(this.eventLogger);
        this.player.setAudioDebugListener(this.eventLogger);
        this.player.setVideoDebugListener(this.eventLogger);
        this.player.setMetadataOutput(this.eventLogger);
        this.player.setVideoListener(this);
        // Caption cues go straight to the subtitle view, and non-empty cue lists are also logged
        // as text in the background.
        this.player.setTextOutput(new TextRenderer.Output() {
            private final Utils.Formatter<Cue> formatter = new Utils.Formatter<Cue>() {
                @Override
                public final String format(Cue cue) {
                    return String.valueOf(cue.text);
                }
            };

            @Override
            public void onCues(final List<Cue> cues) {
                // The subtitle view may not be found yet, so cues can arrive and be dropped
                // without a crash.
                if (subtitleView != null) subtitleView.onCues(cues);

                // Logging is skipped for null or empty lists, which arrive when cues are cleared.
                if (null != cues && cues.size() > 0) {
                    UiThread.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(logTag, "onCues: " + Utils.collectionToStringWith(cues, formatter));
                        }
                    });
                }
            }
        });
        // textureView is null unless onPlayerReady has run first; the player then has no view to
        // render into.
        this.player.setVideoTextureView(this.textureView);
        this.player.setPlayWhenReady(true);

        // prepare the player and seek to the good starting position
        this.player.prepare(this.mediaSource = this.addCaptionSources(assetInfo, mediaSource, mediaDataSourceFactory));
        // Issued right after prepare so playback begins at the asset's initial position; with
        // playWhenReady already true, it starts once ready.
        this.player.seekTo(assetInfo.getInitialPosition());
    }

    /**
     * Builds one side-loaded text source per WebVTT caption entry and merges them with the
     * playback source, which goes at index 0. For example, a video with English and French WebVTT
     * files becomes a merge of [video, en, fr]; with no usable captions the playback source is
     * returned as is. Entries whose format won't parse or isn't WEBVTT are logged and skipped.
     */
    private MediaSource addCaptionSources(VideoDataFetchFactory.PlayableAssetInfo assetInfo, MediaSource playbackSource, DefaultDataSourceFactory mediaDataSourceFactory) {
        List<MediaSource> sources = new LinkedList<>();
        for (VideoDataFetchFactory.PlayableAssetInfo.CaptionsData captionsData : assetInfo.getCaptions()) {
            SubtitleFormat format = SubtitleFormat.parse(captionsData.getFormat());
            if (null == format) {
                Logger.error(this.logTag, captionsData + " is not supported by this implementation of the ExoPlayer.");
                continue;
            }

            // The label is also used as the text format's id below; when it is empty, the device's
            // language code stands in as the track language.
            String language = captionsData.getLabel();
            if(TextUtils.isEmpty(language)) {
                Logger.warn(this.logTag, "Failed to determine proper language for captions data; " +
                        "assuming it is the system default so we show something in the chooser");
                language = Locale.getDefault().getLanguage();
            }

            switch (format) {
                case WEBVTT:
                    // Autoselect is set, so the default track selector may enable this text track
                    // with no explicit choice.
                    Format textFormat = Format.createTextSampleFormat(captionsData.getLabel(), "text/vtt", null, Format.NO_VALUE,
                            C.SELECTION_FLAG_AUTOSELECT, language, null, Format.OFFSET_SAMPLE_RELATIVE);
                    // The asset duration is given in milliseconds and the source needs
                    // microseconds: 90000 ms becomes 90,000,000 µs.
                    sources.add(new SingleSampleMediaSource(captionsData.getLocation(), mediaDataSourceFactory, textFormat, TimeUnit.MILLISECONDS.toMicros(assetInfo.getDuration())));
                    break;

                default:
                    Logger.error(this.logTag, format + " is not supported by this implementation of the ExoPlayer.");
                    break;
            }
        }

        // Merging happens only when at least one caption source was added, so a video without
        // captions keeps its plain source.
        if (!sources.isEmpty()) {
            sources.add(0, playbackSource);
            playbackSource = new MergingMediaSource(sources.toArray(new MediaSource[0]));
        }

        return playbackSource;
    }

    @Override
    protected final void onError(final Throwable pError) {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    /**
     * A null track disables every text renderer; otherwise each one is enabled and overridden to
     * the track's group index and its first track. The loop doesn't stop at the first text
     * renderer, so all of them get the same choice. It returns early if there is no player or
     * selector yet, no renderers, no mapped track info, or no text track groups.
     */
    @Override
    protected final void setActiveCaptionsTrack(ClosedCaptionsTrack track) {
        if (null == this.trackSelector || null == this.player) return;

        final int rendererCount = this.player.getRendererCount();
        if(rendererCount <= 0) {
            Logger.error(this.logTag, "Failed to select captions track (no available renderers): " + track);
            return;
        }

        //noinspection ConstantConditions
        for(int i = 0; i < rendererCount; i++) {
            if(this.player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                MappingTrackSelector.MappedTrackInfo trackInfo = this.trackSelector.getCurrentMappedTrackInfo();
                if(trackInfo == null) {
                    Logger.error(this.logTag, "Failed to select captions track (no available track selections): " + track);
                    return;
                }

                TrackGroupArray groupArray = trackInfo.getTrackGroups(i);
                if (groupArray == null || groupArray.length <= 0) {
                    Logger.error(this.logTag, "Failed to select captions track (no available track groups): " + track);
                    return;
                }

                if (null == track) {
                    this.trackSelector.setRendererDisabled(i, true);

                } else {
                    this.trackSelector.setRendererDisabled(i, false);
                    // track.getIndex() must be a group index in this renderer's TrackGroupArray,
                    // as produced by getAvailableCaptionsTracks; 0 picks the first track in that
                    // group.
                    this.trackSelector.setSelectionOverride(i, groupArray,
                            new MappingTrackSelector.SelectionOverride(
                                    new AdaptiveVideoTrackSelection.Factory(new DefaultBandwidthMeter()),
                                    track.getIndex(), 0));
                }
            }
        }
    }

    /**
     * Reads the choice from the first text renderer only and returns null when that renderer is
     * disabled, has no override, or when the player isn't ready. A group whose first format can't
     * be read still yields a track with the group index but no language.
     */
    @Override
    protected final ClosedCaptionsTrack getActiveCaptionsTrack() {
        if(null == this.trackSelector || null == this.player) {
            Logger.error(this.logTag, "Failed to get current captions track (player is not ready)");
            return null;
        }

        final int rendererCount = this.player.getRendererCount();
        if(rendererCount <= 0) {
            Logger.error(this.logTag, "Failed to get current captions track (no available renderers)");
            return null;
        }

        //noinspection ConstantConditions
        for(int i = 0; i < rendererCount; i++) {
            if(this.player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                // A disabled renderer means captions are off, which is a normal null result, not
                // an error.
                if(this.trackSelector.getRendererDisabled(i)) {
                    return null;
                }

                MappingTrackSelector.MappedTrackInfo trackInfo = this.trackSelector.getCurrentMappedTrackInfo();
                if(trackInfo == null || trackInfo.length == 0) {
                    Logger.error(this.logTag, "Failed to get current captions track (no available track selections)");
                    return null;
                }

                final TrackGroupArray groupArray = trackInfo.getTrackGroups(i);
                if (groupArray == null || groupArray.length <= 0) {
                    Logger.error(this.logTag, "Failed to get current captions track (no available track groups)");
                    return null;
                }

                // Only an explicit override counts; a track the selector picked by itself, such as
                // an autoselected caption, gives null here.
                MappingTrackSelector.SelectionOverride selectionOverride = this.trackSelector.getSelectionOverride(i, groupArray);
                if(null != selectionOverride) {
                    TrackGroup group = groupArray.get(selectionOverride.groupIndex);

                    Format format = null;
                    if (group.length > 0) {
                        format = group.getFormat(0);
                    }

                    if(null != format) {
                        return new ClosedCaptionsTrack(selectionOverride.groupIndex, format.language, null);

                    } else {
                        Logger.warn(this.logTag, "Encountered a track group that we could not parse: " + group);
                        return new ClosedCaptionsTrack(selectionOverride.groupIndex, null, null);
                    }
                }

                // Returning here means later text renderers are never examined.
                return null;
            }
        }

        // Reached only when no renderer is of text type.
        Logger.error(this.logTag, "Failed to get current captions track (player is not ready)");
        return null;
    }

    /**
     * Lists one entry per track group of the first text renderer, using each group's first format
     * for the language. Each entry keeps its group index k, so setActiveCaptionsTrack can select
     * it again even after the array is trimmed. It returns null when the player isn't ready, there
     * is no text renderer or track info, or no group has a language.
     */
    @Override
    protected final ClosedCaptionsTrack[] getAvailableCaptionsTracks() {
        if(null == this.trackSelector || null == this.player) {
            Logger.error(this.logTag, "Failed to get current available tracks (player is not ready)");
            return null;
        }

        final int rendererCount = this.player.getRendererCount();
        if(rendererCount <= 0) {
            Logger.error(this.logTag, "Failed to get available captions track (no available renderers)");
            return null;
        }

        //noinspection ConstantConditions
        for(int i = 0; i < rendererCount; i++) {
            if(this.player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                MappingTrackSelector.MappedTrackInfo trackInfo = this.trackSelector.getCurrentMappedTrackInfo();
                if(trackInfo == null) {
                    Logger.error(this.logTag, "Failed to get available captions track (no available track selections)");
                    return null;
                }

                final TrackGroupArray groupArray = trackInfo.getTrackGroups(i);
                if (groupArray == null || groupArray.length <= 0) {
                    Logger.error(this.logTag, "Failed to get available captions track (no available track groups)");
                    return null;
                }

                // success turns false if any group has no format or an empty language; j counts
                // the groups that were kept.
                boolean success = true;
                int length = groupArray.length;

                ClosedCaptionsTrack[] returnTracks = new ClosedCaptionsTrack[length];
                int j = 0;
                for(int k = 0; k < length; k++) {
                    final TrackGroup group = groupArray.get(k);

                    Format format = null;
                    if (group.length > 0) {
                        format = group.getFormat(0);
                    }

                    if(null != format && !TextUtils.isEmpty(format.language)) {
                        returnTracks[j++] = new ClosedCaptionsTrack(k, format.language, null);

                    } else {
                        Logger.warn(this.logTag, "Encountered a track group that we could not parse: " + group);
                        success = false;
                    }
                }

                // For groups [en, no language, fr], success is false and j is 2, so the result is
                // trimmed to [track(0,en), track(2,fr)] and the original indexes are kept.
                if(success) {
                    return returnTracks;

                } else if(j == 0) {
                    Logger.warn(this.logTag, "Could not find any parsable captions tracks");
                    return null;

                } else {
                    ClosedCaptionsTrack[] trimmedReturnTracks = new ClosedCaptionsTrack[j];
                    System.arraycopy(returnTracks, 0, trimmedReturnTracks, 0, trimmedReturnTracks.length);
                    return trimmedReturnTracks;
                }
            }
        }

        Logger.error(this.logTag, "Failed to get current available tracks (player is not ready)");
        return null;
    }

    /**
     * Synchronized so that building and publishing a state from different callers, such as player
     * callbacks and the progress tick, don't interleave.
     */
    protected final synchronized void updatePlaybackState() {
        PlaybackStateCompat playbackState = this.buildPlaybackState();
        this.onPlaybackStateChanged(playbackState);
    }

    /**
     * Maps the player state, with the stopped and endSimulated flags taking priority, to a
     * PlaybackStateCompat. It also starts or stops the progress timer and cancels trick play where
     * playback has ended or failed. With no player it yields a state carrying only the configured
     * actions.
     */
    protected PlaybackStateCompat buildPlaybackState() {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

        if (this.player != null) {
            // Negative or unset library values are clamped to 0, so an unprepared player reports
            // position 0 and duration 0.
            final int currentPosition = (int) Math.max(0L, this.player.getCurrentPosition());
            final long duration = Math.max(0L, this.player.getDuration());
            // Buffered position comes from the percentage: a 60000 ms duration at 25 percent gives
            // 15000.
            stateBuilder.setBufferedPosition(Math.max(0L, (long)(duration * (this.player.getBufferedPercentage() / 100f))));

            // Stopped wins and gives IDLE, then a simulated end gives ENDED. ENDED is also
            // reported near the end when a text track is active: duration 60000, position 59400
            // and 59400 ≥ 59250. Otherwise the player's own state is used.
            final int exoState = this.stopped ? ExoPlayer.STATE_IDLE : this.endSimulated || (duration > 0 && currentPosition >= (duration - 750) && this.hasTextTrack()) ? ExoPlayer.STATE_ENDED : this.player.getPlaybackState();
            final int playbackSpeed = this.getPlaybackSpeed();
            final boolean normalPlayback = playbackSpeed == 1;
            switch (exoState) {
                case ExoPlayer.STATE_IDLE:
                    // IDLE with stopped set reports STOPPED; IDLE after prepare or an error
                    // reports NONE.
                    stateBuilder.setState(this.stopped ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_NONE, currentPosition, playbackSpeed);
                    this.stopProgressTimer();
                    break;

                case ExoPlayer.STATE_READY:
                    if (normalPlayback) {
                        if (this.isPlayWhenReady()) {
                            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, currentPosition, playbackSpeed);
                            // The remainder within the current second is passed along: position
                            // 12340 ms gives 340.
                            this.startProgressTimer(currentPosition % 1000);

                        } else {
                            // A paused state reports speed 0 rather than the stored speed.
                            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, currentPosition, 0f);
                            this.stopProgressTimer();
                        }

                    } else {
                        stateBuilder.setState(playbackSpeed > 1 ? PlaybackStateCompat.STATE_FAST_FORWARDING : PlaybackStateCompat.STATE_REWINDING, currentPosition, playbackSpeed);
                        this.startProgressTimer(currentPosition % 1000);
                    }

                    // getAndSet makes the captions push happen on the first READY only, until
                    // destroy clears the flag.
                    if (!this.readyNotified.getAndSet(true)) {
                        this.pushCaptionsState();
                    }
                    break;

                case ExoPlayer.STATE_ENDED:
                    // A player end, real or simulated, is published as
                    // STATE_SKIPPING_TO_QUEUE_ITEM, and both trick-play and progress timers stop.
                    stateBuilder.setState(PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM, currentPosition, playbackSpeed);
                    this.cancelPositionTimer();
                    this.stopProgressTimer();
                    break;

                case ExoPlayer.STATE_BUFFERING:
                    if (normalPlayback) {
                        stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, currentPosition, playbackSpeed);

                    } else {
                        stateBuilder.setState(playbackSpeed > 1 ? PlaybackStateCompat.STATE_FAST_FORWARDING : PlaybackStateCompat.STATE_REWINDING, currentPosition, playbackSpeed);
                    }
                    // The progress timer runs during buffering at every speed, so ticks continue
                    // while data loads.
                    this.startProgressTimer(currentPosition % 1000);
                    break;

                default:
                    // Any state outside the four library states becomes an ERROR state with this
                    // message, and all timers stop.
                    String msg = "Unknown state transition: " + this.player.getPlaybackState();
                    Logger.error(this.logTag, msg);
                    stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, currentPosition, playbackSpeed);
                    stateBuilder.setErrorMessage(msg);
                    this.cancelPositionTimer();
                    this.stopProgressTimer();
                    break;
            }
        }

        // Actions are added in every case, including when there is no player.
        return this.configureActions(stateBuilder).build();
    }

    /**
     * False when there is no player, so the READY branch treats a missing player as paused.
     */
    protected final boolean isPlayWhenReady() {
        return this.player != null && this.player.getPlayWhenReady();
    }

    /**
     * The flags are re-armed so the next asset gets a first-frame caption choice and a captions
     * push on its first READY.
     */
    @Override
    public void destroy() {
        super.destroy();

        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.awaitingFirstFrame.set(true);
        this.trackSelector = null;
        this.mediaSource = null;
        this.readyNotified.set(false);
    }

    /**
     * Socket timeouts are logged and left to the player to recover from. For every other error
     * playback is stopped first. Falling behind the live window with a prepared player shows a
     * notice and prepares the same source again to play on. Anything else publishes an ERROR state
     * at position 0 whose only action is stop.
     */
    public final void handleError(Exception exception) {
        Logger.warn(this.logTag, "Encountered error", exception);

        // isCausedBy checks the cause chain, so a timeout wrapped inside an ExoPlaybackException
        // is caught here too.
        if (AndroidUtils.isCausedBy(exception, SocketTimeoutException.class)) {
            Logger.warn(this.logTag, "Looks like the cause is a SocketTimeoutException; allowing the ExoPlayer to attempt to continue...");

        } else {
            this.stopPlayback();

            // Errors raised in onAssetReady come before the player or source exists, so they
            // always take the plain error branch.
            if (AndroidUtils.isCausedBy(exception, BehindLiveWindowException.class) && null != this.player && null != this.mediaSource) {
                Logger.warn(this.logTag, "Looks like we have run behind the live stream window; attempting to re-prepare the player to catch up");

                // A failure while showing the notice is only logged, so the player is still
                // prepared again below.
                try {
                    Activity activity = UiUtils.getActivity(this);
                    if (null != activity) {
                        // A snackbar needs an activity; the toast is used only when none can be
                        // found from this view.
                        UiUtils.makeSnackbar(activity, AppResources.Strings.video_player_live_window_resync, 0).show();

                    } else {
                        Toast.makeText(this.getContext(), AppResources.Strings.video_player_live_window_resync, Toast.LENGTH_LONG).show();
                    }

                } catch(Exception pError) {
                    Logger.warn(this.logTag, "Failed to notify user of live window resync", pError);
                }

                // Preparing with the kept source starts over at the live edge, and playWhenReady
                // resumes playback at once.
                this.player.prepare(this.mediaSource);
                this.player.setPlayWhenReady(true);

            } else {
                this.onPlaybackStateChanged(new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_ERROR, 0, 1.0f)
                        .setErrorMessage(AndroidUtils.getFirstMessage(exception))
                        .setActions(PlaybackStateCompat.ACTION_STOP).build());
            }
        }
    }

    /**
     * Applied to every state from buildPlaybackState; the action set depends only on isLive.
     */
    protected PlaybackStateCompat.Builder configureActions(final PlaybackStateCompat.Builder builder) {
        // all actions; live streams drop rewind, fast forward, skipping and seeking
        return builder.setActions(this.isLive() ? 16007L : 16383L);
    }

    /**
     * Cancels any earlier timer first, so at most one stepping timer runs; the step runs at once
     * and then every 500 ms.
     */
    private void startPositionTimer() {
        this.cancelPositionTimer();

        this.progressTimer = new Timer();
        this.progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so each step is posted to the main
                // thread before it touches the player.
                UiThread.postToMain(DefaultVideoPlayer.this.speedTask);
            }
        }, 0L, 500L);
    }

    private void cancelPositionTimer() {
        if (null != this.progressTimer) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    /**
     * Each step moves the position by a jump that grows with the square of the speed, and it stops
     * itself once speed returns to 1.
     */
    private final Runnable speedTask = new Runnable() {
        @Override
        public final void run() {
            int playbackSpeed = getPlaybackSpeed();

            if (playbackSpeed == 1) {
                cancelPositionTimer();

            } else {
                double adjust;

                if (playbackSpeed > 1) {
                    // Forward: speed 2 gives (2·1)² = 4 seconds per step, and speed 3 gives (2·2)²
                    // = 16.
                    adjust = playbackSpeed - 1;
                    adjust *= 2;
                    adjust = Math.pow(adjust, 2d);

                } else {
                    // Backward: speed -2 gives -(2·2)² = -16 seconds, and speed 0 gives a jump of
                    // 0.
                    adjust = -playbackSpeed;
                    adjust *= 2;
                    adjust = -Math.pow(adjust, 2d);
                }

                // The position is truncated to whole seconds first: 12.7 s at speed 2 goes to 12 +
                // 4 = 16, so 16000 ms. Rewinding below 0 is clamped to 0.
                seekTo(Math.max(0L, ((long) ((int) getPosition(TimeUnit.SECONDS) + adjust) * 1000L)));
            }
        }
    };

    /**
     * Gives -1 with no player; conversion to a coarser unit truncates, so 12700 ms becomes 12
     * seconds.
     */
    protected final long getPosition(final TimeUnit pTimeUnit) {
        return null != this.player ? pTimeUnit.convert(this.player.getCurrentPosition(), TimeUnit.MILLISECONDS) : -1L;
    }

    // picks a buffer size from the current network flags
    protected int getBufferSize(Context context) {
        // Flags are tested in order, and the first match decides: bit 4 wins over all others, and
        // bit 8 with 0x20 or 0x10 wins over bit 8 alone.
        final int flags = AndroidUtils.getNetworkFlags(context);

        if ((flags & 4) == 4) {
            return Integer.MAX_VALUE;
        }

        // For example, flags 0x28 give 50 MiB and flags 8 alone give 20 MiB.
        if ((flags & 8) == 8) {
            if ((flags & 0x20) == 0x20 ||
                    (flags & 0x10) == 0x10) {
                return 50 * 1024 * 1024;
            }

            return 20 * 1024 * 1024;
        }

        // Bit 2 alone gives 1 MiB, and no matching bit gives the 2 MiB default.
        if ((flags & 2) == 2) {
            return 1024 * 1024;
        }

        return 2 * 1024 * 1024;
    }

    /**
     * Built from the configured app name through the library helper, which adds app version and
     * platform details.
     */
    private String getUserAgent() {
        return Util.getUserAgent(this.getContext(), this.getResources().getString(CoreConfig.appNameResId));
    }

    /**
     * Only the first text renderer decides: true if it has at least one track group and isn't
     * disabled. This feeds the near-end ENDED rule and the re-prepare check in onLoadingChanged.
     */
    private boolean hasTextTrack() {
        if (null == this.trackSelector || null == this.player) return false;

        final int rendererCount = this.player.getRendererCount();
        if (rendererCount <= 0) return false;

        //noinspection ConstantConditions
        for (int i = 0; i < rendererCount; ++i) {
            if (this.player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                MappingTrackSelector.MappedTrackInfo trackInfo = this.trackSelector.getCurrentMappedTrackInfo();

                if (null != trackInfo) {
                    TrackGroupArray groupArray = trackInfo.getTrackGroups(i);

                    return (null != groupArray && groupArray.length > 0) && !this.trackSelector.getRendererDisabled(i);
                }

                return false;
            }
        }

        return false;
    }

    @Override
    public final void onTimelineChanged(Timeline timeline, Object o) {
    }

    /**
     * Every track change pushes caption state, so listeners see newly mapped caption groups.
     */
    @Override
    public final void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        this.pushCaptionsState();
    }

    /**
     * When loading stops while the player is still buffering at normal speed, wants to play and
     * has an active text track, the same source is prepared again. Both false arguments keep the
     * current position and state instead of resetting them.
     */
    @Override
    public final void onLoadingChanged(boolean isLoading) {
        if (null != this.player && null != this.mediaSource &&
                this.player.getPlaybackState() == ExoPlayer.STATE_BUFFERING && !isLoading &&
                this.player.getPlayWhenReady() && this.getPlaybackSpeed() == 1 &&
                this.hasTextTrack()) {
            this.player.prepare(this.mediaSource, false, false);
        }
    }

    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (this.player != null) {
            // The lock makes the compare and set one step, so two callbacks can't both offer the
            // same duration.
            synchronized (this.lastDuration) {
                // only remember a duration once setKnownDuration() has accepted it
                long duration = this.player.getDuration();
                // An unset duration, as during live or early loading, is skipped; a duration that
                // setKnownDuration rejects is kept out of lastDuration, so it is offered again on
                // the next change.
                if (duration != C.TIME_UNSET && this.lastDuration.get() != duration && this.setKnownDuration(duration)) {
                    this.lastDuration.set(duration);
                }
            }
        }

        // Runs even with no player, publishing a state that carries only actions.
        this.updatePlaybackState();
    }

    @Override
    public final void onPlayerError(ExoPlaybackException error) {
        // Player errors share the asset-setup error path, including the timeout and live-window
        // handling.
        this.handleError(error);
    }

    @Override
    public final void onPositionDiscontinuity() {
    }

    @Override
    public final void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (null != this.aspectRatioFrame) {
            // Display ratio is width times pixel ratio over height: 1920×1080 with ratio 1 gives
            // about 1.78; a zero height falls back to 1.
            this.aspectRatioFrame.setAspectRatio(height == 0 ? 1 : Math.max(width * pixelWidthHeightRatio / height, 0f));
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        // This runs once per asset, because onAssetReady and destroy re-arm the flag. The stored
        // preference wins. The system caption locale is used only when the preference is empty and
        // system captions are enabled. Its two-letter code is then compared case-insensitively with
        // the track language codes.
        if (this.awaitingFirstFrame.getAndSet(false)) {
            String language = Prefs.getCaptionsLanguage(this.getContext());
            if (TextUtils.isEmpty(language)) {
                Locale locale = null;

                if (AndroidUtils.isCaptionsEnabled(this.getContext())) {
                    locale = AndroidUtils.getCaptionLocale(getContext());
                }

                language = (null != locale ? locale.getLanguage() : null);
            }

            // Only a track whose language matches exactly is chosen, and the first match wins.
            if (!TextUtils.isEmpty(language)) {
                ClosedCaptionsTrack[] tracks = this.getAvailableCaptionsTracks();

                if (tracks != null && tracks.length > 0) {
                    for (ClosedCaptionsTrack trackToSet : tracks) {
                        if (language.equalsIgnoreCase(trackToSet.getLanguageCode())) {
                            Logger.debug(this.logTag, "Automatically enabling captions track: " + trackToSet);
                            this.setActiveCaptionsTrack(trackToSet);
                            return;
                        }
                    }
                }
            }

            // Reached when there is no language or no matching track; a successful match returns
            // above and leaves the push to the track change that follows.
            this.pushCaptionsState();
        }
    }
}
