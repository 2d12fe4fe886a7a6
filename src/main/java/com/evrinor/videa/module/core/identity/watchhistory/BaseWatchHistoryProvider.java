package com.evrinor.videa.module.core.identity.watchhistory;

import android.app.Application;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.helpers.BackgroundSyncScheduler;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Caches watch history in memory under three indexes: an ordered set, a map by uid and ordered
 * sets per group. All three must change together under stateLock2. Subclasses supply initialize
 * and fetchEntries.
 */
public abstract class BaseWatchHistoryProvider<T extends ContainerSource & WatchHistoryProvider.ManagedWatchHistoryListener> extends WatchHistoryProvider<T> implements BackgroundSyncScheduler.SyncProvider {
    // Constants
    private static final long MIN_REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    private static final long DEFAULT_REFRESH_INTERVAL = TimeUnit.HOURS.toMillis(1);

    // Variables
    private final long refreshIntervalMs;
    private final BackgroundSyncScheduler backgroundRefresher;
    
    /**
     * fetchLock keeps whole refreshes from overlapping. stateLock2 guards the indexes and the
     * initialized flag. The network fetch holds only fetchLock, so readers are not blocked while
     * it waits.
     */
    private final Object fetchLock = new Object();
    private final Object stateLock2 = new Object();

    private boolean initialized = false;
    /**
     * A TreeSet treats comparator results of zero as duplicates. If EntryComparator ranks two
     * distinct entries equal, only one stays here, while both stay in entriesById.
     */
    private final Set<WatchHistoryEntry> entries = new TreeSet<>(new EntryComparator(true));
    private final Map<String, Set<WatchHistoryEntry>> entriesByBrand = new ArrayMap<>(); // entries indexed by their group
    private final Map<String, WatchHistoryEntry> entriesById = new ArrayMap<>();

    // Constructors
    protected BaseWatchHistoryProvider(Application app, JsonObject configJson) throws InvalidConfigurationException {
        super(app, configJson);

        // read the refresh interval, if it exists
        try {
            // Milliseconds. The default is one hour, and anything below five minutes is raised to
            // it: 60000 becomes 300000.
            long refreshInterval = JsonUtils.getLongOrDefault(configJson, "refreshInterval", DEFAULT_REFRESH_INTERVAL);

            if (refreshInterval < MIN_REFRESH_INTERVAL) {
                Logger.warn(tag, "Attempt to specify an extremely short background refresh interval (" + refreshInterval +
                    "); cannot be less than (" + MIN_REFRESH_INTERVAL + ")");
                refreshInterval = MIN_REFRESH_INTERVAL;
            }

            this.refreshIntervalMs = refreshInterval;
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }

        // now spawn our background refresher - create but DON'T start it yet
        this.backgroundRefresher = new BackgroundSyncScheduler(app, this, false);
    }

    // BackgroundSyncScheduler.SyncProvider methods
    @Override
    public final long getIntervalMillis() {
        // our interval per the above definition
        return this.getRefreshIntervalMs();
    }

    @Override
    public final void performSync(final Application app) {
        // if we are triggered, we can simply flush our data to get new stuff
        Logger.debug(tag, "Reacting to background sync request...");
        this.refreshEntries();
    }

    // Properties
    protected final long getRefreshIntervalMs() {
        return this.refreshIntervalMs;
    }
    
    // Super-overrides
    @Override
    public final boolean load(final Application app) {
        boolean success = true;

        // Set before initialize() so that setRefreshEnabled calls made during the subclass's
        // initialize take effect.
        synchronized (stateLock2) {
            // mark that we are ready to allow subclass calls
            this.initialized = true;
        }

        if (!this.initialize(app)) {
            Logger.error(tag, "Failed to initialize");
            success = false;
        } else {
            // we successfully initialized - enable!
            this.setRefreshEnabled(true);
        }

        this.setLoaded(success);
        return success;
    }

    /**
     * Calls made before load, or after shutdown resets the flag, are ignored, so the refresher stays
     * off until loaded.
     */
    protected final void setRefreshEnabled(final boolean enabled) {
        // only takes effect once we have been loaded
        synchronized (stateLock2) {
            if (this.initialized) {
                this.backgroundRefresher.setActive(enabled);
            }
        }
    }

    @Override
    public synchronized void shutdown(final Application app) {
        super.shutdown(app);

        // Resets to the unloaded state and drops cached data so nothing from before the restart is
        // served.
        synchronized (stateLock2) {
            // mark that we have not initialized yet
            this.initialized = false;

            this.backgroundRefresher.setActive(false); // just to make sure it's fully off

            // also make sure we haven't left any data that's stale
            entries.clear();
            entriesById.clear();
            entriesByBrand.clear();
        }
    }
    
    // Public
    public final void refreshEntries() {
        // Runs in the background because fetchEntries may block on the network. Listeners are
        // notified outside both locks, even when the fetch returned nothing.
        UiThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Indexes are cleared and rebuilt inside one stateLock2 block, so readers see
                // either the old set or the complete new one.
                synchronized (fetchLock) {
                    // fetch all of the data
                    final List<WatchHistoryEntry> fetched = fetchEntries();

                    // off to the stage!
                    synchronized (stateLock2) {
                        // clear our existing content
                        entries.clear();
                        entriesById.clear();
                        entriesByBrand.clear();

                        // now index all those fetched
                        for (final WatchHistoryEntry entry : fetched) {
                            indexEntry(entry);
                        }
                    }
                }

                // notify listeners that the content has set
                notifyListenersCleared();
            }
        });
    }

    // Super-overrides
    @Override
    public final long getSavedPosition(final String seriesId, final boolean useCompleteThreshold) {
        // Returns a count: all entries for an empty or null seriesId, the size of that group
        // otherwise, and 0 for an unknown group; with the threshold, only entries below it count.
        synchronized (stateLock2) {
            if (useCompleteThreshold) {
                return this.listUids(seriesId, true).size();
            } else if (TextUtils.isEmpty(seriesId)) {
                return this.entriesById.size();
            } else if (!entriesByBrand.containsKey(seriesId)) {
                return 0;
            } else {
                return entriesByBrand.get(seriesId).size();
            }
        }
    }

    @Override
    public final List<String> listUids(final String seriesId, final boolean useCompleteThreshold) {
        // Nested calls re-enter the same lock, so the count and the listing come from one
        // consistent state.
        synchronized (stateLock2) {
            // gather the entries and extract their unique keys
            final List<String> list = new ArrayList<>(Math.max(0, (int)this.getSavedPosition(seriesId, false)));

            for (final WatchHistoryEntry entry : this.getEntries(seriesId, true)) {
                // As in the local table, an entry counts as unfinished while below the threshold.
                if (!useCompleteThreshold || entry.getPercentDone() < this.getCompletionThreshold()) {
                    list.add(entry.getUid());
                }
            }

            return list;
        }
    }

    public final List<WatchHistoryEntry> getEntries(final String seriesId, final boolean newestFirst) {
        synchronized (stateLock2) {
            final List<WatchHistoryEntry> entries;

            if (TextUtils.isEmpty(seriesId)) {
                // use all of the entries
                entries = Utils.toList(this.entries.iterator());
            } else if (!this.entriesByBrand.containsKey(seriesId)) {
                // we don't have any entries
                return new ArrayList<>();
            } else {
                entries = Utils.toList(this.entriesByBrand.get(seriesId).iterator());
            }

            if (!newestFirst) {
                final List<WatchHistoryEntry> reversed = new ArrayList<>(entries);
                Collections.reverse(reversed);
                return reversed;
            }

            return entries;
        }
    }

    @Override
    public final WatchHistoryEntry getEntry(final String uniqueId) {
        synchronized (stateLock2) {
            return this.entriesById.get(uniqueId);
        }
    }

    /**
     * Removing by uid before indexing lets a new entry replace an older one with the same uid in
     * every index, even if its group changed.
     */
    @Override
    protected void persistEntry(final WatchHistoryEntry entry) {
        // default implementation is just to save locally so we don't have to wait for a refresh
        synchronized (stateLock2) {
            // first - undo the "index" for the given unique name
            removeIndexedEntry(entry);

            // now index this object
            indexEntry(entry);
        }

        // notify our listeners that we added an entry
        notifyEntrySaved(entry);
    }

    @Override
    protected void removeEntry(final String uid) {
        // default implementation is to just delete from local data
        synchronized (stateLock2) {
            removeEntryById(uid);
        }

        // notify our listeners that the entry was deleted
        notifyEntryDeleted(uid);
    }

    // Private
    private void indexEntry(final WatchHistoryEntry entry) {
        synchronized (stateLock2) {
            this.entriesById.put(entry.getUid(), entry);
            this.entries.add(entry);

            final String group = entry.getGroup();

            // Entries without a group are only in the full set and the uid map.
            if (!TextUtils.isEmpty(group)) {
                final Set<WatchHistoryEntry> entries;

                if (!this.entriesByBrand.containsKey(group)) {
                    entries = new TreeSet<>(new EntryComparator(true));
                    this.entriesByBrand.put(group, entries);
                } else {
                    entries = this.entriesByBrand.get(group);
                }

                entries.add(entry);
            }
        }
    }

    private boolean removeIndexedEntry(final WatchHistoryEntry entry) {
        // pass to removeEntryById with the unique name
        return this.removeEntryById(entry.getUid());
    }

    /**
     * The group's set is always present here because indexEntry created it when this entry was
     * added. Sets left empty stay in the map and count as 0.
     */
    private boolean removeEntryById(final String uniqueId) {
        synchronized (stateLock2) {
            final WatchHistoryEntry removed = this.entriesById.remove(uniqueId);

            if (removed != null) {
                this.entries.remove(removed);

                final String group = removed.getGroup();

                if (!TextUtils.isEmpty(group)) {
                    this.entriesByBrand.get(group).remove(removed);
                }

                return true;
            }

            return false;
        }
    }

    // Abstract methods
    protected abstract boolean initialize(final Application app); // define a callback for when we initialize
    protected abstract List<WatchHistoryEntry> fetchEntries(); // define a callback for each refresh
}
