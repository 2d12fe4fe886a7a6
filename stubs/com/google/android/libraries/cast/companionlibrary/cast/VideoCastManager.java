// Stand-in for the Cast Companion Library (CCL 2.x API shape; not served): written from the calls in this project; a plain cast device.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.tracks.OnTracksSelectedListener;
import com.google.android.libraries.cast.companionlibrary.widgets.IMiniController;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;
import com.google.android.libraries.cast.companionlibrary.widgets.ProgressWatcher;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The cast manager. Selecting a cast route (MediaRouter) connects to it: onConnected, then the
 * receiver application is launched (onApplicationConnected); unselecting it disconnects. The remote
 * player takes a load, reads the media's duration as a receiver would (BUFFERING), then plays on
 * the clock (SystemClock.elapsedRealtime), reporting status, metadata and, every second, progress;
 * at the duration it is IDLE (FINISHED). Callbacks run on the main thread.
 */
public final class VideoCastManager implements MiniController.OnMiniControllerChangedListener {

    private static VideoCastManager instance;

    private final Context context;
    private final CastConfiguration config;
    private final MediaRouter router;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<VideoCastConsumer> consumers = new CopyOnWriteArraySet<>();
    private final Set<IMiniController> miniControllers = new CopyOnWriteArraySet<>();
    private final Set<OnTracksSelectedListener> tracksListeners = new CopyOnWriteArraySet<>();
    private final Set<ProgressWatcher> progressWatchers = new CopyOnWriteArraySet<>();

    private MediaRouter.RouteInfo route;
    private boolean connecting;
    private boolean connected;
    private int uiCounter;

    private MediaInfo mediaInfo;
    private long[] activeTrackIds = new long[0];
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private int loadingItemId = MediaQueueItem.INVALID_ITEM_ID;
    private long basePositionMs;
    private long baseRealtimeMs;
    private int loadGeneration;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
                return;
            }
            long duration = mediaInfo != null ? mediaInfo.getStreamDuration() : MediaInfo.UNKNOWN_DURATION;
            long position = position();
            if (duration > 0 && position >= duration) {
                basePositionMs = duration;
                setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
                return;
            }
            for (ProgressWatcher watcher : progressWatchers) {
                watcher.setProgress((int) position, (int) Math.max(0L, duration));
            }
            for (IMiniController controller : miniControllers) {
                controller.setProgress((int) position, (int) Math.max(0L, duration));
            }
            handler.postDelayed(this, duration > 0 ? Math.min(1000L, duration - position) : 1000L);
        }
    };

    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        // Availability is announced on each added route, the default one too, and not when a route
        // is removed; CCL also rechecks it on removal.
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            notifyAvailability();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (!route.isDefault()) {
                connect(route);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route == VideoCastManager.this.route) {
                disconnect();
            }
        }
    };

    private VideoCastManager(Context context, CastConfiguration config) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.config = config;
        this.router = MediaRouter.getInstance(this.context);
        this.router.addCallback(this.routerCallback);
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration config) {
        if (instance == null) {
            instance = new VideoCastManager(context, config);
        }
        return instance;
    }

    public static VideoCastManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return instance;
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        this.consumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        this.consumers.remove(consumer);
    }

    public void addMiniController(IMiniController controller) {
        this.miniControllers.add(controller);
        updateMiniController(controller);
    }

    public void removeMiniController(IMiniController controller) {
        this.miniControllers.remove(controller);
    }

    public void addTracksSelectedListener(OnTracksSelectedListener listener) {
        this.tracksListeners.add(listener);
    }

    public void removeTracksSelectedListener(OnTracksSelectedListener listener) {
        this.tracksListeners.remove(listener);
    }

    public void addProgressWatcher(ProgressWatcher watcher) {
        this.progressWatchers.add(watcher);
    }

    public void removeProgressWatcher(ProgressWatcher watcher) {
        this.progressWatchers.remove(watcher);
    }

    public void addMediaRouterButton(MediaRouteButton button) {
        // Only the dialog factory is set here; CCL also gives the button the manager's cast route
        // selector.
        button.setDialogFactory(dialogFactory());
    }

    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        // As with the button, no route selector is set on the provider here, unlike CCL.
        if (item != null && MenuItemCompat.getActionProvider(item) instanceof MediaRouteActionProvider) {
            ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(item)).setDialogFactory(dialogFactory());
        }
        return item;
    }

    private MediaRouteDialogFactory dialogFactory() {
        MediaRouteDialogFactory factory = this.config.getMediaRouteDialogFactory();
        return factory != null ? factory : MediaRouteDialogFactory.getDefault();
    }

    /** Counts the app's visible screens; the cast notification shows while none is and a session is connected. */
    public synchronized void incrementUiCounter() {
        this.uiCounter++;
        updateNotificationService();
    }

    public synchronized void decrementUiCounter() {
        if (this.uiCounter > 0) {
            this.uiCounter--;
        }
        updateNotificationService();
    }

    private void updateNotificationService() {
        // Without a custom service class no notification service runs here; CCL falls back to its
        // own VideoCastNotificationService.
        if (!this.config.isNotificationEnabled() || this.config.getCustomNotificationService() == null) {
            return;
        }
        Intent intent = new Intent(this.context, this.config.getCustomNotificationService());
        intent.setPackage(this.context.getPackageName());
        if (this.uiCounter == 0 && this.connected && this.mediaInfo != null) {
            this.context.startService(intent);
        } else {
            this.context.stopService(intent);
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    public boolean isAnyRouteAvailable() {
        for (MediaRouter.RouteInfo route : this.router.getRoutes()) {
            if (!route.isDefault()) {
                return true;
            }
        }
        return false;
    }

    public String getDeviceName() {
        return this.route != null ? this.route.getName() : null;
    }

    public MediaStatus getMediaStatus() {
        if (!this.connected || this.mediaInfo == null) {
            return null;
        }
        return new MediaStatus(this.mediaInfo, this.playerState, this.idleReason, this.loadingItemId,
                this.playerState == MediaStatus.PLAYER_STATE_PLAYING ? 1d : 0d, position(), this.activeTrackIds);
    }

    public boolean isRemoteStreamLive() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return this.mediaInfo != null && this.mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return this.mediaInfo;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return position();
    }

    public void loadMedia(final MediaInfo media, long[] activeTracks, final boolean autoPlay, final int position,
            final JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A load may be asked for on any thread; the remote player takes it on the main thread.
            final long[] tracks = activeTracks;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadMedia(media, tracks, autoPlay, position, customData);
                    } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                        // disconnected meanwhile: the load is dropped
                    }
                }
            });
            return;
        }
        final int generation = ++this.loadGeneration;
        this.handler.removeCallbacks(this.tick);
        this.mediaInfo = media;
        this.activeTrackIds = activeTracks != null ? activeTracks : new long[0];
        this.basePositionMs = Math.max(0, position);
        this.loadingItemId = 1;
        setPlayerState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        new Thread("VideoCastManager:Load") {
            @Override
            public void run() {
                long duration;
                boolean loaded;
                try {
                    duration = readDurationMs(media);
                    loaded = true;
                } catch (IOException | RuntimeException e) {
                    duration = MediaInfo.UNKNOWN_DURATION;
                    loaded = false;
                }
                final long streamDuration = duration;
                final boolean success = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == loadGeneration && connected) {
                            onLoaded(media, streamDuration, success, autoPlay);
                        }
                    }
                });
            }
        }.start();
    }

    private void onLoaded(MediaInfo media, long duration, boolean success, boolean autoPlay) {
        if (!success) {
            this.loadingItemId = MediaQueueItem.INVALID_ITEM_ID;
            setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
            for (VideoCastConsumer consumer : this.consumers) {
                consumer.onMediaLoadResult(CastStatusCodes.FAILED);
            }
            return;
        }
        this.mediaInfo = new MediaInfo.Builder(media.getContentId())
                .setContentType(media.getContentType())
                .setStreamType(media.getStreamType())
                .setStreamDuration(duration)
                .setMediaTracks(media.getMediaTracks())
                .setMetadata(media.getMetadata())
                .build();
        if (duration > 0 && this.basePositionMs > duration) {
            this.basePositionMs = duration;
        }
        for (VideoCastConsumer consumer : this.consumers) {
            consumer.onMediaLoadResult(CastStatusCodes.SUCCESS);
        }
        for (VideoCastConsumer consumer : this.consumers) {
            consumer.onRemoteMediaPlayerMetadataUpdated();
        }
        List<MediaTrack> selected = new ArrayList<>();
        if (this.mediaInfo.getMediaTracks() != null) {
            for (MediaTrack track : this.mediaInfo.getMediaTracks()) {
                for (long id : this.activeTrackIds) {
                    if (track.getId() == id) {
                        selected.add(track);
                    }
                }
            }
        }
        for (OnTracksSelectedListener listener : this.tracksListeners) {
            listener.onTracksSelected(selected);
        }
        setPlayerState(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        updateNotificationService();
    }

    private long readDurationMs(MediaInfo media) throws IOException {
        Uri uri = Uri.parse(media.getContentId());
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(this.context, "CastReceiver", null);
        String type = media.getContentType() != null ? media.getContentType().toLowerCase() : "";
        String path = uri.getPath() != null ? uri.getPath().toLowerCase() : "";
        MediaSource source = type.contains("mpegurl") || path.endsWith(".m3u8")
                ? new HlsMediaSource(uri, factory, null, null)
                : new ExtractorMediaSource(uri, factory, new DefaultExtractorsFactory(), null, null);
        long duration = source.readDurationMs();
        return duration == C.TIME_UNSET ? MediaInfo.UNKNOWN_DURATION : duration;
    }

    public void play() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        // Only a paused player resumes here; CCL's play sends the play command to the receiver
        // whatever the local state.
        if (this.mediaInfo != null && this.playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public void pause() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        // Likewise pause acts only while playing; CCL sends the pause command to the receiver as
        // is.
        if (this.playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public void togglePlayback() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (this.playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            pause();
        } else {
            play();
        }
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        long duration = this.mediaInfo != null ? this.mediaInfo.getStreamDuration() : MediaInfo.UNKNOWN_DURATION;
        this.basePositionMs = duration > 0 ? Math.min(Math.max(0, position), duration) : Math.max(0, position);
        this.baseRealtimeMs = SystemClock.elapsedRealtime();
        setPlayerState(this.playerState, this.idleReason);
    }

    @Override
    public void onPlayPauseClicked(View v) throws TransientNetworkDisconnectionException, NoConnectionException {
        togglePlayback();
    }

    @Override
    public void onTargetActivityInvoked(Context context) {
        if (this.config.getTargetActivity() != null) {
            // No media extra is added here; CCL puts the remote media info into this intent for
            // the target activity.
            Intent intent = new Intent(context, this.config.getTargetActivity());
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    private void checkConnectivity() throws NoConnectionException {
        // Only NoConnectionException is thrown here; CCL throws
        // TransientNetworkDisconnectionException instead while the connection is suspended.
        if (!this.connected) {
            throw new NoConnectionException();
        }
    }

    private long position() {
        long position = this.basePositionMs;
        if (this.playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - this.baseRealtimeMs;
        }
        long duration = this.mediaInfo != null ? this.mediaInfo.getStreamDuration() : MediaInfo.UNKNOWN_DURATION;
        return duration > 0 ? Math.min(position, duration) : position;
    }

    private void setPlayerState(int state, int reason) {
        this.basePositionMs = position();
        this.baseRealtimeMs = SystemClock.elapsedRealtime();
        this.playerState = state;
        this.idleReason = reason;
        if (state == MediaStatus.PLAYER_STATE_IDLE) {
            this.loadingItemId = MediaQueueItem.INVALID_ITEM_ID;
        }
        this.handler.removeCallbacks(this.tick);
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            this.handler.post(this.tick);
        }
        for (IMiniController controller : this.miniControllers) {
            updateMiniController(controller);
        }
        for (VideoCastConsumer consumer : this.consumers) {
            consumer.onRemoteMediaPlayerStatusUpdated();
        }
    }

    private void updateMiniController(IMiniController controller) {
        MediaMetadata metadata = this.mediaInfo != null ? this.mediaInfo.getMetadata() : null;
        if (metadata != null) {
            controller.setTitle(metadata.getString(MediaMetadata.KEY_TITLE));
            controller.setSubtitle(metadata.getString(MediaMetadata.KEY_SUBTITLE));
        }
        controller.setPlaybackStatus(this.playerState, this.idleReason);
        // Shown while a session has media that is not idle.
        controller.setVisibility(this.connected && this.mediaInfo != null && this.playerState != MediaStatus.PLAYER_STATE_IDLE
                ? View.VISIBLE : View.GONE);
    }

    private void connect(MediaRouter.RouteInfo route) {
        this.route = route;
        this.connecting = true;
        // Connecting always succeeds on the next main-thread turn here; CCL connects to the device
        // through Play services, and that connection can fail.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (VideoCastManager.this.route == null) {
                    return;
                }
                connecting = false;
                connected = true;
                for (VideoCastConsumer consumer : consumers) {
                    consumer.onConnected();
                }
                // The application name is fixed and wasLaunched is always true here; CCL takes
                // both from the receiver's launch result.
                ApplicationMetadata metadata = new ApplicationMetadata(config.getApplicationId(), "Receiver");
                String sessionId = UUID.randomUUID().toString();
                for (VideoCastConsumer consumer : consumers) {
                    consumer.onApplicationConnected(metadata, sessionId, true);
                }
            }
        });
    }

    private void disconnect() {
        boolean wasConnected = this.connected;
        this.loadGeneration++;
        this.handler.removeCallbacks(this.tick);
        this.route = null;
        this.connecting = false;
        this.connected = false;
        this.mediaInfo = null;
        this.playerState = MediaStatus.PLAYER_STATE_IDLE;
        this.idleReason = MediaStatus.IDLE_REASON_NONE;
        this.loadingItemId = MediaQueueItem.INVALID_ITEM_ID;
        this.basePositionMs = 0;
        for (IMiniController controller : this.miniControllers) {
            updateMiniController(controller);
        }
        updateNotificationService();
        if (wasConnected) {
            for (VideoCastConsumer consumer : this.consumers) {
                consumer.onDisconnected();
            }
        }
    }

    private void notifyAvailability() {
        boolean available = isAnyRouteAvailable();
        for (VideoCastConsumer consumer : this.consumers) {
            consumer.onCastAvailabilityChanged(available);
        }
    }
}
