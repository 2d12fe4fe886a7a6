package com.evrinor.videa.module.core.videoplayers.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evrinor.support.Logger;
import com.evrinor.ui.views.AspectRatioFrameLayout;
import com.evrinor.videa.module.core.ads.VideoAdsProvider;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.evrinor.videa.module.core.videoplayers.cuepoints.CuePoint;
import com.evrinor.videa.module.core.videoplayers.cuepoints.CuePointFetcher;
import com.evrinor.videa.module.core.videoplayers.cuepoints.CuePointListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The base class for displaying advertisements through an associated VideoPlayer instance.
 */

public abstract class BaseAdPlayer<P extends VideoAdsProvider, T extends AdBreak> extends AspectRatioFrameLayout implements VideoPlayer.MediaSessionAware, CuePointListener, CuePointFetcher
{
    // support
    
    protected final String logTag = Logger.getTag(this.getClass());
    
    // session callback
    
    private final class SessionCallback extends MediaControllerCompat.Callback
    {
        /**
         * Forwards to the outer onSessionDestroyed, which unregisters this callback and clears the
         * cached state.
         */
        @Override
        public final void onSessionDestroyed()
        {
            BaseAdPlayer.this.onSessionDestroyed2();
        }
        
        @Override
        public final void onPlaybackStateChanged(final PlaybackStateCompat state)
        {
            // The field is stored before the handler runs, so getCurrentContentPlaybackState
            // already returns the new state inside handlePlaybackState.
            BaseAdPlayer.this.playbackState = state;
            BaseAdPlayer.this.handlePlaybackState(BaseAdPlayer.this.playbackState);
        }
    
        @Override
        public final void onMetadataChanged(final MediaMetadataCompat metadata)
        {
            // Stored first for the same reason, so getCurrentContentMetaData returns the new
            // metadata inside handleMetadata.
            BaseAdPlayer.this.metadata = metadata;
            BaseAdPlayer.this.handleMetadata(BaseAdPlayer.this.metadata);
        }
        
        @Override
        public final void onExtrasChanged(final Bundle extras)
        {
            // Null extras from this callback are logged and dropped rather than passed to
            // onExtrasChanged.
            if (extras != null)
            {
                BaseAdPlayer.this.onExtrasChanged2(extras);
            }
            else
            {
                Logger.warn(BaseAdPlayer.this.logTag, "Extras appear to be null!");
            }
        }
    }
    
    // interfaces
    
    public interface AdListener
    {
        /* The interface for obtaining ad-specific playback and handling events for non-content
        related (i.e. ad related) events. */
        
        /**
         * @return A boolean indicating whether or not an ad is currently playing.
         */
        
        boolean isAdPlaying();
        
        /**
         * Called to indicate that this player should remove all controls from the user interface
         * and return control of the playback surface to whatever delegated audio focus to this
         * player. Once this method has been called, { @link AdListener#isAdPlaying()} should
         * return false until an ad has begun playing back.
         */
        
        void onAdFocusLost();
    }
    
    // variables
    
    private BaseAdPlayer<P, T>.SessionCallback sessionCallback;
    /**
     * Controller, state and metadata stay null until onSessionCreated succeeds, and
     * onSessionDestroyed clears them again.
     */
    private MediaControllerCompat mediaController;
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;
    private AdListener adListener;
    /**
     * Last result of fetchCuePoints; null before the first fetch or when the subclass returns
     * null.
     */
    private List<T> adBreaks;
    /**
     * Cached answer of the listener's isAdPlaying; only updateAdPlaying and giveUpAdFocus change
     * it.
     */
    private final AtomicBoolean adPlaying = new AtomicBoolean(false);
    
    // constructor
    
    public BaseAdPlayer(final @NonNull Context context)
    {
        super(context);
    }
    
    // public methods
    
    public void destroyAds()
    {
        Logger.warn(this.logTag, "Ad Player has been destroyed; future calls to ads will fail.");
        // With no listener, updateAdPlaying reports false and giveUpAdFocus only clears the flag.
        this.adListener = null;
    }
    
    // listener registration
    
    public final void setAdEventListener(final @NonNull AdListener listener)
    {
        this.adListener = listener;
    }
    
    public final void clearAdEventListener()
    {
        this.adListener = null;
    }
    
    // protected methods
    
    /**
     * Updates and returns the value of { @link #hasAdFocus}.
     * @return Whether or not this player has ad focus when the method returns.
     */
    
    protected final boolean updateAdPlaying()
    {
        // False when no listener is attached.
        this.adPlaying.set(this.adListener != null && this.adListener.isAdPlaying());
        return this.adPlaying.get();
    }
    
    /**
     * Notifies the { @link AdListener} attached to this player that we are giving up focus to any
     * active ad.
     */
    
    protected final void giveUpAdFocus()
    {
        if (this.adListener != null)
        {
            this.adListener.onAdFocusLost();
        }
        
        // Cleared even when no listener is attached, so hasAdFocus reports false afterwards.
        this.adPlaying.set(false);
    }
    
    /**
     * @return Whether or not this player is currently playing back an ad.
     */
    
    protected final boolean hasAdFocus()
    {
        // Returns the cached flag; the listener is not queried here.
        return this.adPlaying.get();
    }
    
    /**
     * @return The last known playback state which was received from the host content player if one
     * was obtained and processed. May return null if no state has been received yet.
     */
    
    protected final PlaybackStateCompat getCurrentContentPlaybackState()
    {
        return this.playbackState;
    }
    
    /**
     * @return The last known media metadata which was received from the host content player if one
     * was obtained and processed. May return null if no state has been received yet.
     */
    
    protected final MediaMetadataCompat getCurrentContentMetaData()
    {
        return this.metadata;
    }
    
    // overrides
    
    @Override
    public void onSessionCreated(final MediaSessionCompat session)
    {
        final MediaSessionCompat.Token sessionToken = session.getSessionToken();
        
        if (sessionToken == null)
        {
            Logger.error(this.logTag, "Failed to set up media session: could not acquire a session token from provided media session!");
        }
        else
        {
            try
            {
                // If this throws, mediaController keeps whatever value it held before this call.
                this.mediaController = new MediaControllerCompat(this.getContext(), sessionToken);
            }
            catch (final RemoteException remoteEx)
            {
                Logger.error(this.logTag, "Failed to set up media session" + remoteEx);
            }
            
            if (this.mediaController != null)
            {
                Logger.debug(this.logTag, "Registering callbacks for media session.");
                // The callback instance is kept so that onSessionDestroyed can unregister the same
                // object.
                this.mediaController.registerCallback(this.sessionCallback = new SessionCallback());
                // Callbacks fire only on later changes, so the current state, metadata and extras
                // are read once and pushed through the handlers; any of them may be null here.
                this.playbackState = this.mediaController.getPlaybackState();
                this.metadata = this.mediaController.getMetadata();
                
                this.handlePlaybackState(this.playbackState);
                this.handleMetadata(this.metadata);
                this.onExtrasChanged2(this.mediaController.getExtras());
            }
            else
            {
                Logger.error(this.logTag, "Failed to set up media session: could not register callbacks - we have no media controller!");
            }
        }
    }
    
    @Override
    public void onSessionDestroyed2()
    {
        // Unregisters only when both exist; the cached fields are cleared either way.
        if (this.mediaController != null && this.sessionCallback != null)
        {
            this.mediaController.unregisterCallback(this.sessionCallback);
        }
        
        this.sessionCallback = null;
        this.mediaController = null;
        this.playbackState = null;
        this.metadata = null;
    }
    
    @Override
    public void onExtrasChanged2(final Bundle extras)
    {
        /* Does nothing by default; given as an optional override to allow subclasses to handle
        extras change events if desired. */
    }
    
    @Override
    public final List<? extends CuePoint> fetchCuePoints(final Context context, final CMSAsset asset, final VideoDataFetchFactory.PlayableAssetInfo contentData) throws InterruptedException
    {
        final VideoAdsProvider provider = ConfigManager.getInstance().getCurrentConfig().getVideoAdsProvider();
        
        if (provider == null)
        {
            // A missing provider reaches the caller as InterruptedException, not as a null result.
            throw new InterruptedException("No ad provider is defined!");
        }
        else
        {
            try
            {
                // The cast is unchecked because of erasure. A provider of the wrong type fails
                // with ClassCastException when the subclass's loadAdBreaks is entered, and the
                // catch below handles it.
                final P adsProvider = (P)provider;
                // Stored for onCuePoint matching. If loadAdBreaks throws, the previous list is
                // kept.
                this.adBreaks = loadAdBreaks(context, adsProvider, asset, contentData);
                return this.adBreaks;
            }
            catch (final InvalidConfigurationException e)
            {
                Logger.warn(this.logTag, "Failed to fetch ad breaks due to configuration error", e);
            }
            catch (final ClassCastException e)
            {
                Logger.warn(this.logTag, "Non-matching ad provider type with ad player; got " + provider.getClass().getSimpleName(), e);
            }
        }
        
        // Null means no cue points, after either logged failure.
        return null;
    }
    
    protected final List<T> getAdBreaks()
    {
        return this.adBreaks;
    }
    
    @Override
    public void onCuePoint(final CuePoint event)
    {
        // Breaks are matched by serial number, not by identity. Every break with a matching serial
        // is handled, so duplicates each reach handleAdBreak.
        if (this.adBreaks != null)
        {
            for (final T adEvent : this.adBreaks)
            {
                if (adEvent.getSerialNumber() == event.getSerialNumber())
                {
                    this.handleAdBreak(adEvent);
                }
            }
        }
    }
    
    // abstract interface methods
    
    /**
     * Called when the host VideoPlayer instance wants to allow the ad player to load ad
     * definitions. Any ad-breaks should be returned as a list.
     *
     * Sometimes you may not want ads to be used at all (maybe ads are disabled?), so returning
     * null is OK.
     *
     * @param context       A context for use with loading resources, etc.
     * @param provider      The configured ads provider, cast to the type this player expects.
     * @param asset         The original CMSAsset to play.
     * @param assetData     The data which indicates the current playable asset for playback.
     */
    
    protected abstract List<T> loadAdBreaks(final Context context, final P provider, final CMSAsset asset, final VideoDataFetchFactory.PlayableAssetInfo assetData) throws InterruptedException, InvalidConfigurationException;
    
    public abstract void pauseAd();
    
    public abstract void resumeAd();
    
    protected abstract void handleAdBreak(final T event);
    
    // protected methods
    
    protected void handlePlaybackState(final PlaybackStateCompat state)
    {
        /* Does nothing by default; given as an optional override to allow subclasses to handle
        playback state events if desired. */
    }
    
    protected void handleMetadata(final MediaMetadataCompat metadata)
    {
        /* Does nothing by default; given as an optional override to allow subclasses to handle
        metadata events if desired. */
    }
}
