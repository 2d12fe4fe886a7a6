/*
 * Plays ads through the IMA SDK inside a 16:9 frame that holds an ImaVideoView and, on top of it,
 * a black overlay with a spinner. The constructor builds the views, the SDK loader and a display
 * container whose VideoAdPlayer adapter drives the video view. loadAdBreaks then sends one ad
 * request, blocks until the loader reports an ads manager or an error, and turns the manager's cue
 * points into AdBreaks. The content states that the base class receives are forwarded to the IMA
 * callbacks while no ad holds focus, and IMA ad events show or hide the overlay and take or
 * release that focus. destroyAds tears down the listeners, the manager, the callbacks and the
 * view.
 */
package com.evrinor.videa.module.core.videoplayers.ads.ima;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrinor.support.Logger;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.ads.GoogleImaProvider;
import com.evrinor.videa.module.core.ads.VideoAdsProvider;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.videa.module.core.videoplayers.ads.AdBreak;
import com.evrinor.videa.module.core.videoplayers.ads.BaseAdPlayer;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An ads player implementation which leverages Google's IMA SDK.
 */

public final class ImaAdPlayer extends BaseAdPlayer<GoogleImaProvider, AdBreak<ImaCuePoint>>
{
    // member data
    
    private ViewGroup adContainerView;
    private ImaVideoView videoView;
    private ImaSdkFactory sdkFactory;
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    private AdDisplayContainer displayContainer;
    /**
     * These listener objects are kept so that destroyAds can remove exactly the instances that
     * were added to the loader and the manager.
     */
    private AdErrorEvent.AdErrorListener loaderErrorListener, managerErrorListener;
    private AdsLoader.AdsLoadedListener adsLoadedListener;
    private AdEvent.AdEventListener adEventListener;
    /**
     * Ad position in milliseconds, saved by pauseAd and read and reset to 0 by resumeAd.
     */
    private final AtomicInteger resumePosition = new AtomicInteger(0);
    /**
     * Callbacks that the SDK registers through the VideoAdPlayer adapter. Every read and change of
     * this list in the class is done while synchronized on the list itself.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<>();
    /**
     * contentCompleted lets contentComplete be sent once until destroyAds resets it. adActive is
     * true from playAd until stopAd and gates pauseAd, resumeAd and getAdProgress.
     */
    private final AtomicBoolean contentCompleted = new AtomicBoolean(false), adActive = new AtomicBoolean(false);
    
    // constructor
    
    public ImaAdPlayer(final @NonNull Context context)
    {
        super(context);
        // Builds the views and then the SDK objects, which need both the context passed to super
        // and the views created here.
        this.setupViews();
    }
    
    // private methods
    
    private void setupViews()
    {
        this.setAspectRatio(1.7777778F);    // 16:9
        this.videoView = new ImaVideoView(this.getContext());
        
        final FrameLayout.LayoutParams videoViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoViewLayoutParams.gravity = Gravity.CENTER;
        this.videoView.setLayoutParams(videoViewLayoutParams);
        // Layers the video surface above other SurfaceViews in the window while keeping it behind
        // the window itself.
        this.videoView.setZOrderMediaOverlay(true);
        this.addView(this.videoView);
        
        // The overlay is added after the video view, so it draws on top of it. It is shown by
        // loadAd and CONTENT_PAUSE_REQUESTED and hidden on STARTED and CONTENT_RESUME_REQUESTED.
        this.adContainerView = new FrameLayout(this.getContext());
        final View background = new View(this.getContext());
        background.setBackground(new ColorDrawable(Color.BLACK));
        adContainerView.addView(background, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        final ColorableProgressBar spinner = new ColorableProgressBar(this.getContext());
        // The spinner takes the accent colour from the current configuration.
        spinner.setColor(ConfigManager.getInstance().getCurrentConfig().getAccentColor(this.getContext()));
        
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        spinner.setLayoutParams(layoutParams);
        adContainerView.addView(spinner);
        addView(adContainerView);
        
        // This must run after both views exist, because the listeners and the adapter installed
        // there dereference videoView and adContainerView.
        this.setupAdsLoader();
    }
    
    private void setupAdsLoader()
    {
        // When the media player finishes an ad, every registered IMA callback gets onEnded. On a
        // media error, giveUpAdFocus notifies the AdListener and clears the ad-playing flag.
        this.videoView.setImaAdListener(new ImaVideoView.ImaAdListener()
        {
            @Override
            public void onAdCompleted()
            {
                Logger.debug(ImaAdPlayer.this.logTag, "Received completion callback from Ima player");
                
                synchronized (ImaAdPlayer.this.callbacks)
                {
                    for (final VideoAdPlayer.VideoAdPlayerCallback callback : ImaAdPlayer.this.callbacks)
                    {
                        callback.onEnded();
                    }
                }
            }
    
            @Override
            public void onAdError()
            {
                Logger.error(ImaAdPlayer.this.logTag, "Received error from Ima player during ad playback; giving up ad play focus");
                ImaAdPlayer.this.giveUpAdFocus();
            }
        });
        
        this.sdkFactory = ImaSdkFactory.getInstance();
        final ImaSdkSettings settings = this.sdkFactory.createImaSdkSettings();
        // The SDK language is the configured provider's locale language when a provider exists,
        // and the system default otherwise.
        final VideoAdsProvider provider = ConfigManager.getInstance().getCurrentConfig().getVideoAdsProvider();
        
        // set the language for the SDK to either the locale pref or system default
        
        if (provider != null)
        {
            settings.setLanguage(provider.getLocale(this.getContext()).getLanguage());
        }
        else
        {
            settings.setLanguage(Locale.getDefault().getLanguage());
        }
        
        // The loader is created once per player and reused by every loadAdBreaks call.
        this.adsLoader = this.sdkFactory.createAdsLoader(this.getContext(), settings);
        
        this.displayContainer = this.sdkFactory.createAdDisplayContainer();
        
        // This adapter is how the SDK drives the ImaVideoView. loadAd sets the ad path and shows
        // the overlay, playAd starts playback and marks an ad active, and pause and resume go
        // straight to the view.
        displayContainer.setPlayer(new VideoAdPlayer()
        {
            @Override
            public void playAd()
            {
                ImaAdPlayer.this.adActive.set(true);
                ImaAdPlayer.this.videoView.start();
            }

            @Override
            public void loadAd(final String path)
            {
                ImaAdPlayer.this.adContainerView.setVisibility(View.VISIBLE);
                
                ImaAdPlayer.this.videoView.setVideoPath(path);
            }

            @Override
            public void stopAd()
            {
                // getAndSet makes stopPlayback run at most once per playAd. A stopAd that arrives
                // while no ad is active does nothing.
                if (ImaAdPlayer.this.adActive.getAndSet(false))
                {
                    ImaAdPlayer.this.videoView.stopPlayback();
                }
            }

            @Override
            public void pauseAd()
            {
                ImaAdPlayer.this.videoView.pause();
            }

            @Override
            public void resumeAd()
            {
                ImaAdPlayer.this.videoView.resume();
            }

            @Override
            public void addCallback(final VideoAdPlayerCallback callback)
            {
                Logger.debug(ImaAdPlayer.this.logTag, "Request to add VideoAdPlayerCallback: " + callback);
                
                synchronized (ImaAdPlayer.this.callbacks)
                {
                    ImaAdPlayer.this.callbacks.add(callback);
                }
            }

            @Override
            public void removeCallback(final VideoAdPlayerCallback callback)
            {
                Logger.debug(ImaAdPlayer.this.logTag, "Request to remove VideoAdPlayerCallback: " + callback);
                
                synchronized (ImaAdPlayer.this.callbacks)
                {
                    // remove returns false when the callback was never added, which is only
                    // logged.
                    if (!ImaAdPlayer.this.callbacks.remove(callback))
                    {
                        Logger.warn(ImaAdPlayer.this.logTag, "Failed to remove VideoAdPlayerCallback");
                    }
                }
            }

            @Override
            public VideoProgressUpdate getAdProgress()
            {
                // While no ad is active, or its duration is not yet known (0 or less), IMA gets
                // VIDEO_TIME_NOT_READY. Otherwise the view's position and duration are reported as
                // they are.
                return !ImaAdPlayer.this.adActive.get() || ImaAdPlayer.this.videoView.getDuration() <= 0 ? VideoProgressUpdate.VIDEO_TIME_NOT_READY : new VideoProgressUpdate(ImaAdPlayer.this.videoView.getCurrentPosition(), ImaAdPlayer.this.videoView.getDuration());
            }
        });
        
        // This frame is given to the SDK as the view that hosts its ad display.
        displayContainer.setAdContainer(this);
    }
    
    // overrides

    @Override
    protected List<AdBreak<ImaCuePoint>> loadAdBreaks(Context context, GoogleImaProvider provider, CMSAsset asset, VideoDataFetchFactory.PlayableAssetInfo assetData) throws InterruptedException
    {
        // This runs on the calling thread and blocks it. The request is built, the listeners are
        // attached and ads are requested, then the thread waits until one of the two listeners
        // releases the latch.
        final AdsRequest adsRequest = this.sdkFactory.createAdsRequest();
        
        // build the ads request and add our network correlator
    
        final Uri adTagUri = provider.getAdTagUri().buildUpon().appendQueryParameter("correlator", Long.toString(NetworkTimeHelper.getInstance().getNetworkTime())).build();
        // The correlator is the network time as a decimal long, so a time of 1234567890 appends
        // correlator=1234567890 to the tag.
        adsRequest.setAdTagUrl(adTagUri.toString());
        adsRequest.setAdDisplayContainer(this.displayContainer);
        // IMA polls this for content progress. Until a content state arrives it gets
        // VIDEO_TIME_NOT_READY. After that it gets the last reported position paired with the
        // asset's duration, and the position is not advanced between state updates.
        adsRequest.setContentProgressProvider(new ContentProgressProvider()
        {
            @Override
            public VideoProgressUpdate getContentProgress()
            {
                final PlaybackStateCompat state = ImaAdPlayer.this.getCurrentContentPlaybackState();
                
                return state == null ? VideoProgressUpdate.VIDEO_TIME_NOT_READY : new VideoProgressUpdate(state.getPosition(), assetData.getDuration());
            }
        });
        
        // A count of 1 means whichever listener fires first, error or loaded, releases the waiting
        // thread. countDown happens-before the return of await, so an adsManager written in the
        // listener is visible to the code after the wait.
        final CountDownLatch loadWaitLatch = new CountDownLatch(1);
        
        // wait for ads to load
        
        this.adsLoader.addAdErrorListener(this.loaderErrorListener = new AdErrorEvent.AdErrorListener()
        {
            @Override
            public void onAdError(AdErrorEvent adErrorEvent)
            {
                Logger.warn(ImaAdPlayer.this.logTag, "Error encountered while waiting for ads to load", adErrorEvent != null ? adErrorEvent.getError() : null);
    
                // After a loader error adsManager stays unset, so the method goes on to return
                // null.
                loadWaitLatch.countDown();
            }
        });
        
        this.adsLoader.addAdsLoadedListener(this.adsLoadedListener = new AdsLoader.AdsLoadedListener()
        {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent)
            {
                // The manager is stored before the latch is released, and the code after await
                // reads this field.
                ImaAdPlayer.this.adsManager = adsManagerLoadedEvent.getAdsManager();
                
                // get what we need to out adsManager and start playing ads
                
                ImaAdPlayer.this.adsManager.addAdErrorListener(ImaAdPlayer.this.managerErrorListener = new AdErrorEvent.AdErrorListener()
                {
                    @Override
                    public void onAdError(AdErrorEvent adErrorEvent)
                    {
                        Logger.warn(ImaAdPlayer.this.logTag, "Error encountered while attempting to load ad", adErrorEvent != null ? adErrorEvent.getError() : null);
                    }
                });
                
                ImaAdPlayer.this.adsManager.addAdEventListener(ImaAdPlayer.this.adEventListener = new AdEvent.AdEventListener()
                {
                    @Override
                    public void onAdEvent(AdEvent adEvent)
                    {
                        Logger.debug(ImaAdPlayer.this.logTag, "Got Ad Event from Ad Manager: " + adEvent.getType());
                        
                        switch (adEvent.getType())
                        {
                            case LOADED:
                                // The manager starts playing as soon as it reports LOADED.
                                ImaAdPlayer.this.adsManager.start();
                                break;
                        
                            case CONTENT_PAUSE_REQUESTED:
                                // The overlay covers the frame, any ad still in the view is
                                // stopped, and ad focus is refreshed from the AdListener's
                                // isAdPlaying.
                                ImaAdPlayer.this.adContainerView.setVisibility(View.VISIBLE);
                                
                                if (videoView != null)
                                {
                                    ImaAdPlayer.this.videoView.stopPlayback();
                                }
                                
                                ImaAdPlayer.this.updateAdPlaying();
                                break;
                                
                            case CONTENT_RESUME_REQUESTED:
                                // Re-runs the last content state through handlePlaybackState,
                                // including the content-end check, before the overlay is hidden
                                // and focus is released.
                                ImaAdPlayer.this.handlePlaybackState(ImaAdPlayer.this.getCurrentContentPlaybackState());
                                ImaAdPlayer.this.adContainerView.setVisibility(View.GONE);
                                
                                Logger.debug(ImaAdPlayer.this.logTag, "Ima player requested that we resume content; giving up focus");
                                ImaAdPlayer.this.giveUpAdFocus();
                                break;
                                
                            case ALL_ADS_COMPLETED:
                                Logger.debug(ImaAdPlayer.this.logTag, "Ima player has finished all ads; giving up focus");
                                break;
                            case STARTED:
                                // Playback has begun, so the overlay is hidden and the ad video
                                // shows through.
                                ImaAdPlayer.this.adContainerView.setVisibility(View.GONE);
                                break;
                            default:
                                Logger.debug(ImaAdPlayer.this.logTag, "Did not handle ad event: " + adEvent.getType());
                        }
                    }
                });
                
                // The manager is initialized before the latch is released, so it is set up before
                // the caller reads its cue points.
                ImaAdPlayer.this.adsManager.init();
                
                loadWaitLatch.countDown();
            }
        });
    
        Logger.debug(this.logTag, "Requesting ads with tag: " + adTagUri);
        this.adsLoader.requestAds(adsRequest);
        
        // wait for the request to load and the manager to be made available
    
        loadWaitLatch.await();
        
        Logger.debug(this.logTag, "Done waiting for ads request");
        
        // adsManager is null here when the loader reported an error instead of a manager.
        if (this.adsManager != null)
        {
            final List<Float> sdkQueuePoints = this.adsManager.getAdCuePoints();
            
            if (sdkQueuePoints != null)
            {
                // The SDK gives cue points in seconds as floats, and the int cast drops any
                // fraction. For example, [0.0, 15.7, -1.0] becomes ImaCuePoints 0, 15 and -1,
                // which give offsets 0, 15000 and -1 and AdBreak positions -2, 15000 and -1.
                final List<AdBreak<ImaCuePoint>> cuePoints = new ArrayList<>(sdkQueuePoints.size());
                
                for (final float sdkPoint : sdkQueuePoints)
                {
                    cuePoints.add(new AdBreak<>(new ImaCuePoint((int)sdkPoint)));
                }
                
                return cuePoints;
            }
            else
            {
                Logger.error(this.logTag, "Got empty queue points list from IMA SDK.");
            }
        }
        else
        {
            Logger.error(this.logTag, "Ads manager is null; cannot get queue points.");
        }
        
        // A null result reaches the host through fetchCuePoints, and the base class's onCuePoint
        // then has no ad breaks to match.
        return null;
    }
    
    @Override
    public final synchronized void handleAdBreak(final AdBreak<ImaCuePoint> event)
    {
        // The base class's onCuePoint calls this for each ad break whose serial number matches the
        // fired cue point. It only logs, because the SDK schedules the ads itself.
        Logger.debug(this.logTag, "Received ad event: " + event.toString());
        
        // we have nothing much to do here - the ad manager playing ads is basically self-managed.
    }
    
    @Override
    public final void pauseAd()
    {
        // This only acts between playAd and stopAd, and only once a manager exists. The view's
        // position is saved for resumeAd.
        if (this.adsManager != null && this.adActive.get())
        {
            Logger.debug(this.logTag, "Pausing currently playing ad");
            this.adsManager.pause();
            this.resumePosition.set(this.videoView.getCurrentPosition());
        }
    }
    
    @Override
    public final void resumeAd()
    {
        if (this.adsManager != null && this.adActive.get())
        {
            Logger.debug(this.logTag, "Resuming currently playing ad");
            this.adsManager.resume();
            // Seeks back to the position saved by pauseAd and resets it to 0. Calling it without
            // an earlier pause therefore seeks to 0.
            this.videoView.seekTo(this.resumePosition.getAndSet(0));
        }
    }
    
    @SuppressLint("SwitchIntDef")
    @Override
    protected final void handlePlaybackState(final PlaybackStateCompat playbackState)
    {
        super.handlePlaybackState(playbackState);
        
        if (playbackState != null)
        {
            // STATE_SKIPPING_TO_QUEUE_ITEM is treated as the end of the content. The flag limits
            // contentComplete to one call until destroyAds resets it.
            if (playbackState.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM && !this.contentCompleted.getAndSet(true))
            {
                Logger.debug(this.logTag, "Content has finished playing");
                this.adsLoader.contentComplete();
            }
    
            // While an ad holds focus, content states are not passed to IMA, so they do not affect
            // its view of content playback.
            if (this.hasAdFocus())
            {
                Logger.warn(this.logTag, "We have focus; not processing state change");
            }
            else
            {
                synchronized (this.callbacks)
                {
                    for (final VideoAdPlayer.VideoAdPlayerCallback callback : this.callbacks)
                    {
                        // Content states map to callbacks: STOPPED gives onEnded; PAUSED,
                        // FAST_FORWARDING, REWINDING, BUFFERING and CONNECTING give onPause;
                        // PLAYING gives onPlay then onResume; ERROR gives onError. Other states
                        // send nothing.
                        switch (playbackState.getState())
                        {
                            case PlaybackStateCompat.STATE_STOPPED:
                                callback.onEnded();
                                break;
                                
                            case PlaybackStateCompat.STATE_PAUSED:
                            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                            case PlaybackStateCompat.STATE_REWINDING:
                            case PlaybackStateCompat.STATE_BUFFERING:
                            case PlaybackStateCompat.STATE_CONNECTING:
                                callback.onPause();
                                break;
                                
                            case PlaybackStateCompat.STATE_PLAYING:
                                callback.onPlay();
                                callback.onResume();
                                break;

                            case PlaybackStateCompat.STATE_ERROR:
                                callback.onError();
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public final void destroyAds()
    {
        // The super call drops the AdListener, so later focus changes notify no one.
        super.destroyAds();
        
        // The listeners are removed before destroy, and the field is nulled so that pauseAd and
        // resumeAd become no-ops.
        if (this.adsManager != null)
        {
            this.adsManager.removeAdErrorListener(this.managerErrorListener);
            this.adsManager.removeAdEventListener(this.adEventListener);
            this.adsManager.destroy();
            this.adsManager = null;
        }
        
        // The loader outlives this call. Only its listeners are detached, so a later loadAdBreaks
        // can attach new ones.
        this.adsLoader.removeAdErrorListener(this.loaderErrorListener);
        this.adsLoader.removeAdsLoadedListener(this.adsLoadedListener);
        
        synchronized (this.callbacks)
        {
            this.callbacks.clear();
        }
        
        this.contentCompleted.set(false);
        // release stops any ad in the view and detaches the completion and error listener
        // installed in setupAdsLoader.
        this.videoView.release();
    }
}
