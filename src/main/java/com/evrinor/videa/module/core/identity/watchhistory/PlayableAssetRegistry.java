/*
 * Keeps one process-wide registry of CMS assets, indexed by name and also ordered by the network
 * time at which each was registered, so callers can list names oldest first, optionally filtered
 * by type. addAsset replaces any earlier asset with the same name, which moves it to the newest
 * end of the order, and then schedules a change callback for every listener on the main thread.
 * Separate locks guard the assets and the listeners, so adding or removing a listener never waits
 * on an asset update.
 */
package com.evrinor.videa.module.core.identity.watchhistory;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public final class PlayableAssetRegistry {
    // Constants
    private static final class InstanceHolder {
        /**
         * Built on the first getInstance call, since the holder class is only initialized when
         * first used.
         */
        public static final PlayableAssetRegistry INSTANCE = new PlayableAssetRegistry();
    }

    public static PlayableAssetRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // Variables
    private final Object assetLock = new Object();

    /**
     * Both collections must hold the same TimestampedAsset objects; the name map is what lets a
     * replaced wrapper be found for removal from the age set.
     */
    private final Map<String, TimestampedAsset> assetsById = new ArrayMap<>();
    /**
     * Ascending timestamp, so iteration yields the oldest registration first.
     */
    private final Set<TimestampedAsset> assetsByAge = new TreeSet<>(new AssetAgeComparator());

    private final Object listenerLock = new Object();
    private final Set<AssetListener> listeners = new HashSet<>();

    // Constructors
    private PlayableAssetRegistry() {
        // this is a singleton
    }

    // Public
    public final void clear() {
        synchronized (assetLock) {
            this.assetsById.clear();
            this.assetsByAge.clear();
        }
    }

    public final void addListener(final AssetListener listener) {
        synchronized (listenerLock) {
            this.listeners.add(listener);
        }
    }

    public final boolean removeListener(final AssetListener listener) {
        synchronized (listenerLock) {
            return this.listeners.remove(listener);
        }
    }

    public final boolean addPlayableAsset(final VideoDataFetchFactory.PlayableAssetInfo asset) {
        final CMSAsset cmsAsset = asset.getAsset();
        // Returns false, with no notification, when the info carries no CMS asset.
        return cmsAsset != null && this.addAsset(cmsAsset);
    }

    private void notifyListeners() {
        // listenerLock is held while posting, so the set is not changed mid-iteration; onChanged
        // itself runs later on the main thread, after the lock is released.
        UiThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                // enqueue an event for each listener to guarantee UI thread usage
                synchronized (listenerLock) {
                    for (final AssetListener listener : listeners) {
                        UiThread.postToMain(new Runnable() {
                            @Override
                            public final void run() {
                                listener.onChanged();
                            }
                        });
                    }
                }
            }
        });
    }

    public final boolean addAsset(final CMSAsset<?> asset) {
        boolean added = false;

        synchronized (assetLock) {
            final String name = asset.getName();

            // Assets with a null or empty name are skipped: nothing is stored, false is returned
            // and no one is notified.
            if (!TextUtils.isEmpty(name)) {
                final TimestampedAsset timestamped = new TimestampedAsset(asset);
                final TimestampedAsset previous = this.assetsById.put(name, timestamped);

                // The tree set finds the old wrapper by its old timestamp and name, so it must be
                // removed explicitly; otherwise the name would appear twice in age listings.
                if (previous != null) {
                    // we must remove from the set prior to adding again
                    this.assetsByAge.remove(previous);
                }

                this.assetsByAge.add(timestamped);

                added = true;
            }
        }

        // Notification happens outside assetLock.
        if (added) {
            this.notifyListeners();
        }

        return added;
    }

    public final List<String> getAllAssetIds() {
        // The raw Class cast picks the generic overload; a null type means no filtering.
        return this.getAssetIds((Class)null);
    }

    public final <T extends CMSAsset> List<String> getAssetIds(final Class<? super T> type) {
        synchronized (assetLock) {
            final List<String> urls = new LinkedList<>();

            // walk the assets in age order, optionally filtered by type
            Iterator<TimestampedAsset> iterator = this.assetsByAge.iterator();
            TimestampedAsset curr;
            while (iterator.hasNext()) {
                curr = iterator.next();

                // isInstance also accepts subclasses of the requested type.
                if (type == null || type.isInstance(curr.asset)) {
                    final String url = curr.asset.getName();

                    if (!TextUtils.isEmpty(url)) {
                        urls.add(url);
                    }
                }
            }

            return urls;
        }
    }

    // Classes
    private static final class TimestampedAsset {
        private final CMSAsset<?> asset;
        private final long timestamp;

        private TimestampedAsset(final CMSAsset<?> asset) {
            this.asset = asset;
            // Stamped once when wrapped, so re-adding an asset gives it a fresh, newer position.
            this.timestamp = NetworkTimeHelper.getInstance().getNetworkTimeIn(TimeUnit.MILLISECONDS);
        }
    }

    private static final class AssetAgeComparator implements Comparator {
        // Super-overrides
        @Override
        public int compare(final Object o1, final Object o2) {
            // The cast keeps the sign, which is all TreeSet uses.
            return (int)this.compareByTime((TimestampedAsset)o1, (TimestampedAsset)o2);
        }

        // Public
        public final int compareByTime(final TimestampedAsset a1, final TimestampedAsset a2) {
            final long delta;

            if (a1 == null && a2 == null) {
                delta = 0;
            } else if (a1 == null) {
                delta = -1;
            } else if (a2 == null) {
                delta = 1;
            } else {
                // Distinct assets that share a time are kept apart by name.
                delta = a1.timestamp != a2.timestamp ? Long.compare(a1.timestamp, a2.timestamp) : a1.asset.getName().compareTo(a2.asset.getName());
            }

            return (int)delta;
        }
    }

    // Interfaces
    public interface AssetListener {
        /**
         * Called on the main thread once per listener for each successful add; clear does not
         * trigger it.
         */
        void onChanged();
    }
}
