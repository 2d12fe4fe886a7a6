/*
 * Wraps the cast companion library's VideoCastManager for the app: one-time setup, media loading,
 * and conversion of the app's asset info into cast MediaInfo. initialize must succeed before
 * loadMedia can do anything but report false, and before isConnected can report true. It also
 * installs a listener that starts the reconnection service while media plays and stops it once
 * playback has ended or the device disconnects. loadMedia fetches playback info when it is not yet
 * resolved, tied to the activity lifecycle when the activity supports it. It then builds the media
 * description, picks a caption track and asks the receiver to load it, with custom data bound from
 * the cast config.
 */
package com.evrinor.videa.module.core.chromecast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.evrinor.support.AndroidUtils;
import com.evrinor.support.Logger;
import com.evrinor.holder.ValueHolder;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.activities.lifecycle.ActivityLifecycleListener;
import com.evrinor.videa.module.core.activities.lifecycle.ActivityLifecycleRegistry;
import com.evrinor.videa.module.core.cms.models.BindableJson;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.evrinor.videa.module.core.videoplayers.SubtitleFormat;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo.CaptionsData;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo.PlayableAssetImage;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class CastManagerHelper {

    private static final String logTag = Logger.getTag(CastManagerHelper.class);
    /**
     * Set once by the first successful initialize and never cleared; loadMedia, isConnected and
     * isInitialized all read it.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /** The media metadata key carrying the asset's uid, which the watch history records. */
    private static final String KEY_ASSET_UID = "assetUid";

    /**
     * synchronized plus getAndSet makes any second call only log a warning; with no cast config
     * the flag stays false, so a later call can still succeed.
     */
    public synchronized static void initialize(Application application) {
        final VideaCastConfig config = ConfigManager.getInstance().getChromecastConfig();
        if (config != null) {
            if (initialized.getAndSet(true)) {
                Logger.warn(CastManagerHelper.logTag, "Multiple calls made to initialize; the cast manager can only be initialized once.");
            } else {
                com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration castConfig = config.getCastConfiguration();
                VideoCastManager.initialize(application, castConfig);
                VideoCastManager castManager = getCastManager();
                castManager.addVideoCastConsumer(new VideoCastConsumerImpl() {
                    @Override
                    public void onRemoteMediaPlayerStatusUpdated() {
                        MediaStatus mediaStatus = castManager.getMediaStatus();
                        // 0 is PLAYER_STATE_UNKNOWN, which no case matches, so a missing status
                        // does nothing and the idle branch never dereferences null.
                        final int playerState = mediaStatus != null ? mediaStatus.getPlayerState() : 0;
                        switch (playerState) {
                            case MediaStatus.PLAYER_STATE_IDLE:
                                switch (mediaStatus.getIdleReason()) {
                                    // Playback ended; the service stops only when no next queue
                                    // item is loading, so moving on to the next item keeps it
                                    // running.
                                    case MediaStatus.IDLE_REASON_FINISHED:
                                        if (mediaStatus.getLoadingItemId() == MediaQueueItem.INVALID_ITEM_ID) {
                                            stopReconnectionService(application);
                                        }
                                        break;
                                    // A cancelled stream stops the service unless it is live; if
                                    // the liveness check fails for lack of a connection it is
                                    // stopped as well.
                                    case MediaStatus.IDLE_REASON_CANCELED:
                                        try {
                                            if (!castManager.isRemoteStreamLive()) {
                                                stopReconnectionService(application);
                                            }
                                        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                                            stopReconnectionService(application);
                                        }
                                        break;
                                    case MediaStatus.IDLE_REASON_INTERRUPTED:
                                        if (mediaStatus.getLoadingItemId() == MediaQueueItem.INVALID_ITEM_ID) {
                                            stopReconnectionService(application);
                                        }
                                        break;
                                    case MediaStatus.IDLE_REASON_ERROR:
                                        stopReconnectionService(application);
                                        break;
                                }
                                break;
                            // Runs on every status update while playing; starting an already
                            // running service just delivers another start request to it.
                            case MediaStatus.PLAYER_STATE_PLAYING:
                                startReconnectionService(application);
                                break;
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        stopReconnectionService(application);
                    }
                });
            }
        } else {
            Logger.error(CastManagerHelper.logTag, "Attempt to initialize chromecast without a valid configuration");
        }
    }

    private static void startReconnectionService(Application application) {
        Logger.verbose(CastManagerHelper.logTag, "Starting reconnection service if not started");
        // setPackage alongside the explicit class keeps the intent inside this app.
        final Intent intent = new Intent(application, VideaCastReconnectionService.class);
        intent.setPackage(application.getPackageName());
        application.startService(intent);
    }

    private static void stopReconnectionService(Application application) {
        Logger.verbose(CastManagerHelper.logTag, "Stopping reconnection service if it is running");
        // Stopping a service that is not running has no effect, so this is safe to call on every
        // idle or disconnect event.
        final Intent intent = new Intent(application, VideaCastReconnectionService.class);
        intent.setPackage(application.getPackageName());
        application.stopService(intent);
    }

    public static VideoCastManager getCastManager() {
        // Returns the library singleton directly, without checking the initialized flag.
        return VideoCastManager.getInstance();
    }

    public static boolean isInitialized() {
        return CastManagerHelper.initialized.get();
    }

    public static void loadMedia(Context context, PlayableAssetInfo asset, ValueCallback<Boolean> callback) {
        // Same as the four-argument form with resolved false, so the playback info is always
        // fetched first.
        loadMedia(context, asset, false, callback);
    }

    /**
     * As above; with resolved true the asset's playback info was already fetched (CastLoadTask
     * does so once for all its attempts), so it is loaded without fetching it again.
     */
    public static void loadMedia(Context context, PlayableAssetInfo asset, boolean resolved, ValueCallback<Boolean> callback) {
        // Without initialization the callback receives false at once, on the calling thread, and
        // nothing is fetched.
        if (!CastManagerHelper.initialized.get()) {
            Logger.error(CastManagerHelper.logTag, "Attempt to load asset when chromecast has not been initialized.");
            if (callback != null) {
                callback.onReceiveValue(false);
            }
        } else {
            Logger.debug(CastManagerHelper.logTag, "Fetching required info for chromecast playback...");
            final VideoCastManager castManager = getCastManager();
            // Shared by all three dispatch paths below; it reports true once castManager.loadMedia
            // has been issued, not once the receiver has loaded the media, and false for
            // unauthorized users, fetch errors and lost connections.
            final VideoDataFetchFactory.Callback fetchCallback = new VideoDataFetchFactory.Callback() {
                @Override
                public boolean allowsOfflinePlayback() {
                    return false;
                }

                @Override
                public void onReady(PlayableAssetInfo playableAssetInfo) {
                    Logger.debug(CastManagerHelper.logTag, "Finished fetching required info for chromecast playback. Requesting media to be loaded...");
                    try {
                        MediaInfo mediaInfo = buildMediaInfo(playableAssetInfo);
                        long[] tracksToEnable = null;
                        // Captions are only pre-enabled when the device's caption setting is on,
                        // and the app's saved language wins over the device caption locale.
                        // Example: preferred "en" with tracks whose languages are "fr" and "EN"
                        // enables the second track, since the match ignores case; if nothing
                        // matches, or no language is known, the first track is enabled.
                        if (AndroidUtils.isCaptionsEnabled(context)) {
                            List<MediaTrack> tracks = getTextTracks(mediaInfo);
                            if (tracks != null && !tracks.isEmpty()) {
                                String captionsLanguage = Prefs.getCaptionsLanguage(context);
                                if (TextUtils.isEmpty(captionsLanguage)) {
                                    captionsLanguage = AndroidUtils.getCaptionLocale(context).getLanguage();
                                }
                                if (!TextUtils.isEmpty(captionsLanguage)) {
                                    search:
                                    {
                                        for (MediaTrack mediaTrack : tracks) {
                                            if (captionsLanguage.equalsIgnoreCase(mediaTrack.getLanguage())) {
                                                Logger.debug(CastManagerHelper.logTag, "Auto-enabling captions track as it matches the preferred captions language (" + captionsLanguage + "): " + mediaTrack);
                                                tracksToEnable = new long[]{mediaTrack.getId()};
                                                break search;
                                            }
                                        }
                                        Logger.debug(CastManagerHelper.logTag, "Could not find matching text track for preferred language: " + captionsLanguage);
                                    }
                                }
                                if (tracksToEnable == null) {
                                    MediaTrack mediaTrack = tracks.get(0);
                                    tracksToEnable = new long[]{mediaTrack.getId()};
                                    Logger.debug(CastManagerHelper.logTag, "Defaulting the first text track to enabled: " + mediaTrack);
                                }
                            }
                        }
                        // Autoplay is on and the start position is narrowed to int; the position
                        // and the custom data come from the asset passed in, not from the fetched
                        // info.
                        castManager.loadMedia(mediaInfo, tracksToEnable, true, (int) asset.getInitialPosition(), buildCustomData(asset.getAsset()));
                    } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                        // The return keeps a failed request from also reporting true below.
                        onError(e);
                        return;
                    }

                    if (callback != null) {
                        callback.onReceiveValue(true);
                    }
                }

                @Override
                public void onUnauthorized() {
                    // Goes through onError so an unauthorized user gets the same log line and
                    // false result.
                    onError(new IllegalStateException("User is not authorized"));
                }

                @Override
                public void onError(Throwable error) {
                    Logger.warn(CastManagerHelper.logTag, "Failed to launch asset on chromecast", error);
                    if (callback != null) {
                        callback.onReceiveValue(false);
                    }
                }
            };

            final Activity activity = UiUtils.getActivity(context);
            // A pre-resolved asset skips fetching and runs onReady on the caller's thread, which
            // for CastLoadTask is its background thread.
            if (resolved) {
                fetchCallback.onReady(asset);
            } else if (activity instanceof ActivityLifecycleRegistry) {
                final ValueHolder<VideoDataFetchFactory.PlaybackInfoTask> taskHolder = new ValueHolder<>();
                final ActivityLifecycleRegistry lifecycleRegistry = (ActivityLifecycleRegistry)activity;
                final Application.ActivityLifecycleCallbacks callbacks = new ActivityLifecycleListener() {
                    @Override
                    public void onActivityStopped(final Activity act) {
                        final VideoDataFetchFactory.PlaybackInfoTask task = taskHolder.get();
                        if (task != null) {
                            task.cancel(true);
                            taskHolder.set(null);
                        }
                        // The listener removes itself, so it acts at most once.
                        lifecycleRegistry.unregisterLifecycleCallbacks(this);
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        lifecycleRegistry.unregisterLifecycleCallbacks(this);
                    }
                };

                // A finishing or destroyed activity gets no listener, but the fetch below is still
                // launched.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    lifecycleRegistry.registerLifecycleCallbacks(callbacks);
                }
                // Wraps fetchCallback so that whichever outcome arrives also unregisters the
                // lifecycle listener.
                final VideoDataFetchFactory.Callback callback1 = new VideoDataFetchFactory.Callback() {
                    @Override
                    public boolean allowsOfflinePlayback() {
                        return fetchCallback.allowsOfflinePlayback();
                    }

                    @Override
                    public void onReady(PlayableAssetInfo playableAssetInfo) {
                        fetchCallback.onReady(playableAssetInfo);
                        lifecycleRegistry.unregisterLifecycleCallbacks(callbacks);
                    }

                    @Override
                    public void onUnauthorized() {
                        fetchCallback.onUnauthorized();
                        lifecycleRegistry.unregisterLifecycleCallbacks(callbacks);
                    }

                    @Override
                    public void onError(Throwable error) {
                        fetchCallback.onError(error);
                        lifecycleRegistry.unregisterLifecycleCallbacks(callbacks);
                    }
                };
                // The holder is filled only after launch returns, so the stop handler can cancel
                // the task only from then on.
                taskHolder.set(VideoDataFetchFactory.launchFromActivity(activity, asset, callback1));
            } else {
                // Other contexts fetch with no tie to any lifecycle.
                VideoDataFetchFactory.launch(asset, fetchCallback);
            }
        }
    }

    public static boolean isConnected() {
        // Short-circuits so the cast manager is only queried after initialization.
        return CastManagerHelper.initialized.get() && getCastManager().isConnected();
    }

    public static MediaInfo buildMediaInfo(PlayableAssetInfo asset) {
        // 0 is MediaMetadata.MEDIA_TYPE_GENERIC; the uid stored under KEY_ASSET_UID is what
        // getAssetUid reads back.
        final MediaMetadata metaData = new MediaMetadata(0);
        metaData.putString(MediaMetadata.KEY_TITLE, asset.getTitle());
        metaData.putString(MediaMetadata.KEY_SUBTITLE, asset.getDescription());
        metaData.putString(KEY_ASSET_UID, asset.getAsset() != null ? asset.getAsset().getName() : null);
        // Images are placed by slot and then added in slot order, skipping empty slots; other slot
        // numbers are ignored and a later image for the same slot replaces an earlier one.
        // Example: images in slots 2 then 0 are added as slot 0, then slot 2.
        final WebImage[] images = new WebImage[3];
        for (PlayableAssetImage image : asset.getImages()) {
            switch (image.getSlot()) {
                case 0:
                    images[0] = image.getImage();
                    break;
                case 1:
                    images[1] = image.getImage();
                    break;
                case 2:
                    images[2] = image.getImage();
                    break;
            }
        }
        for (WebImage image : images) {
            if (image != null) {
                metaData.addImage(image);
            }
        }
        final List<CaptionsData> cData = asset.getCaptions();
        // getImages and getCaptions must be non-null. Track ids come from index, which only
        // advances for kept captions, so ids stay contiguous: if the second of three captions has
        // an unknown format, the other two get ids 0 and 1.
        final List<MediaTrack> mediaTracks = new ArrayList<>(cData.size());
        int index = 0;
        for (CaptionsData captionsData : cData) {
            final SubtitleFormat type = SubtitleFormat.parse(captionsData.getFormat());
            if (type == null) {
                Logger.warn(CastManagerHelper.logTag, "Failed to convert captions type to known type: " + captionsData.getFormat());
                continue;
            }
            final String name = captionsData.getLabel();
            mediaTracks.add(new MediaTrack.Builder(index++, MediaTrack.TYPE_TEXT)
                    .setContentId(captionsData.getLocation().toString())
                    .setContentType(type.toString())
                    .setName(TextUtils.isEmpty(name) ? "Default" : name)
                    // The label is the track's language, as for the local player's text tracks.
                    .setLanguage(TextUtils.isEmpty(name) ? Locale.getDefault().getLanguage() : name)
                    .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                    .build());
        }
        // Live assets are marked STREAM_TYPE_LIVE and all others buffered; the asset's stream
        // format serves as the content type.
        return new MediaInfo.Builder(asset.getPlaybackUri().toString())
                .setContentType(asset.getStreamFormat())
                .setStreamType(asset.isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setMediaTracks(mediaTracks)
                .setMetadata(metaData)
                .build();
    }

    /** The uid of the asset that the cast media was built from, or null. */
    public static String getAssetUid(MediaInfo info) {
        return info != null && info.getMetadata() != null ? info.getMetadata().getString(KEY_ASSET_UID) : null;
    }

    public static boolean hasTextTracks(MediaInfo info) {
        List<MediaTrack> tracks = getTextTracks(info);
        return tracks != null && !tracks.isEmpty();
    }

    /**
     * Never returns null: a null info gives an empty list, otherwise only text tracks of the
     * captions subtype are kept, in their original order.
     */
    public static List<MediaTrack> getTextTracks(MediaInfo info) {
        List<MediaTrack> retVal;
        if (info == null) {
            retVal = new ArrayList<>(0);
        } else {
            final List<MediaTrack> mediaTracks = info.getMediaTracks();
            retVal = new LinkedList<>();
            if (mediaTracks != null && !mediaTracks.isEmpty()) {
                for (MediaTrack track : mediaTracks) {
                    if (track.getType() == MediaTrack.TYPE_TEXT && track.getSubtype() == MediaTrack.SUBTYPE_CAPTIONS) {
                        retVal.add(track);
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Converts the bound Gson element to an org.json object through its JSON text. With no custom
     * data in the config, or with text that is not a JSON object, such as an array, the result is
     * null and the load request carries null custom data.
     */
    private static JSONObject buildCustomData(Bindable context) {
        JSONObject jsonObject = null;
        final JsonElement cdJson = getCustomDataElement(context);
        if (cdJson != null) {
            String jsonString = cdJson.toString();
            if (jsonString != null) {
                try {
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException e) {
                    Logger.error(CastManagerHelper.logTag, "Failed to convert custom data JsonObject to JSONObject");
                }
            }
        }

        return jsonObject;
    }

    /**
     * Binds the cast config's custom data with the given Bindable as the binding context; returns
     * null when there is no cast config or it has no custom data.
     */
    private static JsonElement getCustomDataElement(Bindable context) {
        JsonElement retVal = null;
        final VideaCastConfig config = ConfigManager.getInstance().getChromecastConfig();
        final JsonObject jsonObject;
        if (config != null) {
            jsonObject = config.getCustomData();
        } else {
            jsonObject = null;
        }
        if (jsonObject != null) {
            retVal = BindableJson.bindElement(new DataBinder.Builder().withContext(context).build(), jsonObject);
        }

        return retVal;
    }
}
