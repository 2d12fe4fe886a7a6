/*
 * Fans analytics calls out to a list of ScreenEventProvider instances, one per element of the JSON
 * array config, and turns media-session playback changes into video player events. load starts
 * every provider through UiThread.runInBackground and waits on a latch for all of them before
 * marking itself loaded. Screen, action and implicit events each build one DataBinder and hand it
 * to every provider in a separate Runnable. onSessionCreated registers a MediaSessionCallback
 * whose callbacks feed syncPlaybackState, updateMetadata and onExtrasChanged2. Those methods share
 * metadata, playback state, asset info and progress under the lock object, and resetState clears
 * that state when the session ends.
 */
package com.evrinor.videa.module.core.listeners;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.chromecast.CastManagerHelper;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.EventAction;
import com.evrinor.videa.module.core.components.containers.screens.Screen;
import com.evrinor.videa.module.core.config.LoadableConfig;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * {@link CompositeEventProvider} relays all analytics calls to a number of underlying
 * {@link ScreenEventProvider} instances. It is configured with a JSON array such that each
 * element in the json array is the configuration for one of the underlying providers.
 *
 * It also listens to the media session of the video player in order to dispatch video
 * player events.
 */
public final class CompositeEventProvider extends LoadableConfig<JsonArray> implements VideoPlayer.MediaSessionAware
{
    /**
     * Logging tag shared by the outer class and MediaSessionCallback.
     */
    private static final String tag3 = Logger.getTag(CompositeEventProvider.class);
    private final Application application;
    /**
     * Built once in the constructor in config order; load, shutdown and every dispatch walk it in
     * that order.
     */
    private final List<ScreenEventProvider> providers;

    public CompositeEventProvider(final Application application, final JsonArray config)
    throws InvalidConfigurationException
    {
        super(config);

        this.application = application;

        try
        {
            // An empty config array yields zero providers, and load then succeeds immediately
            // because the latch starts at zero.
            this.providers = new ArrayList<>(config.size());
            for (final JsonElement element : config)
            {
                // Gson's getAsJsonObject throws IllegalStateException for a non-object element;
                // that, and any other RuntimeException from provider creation, is wrapped below as
                // InvalidConfigurationException.
                this.providers.add(DelegateManager.getInstance().createAnalyticsProvider(application, element.getAsJsonObject()));
            }
        }
        catch (final RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    /**
     * Thread safety for these things.
     */
    private final Object lock = new Object();

    /**
     * Helper method to initialize the analytics providers.
     *
     * @param application The application for usage by providers.
     */
    @Override
    public final boolean load(final Application application)
    {
        // One count per provider, so await returns only after every background load has finished
        // or thrown.
        final CountDownLatch latch = new CountDownLatch(this.providers.size());
        // Each task writes only its own slot, and latch.await makes those writes visible to this
        // thread before they are read.
        final boolean[] results = new boolean[this.providers.size()];

        // Listen for casting related analytics
        if (CastManagerHelper.isInitialized())
        {
            // Removed again in shutdown.
            CastManagerHelper.getCastManager()
                .addVideoCastConsumer(this.castConsumer);
        }

        for (int i = 0; i < this.providers.size(); i ++)
        {
            final ScreenEventProvider provider = this.providers.get(i);
            // Copy of the loop index made final so the anonymous Runnable can capture it.
            final int slot = i;

            UiThread.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Logger.warn(tag3, "Initializing " + provider.getClass().getSimpleName() + " ...");
                        results[slot] = provider.load(application);
                    }
                    finally
                    {
                        // Counting down in finally keeps await from blocking forever when a
                        // provider's load throws; that provider's slot stays false.
                        latch.countDown();
                    }
                }
            });
        }

        // Wait for all providers to initialize
        boolean status = true;
        try
        {
            latch.await();

            // ANDs the results together, so one provider returning false makes the whole composite
            // report false. For example, results {true, false, true} give false.
            for (final boolean b : results)
            {
                status &= b;
            }
        }
        catch (final InterruptedException e)
        {
            Logger.warn(tag3, "Interrupted while waiting for initialize", e);
        }

        // Mark whether or not we have successfully initialized and track the status
        this.setLoaded(status);
        // Event methods check isLoaded and throw IllegalStateException, so none of them may be
        // called until this has set loaded to true.
        return status;
    }

    @Override
    public final synchronized void shutdown(final Application application)
    {
        // Parent shutdown runs first, then the cast consumer added in load is removed, then each
        // provider is shut down in list order.
        super.shutdown(application);

        // Remove any listeners that listen for casting related analytics
        if (CastManagerHelper.isInitialized())
        {
            CastManagerHelper.getCastManager()
                .removeVideoCastConsumer(this.castConsumer);
        }

        for (final ScreenEventProvider provider : this.providers)
        {
            provider.shutdown(application);
        }
    }

    /**
     * Dispatches implicit events when a Chromecast connects or disconnects.
     */
    private final VideoCastConsumerImpl castConsumer = new VideoCastConsumerImpl()
    {
        @Override
        public final void onApplicationConnected(final ApplicationMetadata appMetadata, final String sessionId, final boolean wasLaunched)
        {
            // Goes through dispatchEvent, which throws IllegalStateException if the composite is
            // not loaded when the cast callback fires.
            dispatchEvent(CompositeEventProvider.this.application, "ChromecastConnect", null, null);
        }

        @Override
        public final void onDisconnected()
        {
            dispatchEvent(CompositeEventProvider.this.application, "ChromecastDisconnect", null, null);
        }
    };

    /**
     * Notifies the set of analytics providers that a screen view has occurred.
     *
     * @param context The activity context of the execution.
     * @param screen Screen that is being displayed.
     * @param dataContext The bindable data context.
     */
    public final void onScreenView(final Context context, final Screen screen, final Bindable dataContext)
    {
        if (!this.isLoaded()) throw new IllegalStateException("Provider not initialized. Must call initialize()");

        // One binder over the data context is shared by all providers' screen-view calls.
        final DataBinder dataBinder = new DataBinder.Builder()
          .withContext(dataContext).build();

        // Each provider is notified in its own Runnable, so one provider's work is not nested
        // inside another's.
        for (final ScreenEventProvider provider : this.providers)
        {
            UiThread.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    provider.onScreenView(context, screen, dataBinder);
                }
            });
        }
    }

    /**
     * Notifies this analytics provider that an action event has occurred.
     *
     * @param context The activity context originating the event.
     * @param eventAction The action event to fire.
     * @param container The processing container.
     * @param dataContext The processing data model.
     */
    public final void onExplicitAnalyticsEvent(final Context context, final EventAction eventAction, final BaseComponent container, final Bindable dataContext)
    {
        if (!this.isLoaded()) throw new IllegalStateException("Provider not initialized. Must call initialize()");

        // Unlike screen views, action events bind both the originating component and the data
        // context.
        final DataBinder dataBinder = new DataBinder.Builder()
          .withComponent(container)
          .withContext(dataContext)
          .build();

        for (final ScreenEventProvider provider : this.providers)
        {
            UiThread.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    provider.onExplicitAnalyticsEvent(context, eventAction, dataBinder);
                }
            });
        }
    }

    /**
     * Sends an implicit analytics event, one that does not follow the rules of direct screen/action
     * pairing (such as a search) down to all analytics providers.
     *
     * @param context The activity context of the execution.
     * @param eventName The name of the event.
     * @param dataContext The data model of the event, may be null.
     * @param extras The bundle extras, may be null.
     */
    private void dispatchEvent(final Context context, final String eventName, final Bindable dataContext, final Bundle extras)
    {
        if (!this.isLoaded()) throw new IllegalStateException("Provider not initialized. Must call initialize()");

        // dataContext and extras may be null; cast connect and disconnect events pass null for
        // both.
        final DataBinder dataBinder = new DataBinder.Builder()
          .withContext(dataContext).build();

        for (final ScreenEventProvider provider : this.providers)
        {
            UiThread.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each provider looks up its own handlers by eventName, so a name with no
                    // configured handler is ignored by that provider.
                    provider.onImplicitAnalyticsEvent(context, eventName, dataBinder, extras);
                }
            });
        }
    }

    /**
     * Notifies the set of analytics providers that a search has occurred.
     *
     * @param context The activity context originating the event.
     * @param dataContext The query data model.
     */
    public final void onSearch(final Context context, final Bindable dataContext)
    {
        this.dispatchEvent(context, "Search", dataContext, null);
    }

    /**
     * Dispatch an analytics event directly to each of our analytics providers with the provided name.
     *
     * @param context The activity context originating the event.
     * @param dataContext The processing data model.
     * @param source The name of the event.
     */
    public final void onImplicitEvent(final Context context, final Bindable dataContext, final String source)
    {
        this.dispatchEvent(context, source, dataContext, null);
    }

    /**
     * Notifies the set of analytics providers that a sign-in event has occurred.
     *
     * @param context The activity context originating the event.
     * @param dataContext The bindable data context.
     * @param success Whether the sign in was a success or not
     */
    public final void onAuthenticationSignIn(final Context context, final Bindable dataContext, final boolean success)
    {
        // The success flag picks between two fixed names, which providers map from "signinsuccess"
        // and "signinfailure" system-event keys.
        this.dispatchEvent(context, success ? "AuthenticationSignInSuccess" : "AuthenticationSignInFailure", dataContext, null);
    }

    /**
     * progressBegin is the previously recorded fraction, which is -1.0 before any progress has
     * been recorded or restored.
     */
    private void onVideoProgress(final Context context, final Bindable dataContext, final float progressBegin, final float progressEnd)
    {
        final Bundle bd = new Bundle();
        // Both bounds are fractions from 0 to 1, for example 0.25 to 0.30 when playback moves from
        // a quarter to thirty percent.
        bd.putFloat("VideoPlayer.Progress.PositionPercentageRange.Lower", progressBegin);
        bd.putFloat("VideoPlayer.Progress.PositionPercentageRange.Upper", progressEnd);

        this.dispatchEvent(context, "VideoPlayerProgress", dataContext, bd);
    }

    private void onVideoPlay(final Context context, final Bindable dataContext)
    {
        this.dispatchEvent(context, "VideoPlayerPlay", dataContext, null);
    }

    private void onVideoPause(final Context context, final Bindable dataContext)
    {
        this.dispatchEvent(context, "VideoPlayerPause", dataContext, null);
    }

    private void onVideoResume(final Context context, final Bindable dataContext)
    {
        this.dispatchEvent(context, "VideoPlayerResume", dataContext, null);
    }

    private void onVideoStop(final Context context, final Bindable dataContext)
    {
        this.dispatchEvent(context, "VideoPlayerStop", dataContext, null);
    }

    /**
     * Last reported playback fraction; -1.0 means nothing recorded yet this session.
     */
    private float progress = -1.0f;
    /**
     * Set once the asset's initial position has been turned into a starting progress, so later
     * extras changes don't overwrite live progress.
     */
    private boolean progressRestored = false;
    /**
     * True between a VideoPlayerPlay event and the matching VideoPlayerStop; it decides whether
     * PLAYING is a new play and whether STOPPED reports a stop.
     */
    private boolean playStarted = false;
    private MediaMetadataCompat metadata;
    private PlaybackStateCompat playbackState;
    private VideoDataFetchFactory.PlayableAssetInfo assetInfo;
    private MediaControllerCompat mediaController;
    private MediaSessionCallback mediaCallback;
    /**
     * Last playback state that was PLAYING, SKIPPING_TO_QUEUE_ITEM, PAUSED or STOPPED, compared
     * with each incoming state; resetState does not clear it.
     */
    private PlaybackStateCompat lastPlaybackState;

    @Override
    public final void onSessionCreated(final MediaSessionCompat mediaSession)
    {
        final MediaSessionCompat.Token token = mediaSession.getSessionToken();
        if (null == token)
        {
            Logger.error(tag3,
                         "Failed to set up media session: " +
                         "could not acquire a session token from provided media session!");
        }
        else
        {
            try
            {
                // The controller is built on the application context and the session token, so
                // callbacks arrive for that session.
                this.mediaController = new MediaControllerCompat(this.application, token);
            }
            catch (final RemoteException e)
            {
                Logger.error(tag3, "Failed to set up media session" + e);
            }

            if (null != this.mediaController)
            {
                Logger.debug(tag3, "Registering callbacks for media session.");

                // The callback is kept in a field so onSessionDestroyed2 can unregister the same
                // instance.
                this.mediaCallback = new MediaSessionCallback();
                this.mediaController.registerCallback(this.mediaCallback);

                // Metadata is read before extras are processed, so getDuration already has a
                // duration when onExtrasChanged2 tries to restore progress.
                this.metadata = this.mediaController.getMetadata();
                this.playbackState = this.mediaController.getPlaybackState();

                // Sync initial state
                this.mediaCallback.onExtrasChanged(this.mediaController.getExtras());
            }
            else
            {
                Logger.error(tag3,
                             "Failed to set up media session: " +
                             "could not register callbacks - we have no media controller!");
            }
        }
    }

    @Override
    public final void onExtrasChanged2(final Bundle extras)
    {
        synchronized (this.lock)
        {
            // The class loader must be set on both bundles so the PlayableAssetInfo parcelable can
            // be unmarshalled from them.
            extras.setClassLoader(VideoDataFetchFactory.PlayableAssetInfo.class.getClassLoader());
            final Bundle customClasses = extras.getBundle("VideoPlayer.EXTRAS_BUNDLE_CUSTOM_CLASSES");
            if (customClasses != null)
            {
                customClasses.setClassLoader(VideoDataFetchFactory.PlayableAssetInfo.class.getClassLoader());
                this.assetInfo = customClasses
                    .getParcelable("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_PLAYABLE_ASSET_INFO");
            }
            else
            {
                // Without the custom-classes bundle, asset info is cleared and syncPlaybackState
                // then skips analytics with a warning.
                this.assetInfo = null;
            }

            // Live streams have no meaningful fraction, and restoring is done at most once per
            // session.
            if (null != this.assetInfo && !this.assetInfo.isLive() && !this.progressRestored)
            {
                final long duration = this.getDuration();
                final long position = this.assetInfo.getInitialPosition();

                if (duration > 0L && position > 0L)
                {
                    // Clamped to 0 through 1. For example, an initial position of 60000 with a
                    // duration of 120000 gives 0.5, so the first progress event reports a lower
                    // bound of 0.5 rather than -1.
                    this.progress = Math.min(
                        1.0f, // 100%
                        Math.max(0.0f, (float)((double) this.assetInfo.getInitialPosition() / (double) duration))
                    );

                    this.progressRestored = true;
                }
            }
        }
    }

    @Override
    public final void onSessionDestroyed2()
    {
        if (null != this.mediaController)
        {
            // Captured on the calling thread before the callback is unregistered and the
            // controller is dropped.
            final PlaybackStateCompat state = this.mediaController.getPlaybackState();

            UiThread.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    // The final state is synced and the state reset in one locked block, so the
                    // final events are dispatched with the asset info before it is cleared.
                    synchronized (CompositeEventProvider.this.lock)
                    {
                        CompositeEventProvider.this.syncPlaybackState(state);
                        CompositeEventProvider.this.resetState();
                    }
                }
            });

            if (null != this.mediaCallback)
            {
                this.mediaController.unregisterCallback(this.mediaCallback);
            }
        }
        else
        {
            // With no controller there is no final state to report, so the state is only cleared.
            this.resetState();
        }

        this.mediaCallback = null;
        this.mediaController = null;
    }

    private void resetState()
    {
        synchronized (this.lock)
        {
            this.metadata = null;
            this.playbackState = null;
            this.assetInfo = null;
            this.playStarted = false;
            this.progressRestored = false;
            // Back to the "nothing recorded" marker, so the next session's first progress event
            // starts from -1.0 unless a position is restored.
            this.progress = -1.0f;
        }
    }

    @SuppressLint("SwitchIntDef")
    private void syncPlaybackState(
        final PlaybackStateCompat state
    )
    {
        synchronized (this.lock)
        {
            this.playbackState = state;
            // Holds the previous handled state while playbackState is overwritten with the new
            // one.
            PlaybackStateCompat currentPlaybackState = this.lastPlaybackState;

            if (null == this.assetInfo)
            {
                Logger.warn(tag3,
                    "Playback state sync with no asset information; cannot delegate analytics events");
            }
            else
            {
                final CMSAsset asset = this.assetInfo.getAsset();

                // The playbackState field was just set to the non-null incoming state, which the
                // callers pass from the media controller.
                final int eventType = this.playbackState.getState();
                final boolean spaceEvent;
                switch (eventType)
                {
                    case PlaybackStateCompat.STATE_PLAYING:
                    case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                    {
                        spaceEvent = true;

                        // If coming from a paused state it is a resume rather than a play event
                        if (null != currentPlaybackState && currentPlaybackState.getState() == PlaybackStateCompat.STATE_PAUSED)
                        {
                            this.onVideoResume(this.application, asset);
                        }
                        else if (null == currentPlaybackState || currentPlaybackState.getState() != PlaybackStateCompat.STATE_PLAYING && !this.playStarted)
                        {
                            this.playStarted = true;
                            this.onVideoPlay(this.application, asset);
                        }

                        final long duration = this.getDuration();
                        if (!this.assetInfo.isLive() && duration > 0)
                        {
                            final float newProgress;
                            // A skip to the next queue item is reported as the current item
                            // reaching 100%.
                            if (eventType == PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM)
                            {
                                newProgress = 1.0f; // 100%
                            }
                            else
                            {
                                // Position over duration, clamped to 0 through 1. For example,
                                // 30000 of 120000 gives 0.25.
                                newProgress = Math.min(
                                    1.0f, // 100%
                                    Math.max(0.0f, (float)((double) this.playbackState.getPosition() / (double) duration))
                                );
                            }

                            // Exact float comparison, so a repeated PLAYING at the same position
                            // sends no progress event.
                            if (this.progress != newProgress)
                            {
                                this.onVideoProgress(this.application, asset, this.progress, newProgress);
                            }

                            this.progress = newProgress;
                        }
                        break;
                    }

                    case PlaybackStateCompat.STATE_PAUSED:
                        spaceEvent = true;

                        // A first PAUSED with no previous state sends no pause event, and repeated
                        // PAUSED states send only one.
                        if (null != currentPlaybackState && currentPlaybackState.getState() != PlaybackStateCompat.STATE_PAUSED)
                        {
                            this.onVideoPause(this.application, asset);
                        }
                        break;

                    case PlaybackStateCompat.STATE_STOPPED:
                        spaceEvent = true;

                        if (null != currentPlaybackState && currentPlaybackState.getState() != PlaybackStateCompat.STATE_STOPPED)
                        {
                            // A stop is reported only after a play and then clears playStarted, so
                            // a later PLAYING counts as a new play.
                            if (this.playStarted)
                            {
                                this.playStarted = false;
                                this.onVideoStop(this.application, asset);
                            }
                        }
                        break;

                    default:
                        // States such as buffering fall here and are not stored. So PLAYING, then
                        // BUFFERING, then PLAYING compares with the earlier PLAYING and gives no
                        // new play event.
                        spaceEvent = false;
                        break;
                }

                // Only remember states that were handled above
                if (spaceEvent)
                {
                    this.lastPlaybackState = this.playbackState;
                }
            }
        }
    }

    private void updateMetadata(final MediaMetadataCompat metadata)
    {
        synchronized (this.lock)
        {
            this.metadata = metadata;
        }
    }

    private long getDuration()
    {
        synchronized (this.lock)
        {
            // Returns 0 with no metadata, and every caller skips progress work when the duration
            // is not positive.
            return this.metadata != null ?
                this.metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) :
                0;
        }
    }

    /**
     * Bridges controller callbacks to the outer class: playback and metadata changes are handed to
     * UiThread.runInBackground, extras are handled on the calling thread, and session destruction
     * is forwarded.
     */
    private final class MediaSessionCallback extends MediaControllerCompat.Callback
    {
        @Override
        public final void onSessionDestroyed()
        {
            CompositeEventProvider.this.onSessionDestroyed2();
        }

        @Override
        public final void onPlaybackStateChanged(final PlaybackStateCompat state)
        {
            UiThread.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs through the outer lock inside syncPlaybackState, so it cannot
                    // interleave with extras handling or a reset.
                    CompositeEventProvider.this.syncPlaybackState(state);
                }
            });
        }

        @Override
        public final void onMetadataChanged(final MediaMetadataCompat metadata)
        {
            UiThread.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    CompositeEventProvider.this.updateMetadata(metadata);
                }
            });
        }

        @Override
        public final void onExtrasChanged(final Bundle extras)
        {
            // onExtrasChanged2 calls setClassLoader on the bundle without a null check, so null
            // extras are filtered here.
            if (null != extras)
            {
                CompositeEventProvider.this.onExtrasChanged2(extras);
            }
            else
            {
                Logger.warn(CompositeEventProvider.tag3,
                    "Extras appear to be null!");
            }
        }
    }
}
