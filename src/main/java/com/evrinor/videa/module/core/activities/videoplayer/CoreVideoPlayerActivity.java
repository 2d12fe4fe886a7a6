package com.evrinor.videa.module.core.activities.videoplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.MediaRouteChooserDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;

import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Logger;
import com.evrinor.async.AsyncTasks;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.ads.GoogleImaProvider;
import com.evrinor.videa.module.core.ads.VideoAdsProvider;
import com.evrinor.videa.module.core.chromecast.CastLoadTask;
import com.evrinor.videa.module.core.chromecast.CastManagerHelper;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
import com.evrinor.videa.module.core.listeners.CompositeEventProvider;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer;
import com.evrinor.videa.module.core.videoplayers.VideoPlayerContainer;
import com.evrinor.videa.module.core.videoplayers.ads.ima.ImaAdPlayer;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.evrinor.videa.module.core.videoplayers.exoplayer.DefaultVideoPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screen that fetches the intent's asset, creates one VideoPlayer per fetch, follows the player's
 * media session, and on a cast connection hands the current asset and position to the cast device,
 * then finishes.
 */
public class CoreVideoPlayerActivity extends BaseVideoPlayerActivity
        implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener, VideoPlayer.MediaSessionAware
{
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Data
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final AtomicBoolean playerCreated = new AtomicBoolean(false);
    // The player container, found in the view with the video_player_root resource ID
    private VideoPlayerContainer playerContainer;
    private View replayView;

    private MediaControllerCompat mediaController;
    private MediaCallback mediaCallback;
    /**
     * Transport controls of the player's media session; null until onSessionCreated and again
     * after the session is destroyed, so the dialog callbacks must null-check it.
     */
    private MediaControllerCompat.TransportControls castDialogHandler;
    /**
     * Soft references kept only so releasePlayer() can remove these same instances; if one is
     * cleared first, removal is skipped and a warning logged.
     */
    private SoftReference<WatchHistoryProvider> watchHistoryRef;
    private SoftReference<CompositeEventProvider> analyticsRef;

    /**
     * Set only when the consumer was actually added, so onDestroy removes it only in that case.
     */
    private boolean castConsumerRegistered = false;
    private final CastConsumer castConsumer = new CastConsumer();

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base class reads the asset info from the intent here, so it is set before
        // reloadAsset() below.
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(getLayoutResId());

        //handle replay button press
        replayView = findViewById(AppResources.Id.video_player_replay);
        replayView.findViewById(AppResources.Id.video_player_replay_image).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Releases the current player, then fetches the intent's asset again from the
                // start; resetUi() hides this replay view first.
                releasePlayer();
                reloadAsset();
            }
        });

        // NOTE: The container is loaded from the view identified by video_player_root.
        playerContainer = (VideoPlayerContainer) this.findViewById(AppResources.Id.video_player_root);

        if(CastManagerHelper.isInitialized())
        {
            castConsumerRegistered = true;
            CastManagerHelper.getCastManager().addVideoCastConsumer(castConsumer);
        }

        // Load the asset data
        reloadAsset();
    }

    protected int getLayoutResId()
    {
        return AppResources.Layout.activity_common_video_player;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerContainer.onStart(this);

        // Init the controller
        if(mediaController != null)
        {
            // On a restart the session may already exist; applying its current state keeps the
            // screen-on flag and error display in step.
            handlePlaybackState(mediaController.getPlaybackState());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        playerContainer.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        playerContainer.onPause2(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        playerContainer.onStop2(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Release the player before resetting the container that holds it.
        releasePlayer();

        playerContainer.reset();

        if(castConsumerRegistered)
        {
            CastManagerHelper.getCastManager().removeVideoCastConsumer(castConsumer);
            castConsumerRegistered = false;
        }

        // Done after removing the consumer so no new connection can start another load.
        castConsumer.cancelLoading();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility)
    {
        super.onSystemUiVisibilityChange(visibility);

        // Flag cleared means the system bars are visible: show the controls and pad the container
        // so the bars don't cover them.
        if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
        {
            playerContainer.onSurfaceTouch();

            // Offset the view so the system bars don't draw over it.
            if(DeviceFormHelper.isPhone())
            {
                // On phones the navigation bar height is applied to the right edge, on other
                // devices to the bottom.
                playerContainer.setPadding(0, UiUtils.getStatusBarHeight(this), UiUtils.getNavigationBarHeight(this), 0);
            }
            else
            {
                playerContainer.setPadding(0, UiUtils.getStatusBarHeight(this), 0, UiUtils.getNavigationBarHeight(this));
            }
        }
        else
        {
            playerContainer.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Invoke to deal with updating the screen in regards to the video state
     *
     * @param state PlaybackStateCompat change
     */
    protected void handlePlaybackState(PlaybackStateCompat state)
    {
        // A null state is only logged; the screen-on flag is left as it was.
        if(state == null)
        {
            Logger.warn(logTag, "Null playback state delivered");
        }
        else if(state.getState() == PlaybackStateCompat.STATE_ERROR)
        {
            // The error message may be null, giving a Throwable with a null message.
            CharSequence error = state.getErrorMessage();

            // Show the error to the user
            showError(new Throwable(error != null ? error.toString() : null));

            //keep the phone on if we've errored as there's likely to be functioning UI.
            setKeepScreenOn(true);
        }
        else if(state.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM)
        {
            // Playback finished; get rid of everything.
            playerContainer.releasePlayers();
            setKeepScreenOn(false);
            // finish() does not stop this method, so the end screen below is still launched and
            // the fetched info is still set.
            finish();

            VideoDataFetchFactory.PlayableAssetInfo assetInfo = getFetchedAssetInfo();
            if(assetInfo != null)
            {
                // Check if asset should segue to specific screen
                String screenIdOnEnd = assetInfo.getScreenIdOnEnd();

                // If there is a provided screen id then segue to it
                if(!TextUtils.isEmpty(screenIdOnEnd))
                {
                    // Log to debug
                    Logger.debug(logTag, "Playback finished. Navigating to end play screen: " + screenIdOnEnd);

                    // Continue to post play screen
                    Intent continueIntent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(this, screenIdOnEnd, assetInfo.getAsset(), false, null);
                    startActivity(continueIntent);
                }
            }
        }
        else
        {
            // Every other state, including paused and buffering, keeps the screen on.
            setKeepScreenOn(true);
        }
    }

    @Override
    protected void resetUi()
    {
        // Runs at the start of every fetch; controls stay invisible until onAssetReady.
        replayView.setVisibility(View.GONE);
        playerContainer.setStickyUi(false);
        playerContainer.setControlsVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAssetReady(VideoDataFetchFactory.PlayableAssetInfo assetInfo)
    {
        playerContainer.setControlsVisibility(View.VISIBLE);
        loadPlayer(assetInfo);
    }

    protected void loadPlayer(VideoDataFetchFactory.PlayableAssetInfo assetInfo)
    {
        // A fetch can complete after finish(); no player is created then.
        if(this.isFinishing())
        {
            Logger.warn(logTag, "Attempt to load a VideoPlayer as the activity is finishing; ignoring");
            return;
        }

        // getAndSet makes this check and the claim one atomic step: a second load without
        // releasePlayer() in between throws.
        if(playerCreated.getAndSet(true))
        {
            // A video player may only be created once until it has been released.
            throw new IllegalStateException("Attempt to create a VideoPlayer twice; you must call" +
                    " cleanupVideoPlayer() first.");
        }

        // Choose ad player if we're not live
        ImaAdPlayer imaAdPlayer = null;
        // Live assets never get an ad player; with no provider there are no ads, and any provider
        // other than GoogleImaProvider throws.
        if(!assetInfo.isLive())
        {
            VideoAdsProvider adProvider = ConfigManager.getInstance().getCurrentConfig().getVideoAdsProvider();
            if(adProvider != null)
            {
                if(adProvider instanceof GoogleImaProvider)
                {
                    imaAdPlayer = new ImaAdPlayer(this);
                }
                else
                {
                    throw new RuntimeException("Defined ad provider not supported: " + adProvider.getClass().getSimpleName());
                }
            }
        }

        // Attach the player container
        VideoPlayer player = createPlayer();
        playerContainer.attachPlayers(player, imaAdPlayer);
        player.onPlayerReady();
        player.applySecureWindow(this);

        // Register ourselves a Media Session aware since it's our responsibility
        // that the player is registered to the MediaSession
        player.addMediaSessionListener(this, true);

        // Register the app provided watch history provider if it exists
        WatchHistoryProvider watchHistoryProvider = ConfigManager.getInstance().getWatchHistoryProvider();
        if(watchHistoryProvider != null)
        {
            // Reference kept so releasePlayer() can remove the same provider.
            this.watchHistoryRef = new SoftReference<>(watchHistoryProvider);
            player.addMediaSessionListener(watchHistoryProvider, true);
        }

        // Register the app provided event provider if it exists
        CompositeEventProvider eventProvider = ConfigManager.getInstance().getCurrentConfig().getAnalyticsTracker();
        if(eventProvider != null)
        {
            this.analyticsRef = new SoftReference<>(eventProvider);
            player.addMediaSessionListener(eventProvider, true);
        }

        // Load new asset info
        player.setPlayableAssetInformation(assetInfo);
    }

    /**
     * Returns the VideoPlayer instance that should be attached to the player container. A player
     * must be created and destroyed each time you use this screen, via {@link #loadPlayer} and
     * {@link #releasePlayer()} respectively.
     */
    protected VideoPlayer createPlayer()
    {
        // Override to supply another player; called once per loadPlayer().
        return new DefaultVideoPlayer(this);
    }

    /**
     * Destroys and cleans up the video player. You must call this before loadPlayer if using multiple player instances.
     */
    protected void releasePlayer()
    {
        // getAndSet(false) makes a second release, or a release before any load (onDestroy always
        // calls this), a logged no-op.
        if(playerCreated.getAndSet(false) == false)
        {
            Logger.warn(logTag, "Attempt to destroy a VideoPlayer before one was created.");
            return;
        }

        // Read before releasePlayers() so the unregistering below still has this instance.
        VideoPlayer player = playerContainer.getVideoPlayer();

        // Release the player container
        playerContainer.releasePlayers();

        if(player != null)
        {
            //
            // Unregister ourselves as a Media Session aware since it's the responsibility of this class
            // to make sure we're not still registered by old instances.
            //
            player.removeMediaSessionListener((VideoPlayer.MediaSessionAware) this);

            // Unregister the app provided watch history provider if it exists
            if(watchHistoryRef != null)
            {
                WatchHistoryProvider p = watchHistoryRef.get();
                if(p != null)
                {
                    player.removeMediaSessionListener(p);
                }
                else
                {
                    Logger.warn(logTag, "Failed to unregister watch history provider correctly; memory leaks or bad watch history calls may occur");
                }
                // Cleared in both cases so the next loadPlayer() starts with no stale reference.
                watchHistoryRef = null;
            }

            // Unregister the app provided event provider if it exists
            if(analyticsRef != null)
            {
                CompositeEventProvider p = analyticsRef.get();
                if(p != null)
                {
                    player.removeMediaSessionListener(p);
                }
                else
                {
                    Logger.warn(logTag, "Failed to unregister analytics provider helper correctly; memory leaks or bad analytics calls may occur");
                }
                analyticsRef = null;
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Logger.verbose(logTag, "Directional pressed on remote: " + keyCode);
                playerContainer.onControlTouch();
                // Controls are shown but the key is reported as not handled.
                return false;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        // Dialogs take the screen out of fullscreen; dismissing one restores it.
        setFullscreen(true);

        // Resume local playback only if no cast connection is forming; when one connects,
        // onConnected hands playback over and finishes instead.
        if(CastManagerHelper.isInitialized() &&
                !CastManagerHelper.getCastManager().isConnecting() &&
                !CastManagerHelper.getCastManager().isConnected() &&
                this.castDialogHandler != null)
        {
            castDialogHandler.play();
        }
    }

    @Override
    public final void onShow(DialogInterface dialog)
    {
        // Only the route chooser pauses playback; other dialogs, such as the error dialog, leave
        // it running.
        if(dialog instanceof MediaRouteChooserDialog &&
                this.castDialogHandler != null)
        {
            this.castDialogHandler.pause();
        }
    }

    @Override
    public final void onSessionCreated(MediaSessionCompat session)
    {
        // Get the media session token so we can create a MediaControllerCompat,
        // which acts as a remote control for our media session.
        MediaSessionCompat.Token sessionToken = session.getSessionToken();

        // Without a token no controller is made, so state handling and dialog pause/resume stay
        // inactive.
        if(sessionToken == null)
        {
            Logger.error(logTag, "Failed to set up media session: could not acquire a session token from provided media session!");
        }
        else
        {
            try
            {
                // Get our media controller
                mediaController = new MediaControllerCompat(this, sessionToken);

                // Get the transport controls
                castDialogHandler = mediaController.getTransportControls();
            }
            catch(RemoteException e)
            {
                Logger.error(logTag, "Failed to set up media session" + e);
            }

            // Register our callbacks with the media controller
            if(mediaController != null)
            {
                Logger.debug(logTag, "Registering callbacks for media session.");
                mediaController.registerCallback(mediaCallback = new MediaCallback());
                // State handling touches views and window flags, so it runs on the main thread.
                final MediaControllerCompat controller = mediaController;
                UiThread.postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handlePlaybackState(controller.getPlaybackState());
                    }
                });
            }
            else
            {
                Logger.error(logTag, "Failed to set up media session: could not register callbacks - we have no media controller!");
            }
        }
    }

    @Override
    public final void onSessionDestroyed2()
    {
        // All three are cleared so dialog pause/resume and cast position lookups see no session
        // afterwards.
        if(mediaController != null && mediaCallback != null)
        {
            mediaController.unregisterCallback(mediaCallback);
        }

        mediaCallback = null;
        mediaController = null;
        castDialogHandler = null;
    }

    @Override
    public final void onExtrasChanged2(Bundle extras)
    {
        //do nothing
    }

    private final class MediaCallback extends MediaControllerCompat.Callback
    {
        @Override
        public final void onSessionDestroyed()
        {
            CoreVideoPlayerActivity.this.onSessionDestroyed2();
        }

        @Override
        public final void onPlaybackStateChanged(final PlaybackStateCompat state)
        {
            // Session callbacks may arrive off the main thread; state handling is posted to it.
            UiThread.postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    CoreVideoPlayerActivity.this.handlePlaybackState(state);
                }
            });
        }
    }

    /**
     * On connect, loads the intent's asset onto the cast device at the current position and
     * finishes this screen.
     */
    private final class CastConsumer extends VideoCastConsumerImpl
    {
        private final String logTag = Logger.getTag(this);
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        private CastLoadTask castLoader;

        @Override
        public final void onConnected()
        {
            super.onConnected();

            // Cancel any existing loads.
            cancelLoading();

            // Get the info object for the current asset.
            VideoDataFetchFactory.PlayableAssetInfo assetInfo = CoreVideoPlayerActivity.this.getAssetInfo();

            // If the cast manager is still connected and the asset can be cast...
            if(CastManagerHelper.isConnected() && assetInfo != null)
            {
                long syncTime = 0;

                Logger.debug(logTag, "Requesting asset load for currently playing asset...");

                // Access the media controller (if it exists) and find the current time of the video.
                PlaybackStateCompat state;
                // Position is in milliseconds, e.g. 90000 resumes the cast at 1:30; with no
                // controller or no state the cast starts at 0.
                if(mediaController != null && (state = CoreVideoPlayerActivity.this.mediaController.getPlaybackState()) != null)
                {
                    syncTime = state.getPosition();
                }
                else
                {
                    Logger.warn(logTag, "Could not determine current playback time; setting initial position to 0");
                }

                Logger.verbose(logTag, "Loading asset at position " + syncTime + "ms");

                // Launch the actual cast load request.
                castLoader = new CastLoadTask(CoreVideoPlayerActivity.this, new VideoDataFetchFactory.PlayableAssetInfo.Builder(assetInfo).setInitialPosition(syncTime).build(), new ValueCallback<Boolean>()
                {
                    @Override
                    public void onReceiveValue(Boolean value)
                    {
                        handleLoadResult(value);
                    }

                    public void handleLoadResult(Boolean passed)
                    {
                        Logger.debug(logTag, "Cast Loader reported value: " + passed);

                        // The activity finishes if the load reported success or if the cast
                        // session is still connected despite a failure; only when both fail does
                        // it stay and return to fullscreen.
                        if((passed != null && passed) || CastManagerHelper.isConnected())
                        {
                            cancelLoading();
                            CoreVideoPlayerActivity.this.finish();
                        }
                        else
                        {
                            // Return to the app.
                            CoreVideoPlayerActivity.this.setFullscreen(true);
                        }
                    }
                });
                AsyncTasks.executeOnPool(castLoader, new Void[0]);
            }
            else
            {
                // Return to the app; no valid data to display.
                Logger.error(logTag, "Could not request asset load.");
                // No asset info, or the connection dropped already: nothing to cast, so leave the
                // screen.
                cancelLoading();
                CoreVideoPlayerActivity.this.finish();
            }
        }

        @Override
        public final void onDisconnected()
        {
            super.onDisconnected();
            cancelLoading();
        }

        @Override
        public final void onConnectionFailed(ConnectionResult result)
        {
            super.onConnectionFailed(result);
            cancelLoading();
        }

        public final void cancelLoading()
        {
            // Nulling the task makes repeated calls harmless, e.g. from both onDestroy and
            // onDisconnected.
            this.cancelled.set(true);

            if(castLoader != null)
            {
                castLoader.cancel(true);
                castLoader = null;
            }
        }
    }
}
