package com.evrinor.videa.module.core.identity.watchhistory;

import android.app.Application;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.watchhistory.WatchHistoryTable;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource.ComponentFactory;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.components.containers.sources.IndexRange;
import com.evrinor.videa.module.core.components.containers.sources.ManagedWatchHistoryContainer;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A watch history provider backed by the {@link WatchHistoryTable}.
 */
public final class LocalWatchHistoryProvider extends WatchHistoryProvider {
    public LocalWatchHistoryProvider(Application application, JsonObject providerData) throws InvalidConfigurationException {
        super(application, providerData);
    }

    @Override
    public final boolean load(Application application) {
        // Nothing is loaded from storage. The provider is marked loaded at once, so submissions
        // and deletions are accepted from here on.
        this.setLoaded(true);
        return true;
    }

    /**
     * Acquires a saved position value for the supplied group.
     *
     * @param group                The group ID to search for entries under.
     * @param useCompleteThreshold True if the completion threshold (as defined by {@link #getCompletionThreshold()})
     *                             should be applied to the result of this method call.
     * @return A long value for the supplied group.
     */
    @Override
    public final long getSavedPosition(String group, boolean useCompleteThreshold) {
        final WatchHistoryTable table = WatchHistoryTable.createTable();

        // The threshold is passed only when requested; otherwise it is null.
        return table.countBelowThreshold(
                group,
                useCompleteThreshold ? Float.valueOf(getCompletionThreshold()) : null);
    }

    /**
     * Returns an entry for the saved watch history entry that matches the supplied UID.
     *
     * @param uid The UID to get the entry for. This value cannot be null.
     * @return An entry object, or null if there is no such UID that can be found.
     */
    @Override
    public final WatchHistoryEntry getEntry(String uid) {
        final WatchHistoryTable watchHistoryTable = WatchHistoryTable.createTable();
        final WatchHistoryTable.WatchHistoryRow row = watchHistoryTable.getRow(uid);

        // Returns null when the table has no row for the UID.
        return (row != null) ? toEntry(row) : null;
    }

    /**
     * Returns a {@link ContainerSource} instance using the provided information about the position
     * and condition of the container.
     *
     * @param factory       A {@link ComponentFactory} that can be used to process sub-elements
     *                      of the component.
     * @param configuration A {@link JsonObject} that provides information for the module.
     * @param fieldFilter   A {@link FieldFilter} that processes the current state of the user
     *                      interface for the container.
     * @param indexRange    An {@link IndexRange} that denotes what portion of the
     *                      component the system is currently trying to acquire.
     * @param parent        A reference to the parent component, or null if this is a root
     *                      level component.
     * @return A new container (cannot be null).
     * @throws InvalidConfigurationException If the supplied knowledge of the container is
     *                                       not enough to successfully create it.
     */
    @Override
    public ContainerSource createContainer(ComponentFactory factory, JsonObject configuration, FieldFilter fieldFilter, IndexRange indexRange, BaseComponent parent) throws InvalidConfigurationException {
        // The container is built around this provider instance.
        return buildContainer(factory, configuration, fieldFilter, indexRange, parent);
    }

    @Override
    public final List<String> listUids(String group, boolean useCompleteThreshold) {
        final WatchHistoryTable table = WatchHistoryTable.createTable();

        // The threshold is passed only when requested; otherwise it is null.
        return table.getUidsBelow(
                group,
                useCompleteThreshold ? Float.valueOf(this.getCompletionThreshold()) : null );
    }

    public final ManagedWatchHistoryContainer buildContainer(ComponentFactory factory, JsonObject configuration, FieldFilter fieldFilter, IndexRange indexRange, BaseComponent parent) throws InvalidConfigurationException {
        return new ManagedWatchHistoryContainer(this, factory, configuration, fieldFilter, indexRange, parent);
    }

    /**
     * Stored rows pass through the entry constructor, so positions are clamped to [0, duration]
     * again and percentDone is recomputed.
     */
    private WatchHistoryEntry toEntry(WatchHistoryTable.WatchHistoryRow row) {
        return new WatchHistoryEntry(
                row.getUid(),
                row.getCreationTimestamp(),
                row.getAssetDurationMs(),
                row.getPositionMs(),
                row.getGroupName());
    }

    /**
     * Saves the supplied entry to the local watch history table and notifies listeners.
     * @param entry The entry to persist.
     */
    @Override
    protected final void persistEntry(WatchHistoryEntry entry) {
        Logger.verbose(this.tag, "onSetWatchHistory() called with: watchHistoryEntry = [" + entry + "]");

        final WatchHistoryTable watchHistoryTable = WatchHistoryTable.createTable();
        // The table takes its arguments in a different order from the entry constructor:
        // timestamp, uid, position, duration, group.
        watchHistoryTable.saveProgress(
                entry.getTimestampMs(),
                entry.getUid(),
                entry.getPositionMs(),
                entry.getDurationMs(),
                entry.getGroup()
        );
        // Listeners are notified only after the table write returns.
        this.notifyEntrySaved(entry);
    }

    /**
     * Removes a watch history row for the given UID from the local table.
     * @param uid   The UID to remove the row for.
     */
    @Override
    protected void removeEntry(String uid) {
        Logger.verbose(this.tag, "onDeleteWatchHistory() called with: uid = [" + uid + "]");
        // Listeners are notified only when removeUid reports success.
        if(!WatchHistoryTable.createTable().removeUid(uid)){
            Logger.error(tag, "Could not delete watch history entry: " + uid);
        } else {
            this.notifyEntryDeleted(uid);
        }
    }
}
