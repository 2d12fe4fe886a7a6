/*
 * Base Android view for video playback that links a subclass's concrete player to a media session,
 * audio focus, the window's secure flag and timed cue-point events. Setting asset info starts a
 * background fetch that runs every registered cue point fetcher in parallel and merges their
 * results into a sorted event list. Only then does it publish metadata and custom parcelables to
 * the session extras and call onAssetReady. State reports from the subclass flow through
 * onPlaybackStateChanged, which pushes them to the session, requests audio focus when playing
 * starts and fires due events on a background thread. Session callbacks, media buttons,
 * noisy-audio broadcasts and focus changes all end in the abstract player methods, and destroy
 * tears everything down once.
 */
package com.evrinor.videa.module.core.videoplayers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.AsyncTasks;
import com.evrinor.async.UiThread;
import com.evrinor.support.async.WorkerThread;
import com.evrinor.ui.views.colorable.MarkableSeekBar;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.helpers.LocaleResolver;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.evrinor.videa.module.core.videoplayers.cuepoints.CuePoint;
import com.evrinor.videa.module.core.videoplayers.cuepoints.CuePointFetcher;
import com.evrinor.videa.module.core.videoplayers.cuepoints.CuePointListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Subclasses supply the layout and the concrete player operations, while this class owns the
 * session, focus and event state. Construction registers a broadcast receiver with the context,
 * which destroy unregisters.
 */
public abstract class VideoPlayer extends FrameLayout {
    protected final String logTag = Logger.getTag(this);
    /**
     * Set once by destroy, where getAndSet makes teardown run a single time. The fetch, event,
     * caption and focus paths read it and do nothing afterwards.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * The current fetch task. Each setPlayableAssetInformation cancels and replaces it, and
     * onCancelled compares against it to recognise a superseded fetch.
     */
    private DataFetchTask dataFetchTask;
    /**
     * True between a transient focus loss and the next gain, so that gain restarts the player. A
     * permanent loss clears it.
     */
    private final AtomicBoolean transientAudioLoss = new AtomicBoolean(false);
    private final AtomicBoolean hasAudioFocus = new AtomicBoolean(false);
    /**
     * Cleared when new asset info arrives and set when applyAssetInfo runs for the fetched asset.
     */
    private final AtomicBoolean assetReady = new AtomicBoolean(false);
    /**
     * Guards the finished handling in onPlaybackStateChanged, so state 11 is acted on once per
     * player. destroy resets it.
     */
    private final AtomicBoolean finishedPlaying = new AtomicBoolean(false);
    /**
     * Current trick-play speed, kept within -4..4 and never 0 by rewind and fastForward. The
     * start, pause and stop wrappers reset it to 1.
     */
    private int playbackSpeed = 1;

    // Nullable Members
    private View layoutView;
    /**
     * Set in onAttachedToWindow when the parent is a ContainerListener. It runs after each
     * startPlayback to tell the container that the user resumed.
     */
    private Runnable attachRunnable;
    /**
     * Registered in the constructor and unregistered in destroy.
     */
    private BroadcastReceiver noisyAudioReceiver;

    // Audio and Session Management
    private AudioManager audioManager;
    /**
     * Non-null while a focus request made by onPlaybackStateChanged is outstanding. A permanent
     * loss or destroy abandons the request and clears this field, which lets the next
     * STATE_PLAYING request focus again.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private MediaSessionCompat mediaSession;
    /**
     * Reused for every metadata update, so fields set earlier persist until they are overwritten.
     */
    private MediaMetadataCompat.Builder metadataBuilder;
    /**
     * Guards sessionExtras; every read or write of that bundle in this class holds it.
     */
    private final Object sessionLock = new Object();
    /**
     * Built lazily by ensureExtras. It holds a nested custom-classes bundle with the asset, asset
     * info and caption tracks, and keeps the event marker list at its top level.
     */
    private Bundle sessionExtras;
    /**
     * Notified of session creation, extras changes and destruction. The notify methods iterate
     * over a copy, so a listener may remove itself during a callback.
     */
    private final Set<MediaSessionAware> mediaSessionListeners = new HashSet<>();

    // Event / Cue Point Management
    private final Set<CuePointFetcher> eventProviders = new HashSet<>();
    /**
     * True from the moment a fetch has launched its providers until the next fetch starts or the
     * current one is cancelled.
     */
    private final AtomicBoolean providersRunning = new AtomicBoolean(false);
    private final Set<CuePointListener> eventListeners = new HashSet<>();
    /**
     * All cue points of the current asset, kept sorted by addEvents. Its own monitor also guards
     * lastPosition and eventCursor during scans.
     */
    private final List<CuePoint> events = new ArrayList<>();
    /**
     * Position passed to the previous fireEventsAt call, used to detect a backwards seek.
     */
    private final AtomicLong lastPosition = new AtomicLong(0);
    /**
     * Index in events of the last timed event handled. A value of -1 means none has been handled,
     * so the next forward scan starts at index 0.
     */
    private final AtomicInteger eventCursor = new AtomicInteger(-1);

    /**
     * Created by startProgressTimer and cancelled by stopProgressTimer or destroy. It is null
     * whenever no ticks are scheduled.
     */
    private Timer progressTimer;

    /**
     * Runs init, which calls getLayoutId on the subclass before the subclass's own field
     * initializers have run, so that method must not depend on subclass fields.
     */
    public VideoPlayer(final Context context) {
        super(context);
        init();
    }

    private void init() {
        inflateLayout();
        initMediaSession();
        registerNoisyReceiver();
    }

    /**
     * Either broadcast, for example headphones being unplugged, pauses an on-demand player. Live
     * playback keeps going.
     */
    private void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        noisyAudioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.warn(logTag, "Received noisy audio intent: " + intent.toString());
                if(!isLive())
                {
                    pausePlayer();
                }
            }
        };
        // Registered on the view's context; destroy unregisters it from that same context.
        getContext().registerReceiver(noisyAudioReceiver, filter);
    }

    public void onActivityStarted(Activity activity) {
        // onActivityStopped clears the secure flag; a restart sets it again.
        applySecureWindow(activity);
    }

    /**
     * The stop, pause and start wrappers reset trick-play speed to 1 before delegating, so a later
     * rewind or fastForward counts from normal speed.
     */
    protected final void stopPlayback() {
        playbackSpeed = 1;
        stopPlayer();
    }

    protected final void pausePlayback() {
        playbackSpeed = 1;
        pausePlayer();
    }

    /**
     * After the player starts, attachRunnable (present only with a ContainerListener parent) posts
     * onUserResumesPlayback to the main thread. This happens for every start, including starts
     * triggered by the media session or a media button.
     */
    protected final void startPlayback() {
        playbackSpeed = 1;
        startPlayer();

        if(attachRunnable != null)
        {
            attachRunnable.run();
        }
    }

    protected final void rewind() {
        // Speed 1 steps straight to -1, skipping 0, and other speeds step down by one. Trace: 1 →
        // -1 → -2 → -3 → -4, and a further rewind computes -5, which is clamped to -4. From 3 it
        // gives 2, then 1.
        int newSpeed = (this.playbackSpeed == 1 ? -1 : this.playbackSpeed - 1);
        // The clamp keeps the stored speed and the speed passed to setPlaybackSpeed equal and
        // within -4..4.
        if(newSpeed > 4)
        {
            this.playbackSpeed = 4;
            setPlaybackSpeed(4);
        }
        else if(newSpeed < -4)
        {
            this.playbackSpeed = -4;
            setPlaybackSpeed(-4);
        }
        else
        {
            this.playbackSpeed = newSpeed;
            setPlaybackSpeed(newSpeed);
        }

    }

    protected final void fastForward() {
        // Mirror of rewind: -1 steps straight to 1, and other speeds step up by one. Trace: -2 →
        // -1 → 1 → 2 → 3 → 4, and a further call computes 5, which is clamped to 4.
        int newSpeed = (this.playbackSpeed == -1 ? 1 : this.playbackSpeed + 1);
        if(newSpeed > 4)
        {
            this.playbackSpeed = 4;
            setPlaybackSpeed(4);
        }
        else if(newSpeed < -4)
        {
            this.playbackSpeed = -4;
            setPlaybackSpeed(-4);
        }
        else
        {
            this.playbackSpeed = newSpeed;
            setPlaybackSpeed(newSpeed);
        }
    }

    /**
     * Only delegates to the subclass. Event bookkeeping catches up on the next state report, where
     * fireEventsAt sees the position drop below lastPosition and moves the cursor back.
     */
    protected final void seekTo(final long positionMs) {
        performSeek(positionMs);
    }

    /**
     * Builds the session inactive; applyAssetInfo activates it once an asset is ready.
     */
    private void initMediaSession() {
        audioManager = (AudioManager)getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        metadataBuilder = new MediaMetadataCompat.Builder();
        ComponentName componentName = new ComponentName(getContext(), VideoPlayer.class);
        mediaSession = new MediaSessionCompat(getContext(), logTag, componentName, null);
        mediaSession.setActive(false);
        // These flags ask for media button and transport control callbacks, which the callback
        // below routes to the player operations.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Seeds the session with the empty custom-classes bundle, so later lookups of that bundle
        // find it.
        synchronized(sessionLock) {
            ensureExtras();
            mediaSession.setExtras(sessionExtras);
        }
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            // Shared by both failure branches of the closed-captions action. It turns captions off
            // on the player and clears the stored language preference.
            private final Runnable clearCaptions = new Runnable() {
                @Override
                public final void run() {
                    setActiveCaptionsTrack(null);
                    Prefs.setCaptionsLanguage(getContext(), null);
                }
            };

            @Override
            public final void onCustomAction(final String action, final Bundle extras) {
                switch(action)
                {
                    case "VideoPlayer.ACTION_CLOSED_CAPTIONS":
                    {
                        if(extras != null)
                        {
                            // The bundle needs the app's class loader to unparcel
                            // ClosedCaptionsTrack; otherwise getParcelable cannot recreate it.
                            extras.setClassLoader(ClosedCaptionsTrack.class.getClassLoader());

                            if(extras.containsKey("VideoPlayer.ACTION_CLOSED_CAPTIONS_EXTRA_SELECTED_CLOSED_CAPTIONS_TRACK"))
                            {
                                // A present key with a null value still comes through here. It
                                // turns captions off and stores a null language through the null
                                // checks below.
                                final ClosedCaptionsTrack track = extras.getParcelable("VideoPlayer.ACTION_CLOSED_CAPTIONS_EXTRA_SELECTED_CLOSED_CAPTIONS_TRACK");
                                // The track is applied on the main thread, while the preference is
                                // written right away on the callback's thread.
                                UiThread.postToMain(new Runnable() {
                                    @Override
                                    public final void run() {
                                        setActiveCaptionsTrack(track);
                                    }
                                });

                                Prefs.setCaptionsLanguage(getContext(), (track != null ? track.getLanguageCode() : null));
                            }
                            else
                            {
                                // Didn't receive a valid track - clear it.
                                UiThread.postToMain(clearCaptions);
                            }
                        }
                        else
                        {
                            // Didn't receive any custom action extras - clear it.
                            UiThread.postToMain(clearCaptions);
                        }

                        break;
                    }

                    default:
                    {
                        Logger.error(logTag, "Unknown custom action: " + action);
                        break;
                    }
                }
            }

            @Override
            public void onPlay() {
                Logger.debug(logTag, "Received media session callback: onPlay()");
                startPlayback();
            }

            @Override
            public void onPause() {
                Logger.debug(logTag, "Received media session callback: onPause()");
                pausePlayback();
            }

            @Override
            public void onStop() {
                Logger.debug(logTag, "Received media session callback: onStop()");
                stopPlayback();
            }

            @Override
            public void onRewind() {
                Logger.debug(logTag, "Received media session callback: onRewind()");
                rewind();
            }

            @Override
            public void onFastForward() {
                Logger.debug(logTag, "Received media session callback: onFastForward()");
                fastForward();
            }

            @Override
            public void onSeekTo(long pos) {
                Logger.debug(logTag, "Received media session callback: onSeekTo(" + pos + ")");
                seekTo(pos);
            }

            @Override
            public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
                // Only key-down events of ACTION_MEDIA_BUTTON are acted on, so each press is
                // handled once. Key-ups and other intents fall through to the default handling.
                final String action = mediaButtonEvent.getAction();
                if(Intent.ACTION_MEDIA_BUTTON.equals(action))
                {
                    KeyEvent ev = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    Logger.verbose(logTag, "Received media button key event: " + (ev != null ? ev.toString() : "null"));
                    if(ev != null && ev.getAction() == KeyEvent.ACTION_DOWN && mediaSession != null)
                    {
                        MediaControllerCompat controller = mediaSession.getController();
                        if(controller != null && controller.getTransportControls() != null)
                        {
                            // The session's own last reported state decides the action. A null
                            // state leaves the event to the default handling.
                            PlaybackStateCompat playbackState = controller.getPlaybackState();
                            if(playbackState != null)
                            {
                                switch(ev.getKeyCode())
                                {
                                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    {
                                        Logger.debug(logTag, "Reacting to Play/Pause");
                                        // Any state other than STATE_PLAYING, including paused,
                                        // buffering or error, starts playback.
                                        if(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING)
                                        {
                                            pausePlayback();
                                        }
                                        else
                                        {
                                            startPlayback();
                                        }

                                        return true;
                                    }

                                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                                    {
                                        Logger.debug(logTag, "Reacting to Rewind");
                                        // Rewind happens only when the current state advertises
                                        // ACTION_REWIND. The key is consumed either way, and the
                                        // same rule holds for fast forward below.
                                        if((playbackState.getActions() & PlaybackStateCompat.ACTION_REWIND) != 0)
                                        {
                                            rewind();
                                        }
                                        return true;
                                    }

                                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                    {
                                        Logger.debug(logTag, "Reacting to FastForward");
                                        if((playbackState.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) != 0)
                                        {
                                            fastForward();
                                        }
                                        return true;
                                    }

                                    default:
                                    {
                                        Logger.debug(logTag, "Media button event '" + mediaButtonEvent + "' not handled by the video player.");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    Logger.warn(logTag, "Received unhandled media button intent: " + action);
                }

                // Reached for key-ups, unhandled keys, a missing controller or state, and
                // non-button intents.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });

        // Make sure we set the basic capabilities to be notified on.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0L, 1.0f)
                .setActions(PlaybackStateCompat.ACTION_STOP)
                .build());

        // Runs during construction, before any listener can have been added. Listeners added later
        // get the session through addMediaSessionListener with notifyExisting set.
        notifySessionCreated(mediaSession);
    }

    public void onPlayerReady() {
        // To be used by subclasses to callback.
    }

    /**
     * Writes the subclass's active and available caption tracks into the custom-classes bundle and
     * republishes the extras to the session and listeners. It runs after each onAssetReady and
     * does nothing after destroy.
     */
    protected final void pushCaptionsState() {
        if(!isDestroyed())
        {
            ClosedCaptionsTrack activeTrack = getActiveCaptionsTrack();
            ClosedCaptionsTrack[] availableTracks = getAvailableCaptionsTracks();

            Logger.debug(logTag, "Setting active captions track: " + activeTrack);
            Logger.debug(logTag, "Setting available captions tracks: " + Arrays.toString(availableTracks));
            synchronized(sessionLock) {
                ensureExtras();

                Bundle customExtras = sessionExtras.getBundle("VideoPlayer.EXTRAS_BUNDLE_CUSTOM_CLASSES");
                if(customExtras != null)
                {
                    customExtras.putParcelable("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_CC_ACTIVE_TRACK", activeTrack);
                    customExtras.putParcelableArray("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_CC_AVAILABLE_TRACKS", availableTracks);
                    mediaSession.setExtras(sessionExtras);
                    notifySessionExtrasChanged(sessionExtras);
                }
                else
                {
                    // ensureExtras creates this bundle together with sessionExtras, so it exists
                    // whenever sessionExtras does; the exception enforces that rule.
                    throw new IllegalStateException("Custom classes bundle is not present in the media session extras");
                }
            }
        }
    }

    /**
     * FLAG_SECURE keeps the window's contents out of screenshots and screen recordings. It is
     * added only when CoreConfig.analyticsEnabled is false, and onActivityStopped removes it
     * again.
     */
    public void applySecureWindow(final Activity activity) {
        if(!CoreConfig.analyticsEnabled)
        {
            // Don't allow screen capturing outside debug builds
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        else
        {
            Logger.warn(logTag, "Allowing screen capturing on debug builds. This feature is disabled in production.");
        }
    }

    public void onActivityResumed(Activity activity) {
        // Can override this
    }

    public void onActivityPaused(Activity activity) {
        // Can override this
    }

    /**
     * Clears the secure flag unconditionally. Then, unless the player is destroyed, it finishes
     * the activity for live playback or pauses on-demand playback.
     */
    public void onActivityStopped(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if(!isDestroyed())
        {
            if(isLive())
            {
                Logger.warn(logTag, "Encountered onStop when playing live; finishing activity.");
                activity.finish();
            }
            else
            {
                pausePlayer();
            }
        }
    }

    @SuppressLint("InlinedApi")
    public void destroy() {
        // getAndSet makes the teardown below run once, even with repeated or concurrent calls.
        if(!destroyed.getAndSet(true))
        {
            // Interrupts a running fetch. Its applyAssetInfo would do nothing anyway, because
            // destroyed is already set.
            if(dataFetchTask != null)
            {
                dataFetchTask.cancel(true);
                dataFetchTask = null;
            }

            if(noisyAudioReceiver != null)
            {
                getContext().unregisterReceiver(noisyAudioReceiver);
                noisyAudioReceiver = null;
            }

            // Clearing under the events monitor waits for any event scan in progress to finish
            // first.
            synchronized(events)
            {
                lastPosition.set(0);
                events.clear();
                eventCursor.set(-1);
            }

            // Gives up any focus request still held before dropping the manager.
            if(audioManager != null)
            {
                if(audioFocusListener != null)
                {
                    audioManager.abandonAudioFocus(audioFocusListener);
                    audioFocusListener = null;
                }
                audioManager = null;
            }
            transientAudioLoss.set(false);
            hasAudioFocus.set(false);

            stopProgressTimer();

            // The session is deactivated and its extras and callback are detached before release,
            // then the field is nulled. The null checks elsewhere rely on that.
            if(mediaSession != null)
            {
                mediaSession.setActive(false);
                mediaSession.setExtras((Bundle)null);
                mediaSession.setCallback((MediaSessionCompat.Callback)null);
                mediaSession.release();
                mediaSession = null;
            }
            synchronized(sessionLock)
            {
                sessionExtras = null;
            }
            attachRunnable = null;

            // Listeners hear of destruction before the set is cleared.
            notifySessionDestroyed();
            mediaSessionListeners.clear();

            finishedPlaying.set(false);
        }
    }

    public boolean isDestroyed() {
        return destroyed.get();
    }

    /**
     * Does nothing while a timer exists, so a second call with a different delay keeps the first
     * schedule. The Timer ticks on its own thread, and each tick is posted to the main thread, so
     * onProgressTick runs there every 500 ms after the initial delay.
     */
    protected final synchronized void startProgressTimer(final int delayMs) {
        if(progressTimer == null)
        {
            progressTimer = new Timer();
            // Tick every 500ms on the main thread
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    UiThread.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            onProgressTick();
                        }
                    });
                }
            }, delayMs, 500L);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so the field is nulled and the next start builds a
     * new timer.
     */
    protected final synchronized void stopProgressTimer() {
        if(progressTimer != null)
        {
            progressTimer.cancel();
        }

        progressTimer = null;
    }

    protected void onProgressTick() {
        // Can override this.
    }

    /**
     * The single sink for state reports from the subclass and from reportError. It pushes the
     * state to the session, may request audio focus, and then fires due timed events in the
     * background. For the finished case it first fires the remaining timed events and the
     * post-events synchronously, and afterwards posts handleFinished.
     */
    protected final void onPlaybackStateChanged(final PlaybackStateCompat state) {
        // The end's cue points fire before the session reports it (state 11, once per player):
        // the screen releases this player, and with it the cue points, when it hears of the end.
        final boolean finished = state.getState() == 11 && !finishedPlaying.getAndSet(true);
        if(finished)
        {
            fireEventsAt(state.getPosition());
            firePostEvents();
        }

        if(mediaSession != null)
        {
            mediaSession.setPlaybackState(state);
        }

        // Focus is requested only when the state is STATE_PLAYING, no focus is held and no request
        // is outstanding. A non-null audioFocusListener marks an outstanding request, so repeated
        // playing reports do not request again.
        if(!hasAudioFocus.get() && audioFocusListener == null && state.getState() == PlaybackStateCompat.STATE_PLAYING)
        {
            Logger.warn(logTag, "Looks like we don't have audio focus while in playback state - attempting to grab");
            audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int type) {
                    VideoPlayer.this.onAudioFocusChanged(type);
                }
            };

            // AUDIOFOCUS_GAIN asks for long-term focus on the music stream.
            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            switch(result)
            {
                // A refused request is handled as a permanent loss, which abandons the request,
                // clears the listener and pauses the player.
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    UiThread.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            onAudioFocusChanged(AudioManager.AUDIOFOCUS_LOSS);
                        }
                    });
                    onAudioFocusChanged(AudioManager.AUDIOFOCUS_LOSS);
                    break;

                // Granted focus goes through the same handler the system would call, which marks
                // hasAudioFocus and restores full volume.
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    UiThread.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            onAudioFocusChanged(AudioManager.AUDIOFOCUS_GAIN);
                        }
                    });
                    break;
            }
        }

        // Event scans run off the main thread, and the finished case hops back to the main thread
        // for handleFinished. The state object is captured for the background run.
        UiThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                fireEventsAt(state.getPosition());

                // State 11 is treated as playback having finished; only react to it once.
                if(finished)
                {
                    Logger.debug(logTag, "Finished playing state encountered.");

                    UiThread.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            handleFinished();
                        }
                    });
                }
            }
        });
    }

    /**
     * Inflating with attachToRoot true adds the subclass layout as children of this view and
     * returns the root. layoutView is therefore this FrameLayout, and the click listener set on it
     * covers the whole player.
     */
    private void inflateLayout() {
        layoutView = LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
    }

    protected abstract int getLayoutId();

    /**
     * When the parent implements ContainerListener, taps on the player go to onSurfaceTouch and
     * each startPlayback notifies onUserResumesPlayback. The parent is captured at attach time.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(getParent() instanceof ContainerListener)
        {
            layoutView.setOnClickListener(new OnClickListener() {
                private final ContainerListener container = (ContainerListener)getParent();

                @Override
                public void onClick(final View v) {
                    container.onSurfaceTouch();
                }
            });

            attachRunnable = new Runnable() {
                private final ContainerListener container = (ContainerListener)getParent();

                @Override
                public void run() {
                    UiThread.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            container.onUserResumesPlayback();
                        }
                    });
                }
            };
        }
        else
        {
            Logger.warn(logTag, "ViewPlayer is not a member of a VideoViewTouchAware ViewGroup - certain touch events will not be available.");
        }
    }

    /**
     * Hook checked at the start of each fetch. Returning false cancels the fetch, which makes
     * onCancelled report the general data error.
     */
    protected boolean isPlayable(final VideoDataFetchFactory.PlayableAssetInfo info, final CMSAsset asset) {
        return true;
    }

    /**
     * The asset is not ready until the new fetch finishes; a fetch still running for an earlier
     * asset is cancelled. After destroy, this call does nothing.
     */
    public final synchronized void setPlayableAssetInformation(final VideoDataFetchFactory.PlayableAssetInfo info) {
        if(!destroyed.get())
        {
            assetReady.set(false);
            if(dataFetchTask != null)
            {
                dataFetchTask.cancel(true);
            }
            // The new task replaces dataFetchTask before it starts, so the cancelled task finds it
            // is no longer current and stays silent in onCancelled.
            dataFetchTask = new DataFetchTask(info);

            // Runs on a thread pool, so a cancelled fetch may still be winding down while the new
            // one starts.
            AsyncTasks.executeOnPool(dataFetchTask, new Void[0]);
        }
    }

    /**
     * Called on the main thread from onPostExecute. It marks the asset ready, then on a background
     * thread fires pre-events, activates the session, sets metadata and stores the asset and info
     * in the custom-classes bundle. onAssetReady and pushCaptionsState come last on the main
     * thread, so isLive already sees the new info inside onAssetReady.
     */
    private void applyAssetInfo(final CMSAsset asset, final VideoDataFetchFactory.PlayableAssetInfo info) {
        if(!destroyed.get())
        {
            assetReady.set(true);
            UiThread.runInBackground(new Runnable() {
                @Override
                public void run() {
                    firePreEvents();

                    mediaSession.setActive(true);
                    mediaSession.setMetadata(metadataBuilder
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, info.getTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, info.getTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, info.getSubTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, info.getDescription())
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, (asset != null ? asset.getName() : null))
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, info.getDuration())
                            .build());

                    synchronized(sessionLock) {
                        ensureExtras();

                        Bundle customExtras = sessionExtras.getBundle("VideoPlayer.EXTRAS_BUNDLE_CUSTOM_CLASSES");
                        if(customExtras != null)
                        {
                            customExtras.setClassLoader(VideoDataFetchFactory.PlayableAssetInfo.class.getClassLoader());
                            customExtras.putParcelable("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_CMS_ASSET", asset);
                            customExtras.putParcelable("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_PLAYABLE_ASSET_INFO", info);
                            mediaSession.setExtras(sessionExtras);

                            notifySessionExtrasChanged(sessionExtras);
                        }
                        else
                        {
                            throw new IllegalStateException("Custom classes bundle is not present in the media session extras");
                        }
                    }

                    UiThread.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            onAssetReady(asset, info);
                            pushCaptionsState();
                        }
                    });
                }
            });
        }
    }

    /**
     * Every caller already holds sessionLock, and the inner lock is reentrant. Both bundles get
     * the app's class loader, so parcelables stored in them can be read back.
     */
    private void ensureExtras() {
        synchronized(sessionLock) {
            if(sessionExtras == null)
            {
                // Initialize our media session extras.
                sessionExtras = new Bundle(VideoDataFetchFactory.PlayableAssetInfo.class.getClassLoader());
                sessionExtras.putBundle("VideoPlayer.EXTRAS_BUNDLE_CUSTOM_CLASSES", new Bundle(VideoDataFetchFactory.PlayableAssetInfo.class.getClassLoader()));
            }
        }
    }

    /**
     * Called on the main thread once cue points are merged and the session carries the new
     * metadata and extras.
     */
    protected abstract void onAssetReady(final CMSAsset asset, final VideoDataFetchFactory.PlayableAssetInfo info);

    /**
     * Sets a known duration for the current player by updating the media session metadata.
     * @param duration the duration reported by the stream
     * @return if setting the known duration succeeded or not.
     */
    protected final boolean setKnownDuration(final long duration) {
        // The builder is reused, so the title and other fields from applyAssetInfo stay and only
        // the duration is replaced.
        boolean success = false;
        if(metadataBuilder != null)
        {
            mediaSession.setMetadata(metadataBuilder
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build());

            success = true;
        }
        else
        {
            Logger.error(logTag, "Failed to set known asset duration from stream");
        }

        return success;
    }

    protected final int getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * Routes the error through onPlaybackStateChanged with position 0, so the session shows
     * STATE_ERROR with only ACTION_STOP offered before the subclass's onError runs.
     */
    private void reportError(final Throwable error) {
        onPlaybackStateChanged(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_ERROR, 0L, 1f)
                .setErrorMessage(error.getMessage())
                .setActions(PlaybackStateCompat.ACTION_STOP)
                .build());
        onError(error);
    }

    private void handleFinished() {
        onPlaybackComplete();
    }

    /**
     * The set keeps one entry per listener. With notifyExisting and a live session, the listener
     * receives onSessionCreated even if it was already registered.
     */
    public synchronized void addMediaSessionListener(final MediaSessionAware listener, final boolean notifyExisting) {
        if(!mediaSessionListeners.contains(listener) && mediaSessionListeners.add(listener))
        {
            Logger.debug(logTag, "Adding MediaSessionAware: " + listener);
        }

        if(notifyExisting && mediaSession != null)
        {
            Logger.debug(logTag, "Notifying MediaSessionAware of existing session: " + listener);
            listener.onSessionCreated(mediaSession);
        }
    }

    public synchronized void removeMediaSessionListener(final MediaSessionAware listener) {
        if(mediaSessionListeners.remove(listener))
        {
            Logger.debug(logTag, "Removing MediaSessionAware: " + listener);
        }
    }

    /**
     * Iterating over a copy lets a listener add or remove listeners inside its callback without a
     * ConcurrentModificationException.
     */
    private void notifySessionCreated(final MediaSessionCompat mediaSession) {
        Logger.debug(logTag, "Notifying " + mediaSessionListeners.size() + " MediaSessionAware listeners that a session has been created");
        for(MediaSessionAware listener : new HashSet<>(mediaSessionListeners))
        {
            listener.onSessionCreated(mediaSession);
        }
    }

    /**
     * Skipped once the session has been released, so destroy's cleanup sends no extras updates.
     */
    private void notifySessionExtrasChanged(final Bundle extras) {
        if(mediaSession != null)
        {
            Logger.debug(logTag, "Notifying " + mediaSessionListeners.size() + " MediaSessionAware listeners that a session has changed its extras");
            for(MediaSessionAware listener : new HashSet<>(mediaSessionListeners))
            {
                listener.onExtrasChanged2(extras);
            }
        }
    }

    private void notifySessionDestroyed() {
        Logger.debug(logTag, "Notifying " + mediaSessionListeners.size() + " MediaSessionAware listeners that the session has been destroyed");
        for(MediaSessionAware listener : new HashSet<>(mediaSessionListeners))
        {
            listener.onSessionDestroyed2();
        }
    }

    /**
     * Returns false when a fetch has already launched its providers, meaning this fetcher joins
     * only the next fetch. The shared monitor keeps the add from overlapping the loop in
     * doInBackground.
     */
    public final boolean registerEventProvider(final CuePointFetcher fetcher) {
        synchronized(providersRunning) {
            eventProviders.add(fetcher);
        }

        return !providersRunning.get();
    }

    /**
     * Listeners receive each fired cue point on a background thread through EventDispatchTask.
     */
    public final void addEventListener(final CuePointListener eventListener) {
        synchronized(eventListeners) {
            eventListeners.add(eventListener);
        }
    }

    /**
     * Runs from applyAssetInfo's background step before the session is activated. Locks are taken
     * events first, then eventListeners, the same order used by the other fire methods.
     */
    private void firePreEvents() {
        if(!destroyed.get())
        {
            synchronized(events) {
                synchronized(eventListeners) {
                    for(CuePoint event : events)
                    {
                        // A position of -2 marks a pre-event
                        if(event.getPosition() == -2)
                        {
                            Logger.debug(logTag, "Pre-Event fired (" + eventListeners.size() + " listeners): " + event);
                            for(CuePointListener listener : eventListeners)
                            {
                                EventDispatchTask.obtain().dispatch(listener, event);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called once, from onPlaybackStateChanged when state 11 first arrives. fireEventsAt skips
     * post-events.
     */
    private void firePostEvents() {
        if(!destroyed.get())
        {
            synchronized(events) {
                synchronized(eventListeners) {
                    for(CuePoint event : events) {
                        // A position of -1 marks a post-event
                        if(event.getPosition() == -1)
                        {
                            Logger.debug(logTag, "Post-Event fired (" + eventListeners.size() + " listeners): " + event);
                            for(CuePointListener listener : eventListeners)
                            {
                                EventDispatchTask.obtain().dispatch(listener, event);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fires every timed event between the cursor and currentPosition, in list order, and moves the
     * cursor past them. A position lower than the previous one only moves the cursor back and
     * fires nothing.
     */
    private void fireEventsAt(final long currentPosition) {
        if(!destroyed.get())
        {
            synchronized(events)
            {
                synchronized(eventListeners)
                {
                    // getAndSet records the new position for the next call in both branches.
                    if(lastPosition.getAndSet(currentPosition) > currentPosition)
                    {
                        Logger.warn(logTag, "It looks like we went back in time; the user may have sought backwards. No events will be fired.");
                        boolean foundEvent = false;
                        // Example with event positions 5000, 10000 and 20000 and cursor 1: a
                        // report at 7000 after 15000 finds index 1 (10000 > 7000) and sets the
                        // cursor to 0, so 10000 fires again when playback reaches it.
                        for(int i = 0; i < events.size(); i++)
                        {
                            CuePoint event = events.get(i);
                            if(event.getPosition() > currentPosition)
                            {
                                Logger.warn(logTag, "Event Cursor reset to position " + (i - 1));
                                eventCursor.set(i-1);
                                foundEvent = true;
                                break;
                            }
                        }

                        // When every event lies at or before the new position, the cursor goes to
                        // -1. The next forward scan then fires every timed event up to that
                        // position again.
                        if(!foundEvent)
                        {
                            Logger.warn(logTag, "Event Cursor reset to position -1 (all events will be re-fired)");
                            eventCursor.set(-1);
                        }
                    }
                    else
                    {
                        // One flag per cue point type, fresh for each call, limits exclusive
                        // events to one per type per scan.
                        boolean[] firedExclusive = new boolean[CuePoint.CuePointType.values().length];
                        int position;
                        // Example with positions 5000, 10000 and 20000, cursor -1 and a report at
                        // 12000: indices 0 and 1 fire, index 2 breaks the loop with position 2,
                        // and the cursor becomes 1. A later report at 25000 starts at index 2,
                        // ends with position 3 and leaves the cursor at 2.
                        for(position = Math.max(eventCursor.get()+1, 0); position < events.size(); position++)
                        {
                            CuePoint event = events.get(position);

                            if(event.getPosition() == -2 || event.getPosition() == -1)
                            {
                                // Skip non-time-based events.
                                continue;
                            }
                            else if(event.getPosition() > currentPosition)
                            {
                                // Have we reached the end of events?
                                break;
                            }
                            else if(event.isExclusive())
                            {
                                // Is the event 'exclusive'?
                                if(firedExclusive[event.getType().ordinal()])
                                {
                                    // Looks like we already fired an exclusive event for its type this check.
                                    Logger.warn(logTag, "Event being ignored as it is tagged as exclusive and one was already fired during this check: " + event.toString());
                                    // The cursor still moves past a skipped exclusive event, so it
                                    // fires later only if a backwards seek moves the cursor before
                                    // it.
                                    continue;
                                }
                                else
                                {
                                    // Mark that we fired an exclusive operation for this type.
                                    firedExclusive[event.getType().ordinal()] = true;
                                }
                            }

                            Logger.debug(logTag, "Event fired (" + eventListeners.size() + " listeners): " + event);
                            for(CuePointListener listener : eventListeners)
                            {
                                // Dispatch through a pooled task
                                EventDispatchTask.obtain().dispatch(listener, event);
                            }
                        }
                        // position is the first index not handled, or events.size(), so the cursor
                        // ends on the last index handled.
                        eventCursor.set(position - 1);
                    }
                }
            }
        }
    }

    /**
     * Logs and ignores additions after destroy. Otherwise it appends the events, re-sorts them by
     * CuePoint's natural order and republishes the progress markers, all under the events lock, so
     * a scan never sees a half-sorted list.
     */
    protected final void addEvents(final List<? extends CuePoint> additionalEvents) {
        if(isDestroyed())
        {
            Logger.error(logTag, "Request to add events after player was destroyed!");

        }
        else
        {
            Logger.debug(logTag, "Request to add " + additionalEvents.size() + " events");
            synchronized(events) {
                for(CuePoint event : additionalEvents)
                {
                    events.add(event);
                }
                Collections.sort(events);
                updateProgressMarkers();
            }
        }
    }

    /**
     * Only visible timed events become markers. Positions and durations go from milliseconds to
     * whole seconds by integer division, for example 90500 ms → 90. Markers sit at the top level
     * of the extras, not in the custom-classes bundle.
     */
    private void updateProgressMarkers() {
        synchronized(events) {
            ArrayList<MarkableSeekBar.RawMarker> eventPositions = new ArrayList<>();

            for(CuePoint event : events)
            {
                if(event.isVisibleOnProgressBar()
                        && event.getPosition() != -2
                        && event.getPosition() != -1)
                {
                    Logger.verbose(logTag, "Adding marker at position " + event.getPosition() + "ms");
                    eventPositions.add(new MarkableSeekBar.RawMarker(event.getPosition() / 1000, event.getDuration() / 1000, event.getMarkerStyle()));
                }
            }

            Logger.verbose(logTag, "Setting " + (eventPositions.size() > 0 ? eventPositions.size() + " progress markers at positions: " + Utils.collectionToString(eventPositions) : "no progress markers.") );

            if(mediaSession != null)
            {
                // Taken while the events lock is held, so the lock order here is events, then
                // sessionLock.
                synchronized (sessionLock) {
                    ensureExtras();
                    sessionExtras.putParcelableArrayList("VideoPlayer.EXTRAS_BUNDLE_EVENT_MARKERS", eventPositions);
                    mediaSession.setExtras(sessionExtras);

                    notifySessionExtrasChanged(sessionExtras);
                }
            }
        }
    }

    /**
     * Concrete player operations. They are invoked from whichever thread the triggering path runs
     * on: session callbacks, broadcasts, focus changes or the fetch's main-thread steps.
     */
    protected abstract void pausePlayer();
    protected abstract void startPlayer();
    protected abstract void stopPlayer();
    protected abstract void setVolume(float level);
    protected abstract void onPlaybackComplete();
    protected abstract void onError(final Throwable t);
    protected abstract void performSeek(final long positionMs);
    /**
     * Receives a value within -4..4 and never 0, as computed by rewind (negative values) and
     * fastForward (positive values).
     */
    protected abstract void setPlaybackSpeed(final int direction);
    protected abstract void setActiveCaptionsTrack(final ClosedCaptionsTrack track);
    protected abstract ClosedCaptionsTrack getActiveCaptionsTrack();

    protected abstract ClosedCaptionsTrack[] getAvailableCaptionsTracks();

    /**
     * Public so the system focus listener and onPlaybackStateChanged can feed it. It is ignored
     * after destroy.
     */
    public void onAudioFocusChanged(final int type) {
        if(!isDestroyed())
        {
            switch(type)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Logger.debug(logTag, "Gained audio focus");
                    // Only a gain that follows a transient loss restarts the player; after a
                    // permanent loss nothing restarts it here. Every gain also restores full
                    // volume after ducking.
                    if(transientAudioLoss.getAndSet(false))
                    {
                        Logger.debug(logTag, "Gained audio focus after a transient loss; auto resuming");
                        startPlayer();
                    }
                    hasAudioFocus.set(true);
                    setVolume(1.0f);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    Logger.warn(logTag, "We lost audio focus; pausing playback");
                    // Abandoning the request and nulling the listener lets onPlaybackStateChanged
                    // request focus again the next time playback reports STATE_PLAYING.
                    if(audioManager != null && audioFocusListener != null)
                    {
                        audioManager.abandonAudioFocus(audioFocusListener);
                    }
                    audioFocusListener = null;
                    transientAudioLoss.set(false);
                    hasAudioFocus.set(false);
                    pausePlayer();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Logger.warn(logTag, "We lost audio focus (transient); pausing playback");
                    // The flag makes the next gain resume playback automatically.
                    transientAudioLoss.set(true);
                    hasAudioFocus.set(false);
                    pausePlayer();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Logger.warn(logTag, "Transient audio focus change; can duck (reducing volume)");
                    // Ducking halves the volume and leaves playback running; the next gain
                    // restores 1.0.
                    setVolume(0.5f);
                    break;

                default:
                    Logger.warn(logTag, "Unhandled audio focus event: " + type);
                    break;
            }
        }
    }

    /**
     * Reads liveness from the asset info stored in the session extras. It is false before any
     * asset has been applied and after destroy has dropped the extras.
     */
    protected final boolean isLive() {
        synchronized(sessionLock) {
            boolean isLive = false;
            if(sessionExtras != null)
            {
                Bundle extras = sessionExtras.getBundle("VideoPlayer.EXTRAS_BUNDLE_CUSTOM_CLASSES");
                if(extras != null)
                {
                    extras.setClassLoader(VideoDataFetchFactory.PlayableAssetInfo.class.getClassLoader());
                    VideoDataFetchFactory.PlayableAssetInfo info = extras.getParcelable("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_PLAYABLE_ASSET_INFO");
                    isLive = (info != null && info.isLive());
                }
                else
                {
                    throw new IllegalStateException("Custom classes bundle is not present in the media session extras");
                }
            }
            return isLive;
        }
    }

    /**
     * Fetches cue point events from all registered {@link CuePointFetcher}s before the asset is applied.
     */
    private final class DataFetchTask extends AsyncTask<Void, Void, FetchResult> {
        private final CMSAsset asset;
        private final VideoDataFetchFactory.PlayableAssetInfo info;

        private DataFetchTask(final VideoDataFetchFactory.PlayableAssetInfo info)
        {
            this.asset = info.getAsset();
            this.info = info;
        }

        @Override
        protected final void onPreExecute() {
            // Runs on the main thread before the background work. Registrations made from now on
            // return true until the providers are launched.
            providersRunning.set(false);
        }

        /**
         * Each provider runs on its own WorkerThread, and results are merged on the main thread
         * through addEvents. The semaphore is released there only after the merge, or directly
         * when the provider is interrupted. A null result merges nothing but still releases.
         */
        private WorkerThread fetchFromProvider(final CuePointFetcher fetcher, final Semaphore semaphore) {
            final WorkerThread worker = new WorkerThread();
            worker.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        final List<? extends CuePoint> fetchedEvents = fetcher.fetchCuePoints(getContext(), asset, info);
                        UiThread.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if(fetchedEvents != null)
                                {
                                    addEvents(fetchedEvents);
                                }

                                semaphore.release();
                            }
                        });
                    }
                    catch(InterruptedException e)
                    {
                        Logger.error(logTag, "Failed to fetch events for provider: " + fetcher.toString());
                        semaphore.release();
                    }
                }
            });
            return worker;
        }

        @Override
        protected final FetchResult doInBackground(final Void... nothing) {
            if(!isPlayable(info, asset))
            {
                cancel(true);
            }

            if(isCancelled())
            {
                return FetchResult.CANCELLED;
            }
            else
            {
                final Semaphore semaphore;
                final Vector<WorkerThread> threads;
                synchronized(providersRunning) {
                    // Acquirable once every provider has released
                    semaphore = new Semaphore(1 - eventProviders.size());
                    threads = new Vector<>(eventProviders.size());
                    for(CuePointFetcher fetcher : eventProviders)
                    {
                        threads.add(fetchFromProvider(fetcher, semaphore));
                    }
                    providersRunning.set(true);
                }

                try {
                    // Permits start at 1 - n, and each provider adds one. With three providers
                    // they go -2, -1, 0, 1, and acquire returns after the third release. With no
                    // providers they start at 1 and acquire returns at once.
                    semaphore.acquire();
                }
                catch(InterruptedException e)
                {
                    Logger.warn(logTag, "Interrupted while waiting for event providers", e);
                    // Cancelling itself marks the task cancelled, so the branch below cleans up
                    // and the result becomes CANCELLED.
                    cancel(true);
                }

                // On cancellation, pending work on each worker is cleared and the thread is
                // interrupted. A provider that throws InterruptedException still releases its
                // permit.
                if(isCancelled())
                {
                    providersRunning.set(false);
                    for(WorkerThread thread : threads)
                    {
                        thread.clear(null);
                        thread.interrupt();
                    }
                }

                // quitSafely lets each worker finish messages already due and then stop. This runs
                // on both the success and the cancelled path.
                for(WorkerThread thread : threads)
                {
                    thread.quitSafely();
                }

                threads.clear();

                return (isCancelled() ? FetchResult.CANCELLED : FetchResult.SUCCESS);
            }
        }

        @Override
        protected final void onCancelled(final FetchResult result) {
            // A fetch replaced by the next asset's reports nothing; that asset's fetch reports.
            if(dataFetchTask != null && dataFetchTask != this)
            {
                return;
            }
            String errorMessage;
            if(result == null)
            {
                errorMessage = getContext().getResources().getString(AppResources.Strings.video_player_error_data_general);
            }
            else
            {
                switch(result)
                {
                    case NOT_AUTHORIZED:
                        errorMessage = getContext().getResources().getString(AppResources.Strings.video_player_error_data_not_authorized);
                        break;

                    default:
                        errorMessage = getContext().getResources().getString(AppResources.Strings.video_player_error_data_general);
                        break;
                }
            }
            reportError(new Throwable(errorMessage));
        }

        @Override
        protected final void onPostExecute(final FetchResult result) {
            // applyAssetInfo runs only for SUCCESS; every other outcome becomes an error report.
            if(result == null || result != FetchResult.SUCCESS)
            {
                // The fetch failed or was cancelled
                onCancelled(result);
            }
            else
            {
                applyAssetInfo(asset, info);
            }
        }
    }

    /**
     * Outcome of a fetch. onCancelled maps NOT_AUTHORIZED to its own message and every other value
     * to the general one.
     */
    private enum FetchResult
    {
        SUCCESS,
        NOT_AUTHORIZED,
        CANCELLED,
        GENERAL_ERROR
    }

    /**
     * Pooled runnable that delivers one cue point to one listener on a background thread. A task
     * goes back to the shared pool only after its delivery, so it is never handed out while in
     * use. The pool grows to the largest number of deliveries in flight at once.
     */
    private static final class EventDispatchTask implements Runnable {
        private static final Queue<EventDispatchTask> pool = new ConcurrentLinkedQueue<>();
        private CuePointListener listener = null;
        private CuePoint event = null;

        private void dispatch(final CuePointListener newListener, final CuePoint newEvent)
        {
            this.listener = newListener;
            this.event = newEvent;
            UiThread.runInBackground(this);
        }

        @Override
        public final void run() {
            // The fields are cleared after delivery so a pooled task does not keep the listener or
            // the event reachable.
            listener.onCuePoint(event);
            listener = null;
            event = null;
            pool.offer(this);
        }

        private static EventDispatchTask obtain() {
            EventDispatchTask task = pool.poll();
            return (task == null ? new EventDispatchTask() : task);
        }
    }

    /**
     * Receivers of session lifecycle events. onSessionCreated arrives on add with notifyExisting,
     * onExtrasChanged2 after each extras update while the session exists, and onSessionDestroyed2
     * from destroy.
     */
    public interface MediaSessionAware {
        void onSessionCreated(final MediaSessionCompat mediaSession);
        void onExtrasChanged2(final Bundle sessionExtras);
        void onSessionDestroyed2();
    }

    /**
     * Parcelable caption track that is passed through the session extras and the closed-captions
     * custom action.
     */
    public static final class ClosedCaptionsTrack implements Parcelable
    {
        private final int index;
        private final String languageCode;
        private final String displayLanguage;

        public ClosedCaptionsTrack(final int trackIndex, final String languageCode, final String displayLanguage) {
            this.index = trackIndex;
            this.languageCode = languageCode;
            // A non-empty code with an empty display name gets its name from LocaleResolver's
            // locale for that code. An empty code keeps whatever display name was given.
            if(!TextUtils.isEmpty(this.languageCode) && TextUtils.isEmpty(displayLanguage))
            {
                // We have a language code, but no display name - we'll resolve it from the code
                this.displayLanguage = LocaleResolver.getLocale(this.languageCode).getDisplayLanguage();
            }
            else
            {
                this.displayLanguage = displayLanguage;
            }
        }

        public final int getIndex() {
            return this.index;
        }

        public final String getLanguageCode() {
            return this.languageCode;
        }

        public final String getDisplayName(final Context context) {
            // Falls back to the localized unknown string when no display name is available.
            return (TextUtils.isEmpty(this.displayLanguage) ? context.getResources().getString(AppResources.Strings.unknown) : this.displayLanguage);
        }

        @Override
        public final boolean equals(final Object other) {
            if(other instanceof VideoPlayer.ClosedCaptionsTrack)
            {
                VideoPlayer.ClosedCaptionsTrack o = (VideoPlayer.ClosedCaptionsTrack)other;
                // Tracks are equal only when index, code and display name all match, and
                // TextUtils.equals treats two nulls as equal.
                return index == o.index && TextUtils.equals(languageCode, o.languageCode) && TextUtils.equals(displayLanguage, o.displayLanguage);
            }

            return false;
        }

        @Override
        public final String toString() {
            return "Index=" + this.index + ", LanguageCode=" + this.languageCode + ", DisplayLanguage=" + this.displayLanguage;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(final Parcel dest, final int flags) {
            // The write order must match the read order in the Parcel constructor: index, code,
            // display name.
            dest.writeInt(this.index);
            dest.writeString(this.languageCode);
            dest.writeString(this.displayLanguage);
        }

        public static final Creator<ClosedCaptionsTrack> CREATOR = new Creator<ClosedCaptionsTrack>() {
            @Override
            public final ClosedCaptionsTrack createFromParcel(final Parcel source) {
                return new ClosedCaptionsTrack(source);
            }

            @Override
            public final ClosedCaptionsTrack[] newArray(final int size) {
                return new ClosedCaptionsTrack[size];
            }
        };

        /**
         * Restores the fields as written, without resolving the display name again.
         */
        private ClosedCaptionsTrack(final Parcel source) {
            this.index = source.readInt();
            this.languageCode = source.readString();
            this.displayLanguage = source.readString();
        }
    }
}
