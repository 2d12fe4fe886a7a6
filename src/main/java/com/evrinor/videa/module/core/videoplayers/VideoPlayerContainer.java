package com.evrinor.videa.module.core.videoplayers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Logger;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.videoplayers.ads.BaseAdPlayer;
import com.evrinor.videa.module.core.videoplayers.controls.BaseVideoPlayerControls;
import com.evrinor.videa.module.core.videoplayers.controls.PlayerControlsView;
import com.evrinor.videa.module.core.videoplayers.controls.TvVideoPlayerControls;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A layout view holding the video player and its siblings (such as player controls).
 */
public final class VideoPlayerContainer extends FrameLayout implements VideoPlayer.MediaSessionAware, BaseAdPlayer.AdListener, ContainerListener
{
    /**
     * The ANIMATE_IN and ANIMATE_OUT states make handleTouch ignore touches until the running fade
     * ends.
     */
    private enum UiState
    {
        STATE_VISIBLE,
        STATE_INVISIBLE,
        STATE_ANIMATE_IN,
        STATE_ANIMATE_OUT
    }

    /**
     * An interface that can be used to listen for animations in and out on a containers overlay views.
     */
    public interface OverlayListener
    {
        void onOverlayShown();
        void onOverlayHidden();
    }

    private static final String TAG = Logger.getTag(VideoPlayerContainer.class);

    // The primary player serving this container.
    private VideoPlayer videoPlayer;

    // As needed, a secondary ad player can be brought into focus.
    private BaseAdPlayer adVideoPlayer;
    /**
     * True while the ad player is in the view tree and the primary player is hidden; touch
     * handling is skipped meanwhile.
     */
    private final AtomicBoolean adFocused = new AtomicBoolean(false);

    // Controls on the player
    private BaseVideoPlayerControls controls;

    private ColorableProgressBar progressBar;

    // UI timing
    private final long hideDelayMillis = 5000L;
    /**
     * Auto-hide delay after the user resumes playback or an ad gives up focus, against 5000 ms
     * otherwise.
     */
    private final long shortDelayMillis = 1000L;

    // UI State
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts VISIBLE because the controls start opaque; initViews then schedules the first hide.
     */
    private UiState uiState = UiState.STATE_VISIBLE;
    /**
     * Faded in and out together with the controls; views that implement OverlayListener are told
     * when they show and hide.
     */
    private final List<View> overlayViews = new LinkedList<>();
    /**
     * While set, animateOut does nothing, so the overlays stay on screen.
     */
    private final AtomicBoolean stickyUi = new AtomicBoolean(false);

    // Playback events
    private MediaControllerCompat controller;
    private MediaCallback controllerCallback;

    // The most-recent playback state from controller callbacks
    private PlaybackStateCompat currentState;

    // UI animation duration
    private int animDuration = 250;

    // ------------------ Construction methods

    public VideoPlayerContainer(Context context)
    {
        super(context);
        this.initViews();
    }

    public VideoPlayerContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.initViews();
    }

    public VideoPlayerContainer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.initViews();
    }

    @TargetApi(21)
    public VideoPlayerContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initViews();
    }

    /**
     * Children are added in draw order: controls, then the progress bar on top. attachPlayers
     * later inserts the player at index 0, beneath both.
     */
    private void initViews()
    {
        // Initialize defaults

        this.animDuration = this.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Platform specific pieces

        switch (DeviceFormHelper.getDeviceForm())
        {
            // These device form values get TV controls; every other form gets PlayerControlsView.
            case 2:
            case 4:
            case 5:
                this.controls = new TvVideoPlayerControls(this.getContext());
                break;
            default:
                this.controls = new PlayerControlsView(this.getContext());
                break;
        }

        // Initially, add the controls.
        final LayoutParams controlsLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(this.controls, controlsLayoutParams);

        final LayoutParams progressBarLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.gravity = Gravity.CENTER;
        this.progressBar = new ColorableProgressBar(this.getContext());
        this.progressBar.setColor(ConfigManager.getInstance().getCurrentConfig().getProgressColor(this.getContext()));
        this.progressBar.setLayoutParams(progressBarLayoutParams);
        this.addView(this.progressBar);

        // Start out by making some pieces visible - this will get the automatic hide mechanism running.
        this.handleTouch(false, false);
    }

    @Override
    public final void onSurfaceTouch()
    {
        // A surface touch toggles the overlays: it hides them if visible and shows them if hidden.
        Logger.debug(TAG, "Received onSurfaceTouch");
        this.handleTouch(true, false);
    }

    @Override
    public final void onControlTouch()
    {
        Logger.debug(TAG, "Received onControlTouch");
        // A control touch keeps the overlays up and restarts the normal 5000 ms hide timer.
        this.handleTouch(false, false);
    }

    @Override
    public final void onUserResumesPlayback()
    {
        Logger.debug(TAG, "Received onUserResumesPlayback");
        // Uses the 1000 ms delay so the overlays clear soon after playback resumes.
        this.handleTouch(false, true);
    }

    @SuppressLint("SwitchIntDef")
    private void refreshBufferingState()
    {
        // With no state yet, the progress bar keeps whatever visibility it had.
        if (this.currentState == null)
        {
            Logger.warn(TAG, "No PlaybackState available");
        }
        else
        {
            switch (this.currentState.getState())
            {
                // Buffering, no media and connecting count as loading. Every other state hides the
                // bar.
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_CONNECTING:
                    Logger.debug(TAG, "Video is buffering or is not loaded; showing progress bar");
                    this.showProgressBar();
                    break;
                default:
                    this.hideProgressBar();
                    break;
            }
        }
    }

    // ------------------ UI helper methods

    /**
     * Handles a touch on the view.
     * @param fadeAway When true and the UI is visible, cause the UI to fade away.
     * @param keepPlaying When true, the auto-hide uses the shortened delay.
     */
    private void handleTouch(boolean fadeAway, boolean keepPlaying)
    {
        // Touches are ignored while the ad player has focus.
        if (!this.adFocused.get())
        {
            // Guards uiState, which the animation listeners also write under this lock.
            synchronized(this)
            {
                switch (this.uiState)
                {
                    case STATE_VISIBLE:
                        if (fadeAway)
                            this.animateOut();
                        else
                            this.scheduleHide(keepPlaying);
                        break;
                    case STATE_INVISIBLE:
                        this.animateIn();
                        this.scheduleHide(keepPlaying);
                        break;
                    // A touch during a fade is dropped and schedules no hide.
                    default:
                        // Do nothing!
                        break;
                }
            }
        }
    }

    /**
     * Schedules an auto-hide with the specified delay.
     * @param shortDelay Use a shortened delay; otherwise the regular delay is used.
     */
    private void scheduleHide(final boolean shortDelay)
    {
        // Removing first leaves at most one pending hide, so each touch restarts the countdown.
        this.handler.removeCallbacks(this.hideRunnable);
        this.handler.postDelayed(this.hideRunnable, shortDelay ? this.shortDelayMillis : this.hideDelayMillis);
    }

    /**
     * A runnable used to hide the player controls after a delay.
     */
    private final Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on the main looper through handler, so the view animations start on the UI
            // thread.
            VideoPlayerContainer.this.animateOut();
        }
    };

    /**
     * Animate all (visible) annotations onscreen.
     */
    private void animateIn()
    {
        // Player controls
        this.controls.animate().alpha(1.0f).setDuration(this.animDuration).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                synchronized (VideoPlayerContainer.this)
                {
                    // uiState changes when the fade actually starts, not when animateIn is called,
                    // so it briefly stays INVISIBLE.
                    VideoPlayerContainer.this.uiState = UiState.STATE_ANIMATE_IN;
                    VideoPlayerContainer.this.controls.onOverlayShown();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                synchronized (VideoPlayerContainer.this)
                {
                    VideoPlayerContainer.this.uiState = UiState.STATE_VISIBLE;
                }
            }
        }).start();

        // Additional annotations
        for (final View view : this.overlayViews)
        {
            view.animate().alpha(1.0f).setDuration(this.animDuration).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    if (view instanceof OverlayListener)
                    {
                        ((OverlayListener) view).onOverlayShown();
                    }
                }
            }).start();
        }
    }

    /**
     * Animate all (visible) annotations offscreen.
     */
    private void animateOut()
    {
        // Sticky mode blocks every hide, including the scheduled one.
        if (this.stickyUi.get())
        {
            Logger.warn(TAG, "Attempt to animate out views while in sticky mode.");
        }
        else
        {
            if (this.currentState != null)
            {
                final int currentStateVal = this.currentState.getState();
                // Controls stay up while paused, stopped, fast-forwarding or rewinding. With no
                // known state, hiding goes ahead.
                if (currentStateVal == PlaybackStateCompat.STATE_PAUSED
                        || currentStateVal == PlaybackStateCompat.STATE_STOPPED
                        || currentStateVal == PlaybackStateCompat.STATE_FAST_FORWARDING
                        || currentStateVal == PlaybackStateCompat.STATE_REWINDING)
                {
                    Logger.verbose(TAG, "Not animating out while not playing.");
                    return;
                }
            }

            // Player controls
            this.controls.animate().alpha(0.0f).setDuration(this.animDuration).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    synchronized (VideoPlayerContainer.this)
                    {
                        VideoPlayerContainer.this.uiState = UiState.STATE_ANIMATE_OUT;
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    synchronized (VideoPlayerContainer.this)
                    {
                        VideoPlayerContainer.this.uiState = UiState.STATE_INVISIBLE;
                        // Controls hear onOverlayHidden only after the fade completes, unlike
                        // onOverlayShown, which fires at fade start.
                        VideoPlayerContainer.this.controls.onOverlayHidden();
                    }
                }
            }).start();

            // Additional annotations
            for (final View view : this.overlayViews)
            {
                view.animate().alpha(0.0f).setDuration(this.animDuration).setListener(new AnimatorListenerAdapter()
                {

                    @Override
                    public void onAnimationEnd(final Animator animation)
                    {
                        if (view instanceof OverlayListener)
                        {
                            ((OverlayListener) view).onOverlayHidden();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Sets overlays in "sticky" UI mode where they don't animate out.
     * @param sticky True to disable the animate-out.
     */
    public final void setStickyUi(final boolean sticky)
    {
        // Turning sticky on shows the overlays at once; turning it off starts the normal hide
        // countdown.
        this.stickyUi.set(sticky);

        if (sticky)
        {
            this.animateIn();
        }
        else
        {
            this.scheduleHide(false);
        }
    }

    // ------------------ External Modifiers

    /**
     * Sets a video player that this container will display.
     * @param videoPlayer A video player to be displayed.
     * @param adVideoPlayer An optional video player used for ad video playback.
     * Only one can be set at a time.
     */
    public final synchronized void attachPlayers(final VideoPlayer videoPlayer, final BaseAdPlayer adVideoPlayer)
    {
        // Only one player per container; releasePlayers clears the field so another can be
        // attached.
        if (this.videoPlayer != null)
        {
            throw new RuntimeException("VideoPlayerContainer can only be host to one video player. You must recreate this container or call removeVideoPlayer to add a different VideoPlayer.");
        }

        this.videoPlayer = videoPlayer;
        this.adVideoPlayer = adVideoPlayer;

        // Both the controls and this container follow the primary player's media session.
        this.videoPlayer.addMediaSessionListener(this.controls, true);
        this.videoPlayer.addMediaSessionListener(this, true);
        if (this.adVideoPlayer != null)
        {
            final LayoutParams adVideoPlayerLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            adVideoPlayerLp.gravity = Gravity.CENTER;

            adVideoPlayer.setLayoutParams(adVideoPlayerLp);
            this.adVideoPlayer.setAdEventListener(this);

            // Wire up primary video player to the ad player
            this.videoPlayer.addMediaSessionListener(this.adVideoPlayer, true);
            this.videoPlayer.registerEventProvider(this.adVideoPlayer);
            this.videoPlayer.addEventListener(this.adVideoPlayer);
        }

        // The primary video player always goes first.

        this.addView(this.videoPlayer, 0);
    }

    /**
     * Returns the video player associated with this container or null if there is none.
     * @return The video player associated with this container or null if there is none.
     */
    public final VideoPlayer getVideoPlayer()
    {
        return this.videoPlayer;
    }

    /**
     * Returns the ad video player associated with this container or null if there is none.
     * @return The ad video player associated with this container or null if there is none.
     */
    public final BaseAdPlayer getAdVideoPlayer()
    {
        return this.adVideoPlayer;
    }

    /**
     * Returns the player controls associated with this container.
     * @return The player controls associated with this container.
     */
    public final BaseVideoPlayerControls getVideoPlayerControls()
    {
        return this.controls;
    }

    /**
     * Releases the video player and ad video player from this container.
     */
    public final void releasePlayers()
    {
        // With no player attached, this still clears both fields and resets ad focus.
        if (this.videoPlayer != null)
        {
            this.videoPlayer.stopPlayback();
            this.videoPlayer.destroy();

            this.videoPlayer.removeMediaSessionListener(this.controls);
            this.videoPlayer.removeMediaSessionListener(this);

            if (this.adVideoPlayer != null)
            {
                this.videoPlayer.removeMediaSessionListener(this.adVideoPlayer);
                this.adVideoPlayer.clearAdEventListener();
                this.adVideoPlayer.destroyAds();

                // Make sure we don't leave the ad player in the view hierarchy
                try
                {
                    // A failed removal is logged only when ad focus says the ad player should be
                    // attached.
                    this.removeView(this.adVideoPlayer);
                }
                catch (Exception e)
                {
                    if(this.adFocused.get())
                    {
                        Logger.warn(TAG, "Failed to remove ad player when it should be within the view tree; memory leak may occur", e);
                    }
                }
            }

            this.removeView(this.videoPlayer);
        }

        this.videoPlayer = null;
        this.adVideoPlayer = null;

        // Reset ad focus; the players it depends on are gone
        if (this.adFocused.getAndSet(false))
        {
            this.controls.setVisibility(VISIBLE);
        }
    }

    /**
     * Removes all players and overlays from this container.
     */
    public final void reset()
    {
        // Release the players
        this.releasePlayers();

        // Reset to default state
        this.overlayViews.clear();
    }

    @Override
    public final void onSessionCreated(final MediaSessionCompat mediaSession)
    {
        // Without a token no controller is made, so playback state never arrives and the progress
        // bar is not driven.
        MediaSessionCompat.Token token = mediaSession.getSessionToken();

        if (token == null)
        {
            Logger.error(TAG, "Failed to set up media session: could not acquire a session token from provided media session!");
            return;
        }

        // Set up the media controller
        try
        {
            this.controller = new MediaControllerCompat(this.getContext(), token);
        }
        catch (RemoteException e)
        {
            Logger.warn(TAG, "Failed to set up media session", e);
        }

        // And register callback
        if (this.controller != null)
        {
            Logger.debug(TAG, "Registering callbacks for media session.");
            // The callback is kept so onSessionDestroyed2 can unregister it.
            this.controller.registerCallback(this.controllerCallback = new MediaCallback());
            this.currentState = this.controller.getPlaybackState();
            // Posted so refreshBufferingState touches the progress bar on the main thread.
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    VideoPlayerContainer.this.refreshBufferingState();
                }
            });
        }
        else
        {
            Logger.error(TAG, "Failed to set up media session: could not register callbacks - we have no media controller!");
        }
    }

    @Override
    public final void onSessionDestroyed2()
    {
        // Unregister callback - the session is gone.
        if (this.controller != null && this.controllerCallback != null)
            this.controller.unregisterCallback(this.controllerCallback);

        // Cleared so a later session starts with no stale state.
        this.controllerCallback = null;
        this.controller = null;
        this.currentState = null;
    }

    @Override
    public final void onExtrasChanged2(final Bundle extras)
    {
        Logger.debug(TAG, "onExtrasUpdated called");
    }

    @Override
    public final boolean isAdPlaying()
    {
        // getAndSet lets only the first call take focus and add the ad view; adding it twice would
        // throw because it already has a parent. Later calls return true, and without an ad player
        // this returns false.
        if ((this.adVideoPlayer != null) && !this.adFocused.getAndSet(true))
        {
            Logger.debug(TAG, "Give Ad Video Player focus");

            this.controls.setVisibility(GONE);

            // Primary playback is suspended and its view hidden before the ad view is added on
            // top.
            this.videoPlayer.pausePlayback();
            this.videoPlayer.setVisibility(GONE);

            this.addView(this.adVideoPlayer);

            return true;
        }
        else
        {
            Logger.error(TAG, "Failed to give Ad Video Player focus; we either have no ad player or it already has focus");
            return this.adFocused.get();
        }
    }

    @Override
    public final void onAdFocusLost()
    {
        // Hands focus back only if the ad held it; startPlayback runs after the primary view is
        // visible again.
        if (this.adFocused.getAndSet(false))
        {
            Logger.debug(TAG, "Giving primary Video Player focus");

            this.controls.setVisibility(VISIBLE);

            this.videoPlayer.setVisibility(VISIBLE);

            this.removeView(this.adVideoPlayer);

            this.videoPlayer.startPlayback();
        }
        else
        {
            Logger.error(TAG, "Failed to give primary Video Player focus; it should already have focus");
        }

        // Always shows the overlays with the short delay, even when focus was not held.
        this.handleTouch(false, true);
    }

    // ------------------- Activity Lifecycle Methods -------------------

    public final void onStart(final Activity activity)
    {
        if (this.videoPlayer != null) this.videoPlayer.onActivityStarted(activity);
        // The ad resumes only if it held focus when the activity stopped.
        if (this.adFocused.get() && this.adVideoPlayer != null) this.adVideoPlayer.resumeAd();
    }

    public final void onResume(final Activity activity)
    {
        if (this.videoPlayer != null) this.videoPlayer.onActivityResumed(activity);
    }

    public final void onPause2(final Activity activity)
    {
        if (this.videoPlayer != null) this.videoPlayer.onActivityPaused(activity);
    }

    public final void onStop2(final Activity activity)
    {
        if (this.videoPlayer != null) this.videoPlayer.onActivityStopped(activity);
        if (this.adFocused.get() && this.adVideoPlayer != null) this.adVideoPlayer.pauseAd();
    }

    // --------------- Event Handling -------------------

    public void setControlsVisibility(final int visibility)
    {
        // Only VISIBLE also fades the overlays in. Other values change visibility without
        // animation or touching uiState.
        this.controls.setVisibility(visibility);
        if (visibility == View.VISIBLE)
        {
            this.animateIn();
        }
    }

    /**
     * Receives playback state updates from our media controller.
     */
    private final class MediaCallback extends MediaControllerCompat.Callback
    {
        @Override
        public final void onPlaybackStateChanged(final PlaybackStateCompat state)
        {
            // The update is posted to the main handler because it changes views and uiState.
            VideoPlayerContainer.this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only on TV does a change of playback state count as a control touch. The
                    // first state received, with none before it, does not.
                    if (DeviceFormHelper.isTelevision())
                    {
                        // We are on TV

                        if (VideoPlayerContainer.this.currentState != null && (state.getState() != VideoPlayerContainer.this.currentState.getState()))
                        {
                            // Playback state changed; treat it as a control touch
                            VideoPlayerContainer.this.onControlTouch();
                        }
                    }

                    // Stored after the comparison above, which needs the previous state.
                    VideoPlayerContainer.this.currentState = state;
                    VideoPlayerContainer.this.refreshBufferingState();
                }
            });
        }
    }

    private void showProgressBar()
    {
        if (this.progressBar != null)
        {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar()
    {
        if (this.progressBar != null)
        {
            // INVISIBLE keeps the bar's layout space, unlike GONE.
            this.progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
