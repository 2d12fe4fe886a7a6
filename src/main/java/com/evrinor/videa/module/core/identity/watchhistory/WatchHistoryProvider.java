package com.evrinor.videa.module.core.identity.watchhistory;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.chromecast.CastManagerHelper;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource.ComponentFactory;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.components.containers.sources.IndexRange;
import com.evrinor.videa.module.core.config.LoadableConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.widgets.ProgressWatcher;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * A base implementation of a watch history provider. A provider's job is to
 * handle the saving and deletion of {@link WatchHistoryEntry}s, as well as
 * building components for displaying previously saved entries.
 * <p/>
 * A sample configuration may look like this:
 * <pre>
 * {@code
 * {
 *     "frequency": 60000,
 *     "completionThreshold": 0.9,
 *     "events": [
 *         "onResume",
 *         "onPause",
 *         "onSeek",
 *         "onStop"
 *     ]
 * }
 * }
 * </pre>
 * This would send watch history entries every 60 seconds of playback,
 * as well as on various playback events like pause.
 */
public abstract class WatchHistoryProvider<T extends ContainerSource & WatchHistoryProvider.ManagedWatchHistoryListener> extends LoadableConfig<JsonObject> implements VideoPlayer.MediaSessionAware {
    /**
     * An event flag for when the video player stops, either from playing until the
     * end of the stream, or through the suspension of the activity or application.
     */
    private static final int WATCH_HISTORY_EVENT_ON_STOP = 8;
    /**
     * An event flag for when the user seeks through content causing a persisted state
     * change.
     */
    private static final int WATCH_HISTORY_EVENT_ON_SEEK = 4;
    /**
     * An event flag for when the video player resumes sending data to rendered after a pause
     * or stop action.
     */
    private static final int WATCH_HISTORY_EVENT_ON_RESUME = 2;
    /**
     * An event flag for when the video player suspends data transmission to renderers.
     */
    private static final int WATCH_HISTORY_EVENT_ON_PAUSE = 1;

    /**
     * Event code for a regular progress update while playback continues.
     */
    private static final int EVENT_CODE_PROGRESS = 0;
    /**
     * Event code for a pause.
     */
    private static final int EVENT_CODE_PAUSE = 1;
    /**
     * Event code for a resume.
     */
    private static final int EVENT_CODE_RESUME = 2;
    /**
     * Event code for a seek.
     */
    private static final int EVENT_CODE_SEEK = 3;
    /**
     * Event code for a stop.
     */
    private static final int EVENT_CODE_STOP = 4;

    /**
     * The playback threshold (in milliseconds) that marks how often we need to send watch history
     * updates. If you are sending watch history every 60 seconds then this value should
     * be 60000 as there are 60 seconds in one minute and 1000 milliseconds in one second.
     */
    private final long frequencyMs;
    /**
     * A set of events that denote when updates to watch history should be sent. These event flags
     * should be bitwise OR'ed together.
     */
    private final int eventMask;
    /**
     * A set of registered {@link WatchHistoryListener}s so that modules can be notified when Watch
     * History data has been changed outside of their direct on-screen interaction. This may include
     * when a watch history entry is saved or deleted, or when the entire history is cleared.
     */
    private final Set<WatchHistoryListener> listeners = new HashSet<>();
    /**
     * A reference to the application context that is being managed.
     */
    private final Application application;
    /**
     * A helper class that directly receives progress updates from Google Cast and sends these
     * updates to watch history.
     */
    private final ProgressSaver progressSaver;
    /**
     * A helper class that monitors the current cast states direct from Google Cast.
     */
    private final CastStatusListener castStatusListener;
    /**
     * How close to 100% watched a viewer has to be before their entry in watch history is
     * considered complete. This value is a percentage in use in a {@code 0.0}
     * to {@code 1.0} range.
     */
    private final float completionThreshold;
    /**
     * A lock protecting reads / writes to state variables.
     */
    private final Object stateLock = new Object();
    /**
     * A media controller for acquiring playback state and metadata information. This
     * can be null when no media is being managed or playback hasn't started yet.
     */
    private MediaControllerCompat mediaSession;
    /**
     * A reference to the most recent state received from the media session. Will be null
     * if no media session is present.
     */
    private PlaybackStateCompat playbackState;
    /**
     * A reference to the most recent metadata information processed from the media session.
     * This value will be null if no media session is present.
     */
    private MediaMetadataCompat mediaMetadata;
    /**
     * A reference to the asset information returned from the media session. This will be null
     * until we have received it from the media session extras. While it is missing, playback
     * states cannot be recorded.
     */
    private PlayableAssetInfo playableAssetInfo;
    /**
     * A reference to the callbacks (or null if no media session is registered).
     */
    private MediaSessionCallback sessionCallback;
    /**
     * The playback position (in milliseconds) of the most recently recorded watch history entry.
     */
    private long lastSavedPositionMs = -1;

    /**
     * Constructs a new {@link WatchHistoryProvider} with the supplied parameters.
     *
     * @param application   An {@link Application} instance used for common providers.
     * @param providerData  A {@link JsonObject} that contains the data necessary to construct
     *                      the WatchHistoryProvider object. This value cannot be null.
     * @throws InvalidConfigurationException    If the data present in the json configuration
     *                                          is missing or cannot be used to construct a
     *                                          new provider.
     */
    protected WatchHistoryProvider(Application application, JsonObject providerData) throws InvalidConfigurationException{
        super(providerData);
        this.application = application;
        this.progressSaver = new ProgressSaver();
        this.castStatusListener = new CastStatusListener();

        try{
            // A missing or non-numeric "frequency" or "completionThreshold" raises a
            // RuntimeException, which is rethrown below as an InvalidConfigurationException.
            this.frequencyMs = providerData.get("frequency").getAsLong();
            final float completionThreshold = providerData.get("completionThreshold").getAsFloat();
            // Both ends are inclusive: 0 and 1 are accepted.
            if(completionThreshold < 0 || completionThreshold > 1){
                throw new InvalidConfigurationException("Completion threshold must be in the range [0, 1]");
            }
            this.completionThreshold = completionThreshold;

            int eventMask = 0;
            // When no events array is returned, the mask stays 0 and only progress updates can
            // commit.
            final JsonArray events = JsonUtils.getArray(providerData, "events");
            if(events != null){
                for(final JsonElement event : events){
                    // Unknown event names are ignored, and duplicates are harmless because the
                    // flags are OR'ed. A non-string element throws and is wrapped below.
                    switch(event.getAsString()){
                        case "onResume": eventMask |= WATCH_HISTORY_EVENT_ON_RESUME; break;
                        case "onPause": eventMask |= WATCH_HISTORY_EVENT_ON_PAUSE; break;
                        case "onStop": eventMask |= WATCH_HISTORY_EVENT_ON_STOP; break;
                        case "onSeek": eventMask |= WATCH_HISTORY_EVENT_ON_SEEK; break;
                    }
                }
            }
            this.eventMask = eventMask;
        }catch(RuntimeException e){
            throw new InvalidConfigurationException(e);
        }
    }

    /**
     * Register cast callbacks and watchers with the provided cast manager.
     */
    public final void registerCastCallbacks(VideoCastManager castManager){
        // The status listener reports pause, resume, seek and stop. The progress saver reports
        // periodic position while the player is playing.
        castManager.addVideoCastConsumer(castStatusListener);
        castManager.addProgressWatcher(progressSaver);
    }

    /**
     * Removes the same two objects that registerCastCallbacks added.
     */
    public final void unregisterCastCallbacks(VideoCastManager castManager) {
        castManager.removeVideoCastConsumer(castStatusListener);
        castManager.removeProgressWatcher(progressSaver);
    }

    /**
     * Registers the supplied listener to receive callbacks when updates in watch history state occur.
     *
     * @param listener The new listener to register (cannot be null).
     */
    public final void addListener(WatchHistoryListener listener){
        // The listener set is also read while notifying, so every access is under this lock.
        synchronized(this.listeners){
            this.listeners.add(listener);
        }
    }

    /**
     * Removes the supplied listener from this provider.
     *
     * @param listener  The {@link WatchHistoryListener} to remove. This value cannot be null.
     * @return  True if the listener was registered and is now removed, false otherwise.
     */
    public final boolean removeListener(WatchHistoryListener listener){
        synchronized(this.listeners){
            return this.listeners.remove(listener);
        }
    }

    /**
     * Returns the threshold used for removing entries from the history where the viewer is close to the end
     * of the asset.
     * @return  A float in the range {@code [0, 1]} which represents the percentage change to the
     * head end of the asset (will always be in the range {@code [0, 1]}). This method will
     * never return negative values.
     */
    public final float getCompletionThreshold(){
        return this.completionThreshold;
    }

    /**
     * Acquires a saved position value for the supplied group.
     * @param group             The group ID to search for entries under.
     * @param useCompleteThreshold  True if the completion threshold (as defined by {@link #getCompletionThreshold()})
     *                              should be applied to the result of this method call.
     * @return  A long value for the supplied group.
     */
    public abstract long getSavedPosition(String group, boolean useCompleteThreshold);

    /**
     * Lists all UIDs in the saved watch history, optionally filtered by the internal completion threshold.
     * @param group             The group ID to search for entries under.
     * @param useCompleteThreshold  True if the completion threshold (as defined by {@link #getCompletionThreshold()})
     *                              should be applied to the result of this method call.
     * @return  A list of UIDs in the history.
     */
    public abstract List<String> listUids(String group, boolean useCompleteThreshold);

    /**
     * Returns an entry for the saved watch history entry that matches the supplied UID.
     * @param uid   The UID to get the entry for. This value cannot be null.
     * @return  An entry object, or null if there is no such UID that can be found.
     */
    public abstract WatchHistoryEntry getEntry(String uid);

    /**
     * Returns an {@link T} instance using the provided information about the position
     * and condition of the container.
     * @param factory           A {@link ComponentFactory} that can be used to process sub-elements
     *                          of the component.
     * @param configuration     A {@link JsonObject} that provides information for the module.
     * @param fieldFilter       A {@link FieldFilter} that processes the current state of the user
     *                          interface for the container.
     * @param indexRange        An {@link IndexRange} that denotes what portion of the
     *                          component the system is currently trying to acquire.
     * @param parent            A reference to the parent component, or null if this is a root
     *                          level component.
     * @return  A new container (cannot be null).
     * @throws InvalidConfigurationException    If the supplied knowledge of the container is
     *                                          not enough to successfully create it.
     */
    public abstract T createContainer(ComponentFactory factory, JsonObject configuration, FieldFilter fieldFilter, IndexRange indexRange, BaseComponent parent) throws InvalidConfigurationException;

    @Override
    public synchronized void shutdown(Application application) {
        super.shutdown(application);
        // shutdown() warns if the provider is still attached to a media session.
        if(mediaSession != null && sessionCallback != null){
            Logger.error(tag, "A request to destroy this watch history provider was made while it was attached to a media session. This may result in undefined behaviour!");
        }
        // Every shutdown drops all registered listeners, so they must register again afterwards.
        synchronized(this.listeners){
            this.listeners.clear();
        }
    }

    /**
     * Saves a record of the playback event to watch history, provided that the conditions have been satisfied.
     * @param fetchInfo         A reference to the asset that was played. This value cannot be null.
     * @param currentState      The current state of the event, as defined in {@link PlaybackStateCompat}.
     * @param previousState     The previous state before the current event, as defined in {@link PlaybackStateCompat}.
     * @param durationMs        The duration of the playback event in milliseconds. Only used if the asset
     *                          is VOD.
     * @param positionMs        The last position of the playback event in milliseconds. Only used if the asset
     *                          is VOD.
     * @param group             The group the event belongs to, if any.
     */
    public final void recordPlaybackEvent(PlayableAssetInfo fetchInfo, int previousState,
                                          int currentState, long durationMs, long positionMs,
                                          String group){
        switch(currentState){
            // STATE_NONE is recorded as a stop, the same as STATE_STOPPED.
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                this.recordAssetEvent(
                        EVENT_CODE_STOP,
                        fetchInfo,
                        durationMs,
                        positionMs,
                        group
                );
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                this.recordAssetEvent(
                        EVENT_CODE_PAUSE,
                        fetchInfo,
                        durationMs,
                        positionMs,
                        group
                );
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                // Only PLAYING following PLAYING counts as progress. Any other previous state,
                // including STATE_NONE (used when there was no previous state), makes this a
                // resume. States not listed in this switch, such as buffering or error, record
                // nothing.
                if(previousState != PlaybackStateCompat.STATE_NONE && previousState == PlaybackStateCompat.STATE_PLAYING){
                    // Was playing, still playing: reporting regular track update.
                    this.recordAssetEvent(
                            EVENT_CODE_PROGRESS,
                            fetchInfo,
                            durationMs,
                            positionMs,
                            group
                    );
                    break;
                }
                // Was not playing, now playing: reporting a "resume" event.
                this.recordAssetEvent(
                        EVENT_CODE_RESUME,
                        fetchInfo,
                        durationMs,
                        positionMs,
                        group
                );
                break;
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
                this.recordAssetEvent(
                        EVENT_CODE_SEEK,
                        fetchInfo,
                        durationMs,
                        positionMs,
                        group
                );
                break;
        }
    }

    /**
     * Called when a media session has been created.
     * @param mediaSession The current session with which this provider can fetch media
     *                     information relevant to the stream. This value is never null.
     */
    @Override
    public final void onSessionCreated(MediaSessionCompat mediaSession){
        // First time we receive our handle, we need to check if we received a handle
        // we can actually use.
        final MediaSessionCompat.Token token = mediaSession.getSessionToken();
        if(token == null){
            Logger.error(tag, "Failed to set up media session: could not acquire a session token from provided media session!");
            return;
        }
        try{
            this.mediaSession = new MediaControllerCompat(application, token);
        }catch(RemoteException e){
            Logger.error(tag, "Failed to set up media session" + e);
        }
        if(this.mediaSession != null){
            // Attach our callbacks to the media controller so we start
            // to receive callbacks.
            Logger.debug(tag, "Registering callbacks for media session.");
            // The callback field is assigned inside this call. It must be non-null before the
            // onExtrasChanged call below, which goes through it.
            this.mediaSession.registerCallback(this.sessionCallback = new MediaSessionCallback());
            this.mediaMetadata = this.mediaSession.getMetadata();
            this.playbackState = this.mediaSession.getPlaybackState();

            // We will need to sync up our data at the earliest possible moment.
            this.sessionCallback.onExtrasChanged(this.mediaSession.getExtras());
        }else{
            Logger.error(tag, "Failed to set up media session: could not register callbacks - we have no media controller!");
        }
    }

    /**
     * Called by {@link #sessionCallback} when it receives extra information attached to the session.
     * @param extras    The extra information for the media data. This bundle cannot be null.
     */
    @Override
    public final void onExtrasChanged2(Bundle extras){
        // We need to cache the asset information from VideoPlayer so we know what
        // asset we care about. This can be null if the extras do not carry it, in which
        // case no watch history is recorded until it is supplied.

        synchronized (this.stateLock) {
            // Unparcelling a custom Parcelable from a Bundle needs the app class loader. It is set
            // on the outer bundle before getBundle, and on the inner bundle before getParcelable.
            extras.setClassLoader(PlayableAssetInfo.class.getClassLoader());
            final Bundle parcelableExtras = extras.getBundle("VideoPlayer.EXTRAS_BUNDLE_CUSTOM_CLASSES");

            if(parcelableExtras != null){
                parcelableExtras.setClassLoader(PlayableAssetInfo.class.getClassLoader());
                this.playableAssetInfo = parcelableExtras.getParcelable("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_PLAYABLE_ASSET_INFO");
            }else{
                // Without the nested bundle the cached asset is cleared, so later states are not
                // recorded against the previous asset.
                this.playableAssetInfo = null;
            }
        }
    }

    /**
     * Called by {@link #sessionCallback} when it has been destroyed on the service side.
     */
    @Override
    public final void onSessionDestroyed2(){
        if(this.mediaSession != null) {
            // The final state is read now, on the calling thread, before the callback is
            // unregistered and the fields are nulled below. The background task records it as a
            // last event.
            final PlaybackStateCompat state = this.mediaSession.getPlaybackState();

            UiThread.runInBackground(
                    new Runnable() {
                        @Override
                        public void run(){
                            // The last state is handled before the fields are reset, inside
                            // stateLock, so it still sees the current asset info. Tasks queued
                            // after this one find no asset info and are dropped.
                            synchronized (stateLock) {
                                if (state != null) {
                                    handlePlaybackState(state);
                                }
                                mediaMetadata = null;
                                playbackState = null;
                                // With -1, the first progress update of the next session commits
                                // immediately.
                                lastSavedPositionMs = -1;
                                playableAssetInfo = null;
                            }
                        }
                    }
            );

            if(this.sessionCallback != null) {
                this.mediaSession.unregisterCallback(this.sessionCallback);
            }
        } else {
            synchronized (this.stateLock) {
                mediaMetadata = null;
                playbackState = null;
                lastSavedPositionMs = -1;
                playableAssetInfo = null;
            }
        }

        this.sessionCallback = null;
        this.mediaSession = null;
    }

    /**
     * Resolves the UID and group of the supplied asset and submits the event to watch history.
     * This will do nothing for live content or when no UID can be found.
     * @param currentState      The watch history event code that has occurred.
     * @param fetchInfo         The asset we are currently recording information for.
     *                          This value cannot be null.
     * @param assetDurationMs   The current duration of the asset that triggered this change.
     * @param positionMs        The current position time of the asset that triggered this change.
     */
    private synchronized void recordAssetEvent(int currentState, PlayableAssetInfo fetchInfo,
                                  long assetDurationMs, long positionMs,
                                  String groupId){
        // Live assets are never recorded.
        if(!fetchInfo.isLive()) {
            final CMSAsset asset = fetchInfo.getAsset();
            // VOD content - attempt a watch history request.

            String uid = null;

            if (asset != null) {
                uid = asset.getName();
            }

            // A null asset or a null name aborts here. An empty name passes this check but is
            // rejected in submitWatchHistory.
            if (uid == null) {
                Logger.error(tag, "Could not set watch history for asset: no valid UID could be found!");
                return;
            }

            // An explicitly passed group wins. The asset description is used only when none was
            // given; handlePlaybackState always passes null.
            if (groupId == null && asset != null) {
                groupId = asset.getDescription();
            }

            this.submitWatchHistory(
                    currentState,
                    uid,
                    assetDurationMs,
                    positionMs,
                    groupId
            );
        }else{
            Logger.verbose(tag, "Watch history request for live content ignored.");
        }
    }

    /**
     * Invokes {@link #persistEntry(WatchHistoryEntry)} with the supplied parameters
     * depending on current conditions we set in this class.
     * @param currentState      The watch history event code that has occurred.
     * @param uid               The UID of the asset we are currently recording information for.
     *                          This value cannot be null.
     * @param assetDurationMs   The current duration of the asset in milliseconds.
     * @param positionMs        The current playback position of the asset in milliseconds.
     */
    private synchronized void submitWatchHistory(int currentState, String uid,
                                                 long assetDurationMs, long positionMs,
                                                 String group){
        // Every event is dropped until the provider reports loaded.
        if(!this.isLoaded()){
            Logger.error(tag, "A request to set watch history was made when this provider was not initialized!");
            return;
        }

        if(TextUtils.isEmpty(uid)){
            Logger.error(tag, "Could not set watch history for asset: UID cannot be empty!");
            return;
        }

        boolean doCommit = false;

        switch(currentState){
            case EVENT_CODE_STOP:
                // The event flags are bits for the mask and are not the same values as the event
                // codes. For example, EVENT_CODE_SEEK is 3 but its flag is 4.
                doCommit = ((this.eventMask & WATCH_HISTORY_EVENT_ON_STOP) == WATCH_HISTORY_EVENT_ON_STOP);
                break;
            case EVENT_CODE_SEEK:
                doCommit = ((this.eventMask & WATCH_HISTORY_EVENT_ON_SEEK) == WATCH_HISTORY_EVENT_ON_SEEK);
                break;
            case EVENT_CODE_PROGRESS:
                // Progress updates ignore the event mask and are rate-limited instead. The first
                // update after a reset (-1) always commits. After that, an update commits only
                // once the position is at least frequencyMs past the last saved one. For example,
                // with a frequency of 60000 and a last save at 120000, the next progress commit
                // happens at 180000 or later. After a backward seek, progress stays silent until
                // the position passes that mark again.
                doCommit = this.lastSavedPositionMs == -1 || (positionMs >= (this.lastSavedPositionMs + this.frequencyMs));
                break;
            case EVENT_CODE_RESUME:
                doCommit = ((this.eventMask & WATCH_HISTORY_EVENT_ON_RESUME) == WATCH_HISTORY_EVENT_ON_RESUME);
                break;
            case EVENT_CODE_PAUSE:
                doCommit = ((this.eventMask & WATCH_HISTORY_EVENT_ON_PAUSE) == WATCH_HISTORY_EVENT_ON_PAUSE);
                break;
            default:
                // Callers must pass one of the five EVENT_CODE constants; anything else throws.
                throw new RuntimeException("Unhandled state: " + currentState);
        }

        if(doCommit){
            // This is updated for every committed event, not only progress, so a saved pause,
            // seek, resume or stop also restarts the progress interval from its position.
            this.lastSavedPositionMs = positionMs;
            // The timestamp comes from NetworkTimeHelper, and EntryComparator orders entries by
            // it.
            final WatchHistoryEntry entry = new WatchHistoryEntry(uid, NetworkTimeHelper.getInstance().getNetworkTime(), assetDurationMs, positionMs, group);
            this.persistEntry(entry);
        }
    }

    /**
     * Notifies listeners that a new watch history entry has been saved.
     * @param entry  The entry that has just been saved.
     */
    protected void notifyEntrySaved(WatchHistoryEntry entry) {
        Logger.verbose(tag, "Watch history entry successfully committed: " + entry.toString());

        // The listener set is locked only while tasks are queued. Each callback runs later on a
        // background task, so the order and thread of delivery are not fixed.
        synchronized(this.listeners){
            for(final WatchHistoryListener listener : this.listeners){
                UiThread.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEntrySaved(entry);
                    }
                });
            }
        }
    }

    /**
     * Saves a new watch history entry in storage.
     * @param entry The entry object to save.
     */
    protected abstract void persistEntry(WatchHistoryEntry entry);

    /**
     * Deletes the entry for the given UID from watch history. If the provider is not
     * initialized, an error is logged and nothing is deleted.
     * @param uid   The UID to remove from watch history data. This value cannot be null.
     */
    public final synchronized void deleteWatchHistory(String uid){
        if(!this.isLoaded()){
            Logger.error(tag, "A request to delete a watch history entry was made when this provider was not initialized!");
            return;
        }

        this.removeEntry(uid);
    }

    /**
     * Notifies listeners that the current entry has been deleted.
     * @param uid The UID of the deleted entry.
     */
    protected void notifyEntryDeleted(final String uid){
        Logger.debug(tag, "Watch history entry successfully deleted: " + uid);

        // Deletion notifications follow the same dispatch as saves: one background task per
        // listener.
        synchronized(this.listeners){
            for(final WatchHistoryListener listener : this.listeners){
                UiThread.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEntryDeleted(uid);
                    }
                });
            }
        }
    }

    /**
     * Removes an entry matching the given UID from storage.
     * @param uid   The UID to remove.
     */
    protected abstract void removeEntry(String uid);

    /**
     * Notifies listeners that all entries in the watch history have been removed.
     */
    protected final void notifyListenersCleared(){
        // Clear notifications follow the same dispatch as saves: one background task per listener.
        synchronized(this.listeners){
            for(final WatchHistoryListener listener : this.listeners){
                UiThread.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        listener.onHistoryCleared();
                    }
                });
            }
        }
    }

    private void setMediaMetadata(MediaMetadataCompat metadata) {
        synchronized (this.stateLock) {
            mediaMetadata = metadata;
        }
    }

    private void handlePlaybackState(PlaybackStateCompat state) {
        final PlaybackStateCompat previousState;
        final PlayableAssetInfo info;
        final long durationMs;
        final long positionMs;
        synchronized(this.stateLock) {
            // The previous state is captured before being overwritten so that PLAYING after
            // PLAYING is recorded as progress rather than resume. The new state is stored even
            // when asset info is missing below, so the previous-state chain is kept.
            previousState = this.playbackState;
            this.playbackState = state;

            info = this.playableAssetInfo;

            if (info == null) {
                Logger.warn(this.tag, "Playback state sync with no asset information; cannot send watch history result");
                return;
            }

            // Without metadata the duration is 0. WatchHistoryEntry then clamps any positive
            // position down to 0 and sets percentDone to 0. For example, a position of 5000 with
            // duration 0 is stored as 0.
            durationMs = this.mediaMetadata != null ? this.mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0l;
            positionMs = this.playbackState.getPosition();
        }

        // This is called outside stateLock, so persistence does not block other state updates.
        // Here the lock order is stateLock, then this object's monitor, and the destroy path holds
        // stateLock while calling this. Code holding this object's monitor must not then take
        // stateLock.
        this.recordPlaybackEvent(
                info,
                previousState != null ? previousState.getState() : PlaybackStateCompat.STATE_NONE,
                state.getState(),
                durationMs,
                positionMs,
                null
        );
    }

    /**
     * A listener for watch history updates that is also managed by this provider's containers.
     */
    public interface ManagedWatchHistoryListener extends WatchHistoryListener{}

    private final class CastStatusListener extends VideoCastConsumerImpl {
        /**
         * Whether the previous remote status update reported a paused player.
         */
        private boolean wasPaused = false;

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            // STOP remains the event only for IDLE with a reason other than ERROR or NONE, such as
            // a finished or cancelled stream. IDLE with ERROR or NONE returns without saving.
            int event = EVENT_CODE_STOP;
            super.onRemoteMediaPlayerStatusUpdated();
            try {
                final MediaStatus mediaStatus = CastManagerHelper.getCastManager().getMediaStatus();
                if (mediaStatus == null) {
                    // This is thrown so that a missing status shares the catch below with the cast
                    // exceptions. A null media info from getMediaInfo() is caught the same way.
                    throw new NullPointerException("MediaInfo is null");
                }
                // wasPaused is cleared on every update and set only for PAUSED. RESUME is
                // therefore reported only when PLAYING directly follows a PAUSED update.
                final boolean previouslyPaused = wasPaused;
                wasPaused = false;
                final double playbackRate = mediaStatus.getPlaybackRate();
                // Exact comparison: any rate other than 1.0 or 0.0, for example 2.0 or -1.0, is
                // reported as a seek, whatever the player state.
                if (playbackRate != 1.0 && playbackRate != 0.0) {
                    // Playing at a different rate: treated as seeking.
                    event = EVENT_CODE_SEEK;
                } else {
                    final int playerState = mediaStatus.getPlayerState();
                    switch (playerState) {
                        case MediaStatus.PLAYER_STATE_IDLE: {
                            final int idleReason = mediaStatus.getIdleReason();
                            if (idleReason != MediaStatus.IDLE_REASON_ERROR && idleReason != MediaStatus.IDLE_REASON_NONE) {
                                break;
                            }
                            return;
                        }
                        case MediaStatus.PLAYER_STATE_PLAYING:
                            event = previouslyPaused ? EVENT_CODE_RESUME : EVENT_CODE_PROGRESS;
                            break;
                        case MediaStatus.PLAYER_STATE_PAUSED:
                            wasPaused = true;
                            event = EVENT_CODE_PAUSE;
                            break;
                        default:
                            Logger.warn(tag, "Unhandled remote player state: " + playerState);
                            return;
                    }
                }
                // Position and duration are narrowed to int milliseconds. Values above
                // Integer.MAX_VALUE, about 24.8 days, wrap around.
                progressSaver.saveProgress(
                        event,
                        (int) CastManagerHelper.getCastManager().getCurrentMediaPosition(),
                        (int) mediaStatus.getMediaInfo().getStreamDuration()
                );
            } catch (NullPointerException | TransientNetworkDisconnectionException | NoConnectionException e) {
                Logger.warn(tag, "Could not save watch history", e);
            }
        }
    }

    private final class MediaSessionCallback extends MediaControllerCompat.Callback {
        /**
         * Clears the session state when the media session is destroyed.
         */
        @Override
        public final void onSessionDestroyed(){
            onSessionDestroyed2();
        }

        @Override
        public final void onPlaybackStateChanged(final PlaybackStateCompat state){
            UiThread.runInBackground(
                    new Runnable() {
                        @Override
                        public void run() {
                            handlePlaybackState(state);
                        }
                    }
            );
        }

        @Override
        public final void onMetadataChanged(final MediaMetadataCompat metadata){
            UiThread.runInBackground(
                    new Runnable() {
                        @Override
                        public void run() {
                            setMediaMetadata(metadata);
                        }
                    }
            );
        }

        @Override
        public final void onExtrasChanged(final Bundle extras){
            if(extras != null) {
                onExtrasChanged2(extras);
            } else {
                Logger.warn(tag, "Extras appear to be null!");
            }
        }
    }

    private final class ProgressSaver implements ProgressWatcher{
        /**
         * A single permit with fair ordering makes background saves run one at a time, in the
         * order they asked for the permit.
         */
        final Semaphore saveLock = new Semaphore(1, true);

        @Override
        public void setProgress(int progress, int duration){
            final MediaStatus mediaStatus = CastManagerHelper.getCastManager().getMediaStatus();

            // We only want to use this callback if we are currently playing. This will provide us
            // with an accurate asset position state to record in watch history.
            if(mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                this.saveProgress(
                        EVENT_CODE_PROGRESS,
                        progress,
                        duration
                );
            }
        }

        private void saveProgress(final int state, final int progress, final int duration) {
            // The remote media carries the uid of the asset it was built from.
            final MediaStatus mediaStatus = CastManagerHelper.getCastManager().getMediaStatus();
            final String uid = CastManagerHelper.getAssetUid(mediaStatus != null ? mediaStatus.getMediaInfo() : null);
            UiThread.runInBackground(
                    new Runnable() {
                        @Override
                        public void run() {
                            boolean didLock = false;
                            try {
                                saveLock.acquire();
                                didLock = true;
                                submitWatchHistory(
                                        state,
                                        uid,
                                        duration,
                                        progress,
                                        null
                                );
                            } catch(InterruptedException e) {
                                Logger.warn(tag, "Could not save watch history", e);
                            } finally {
                                // A permit is released only if acquire succeeded. Releasing after
                                // an interrupted acquire would add a second permit.
                                if(didLock) {
                                    saveLock.release();
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * A listener that is notified when recorded data in the watch history table has been updated, such
     * as when a new watch history point is saved, or when an older one is deleted.
     */
    public interface WatchHistoryListener{
        /**
         * Notifies the implementation that a new entry has been successfully saved to watch history.
         * @param entry The entry that has been successfully saved. This value cannot be null.
         */
        void onEntrySaved(WatchHistoryEntry entry);

        /**
         * Notifies the implementation when an entry has been deleted.
         * @param uid   The UID of the deleted entry.
         */
        void onEntryDeleted(String uid);

        /**
         * Notifies the implementation that all entries in watch history have been cleared.
         */
        void onHistoryCleared();
    }

    /**
     * A single watch history entry. The playback position is limited to the range
     * {@code [0, duration]} on construction.
     */
    public static final class WatchHistoryEntry implements Parcelable{
        private static final String TAG = Logger.getTag(WatchHistoryEntry.class);

        /**
         * Standard {@link android.os.Parcelable.Creator} implementation.
         */
        public static final Creator<WatchHistoryEntry> CREATOR = new Creator<WatchHistoryEntry>() {
            @Override
            public WatchHistoryEntry createFromParcel(Parcel in) {
                return new WatchHistoryEntry(in);
            }

            @Override
            public WatchHistoryEntry[] newArray(int size) {
                return new WatchHistoryEntry[size];
            }
        };

        private final String uid;
        private final long timestampMs;
        private final long durationMs;
        private final long positionMs;
        private final float percentDone;
        private final String group;

        /**
         * Creates a new entry using the supplied data.
         * @param uid       The UID of the asset this information relates to. This value cannot be null.
         * @param timestampMs    The time that the entry is being created.
         * @param durationMs    The current duration of the asset in milliseconds. If the asset
         *                  is a live stream, this value should be set to {@code 0}.
         * @param positionMs the current milliseconds of playback completed by the viewer. If the asset
         *              is a live stream, this value should be set to {@code 0}.
         * @param group     The group this entry is associated with, if any.
         */
        public WatchHistoryEntry(String uid, long timestampMs, long durationMs, long positionMs, String group){
            this.uid = uid;
            this.timestampMs = timestampMs;
            this.durationMs = durationMs;
            // The position is clamped to [0, duration]. For example, with duration 60000, a
            // position of 65000 becomes 60000 and -500 becomes 0.
            if (positionMs < 0 || positionMs > durationMs) {
                this.positionMs = Math.min(durationMs, Math.max(0, positionMs));
                Logger.warn(TAG, "Position value is beyond the expected range of [0, Duration]; limiting value: [" + positionMs + " -> " + this.positionMs + "]");
            } else {
                this.positionMs = positionMs;
            }
            // percentDone is 0 when the duration is not positive. Otherwise it is
            // position/duration limited to [0, 1]; for example, 45000/60000 gives 0.75.
            this.percentDone = this.durationMs > 0 ? (float)Math.max(0L, Math.min(1.0D, (double)this.positionMs / (double)this.durationMs)) : 0.0F;
            this.group = group;
        }

        /**
         * Representation of the UID stored in the entry.
         * @return  The UID.
         */
        public final String getUid() {
            return this.uid;
        }

        /**
         * Representation of the timestamp stored in the entry.
         * @return  A long value representation of the time and date (in milliseconds) that this
         * entry represents.
         */
        public final long getTimestampMs() {
            return this.timestampMs;
        }

        /**
         * Representation of the duration value stored in the entry.
         * @return  A long value representation of the duration of the asset represented by the <code>uid</code>
         * stored in this entry, in milliseconds. If the asset is live, this value will be 0.
         */
        public final long getDurationMs() {
            return this.durationMs;
        }
        /**
         * Representation of the current playback progress in the entry.
         * @return  A long value representation of the last position of playback completed
         * stored in this entry, in milliseconds. If the asset is live, this value will be 0.
         */
        public final long getPositionMs() {
            return this.positionMs;
        }
        /**
         * A representation of the percentage (0 to 1.0) completed toward the end of the asset,
         * computed from the position and the duration.
         * @return  The percentage completed toward the end of the asset.
         */
        public final float getPercentDone() {
            return this.percentDone;
        }

        /**
         * The group this watch history entry is associated with. If this value is null, it means
         * that the entry is universal and is associated with no particular group.
         */
        public final String getGroup(){
            return this.group;
        }

        /**
         * The read order must match writeToParcel: uid, timestamp, duration, position, group.
         * percentDone is not parcelled; the constructor recomputes it and clamps the position
         * again.
         */
        private WatchHistoryEntry(Parcel data){
            this(
                    data.readString(),
                    data.readLong(),
                    data.readLong(),
                    data.readLong(),
                    data.readString()
            );
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.uid);
            parcel.writeLong(this.timestampMs);
            parcel.writeLong(this.durationMs);
            parcel.writeLong(this.positionMs);
            parcel.writeString(this.group);
        }

        @Override
        public final String toString(){
            return  "mUid=" + uid +
                    ", mTimestampOfEntry=" + timestampMs +
                    ", mPositionMs=" + positionMs +
                    ", mAssetDurationMs=" + durationMs +
                    ", mPercentDone=" + percentDone +
                    ", mGroup=" + group;
        }
    }

    /**
     * A helper class intended for ordering / sorting {@link WatchHistoryEntry} objects.
     */
    public static final class EntryComparator implements Comparator<WatchHistoryEntry>{
        /**
         * When true, the latest timestamp sorts first.
         */
        final private boolean descending;

        /**
         * Equivalent to {@link #EntryComparator(boolean)} with descending set to <code>false</code>.
         */
        public EntryComparator(){
            this(false);
        }

        /**
         * Creates a new {@link EntryComparator} with the supplied parameters.
         * @param descending    <code>true</code> if the list must be ordered latest time first.
         */
        public EntryComparator(boolean descending){
            this.descending = descending;
        }

        @Override
        public final int compare(WatchHistoryEntry rowOne, WatchHistoryEntry rowTwo){
            return compareEntries(rowOne, rowTwo);
        }

        /**
         * Compares the supplied two parameters by their timestamps.
         * @param rowOne    The first entry to compare. If this value is null the comparator returns zero.
         * @param rowTwo    The second entry to compare. If this value is null the comparator returns zero.
         * @return  A negative value if <code>rowOne</code> is before <code>rowTwo</code>, 0 if the entries are identical
         * in terms of ordering, and a positive value if <code>rowOne</code> is after <code>rowTwo</code> in the
         * desired sort order.
         */
        public final int compareEntries(WatchHistoryEntry rowOne, WatchHistoryEntry rowTwo){
            int result = 0;
            // Returns 0 whenever either entry is null.
            if(rowOne != null && rowTwo != null){
                if(!this.descending){
                    result = Long.compare(rowOne.getTimestampMs(), rowTwo.getTimestampMs());
                }else{
                    // Long.compare yields -1, 0 or 1, so negating it cannot overflow.
                    result = -Long.compare(rowOne.getTimestampMs(), rowTwo.getTimestampMs());
                }
            }
            return result;
        }
    }
}
