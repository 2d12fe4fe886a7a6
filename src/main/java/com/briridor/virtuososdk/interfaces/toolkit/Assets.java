package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.dash.mpd.Mpd;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.command.DeleteAllCommand;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.InternalInterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;
import com.briridor.virtuososdk.internal.interfaces.mpd.IMpdManifest;
import com.briridor.virtuososdk.internal.interfaces.mpd.MpdManifestParser;
import com.briridor.virtuososdk.manager.FileManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Entry point for asset management, backed by the Virtuoso content provider of the given authority.
 */
public class Assets implements IAssetManager {
    final String authority;
    final Context context;

    /** @exclude */
    public final class Queue implements IQueue {
        /*
         * returns the uri for the download queue content provider
         */
        public final Uri CONTENT_URI() {
            return Uri.parse("content://" + Assets.this.authority + "/queue/queuedAssets");
        }

        /*
         * returns the uri for use on single content caller
         */
        private Uri contentIdUri() {
            return Uri.parse("content://" + Assets.this.authority + "/content/#");
        }

        /*
         * returns the internal uri for the download queue content provider
         */
        private Uri internalQueueUri() {
            return Uri.parse("content://" + Assets.this.authority + "/internal/queue/queuedAssets");
        }

        /*
         * Returns the Queue provider add uri
         */
        private Uri queueAddUri() {
            return Uri.parse("content://" + Assets.this.authority + "/queue/add");
        }

        /*
         * Returns the Queue provider move uri
         */
        private Uri queueMoveUri() {
            return Uri.parse("content://" + Assets.this.authority + "/queue/move");
        }

        /*
         * Returns the Queue provider reset uri
         */
        private Uri queueResetUri() {
            return Uri.parse("content://" + Assets.this.authority + "/queue/reset");
        }

        /*
         * Returns the Queue provider flush uri
         */
        private Uri queueFlushUri() {
            return Uri.parse("content://" + Assets.this.authority + "/queue/flush");
        }

        /*
         * Returns the Download provider next download uri
         */
        private Uri nextDownloadUri() {
            return Uri.parse("content://" + Assets.this.authority + "/download/next");
        }

        /*
         * Returns the internal update uri
         */
        private Uri internalUpdateUri() {
            return Uri.parse("content://" + Assets.this.authority + "/internal/update");
        }

        /*
         * Returns the internal silent update uri
         */
        private Uri internalSilentUpdateUri() {
            return Uri.parse("content://" + Assets.this.authority + "/internal/silentupdate");
        }
        /*
         * Returns the Download provider download complete uri
         */
        private Uri downloadCompleteUri() {
            return Uri.parse("content://" + Assets.this.authority + "/download/complete");
        }
        /*
         * Returns the Download provider download error uri
         */
        private Uri downloadErrorUri() {
            return Uri.parse("content://" + Assets.this.authority + "/download/error");
        }
        /*
         * Returns the download provider max errors uri
         */
        private Uri maxErrorUri() {
            return Uri.parse("content://" + Assets.this.authority + "/download/maxerror");
        }

        final Uri observerChangeUri() {
            return Uri.parse("content://" + Assets.this.authority + "/queue/observerchange");
        }

        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sortOrder);
        }

        /**
         * Returns the state of an asset in the queue.
         *
         * @param fileUUID The id of the file to query
         * @return The file state, or -1 if it could not be read.
         */
        public int contentstate(int fileUUID) {
            // Returns the contentState of the row with this id. The result is -1 when there is no
            // such row or when the query fails.
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(ContentUris.withAppendedId(Uri.parse(buildContentUri(authority) + "/content"), fileUUID),
                        new String[]{"contentState"}, null, null, null);
                //if the item exists return its content state.
                if (cursor != null && cursor.moveToFirst()) {
                    int result = cursor.getInt(0);
                    cursor.close();
                    return result;
                }
                return -1;
            } catch (Exception ext) {
                if (CommonUtil.Log.iLogLevel > 0) {
                    CommonUtil.Log.e(Assets.class.getName(), "Problem retrieving state", ext);
                }
                return -1;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }


        /**
         * Returns the size of the queue
         * @return The number of assets in the queue.
         */
        public int size() {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(CONTENT_URI(), new String[]{"_id"}, null, null, null);
                // Counts rows by fetching only the _id column. A null cursor counts as an empty
                // queue.
                return c != null ? c.getCount() : 0;
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        /**
         * Returns the number of queued assets that have max errored.
         * @return The number of assets in the queue that have max errored.
         */
        public int maxErroredCount() {
            Cursor c = null;
            try {
                // Max errored means more than two errors, the same threshold resetErrors treats as
                // three or more.
                c = context.getContentResolver().query(CONTENT_URI(), new String[]{"_id"}, "errorCount>2", null, null);
                return c != null ? c.getCount() : 0;
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        /**
         * The returned list is a snapshot of the current download queue.
         * @return List of items queued
         */
        public List<IIdentifier> getList() {
            return queryPaged(new EmptyAssetProvider() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    return context.getContentResolver().query(internalQueueUri(), projection, selection, selectionArgs, sortOrder);
                }
            }, "queuePosition ASC");
        }

        /**
         * Adds an {@link IAsset} to the end of the virtuosoDownload queue.
         *
         * @param asset - The {@link IAsset} to add.
         */
        public void add(IAsset asset) {
            // Integer.MAX_VALUE as the position places the asset at the end of the queue.
            addAt(asset, Integer.MAX_VALUE);
        }

        /**
         * Adds a {@link IAsset} at a given position in the virtuosoDownload queue
         *
         * @param asset - The {@link IAsset} to add.
         * @param pos   - The desired position in the queue.
         */
        public void addAt(IAsset asset, int pos) {
            // A null asset is ignored. Otherwise the add writes the asset's values together with
            // the requested position, sends the expiry broadcast and logs a queue event.
            if (asset != null) {
                ContentValues vals = toContentValues(asset);
                vals.put("queuePosition", pos);
                context.getContentResolver().update(ContentUris.withAppendedId(queueAddUri(), asset.getId()), vals, null, null);
                sendExpiryBroadcast();
                // Any connection that is not cellular is reported as wifi.
                String conType = CommonUtil.NetworkHelpers.isCell(CommonUtil.getApplicationContext())?"cellular":"wifi";
                IEngVEvent eve = InterfaceFactory.virtuosoEvent("queue_for_download", asset.getAssetId(), conType);
                eventInstance.addEvent(eve);
            }
        }

        /**
         * Moves a {@link IAsset} at a given position in the virtuosoDownload queue
         *
         * @param asset - The {@link IAsset} to move.
         * @param pos   - The desired new position in the queue.
         */
        public void move(IAsset asset, int pos) {
            if (asset != null) {
                updatePosition(asset.getId(), pos, toContentValues(asset));
            }
        }

        /**
         * index is the asset's _id. Only the new position is sent, whereas moving by asset also
         * rewrites the asset's stored values.
         */
        public void move(int index, int pos) {
            updatePosition(index, pos, null);
        }

        /**
         * Flushes the download queue.
         */
        public void flush() {
            context.getContentResolver().update(queueFlushUri(), new ContentValues(), null, null);
        }

        /**
         * Resets the download errors of an asset.
         *
         * @param fileid the id of the asset to reset
         * @return true if exactly one asset was reset
         */
        public boolean resetErrors(int fileid) {
            Cursor b = null;
            boolean updated = false;
            try {
                b = context.getContentResolver().query(ContentUris.withAppendedId(contentIdUri(), fileid), null, null, null,  null);
                if (b != null && b.moveToFirst()) {
                    IAsset declared = (IAsset) identifierFromCursor(b);
                    // The cursor is closed and cleared before the update, so the finally block
                    // does not touch it again.
                    b.close();
                    b = null;
                    // Three or more errors counts as max errored here. This is the same threshold
                    // as "errorCount>2" in maxErroredCount.
                    final boolean isMaxErrors = declared.getErrorCount() >= 3;
                    int count = context.getContentResolver().update(ContentUris.withAppendedId(queueResetUri(), fileid), new ContentValues(), null, null);
                    updated = count == 1;
                    // The event is logged only when exactly one row was reset and that row had
                    // been max errored.
                    if (updated && isMaxErrors) {
                        CommonUtil.Log.d(logTag, "Reporting max errors reset log event.");
                        EventInstance event = new EventInstance(context.getContentResolver(), authority);
                        event.addEvent(InterfaceFactory.virtuosoEvent("max_error_reset", declared.getAssetId()));
                    }
                } else {
                    // When the row cannot be read, the reset is still attempted, but no event is
                    // logged.
                    updated = context.getContentResolver().update(ContentUris.withAppendedId(queueResetUri(), fileid), new ContentValues(), null, null) == 1;
                }
            } catch (Exception ex) {
                // Any failure leaves the result false.
                CommonUtil.Log.d(logTag, "Exception is gracefully handled.  Logging for tracking.", ex);
            } finally {
                if (b != null && !b.isClosed()) {
                    b.close();
                }
            }
            return updated;
        }

        /**
         * Values passed in are changed in place by adding queuePosition.
         */
        private void updatePosition(int index, int pos, ContentValues values) {
            ContentValues vals = values != null ? values : new ContentValues();
            vals.put("queuePosition", pos);
            context.getContentResolver().update(ContentUris.withAppendedId(queueMoveUri(), index), vals, null, null);
        }

        /**
         * Returns the first row of the next download query in queue order. The result is null when
         * nothing is returned or when the query fails.
         */
        public IIdentifier getNextDownload() {
            Cursor b = null;
            IIdentifier parsed = null;
            try {
                b = context.getContentResolver().query(nextDownloadUri(), null, null, null, "queuePosition ASC");
                if (b != null) {
                    if (b.moveToFirst()) {
                        parsed = identifierFromCursor(b);
                        b.close();
                        b = null;
                    }
                }
            } catch (Exception ex) {
                CommonUtil.Log.d(logTag, "Exception is gracefully handled.  Logging for tracking.", ex);
            } finally {
                if (b != null && !b.isClosed()) {
                    b.close();
                }
            }
            return parsed;
        }

        /**
         * Updates the stored values of the {@link IEngVAsset}.
         *
         * @param asset {@link IEngVAsset} Asset to update
         * @param update true to use the silent update uri
         * @return true if a record was updated
         */

        public boolean updateFromDownloader(IEngVAsset asset, boolean update) {
            // The flag chooses the silent update URI instead of the normal internal update URI.
            // The result is true when at least one row changed.
            return updateWithValues(
                    ContentUris.withAppendedId(update ? internalSilentUpdateUri() : internalUpdateUri(), asset.getId()), toContentValues(asset));
        }

        /**
         * Marks the asset as complete.
         *
         * @param asset {@link IEngVAsset} Asset to mark complete
         * @return result
         */
        public boolean markComplete(IEngVAsset asset) {
            return updateWithValues(
                    ContentUris.withAppendedId(downloadCompleteUri(), asset.getId()), toContentValues(asset));
        }

        /**
         * Marks the asset as errored, or as max errored once the download error limit is reached.
         *
         * @param asset {@link IEngVAsset} Asset to mark as errored
         * @return result
         */
        public boolean markErrored(IEngVAsset asset) {
            // Once the asset's error count reaches the downloader's maximum, the record is sent to
            // the max error URI instead of the plain error URI.
            return updateWithValues(
                    ContentUris.withAppendedId(asset.getErrorCount() >= DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue() ? maxErrorUri() : downloadErrorUri(), asset.getId()), toContentValues(asset));
        }
    }

    /**
     * Provides access to downloaded assets.
     */
    public final class Downloaded implements IAssetProvider {
        /**
         * Returns the uri of the downloaded assets.
         *
         * @return uri
         */
        public final Uri CONTENT_URI() {
            return Uri.parse("content://" + Assets.this.authority + "/assets/downloaded");
        }

        private Uri internalDownloadedUri() {
            return Uri.parse("content://" + Assets.this.authority + "/internal/downloaded");
        }

        /**
         * Returns a Cursor over the downloaded assets
         *
         * @return A Cursor.
         */
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sortOrder);
        }

        /**
         * Returns a list of the downloaded assets, ordered by creation time.
         *
         * @return List of downloaded items
         */
        public List<IIdentifier> getList() {
            return queryPaged(new EmptyAssetProvider() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    return context.getContentResolver().query(internalDownloadedUri(), projection, selection, selectionArgs, sortOrder);
                }
            }, "creationTime ASC");
        }


    }

    /**
     * Every method returns null. Subclasses override only the four-argument getCursor, which is
     * the only one queryPaged calls, and a provider left as is yields an empty list.
     */
    class EmptyAssetProvider implements IAssetProvider {

        @Override
        public Cursor getCursor() {
            return null;
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return null;
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri CONTENT_URI() {
            return null;
        }
    }

    /**
     * Provides access to expired assets.
     */
    public final class Expired implements IAssetProvider {
        public final Uri CONTENT_URI() {
            return Uri.parse("content://" + Assets.this.authority + "/assets/expiredAssets");
        }

        private Uri internalExpiredUri() {
            return Uri.parse("content://" + Assets.this.authority + "/internal/expiredAssets");
        }

        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sortOrder);
        }

        /**
         * Builds a list of assets that have expired, ordered by modification time.
         *
         * @return A List of expired assets.
         */
        public List<IIdentifier> getList() {
            return queryPaged(new EmptyAssetProvider() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    return context.getContentResolver().query(internalExpiredUri(), projection, selection, selectionArgs, sortOrder);
                }
            }, "modifyTime ASC");
        }


    }

    /**
     * Provides access to deferred assets.
     */
    public final class Deferred implements IAssetProvider {
        public final Uri CONTENT_URI() {
            return Uri.parse("content://" + Assets.this.authority + "/assets/deferred");
        }

        private Uri internalDeferredUri() {
            return Uri.parse("content://" + Assets.this.authority + "/content/deferred");
        }

        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sortOrder);
        }

        public List<IIdentifier> getList() {
            return queryPaged(new EmptyAssetProvider() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    return context.getContentResolver().query(internalDeferredUri(), projection, selection, selectionArgs, sortOrder);
                }
            }, "creationTime ASC");
        }
    }

    /**
     * Provides access to deferred assets that belong to a feed.
     */
    public final class DeferredFeedFiles implements IAssetProvider {
        public final Uri CONTENT_URI() {
            return Uri.parse("content://" + Assets.this.authority + "/feed/deferred");
        }

        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sortOrder);
        }

        public List<IIdentifier> getList() {
            return queryPaged(this, "creationTime ASC");
        }

        /**
         * Returns all deferred assets for the specified feed id
         * @param feedUUID the feed id to retrieve deferred assets for
         * @return List of deferred assets for that feed id
         */
        public List<IIdentifier> getList(final String feedUUID) {
            return queryPaged(new EmptyAssetProvider() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    // The selection passed in is ignored and replaced with this one. queryPaged
                    // always passes null anyway.
                    String querySelection = "autoCreated=1";
                    String[] querySelectionArgs = null;
                    if (!TextUtils.isEmpty(feedUUID)) {
                        querySelection+=" AND feedUuid=?";
                        querySelectionArgs = new String[]{feedUUID};
                    }
                    return context.getContentResolver().query(CONTENT_URI(), projection, querySelection, querySelectionArgs, sortOrder);
                }

                @Override
                public Uri CONTENT_URI() {
                    return DeferredFeedFiles.this.CONTENT_URI();
                }
            }, "creationTime ASC");
        }


    }

    /**
     * Provides access to managed feed assets.
     */
    public final class ManagedFeedFiles implements IAssetProvider {
        public final Uri CONTENT_URI() {
            return Uri.parse("content://" + Assets.this.authority + "/managed/root");
        }

        public final Uri CONTENT_MANAGED_UPDATE_URI() {
            return Uri.parse("content://" + Assets.this.authority + "/managed/update");
        }

        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, sortOrder);
        }

        public List<IIdentifier> getList() {
            return queryPaged(this, "creationTime ASC");
        }

        /**
         * Returns list of all feed assets for provided feed uuid.
         * @param feedUUID uuid of feed assets being queried against.
         * @return List of feed assets against provided feed id
         */
        public List<IIdentifier> getList(final String feedUUID) {
            return queryPaged(new EmptyAssetProvider() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    String querySelection = "subscribed=1";
                    String[] querySelectionArgs = null;
                    if (!TextUtils.isEmpty(feedUUID)) {
                        querySelection+= " AND feedUuid=?";
                        querySelectionArgs = new String[]{feedUUID};
                    }
                    return context.getContentResolver().query(CONTENT_URI(), projection, querySelection, querySelectionArgs, sortOrder);
                }

                @Override
                public Uri CONTENT_URI() {
                    return ManagedFeedFiles.this.CONTENT_URI();
                }
            }, "creationTime ASC");
        }

        /**
         * Returns list of downloaded feed assets for provided feed uuid.
         * @param feedUUID uuid of feed assets being queried against.
         * @return List of downloaded feed assets against provided feed id
         */
        public List<IIdentifier> getDownloadedList(final String feedUUID) {
            return queryPaged(new EmptyAssetProvider() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    // Downloaded feed assets are subscribed, not pending, have contentState 0 and
                    // have errorType other than 11.
                    String querySelection = "subscribed=1 AND pending=0 AND errorType != 11 AND contentState=0";
                    String[] querySelectionArgs = null;
                    if (!TextUtils.isEmpty(feedUUID)) {
                        querySelection+=" AND feedUuid=?";
                        querySelectionArgs = new String[]{feedUUID};
                    }
                    return context.getContentResolver().query(CONTENT_URI(), projection, querySelection, querySelectionArgs, sortOrder);
                }

                @Override
                public Uri CONTENT_URI() {
                    return ManagedFeedFiles.this.CONTENT_URI();
                }
            }, "creationTime ASC");
        }

        /**
         * Returns list of pending feed assets for provided feed uuid.
         * @param feedUUID feed uuid of interest
         * @return a list of the subscribed, pending assets with contentState 0
         */
        public List<IIdentifier> getQueuedList(final String feedUUID) {
            return queryPaged(new EmptyAssetProvider() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    // Queued feed assets are subscribed, pending, have contentState 0 and have
                    // errorType other than 0.
                    String querySelection = "subscribed=1 AND pending=1 AND errorType != 0 AND contentState=0";
                    String[] querySelectionArgs = null;
                    if (!TextUtils.isEmpty(feedUUID)) {
                        querySelection+=" AND feedUuid=?";
                        querySelectionArgs = new String[]{feedUUID};
                    }
                    return context.getContentResolver().query(CONTENT_URI(), projection, querySelection, querySelectionArgs, sortOrder);
                }

                @Override
                public Uri CONTENT_URI() {
                    return ManagedFeedFiles.this.CONTENT_URI();
                }
            }, "creationTime ASC");
        }

        public boolean update(IEngVAsset asset) {
            return updateWithValues(ContentUris.withAppendedId(CONTENT_MANAGED_UPDATE_URI(), asset.getId()), toContentValues(asset));
        }

        /**
         * Manages an existing asset in the default list with provided feed id.
         * @param feedUUID the feed uuid of the feed
         * @param fileId the id of the asset to manage
         * @return true if the update succeeded
         */
        public boolean manageAsset(String feedUUID, int fileId)
        {
            ContentValues cv = new ContentValues();
            cv.put("subscribed",1);
            cv.put("feedUuid", feedUUID);
            return updateWithValues(ContentUris.withAppendedId(CONTENT_MANAGED_UPDATE_URI(),fileId),cv);
        }
    }

    /**
     * Provides access to the stored feeds.
     */
    public final class Feeds implements IAssetProvider {
        public Uri CONTENT_URI() {
            return Uri.parse("content://" + Assets.this.authority + "/feed");
        }

        private Uri feedCountUri() {
            return Uri.parse("content://" + Assets.this.authority + "/feedCount");
        }

        private Uri feedUriForCid(String feedUUID)
        {
            return Uri.parse("content://" + Assets.this.authority + "/feed/cid/" + feedUUID);
        }

        private Uri feedUriForId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI(), id);
        }

        /**
         * Returns the feed associated with the given feedUUID
         *
         * @param feedUUID The uuid of the feed
         * @return The feed, or null if feedUUID is empty
         */
        public VirtuosoFeed get(String feedUUID) {
            Cursor c = null;
            if (!TextUtils.isEmpty(feedUUID)) {
                VirtuosoFeed feed = new VirtuosoFeed(feedUUID);
                try {
                    c = context.getContentResolver().query(feedUriForCid(feedUUID), null, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            feed.loadFromCursor(c);
                        }
                        c.close();
                    }
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
                return feed;
            } else {
                return null;
            }
        }

        /**
         * @return the number of stored feeds
         */
        public long count() {
            Cursor c = null;
            long count = 0;
            try {
                c = queryDefault(feedCountUri());
                if (c != null)
                    if (c.moveToFirst()) {
                        count = c.getLong(0);
                        c.close();
                    }
            } catch (Exception ex) {
                CommonUtil.Log.d(logTag, "This exception is handled gracefully.  Reporting for tracking purposes.", ex);
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            if (CommonUtil.Log.iLogLevel > 2) {
                CommonUtil.Log.d(logTag, "Feed count is: " + count);
            }
            return count;
        }

        /**
         * @return true if the number of feeds is greater than zero, false otherwise
         */
        public boolean hasSubscriptions() {
            return count() > 0;
        }

        /**
         * Returns a snapshot of all stored feeds, read in pages.
         *
         * @return List of all feeds.
         */
        public List<IIdentifier> getList() {
            List<IIdentifier> events = new ArrayList<>();
            int offset = 0;
            int limit = 250;
            String pagingString = "" + offset + ", " + limit;
            Cursor b = null;
            try {
                b = getCursor(null, null, null, "_id ASC LIMIT " + pagingString);

                while (b != null && b.getCount() > 0) {
                    if (CommonUtil.Log.iLogLevel > 1) {
                        CommonUtil.Log.i(Feeds.class.getName(), "retrieving paged results: [" + b.getCount() + ", " + pagingString + "]");
                    }
                    if (b.moveToFirst()) {
                        do {
                            VirtuosoFeed feed = new VirtuosoFeed(b);
                            events.add(feed);
                        } while (b.moveToNext());
                    }
                    offset += limit;
                    pagingString = "" + offset + ", " + limit;
                    b.close();
                    b = getCursor(null, null, null, "_id ASC LIMIT " + pagingString);
                }
            } catch (Exception ex) {
                CommonUtil.Log.d(logTag, "This exception is handled gracefully.  Reporting for tracking purposes.", ex);
            } finally {
                if (b != null && !b.isClosed()) {
                    b.close();
                }
            }
            return events;
        }

        /**
         * Returns the managed assets of the given feed.
         * @param subscription VirtuosoFeed for which to find managed assets.
         * @return list of assets managed by a Feed
         */
        public List<IIdentifier> getAssets(VirtuosoFeed subscription) {
            return managedFeedFiles.getList(subscription.getUuid());
        }

        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return queryUri(CONTENT_URI(), projection, selection, selectionArgs, sortOrder);
        }

        private Cursor queryDefault(Uri uri) {
            return queryUri(uri, null, null, null, null);
        }

        private Cursor queryUri(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        }

        /**
         * Inserts a new feed or updates an existing one.
         *
         * @param feed the feed to save
         * @return true if the feed was saved successfully and false if it was not
         */
        public boolean save(VirtuosoFeed feed) {
            if (feed.isNew()) {
                try {
                    Uri u = context.getContentResolver().insert(CONTENT_URI(), feed.getContentValues());
                    // The new feed's id comes from the second path segment of the returned URI.
                    // Any failure here ends with false and leaves the id unset.
                    feed.setId(Integer.parseInt(u.getPathSegments().get(1)));
                    return true;
                } catch (Exception ext) {
                    if (CommonUtil.Log.iLogLevel > 0) {
                        CommonUtil.Log.e(Assets.class.getName(), "feed Creation failed ", ext);
                    }
                }
            } else {
                try {
                    // The result is true when any row was updated. A count other than exactly one
                    // is logged as an error.
                    int ret = context.getContentResolver().update(feedUriForId(feed.getId()), feed.getContentValues(), null, null);
                    if (ret != 1 && CommonUtil.Log.iLogLevel > 0) {
                        CommonUtil.Log.e(logTag, "feed update for(" + feed.getId() + ") failed " + ret);
                    }
                    return ret > 0;
                } catch (Exception ext) {
                    if (CommonUtil.Log.iLogLevel > 0) {
                        CommonUtil.Log.e(logTag, "feed update failed ", ext);
                    }
                }
            }
            return false;
        }
    }

    private static final String logTag = Assets.class.getName();

    /**
     * The nested providers build their URIs from this object's authority and context on every
     * call. A single event writer is shared by queue adds.
     */
    public Assets(Context context, String authority) {
        this.authority = authority;
        this.context = context;
        this.queue = new Queue();
        this.downloaded = new Downloaded();
        this.expired = new Expired();
        this.deferred = new Deferred();
        this.deferredFeedFiles = new DeferredFeedFiles();
        this.managedFeedFiles = new ManagedFeedFiles();
        this.feeds = new Feeds();
        this.eventInstance = new EventInstance(context.getContentResolver(),authority);
    }

    /*
     * Returns the CONTENT_URI for all assets
     */
    public final Uri CONTENT_URI() {
        return Uri.parse("content://" + authority + "/assets/root");
    }

    static final String buildContentUri(String authority) {
        return "content://" + authority;
    }

    /*
     * Returns the Asset provider delete uri
     */
    private Uri assetDeleteUri() {
        return Uri.parse("content://" + authority + "/assets/delete");
    }

    /*
     * Returns the Asset provider expire uri
     */
    private Uri assetExpireUri() {
        return Uri.parse("content://" + authority + "/assets/expire");
    }

    /*
     * Returns the Asset provider update uri
     */
    private Uri assetUpdateUri() {
        return Uri.parse("content://" + authority + "/assets/update");
    }


    final Uri internalRootUri() {
        return Uri.parse("content://" + authority + "/internal/root");
    }

    private Uri contentUri() {
        return Uri.parse("content://" + authority + "/content");
    }

    private final Queue queue;
    private final Downloaded downloaded;
    private final Expired expired;
    private final Deferred deferred;
    private final DeferredFeedFiles deferredFeedFiles;
    private final ManagedFeedFiles managedFeedFiles;
    private final Feeds feeds;
    private final EventInstance eventInstance;

    /*
     * Returns the download queue.
     */
    public IQueue getQueue() {
        return queue;
    }

    /*
     * Returns the provider of downloaded assets.
     */
    public IAssetProvider getDownloaded() {
        return downloaded;
    }

    /*
     * Returns the provider of expired assets.
     */
    public IAssetProvider getExpired() {
        return expired;
    }

    /*
     * Returns the provider of deferred assets.
     */
    public IAssetProvider getDeferred() {
        return deferred;
    }

    /*
     * Provides access to all managed feed assets
     */
    public ManagedFeedFiles getManagedFeedFiles() {
        return managedFeedFiles;
    }

    /*
     * Provides access to all deferred assets that belong to a feed
     */
    public DeferredFeedFiles getDeferredFeedFiles() {
        return deferredFeedFiles;
    }


    /**
     * Returns the download queue.
     *
     * @return Queue the download queue
     */
    public Queue getDownloadQueue() {
        return queue;
    }

    /**
     * Provides access to the stored feeds.
     *
     * @return Feeds feeds provider
     * @see VirtuosoFeed
     */
    public Feeds getFeeds() {
        return feeds;
    }

    /**
     * @return a Cursor over all asset records in the database, ordered by id
     */
    public Cursor all() {
        return context.getContentResolver().query(Uri.parse("content://" + authority + "/content"), null,
                null, null, "_id ASC");
    }

    /**
     * Counts rows under the content path, while getCount counts rows under the assets root path.
     */
    public int getInternalCount() {
        Cursor b = null;
        try {
            b = context.getContentResolver().query(Uri.parse("content://" + authority + "/content"), new String[]{"_id"},
                    null, null, null);
            return b == null ? 0 : b.getCount();
        } finally {
            if (b != null && !b.isClosed()) {
                b.close();
            }
        }
    }

    /**
     * Lists each distinct asset id once, in the order it is first met.
     */
    public List<String> getCurrentAssets() {
        List<String> results = new ArrayList<>();
        Cursor b = null;
        try {
            b = context.getContentResolver().query(Uri.parse("content://" + authority + "/content"), new String[]{"assetId"},
                    null, null, null);
            if (b != null) {
                while (b.moveToNext()) {
                    String asset = b.getString(0);
                    if (!results.contains(asset)) results.add(asset);
                }
            }
        } finally {
            if (b != null && !b.isClosed()) {
                b.close();
            }
        }
        return results;
    }

    /**
     * Returns the current disk usage of the stored assets.
     *
     * @return Total disk usage in MegaBytes.
     */
    public long usedMBStorage() {
        // The byte total is converted to megabytes and the fraction is dropped.
        return (long) CommonUtil.toMbytes(usedBytesStorage());

    }

    /**
     * Returns the current disk usage of the stored assets.
     *
     * @return Total disk usage in Bytes.
     */
    public double usedBytesStorage() {
        // Adds up currentSize over all assets. The sum is kept as a double, and a failure part way
        // through returns the partial total.
        double ret = 0;
        Cursor cur = null;
        try {
            cur = getCursor(new String[]{"currentSize"}, null, null);
            if (cur != null && cur.moveToFirst())
                do {
                    ret += cur.getLong(0);
                } while (cur.moveToNext());

        } catch (Exception ex) {
            if (CommonUtil.Log.iLogLevel > 0) {
                CommonUtil.Log.e(logTag, "Caught exception while fetching total disk usage size: " + ex);
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return ret;
    }


    /**
     * Returns a snapshot of all assets, ordered by id.
     *
     * @return List of all assets.
     */
    public List<IIdentifier> listAll() {
        return queryPaged(new EmptyAssetProvider() {
            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return context.getContentResolver().query(Uri.parse("content://" + authority + "/content"), null,
                        null, null, sortOrder);
            }
        }, "_id ASC");
    }

    /**
     * Returns a snapshot of the assets, ordered by creation time.
     *
     * @return List of assets.
     */
    public List<IIdentifier> getList() {
        return queryPaged(new EmptyAssetProvider() {
            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return context.getContentResolver().query(internalRootUri(), null, null, null, sortOrder);
            }
        }, "creationTime ASC");
    }

    /**
     * Retrieve the number of assets.
     *
     * @return the number of assets
     */
    public int getCount() {
        Cursor b = null;
        try {
            b = getCursor(new String[]{"_id"}, null, null);
            return b == null ? 0 : b.getCount();
        } finally {
            if (b != null && !b.isClosed()) {
                b.close();
            }
        }
    }

    /**
     * Returns a Cursor over all assets. The caller must close it when finished.
     *
     * @return A Cursor.
     */
    public Cursor getCursor() {
        return getCursor(null, null, null, null);
    }


    /**
     * Returns a Cursor over the assets, limited by the selection and selection args supplied.
     * The caller must close it when finished.
     *
     * @param projection    The list of columns to return in the Cursor
     * @param selection     Basic sql where clause to filter
     * @param selectionArgs Arguments to be inserted into the selection
     * @return A Cursor on the database result set.
     */
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
        return getCursor(projection, selection, selectionArgs, null);
    }

    /**
     * Returns a Cursor over the assets, limited by the selection and selection args supplied.
     * The caller must close it when finished.
     *
     * @param projection    The list of columns to return in the Cursor
     * @param selection     Basic sql where clause to filter
     * @param selectionArgs Arguments to be inserted into the selection
     * @param orderBy       Sort order for query
     * @return A Cursor on the database result set.
     */
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String orderBy) {
        return context.getContentResolver().query(CONTENT_URI(), projection, selection, selectionArgs, orderBy);
    }

    /**
     * Retrieve a single asset with the given id.
     *
     * @param id the _id field of the asset to retrieve
     * @return The IIdentifier corresponding to the id provided, or null if none exists.
     */
    public IIdentifier get(final int id) {
        // With no sort order given, queryPaged orders by _id. Only the first row is used, and null
        // means no such asset.
        List<IIdentifier> list = queryPaged(new EmptyAssetProvider() {
            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return context.getContentResolver().query(ContentUris.withAppendedId(Uri.parse(buildContentUri(authority) + "/content"), id),
                        projection, selection, selectionArgs, sortOrder);
            }
        }, null);
        return !list.isEmpty() ? list.get(0) : null;
    }

    /**
     * Retrieve an asset with the given content id (cid).
     *
     * @param cid content id of interest
     * @return The first asset for the given cid or null if cid is not found.
     */
    public IIdentifier get(final String cid) {
        // When several assets share the cid, the first by _id is returned.
        List<IIdentifier> list = queryPaged(new EmptyAssetProvider() {
            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return context.getContentResolver().query(Uri.parse(buildContentUri(authority) + "/content/cid/"+cid),
                        projection, selection, selectionArgs, sortOrder);
            }
        }, null);
        return !list.isEmpty() ? list.get(0) : null;
    }


    /**
     * Retrieve all assets with the given asset id, ordered by creation time.
     *
     * @param cid the asset id of interest
     * @return The list of assets for the given asset id, or empty.
     */
    public List<IIdentifier> getByAssetId(final String cid) {
        // All rows whose assetId matches, oldest first. The id is bound as a selection argument.
        return queryPaged(new EmptyAssetProvider() {
            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return context.getContentResolver().query(Uri.parse(buildContentUri(authority) + "/content"),
                        projection, "assetId=?", new String[]{cid}, sortOrder);
            }
        }, "creationTime ASC");
    }

    /**
     * Creates and stores a non-segmented file asset.
     *
     * @param name        The name of the asset for display purposes
     * @param contentID   The unique identifier for the asset.
     * @param estimatedMB The estimated size of the asset
     * @param streamType  The stream type of the file.
     * @param fileType    The file type.
     * @return A VirtuosoFile object that can be enqueued for download
     */
    public IFile createFileAsset(String name, String contentID, double estimatedMB, String streamType, String fileType) {
        IFile fileAsset = InterfaceFactory.virtuosoFile(name, contentID, estimatedMB, streamType, fileType);
        registerAsset((IEngVAsset) fileAsset);
        return fileAsset;
    }

    /**
     * Creates and stores an HLS segmented asset with raw data segments, playlist type "VOD" and version "3".
     *
     * @param name The name of the asset for display purposes
     * @param id   The unique identifier for the asset.
     * @return A ISegmentedAsset object.
     */
    public ISegmentedAsset createSegmentedAsset(String name, String id) {
        return createHlsFile(name, id, true, "VOD", "3");
    }

    /**
     * Creates a segmented asset from an MPEG-DASH manifest (.mpd file). Blocks until parsing completes and
     * yields either the parsed asset or null.
     * <p><strong>Threads:</strong>Caller must make sure that this method is invoked on a Worker Thread.</p>
     *
     * @param url          url of the MPD file.
     * @param bandwidthMin lower bandwidth bound; values of 0 or less become 1.
     * @param bandwidthMax upper bandwidth bound; values of 0 or less become 1.
     * @param name         for the asset name
     * @param id           for the ID of the created asset
     * @param addToQueue   true if the asset should be added to the download queue
     * @return the parsed asset or null
     */
    public ISegmentedAsset createMPDSegmentedAsset(URL url, int bandwidthMin, int bandwidthMax, String name, String id, boolean addToQueue) {
        // Non-positive bounds are raised to 1 before they reach representation selection. For
        // example, (0, 5000000) becomes (1, 5000000).
        if (bandwidthMin <= 0) bandwidthMin = 1;
        if (bandwidthMax <= 0) bandwidthMax = 1;

        //We need to start the async parsing but then wait for it to complete.  To do this we need
        //to set up a converter object to get the returned interface and then return that to the caller.
        class ResultHolder {
            IIdentifier result = null;
        }

        final ResultHolder holder = new ResultHolder();
        // A single countdown, done in complete(), releases the wait. Because countDown
        // happens-before await returns, the assignment to holder.result is visible when it is read
        // below.
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            parseMpd(new ISegmentedAssetFromParserObserver() {

                @Override
                public void complete(ISegmentedAsset asset, int errorCode, boolean wasQueued) {
                    holder.result = asset;
                    //this countdown releases the waiting thread in this method
                    latch.countDown();
                }

                @Override
                public String didParseSegment(ISegment seg) {
                    return seg.getRemotePath();
                }

            }, url, bandwidthMin, bandwidthMax, name, id, addToQueue);
            // There is no timeout: this returns only after complete() has run, or when the waiting
            // thread is interrupted. An interrupt lands in the catch and the method returns
            // whatever result was set, usually null.
            latch.await();
        } catch (Exception e) {
            CommonUtil.Log.d(logTag, "Exception in createMPDSegmentedAsset: This exception is handled and reported for the sake of tracking.", e);
            latch.countDown();
        }
        // Null means the parse failed, was interrupted or produced no file. The error code from
        // complete() is not passed on to the caller.
        return holder.result == null ? null : (ISegmentedAsset) holder.result;
    }

    /**
     * Creates a segmented asset from an MPEG-DASH manifest (.mpd file) and reports the result to the observer.
     *
     * @param observer     the interface to call back when we have completed
     * @param url          url of the MPD file.
     * @param bandwidthMin lower bandwidth bound; values of 0 or less become 1.
     * @param bandwidthMax upper bandwidth bound; values of 0 or less become 1.
     * @param name         for the asset name
     * @param id           for the ID of the created asset
     * @param addToQueue   true if the asset should be added to the download queue
     */
    public void createMPDSegmentedAssetAsync(ISegmentedAssetFromParserObserver observer, URL url, int bandwidthMin, int bandwidthMax, String name, String id, boolean addToQueue) {
        if (bandwidthMin <= 0) bandwidthMin = 1;
        if (bandwidthMax <= 0) bandwidthMax = 1;

        parseMpd(observer, url, bandwidthMin, bandwidthMax, name, id, addToQueue);
    }

    /**
     * Creates a segmented asset from an HLS manifest URL. Blocks until parsing completes and yields either
     * the parsed asset or null.
     *
     * @param url           The url for the main playlist for the HLS stream.
     * @param bandwidth     The requested bandwidth for download.
     * @param name          The name of the asset for display purposes
     * @param id            The unique identifier for the asset.
     * @param segmentsAsRaw Indicates whether the segments should be treated as raw data or not.
     * @param addToQueue    Indicates whether the asset should be added to the download queue
     * @return the parsed asset or null
     */
    public ISegmentedAsset createHLSSegmentedAsset(final URL url, int bandwidth, final String name, final String id, final boolean segmentsAsRaw, final boolean addToQueue) {
        // A non-positive bandwidth becomes 1, so variant selection falls back to the lowest
        // variant unless one has a bandwidth of exactly 1.
        if (bandwidth <= 0) bandwidth = 1;
        //We need to start the async parsing but then wait for it to complete.  To do this we need
        //to set up a converter object to get the returned interface and then return that to the caller.
        class ResultHolder {
            IIdentifier result = null;
        }

        final ResultHolder holder = new ResultHolder();
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            parseHls(new ISegmentedAssetFromParserObserver() {

                @Override
                public void complete(ISegmentedAsset asset, int errorCode, boolean wasQueued) {
                    holder.result = asset;
                    //this countdown releases the waiting thread in this method
                    latch.countDown();
                }

                @Override
                public String didParseSegment(ISegment seg) {
                    return seg.getRemotePath();
                }

            }, url, null, bandwidth, name, id, segmentsAsRaw, addToQueue, null, 2, null, null);
            latch.await();
        } catch (Exception e) {
            CommonUtil.Log.d(logTag, "Exception in createHLSSegmentedAsset: This exception is handled and reported for the sake of tracking.", e);
            latch.countDown();
        }
        return holder.result == null ? null : (ISegmentedAsset) holder.result;
    }

    /**
     * Creates a segmented asset from an HLS manifest URL and reports the result to the observer.
     *
     * @param observer      the interface to call back when we have completed
     * @param url           The url for the main playlist for the HLS stream.
     * @param bandwidth     The requested bandwidth for download.
     * @param name          The name of the asset for display purposes
     * @param id            The unique identifier for the asset.
     * @param segmentsAsRaw Indicates whether the segments should be treated as raw data or not.
     * @param addToQueue    Indicates whether the asset should be added to the download queue
     */
    public void createHLSSegmentedAssetAsync(ISegmentedAssetFromParserObserver observer, final URL url, int bandwidth, final String name, final String id, final boolean segmentsAsRaw, final boolean addToQueue) {
        if (bandwidth <= 0) bandwidth = 1;

        parseHls(observer, url, null, bandwidth, name, id, segmentsAsRaw, addToQueue, null, 2, null, null);
    }

    //HSS
    /**
     * Creates a segmented asset from a Smooth Streaming manifest URL. Blocks until parsing completes and
     * yields either the parsed asset or null.
     *
     * @param url The url for the SmoothStreaming manifest for the stream.
     * @param bitreteMin   The lower bitrate bound; values of 0 or less become 1.
     * @param bitrateMax   The upper bitrate bound; values of 0 or less become 1.
     * @param name         The name of the asset for display purposes
     * @param id           The unique identifier for the asset.
     * @param addToQueue   Indicates whether the asset should be added to the download queue
     * @return the parsed asset or null
     */
    public ISegmentedAsset createHSSSegmentedAsset(URL url, int bitreteMin, int bitrateMax, final String name, final String id, final boolean addToQueue) {
        // Non-positive bitrate bounds are raised to 1. They reach the populate thread, where the
        // lower bound is stored as limit and the upper bound as offset.
        if (bitreteMin <= 0) bitreteMin = 1;
        if (bitrateMax <= 0) bitrateMax = 1;


        //We need to start the async parsing but then wait for it to complete.  To do this we need
        //to set up a converter object to get the returned interface and then return that to the caller.
        class ResultHolder {
            IIdentifier result = null;
        }

        final ResultHolder holder = new ResultHolder();
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            parseHss(new ISegmentedAssetFromParserObserver() {

                @Override
                public void complete(ISegmentedAsset asset, int errorCode, boolean wasQueued) {
                    holder.result = asset;
                    //this countdown releases the waiting thread in this method
                    latch.countDown();
                }

                @Override
                public String didParseSegment(ISegment seg) {
                    return seg.getRemotePath();
                }

            }, url, bitreteMin, bitrateMax, name, id, addToQueue);
            latch.await();
        } catch (Exception e) {
            CommonUtil.Log.d(logTag, "Exception in createHLSSegmentedAsset: This exception is handled and reported for the sake of tracking.", e);
            latch.countDown();
        }
        return holder.result == null ? null : (ISegmentedAsset) holder.result;
    }

    /**
     * Creates a segmented asset from a Smooth Streaming manifest URL and reports the result to the observer.
     *
     * @param observer     observer the interface to call back when we have completed
     * @param url          The url for the SmoothStreaming stream.
     * @param bitreteMin   The lower bitrate bound; values of 0 or less become 1.
     * @param bitrateMax   The upper bitrate bound; values of 0 or less become 1.
     * @param name         The name of the asset for display purposes
     * @param id           The unique identifier for the asset.
     * @param addToQueue   Indicates whether the asset should be added to the download queue
     */
    public void createHSSSegmentedAssetAsync(ISegmentedAssetFromParserObserver observer, final URL url, int bitreteMin, int bitrateMax, final String name, final String id, final boolean addToQueue) {
        if (bitreteMin <= 0) bitreteMin = 1;
        if (bitrateMax <= 0) bitrateMax = 1;

        parseHss(observer, url, bitreteMin, bitrateMax, name, id, addToQueue);
    }

    /**
     * Requests deletion of an asset on behalf of the user.
     *
     * @param asset the asset to delete
     */
    public void delete(IAsset asset) {
        if (asset != null) {
            requestDelete(context, asset.getId(), FileManager.DELETION_REASON_USER);
        }
    }

    /**
     * Updates the stored metadata, windows, expiry values, custom headers and first play time of an asset.
     *
     * @param asset IAsset to update
     * @return true if update was successful
     */
    public boolean update(IAsset asset) {
        boolean result = false;
        if (asset != null) {
            ContentValues vals = new ContentValues();
            // modifyTime is kept in epoch seconds; for example, 12345 ms becomes 12.
            vals.put("modifyTime", new Date().getTime() / 1000);
            vals.put("description", asset.getMetadata());
            vals.put("endWindow", asset.getEndWindow());
            vals.put("startWindow", asset.getStartWindow());
            vals.put("eap", asset.getEap());
            vals.put("ead", asset.getEad());
            vals.put("customHeaders", CommonUtil.bundleToJsonString(asset.getCustomHeaders(), "headers"));
            vals.put("firstPlayTime", asset.getFirstPlayTime());
            // The result is true only when a row was updated. A null asset gives false without any
            // query.
            result = updateWithValues(ContentUris.withAppendedId(assetUpdateUri(), asset.getId()), vals);
        }
        return result;
    }


    /**
     * Requests deletion of an asset on behalf of the user.
     *
     * @param id delete and asset with the provided id
     */
    public void delete(int id) {
        requestDelete(context, id, FileManager.DELETION_REASON_USER);
    }

    public void remotedelete(IAsset asset) {
        requestDelete(context, asset.getId(), FileManager.DELETION_REASON_REMOTE);
    }

    public void internalDelete(IAsset asset) {
        requestDelete(context, asset.getId(), FileManager.DELETION_REASON_INTERNAL);
    }

    public void internalDelete(int id) {
        requestDelete(context, id, FileManager.DELETION_REASON_INTERNAL);
    }

    /**
     * Expires an IAsset.
     *
     * @param asset the asset to expire
     */
    public void expire(IAsset asset) {
        if (asset != null) {
            expire(asset.getId());
        }
    }

    /**
     * Expires an IAsset by id.
     *
     * @param id the id of asset to expire
     * @see IAssetManager#expire(IAsset)
     */
    public void expire(int id) {
        context.getContentResolver().update(ContentUris.withAppendedId(assetExpireUri(), id), new ContentValues(), null, null);
    }

    /**
     * Removes all assets.
     */
    public void deleteAll() {
        new DeleteAllCommand().init(context, authority).execute();
    }

    /**
     * The reason is stored with the delete request. The broadcast is sent after the update and
     * carries the authority, so deferred subscriptions are processed after the delete.
     */
    private void requestDelete(Context context, int index, int reason) {
        if (CommonUtil.Log.iLogLevel > 1)
            CommonUtil.Log.i(logTag, "requesting delete on " + index);


        ContentValues vals = new ContentValues();
        vals.put("delete_reason", reason);

        context.getContentResolver().update(ContentUris.withAppendedId(assetDeleteUri(), index), vals, null, null);
        Bundle pckg = new Bundle();
        pckg.putString("com.briridor.virtuososdk.client.pckg", authority);
        CommonUtil.Broadcasts.sendBroadcast(authority + ".virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS", pckg);
    }

    /**
     * Exceptions from the provider are logged and treated as "nothing updated".
     */
    private boolean updateWithValues(Uri uri, ContentValues values) {
        int updated = 0;
        try {
            updated = context.getContentResolver().update(uri, values, null, null);
        } catch (Exception ex) {
            CommonUtil.Log.d(logTag, "Exception is gracefully handled.  Logging for tracking purposes.", ex);
        }
        return updated > 0;
    }

    // Reads all assets of the provider in pages of 250 rows.
    private List<IIdentifier> queryPaged(IAssetProvider manifest, String sortOrder) {
        List<IIdentifier> assets = new ArrayList<>();

        // The paging text is glued onto the sort order, so there must always be an ORDER BY to
        // hang the LIMIT on. An empty or null order falls back to "_id ASC", which gives "_id ASC
        // LIMIT 0, 250" for the first page.
        if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
        sortOrder += " LIMIT ";
        int offset = 0;
        int limit = 250;
        String pagingString = "" + offset + ", " + limit;
        Cursor c = null;
        try {
            // The provider only sees the sort order. Any selection a caller needs must be built
            // inside the provider's own getCursor, as the anonymous providers in this class do.
            c = manifest.getCursor(null, null, null, sortOrder + pagingString);
            while (c != null && c.getCount() > 0) {
                if (CommonUtil.Log.iLogLevel > 1) {
                    CommonUtil.Log.i(IAssetProvider.class.getName(), "retrieving paged results: [" + c.getCount() + ", " + pagingString + "]");
                }
                if (c.moveToFirst()) {
                    do {
                        IIdentifier asset = identifierFromCursor(c);
                        assets.add(asset);
                    } while (c.moveToNext());
                }
                offset += limit;
                pagingString = "" + offset + ", " + limit;
                // Each page is closed before the next query, so at most one page cursor is open at
                // a time. The finally block only closes the page that was open when the loop ended
                // or failed.
                c.close();
                c = manifest.getCursor(null, null, null, sortOrder + pagingString);
            }
        } catch (Exception ex) {
            CommonUtil.Log.d(logTag, "Exception is gracefully handled.  Logging for tracking purposes.", ex);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return assets;
    }

    /**
     * The action is prefixed with the authority, so only receivers of that authority match.
     */
    private void sendExpiryBroadcast() {
        Intent intent = new Intent(authority + ".virtuoso.intent.action.ACTION_PROCESS_EXPIRY");
        context.sendBroadcast(intent);
    }

    /**
     * The row must carry a contentType column. Type 1 builds a plain file and type 4 builds a
     * segmented asset. Any other type is logged and yields null.
     */
    private static IIdentifier identifierFromCursor(Cursor c) {
        IIdentifier data = null;
        final int type = c.getInt(c.getColumnIndex("contentType"));
        if (type == 1) {
            data = InterfaceFactory.virtuosoFile(c);
        } else if (type == 4) {
            data = InterfaceFactory.virtuosoSegmented(c);
        } else {
            if (CommonUtil.Log.iLogLevel > 0)
                CommonUtil.Log.e(logTag, "Unknown identifier type " + type);
        }
        return data;
    }

    VirtuosoSegmentedFile createHlsFile(final String name, final String id, final boolean rawData, String type, String version) {
        // Empty type or version fall back to "VOD" and "3", the same values createSegmentedAsset
        // passes.
        if (TextUtils.isEmpty(type)) type = "VOD";
        if (TextUtils.isEmpty(version)) version = "3";
        VirtuosoSegmentedFile vs = (VirtuosoSegmentedFile) InternalInterfaceFactory.virtuosoHLSFile(name, id, rawData, type, version);
        registerAsset((IEngVAsset) vs);
        return vs;
    }

    VirtuosoSegmentedFile createHssFile(final String name, final String id) {
        VirtuosoSegmentedFile vs = (VirtuosoSegmentedFile) InternalInterfaceFactory.virtuosoHSSFile(name, id);
        registerAsset((IEngVAsset) vs);
        return vs;
    }

    VirtuosoSegmentedFile createMpdFile(final String name, final String id) {
        VirtuosoSegmentedFile vs = (VirtuosoSegmentedFile) InternalInterfaceFactory.virtuosoMPDFile(name, id);
        registerAsset((IEngVAsset) vs);
        return vs;
    }

    /**
     * Fills in and inserts a new asset record. The authority is set first, and then the storage
     * path is resolved from the asset and the provider. A segmented asset (type 4) gets a base
     * directory, and a plain file (type 1) gets a file path.
     */
    private void registerAsset(IEngVAsset asset) {
        asset.setClientProviderAuth(authority);

        //Description:  Resolve the local storage location of the asset.
        String dir = VirtuosoContentBox.resolveFilePath(asset, context.getContentResolver(), authority, context);
        if (asset.getType() == 4) {
            ((IEngVSegmentedFile) asset).setLocalBaseDir(dir);
        } else if (asset.getType() == 1) {
            ((IEngVFile) asset).setFilePath(dir);
        }

        //Description:  Default window and expiry values from the backplane settings.
        long now = new Date().getTime() / 1000;
        // New assets are available from now, in epoch seconds, with no end to their window, since
        // Long.MAX_VALUE is used as the end. The expiry after download and after play come from
        // the backplane settings of this authority.
        asset.setStartWindow(now);
        asset.setEndWindow(Long.MAX_VALUE);
        BackplaneSettings settings = new BackplaneSettings(context, authority);
        asset.setEad(settings.getExpiryAfterDownload());
        asset.setEap(settings.getExpiryAfterPlay());

        Uri uri = null;

        int newId = -1;
        try {
            final ContentValues vals = toContentValues(asset);
            vals.put("modifyTime", now);
            vals.put("creationTime", now);
            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(logTag, "inserting into db:  " + asset.getUuid());

            uri = context.getContentResolver().insert(contentUri(), vals);
            // The inserted row's id is the second path segment of the returned URI. For example,
            // ".../content/42" gives the segments "content" and "42", so the id is 42.
            newId = Integer.parseInt((String) uri.getPathSegments().get(1));

        } catch (Exception ext) {
            if (CommonUtil.Log.iLogLevel > 0) {
                CommonUtil.Log.e(logTag, "Asset Creation failed ", ext);
            }
        }
        // If the insert or the id parse fails, the asset keeps id -1, and the caller still
        // receives the object.
        asset.setId(newId);
    }

    /**
     * Each call of the observer's complete() happens on a parser or populate thread, not on the
     * caller's thread. Any error code from the manifest parser is passed straight through with a
     * null asset.
     */
    private void parseMpd(final ISegmentedAssetFromParserObserver observer, final URL url, final int min, final int max, final String name, final String id, final boolean addToQueue) {
        MPDManifestParser.parseTask(url, new MpdManifestParser.MPDManifestParserObserver() {

            @Override
            public void onError(int errorCode, String msg) {
                if (CommonUtil.Log.iLogLevel > 2)
                    CommonUtil.Log.d(logTag, "Error on manifest parser - { error: " + errorCode + ", msg:" + msg + "}");
                notifyObserver(observer, null, errorCode, false);
            }

            @Override
            public void onManifestParseComplete(IMpdManifest man) {
                PopulateCallback callback = new PopulateCallback() {
                    @Override
                    public void onPopulated(final VirtuosoSegmentedFile file) {
                        boolean queued = false;
                        int res = 0;

                        if (file != null) {
                            List<ISegment> segments = file.getAllSegments(context);

                            for (ISegment s : segments) {
                                IEngVirtuosoFileSegment segment = (IEngVirtuosoFileSegment) s;

                                // Only segments that are not raw data are offered to the observer
                                // for a new remote path. The remote path that comes back replaces
                                // the stored one when it differs.
                                if (!segment.isRawDataSegment()) {
                                    String remote = null;

                                    remote = observer.didParseSegment(s);

                                    if (!remote.equals(s.getRemotePath())) {
                                        segment.setRemotePath(remote);
                                        segment.update(context, true);
                                    }
                                }
                            }
                        }

                        if (addToQueue) {
                            if (file != null) {
                                try {
                                    queue.add(file);
                                    queued = true;
                                } catch (Exception ext) {
                                    CommonUtil.Log.d(logTag, "Exception is gracefully handled.  Logging for tracking purposes.", ext);
                                    res = 1001;
                                }
                            }
                        }
                        notifyObserver(observer, file, res, queued);
                    }
                };
                Mpd manifest = (Mpd) man;
                // Each audio and video set is narrowed to the representation nearest at or below
                // the range's upper bound. The bounds are also passed on to the populate step.
                Mpd filtered = manifest.selectRepresentations(max, max);
                startPopulateFromMpd(callback, filtered, min, max, name, id);
            }
        });
    }

    private void parseHss(final ISegmentedAssetFromParserObserver observer, final URL url, final int min, final int max, final String name, final String id, final boolean addToQueue) {
        HSSManifestParser.parseTask(url, new HssManifestParser.HSSManifestParserObserver() {
            @Override
            public void onError(int errorCode, String msg) {
                if (CommonUtil.Log.iLogLevel > 2)
                    CommonUtil.Log.d(logTag, "Error on manifest parser - { error: " + errorCode + ", msg:" + msg + "}");
                notifyObserver(observer, null, errorCode, false);
            }

            @Override
            public void onManifestParseComplete(IHssManifest man) {
                PopulateCallback callback = new PopulateCallback() {
                    @Override
                    public void onPopulated(final VirtuosoSegmentedFile file) {
                        boolean queued = false;
                        int res = 0;
                        if (file != null) {
                            List<ISegment> segments = file.getAllSegments(context);

                            // Unlike the MPD path, every segment here is offered to the observer,
                            // raw or not.
                            for (ISegment s : segments) {
                                String remote = null;

                                remote = observer.didParseSegment(s);

                                if (!remote.equals(s.getRemotePath())) {
                                    IEngVirtuosoFileSegment segment = (IEngVirtuosoFileSegment) s;
                                    segment.setRemotePath(remote);
                                    segment.update(context, true);
                                }

                            }
                        }
                        if (addToQueue) {
                            if (file != null) {
                                try {
                                    queue.add(file);
                                    queued = true;
                                } catch (Exception ext) {
                                    CommonUtil.Log.d(logTag, "Exception is gracefully handled.  Logging for tracking purposes.", ext);
                                    res = 1001;
                                }
                            }
                        }
                        notifyObserver(observer, file, res, queued);
                    }
                };
                startPopulateFromHss(callback, (HssManifestAdapter) man, min, max, name, id);
            }
        });
    }

    /**
     * Runs in two stages. The first call takes the master playlist, with code 2 and no info.
     * onPlaylistParseComplete then picks one variant and calls back in here with that variant's
     * URL. After that, each onManifestParseComplete populates the same file and chains to the next
     * pending audio or subtitle rendition. The observer is told only once, after the last
     * rendition has been populated.
     */
    private void parseHls(final ISegmentedAssetFromParserObserver observer, final URL url,
                          final VirtuosoSegmentedFile populateFile, final int min,
                          final String name, final String id, final boolean segmentsAsRaw,
                          final boolean addToQueue, final String codecs, final int code,
                          final String subPlaylist, final Object info) {
        parseHls(observer, url, populateFile, min, name, id, segmentsAsRaw, addToQueue, codecs, code,
                subPlaylist, info, new ArrayList<IHlsMediaInfo>());
    }

    private void parseHls(final ISegmentedAssetFromParserObserver observer, final URL url,
                          final VirtuosoSegmentedFile populateFile, final int min,
                          final String name, final String id, final boolean segmentsAsRaw,
                          final boolean addToQueue, final String codecs, final int code,
                          final String subPlaylist, final Object info,
                          final List<IHlsMediaInfo> hlsMediaInfos) {

        HLSManifestParser.parseTask(url, new HlsManifestParser.M3u8ParserObserver() {
            @Override
            public void onError(int errorCode, String msg) {
                if (CommonUtil.Log.iLogLevel > 2)
                    CommonUtil.Log.d(logTag, "Error on manifest parser - { error: " + errorCode + ", msg:" + msg + "}");
                notifyObserver(observer, null, errorCode, false);
            }

            @Override
            public void onPlaylistParseComplete(IHlsMediaInfo[] medias, IHlsPlaylistInfo[] rates) {
                // The pending rendition list is emptied at the start of each master playlist pass
                // and filled only with the renditions of the chosen variant. Each later populate
                // pass removes one entry, so the chain ends when the list is empty.
                hlsMediaInfos.clear();
                //Description:  Pick the variant matching the requested bandwidth, else the highest one below it,
                //else the lowest one, and parse it.
                int target = min;
                IHlsPlaylistInfo lowest = null;
                IHlsPlaylistInfo maxBelow = null;
                IHlsPlaylistInfo selected = null;
                for (IHlsPlaylistInfo info : rates) {
                    if (info.getBandWidth() == target) {
                        selected = info;
                        // The early break on an exact match leaves lowest unfinished. That is
                        // harmless, because lowest is only read when nothing matched exactly.
                        break;
                    } else if ((maxBelow == null || info.getBandWidth() > maxBelow.getBandWidth()) && info.getBandWidth() < target) {
                        //we found a good candidate but there might still be one that is closer so keep looking.
                        maxBelow = info;
                    }
                    if (lowest == null || info.getBandWidth() < lowest.getBandWidth()) {
                        lowest = info;
                    }
                }

                if (selected == null) {
                    selected = (maxBelow == null ? lowest : maxBelow);
                }

                for (IHlsMediaInfo ext : medias) {
                    // Keeps only the audio and subtitle renditions whose group id matches,
                    // ignoring case, the group named by the selected variant. A variant that names
                    // no group gets no renditions of that kind.
                    if (("audio".equalsIgnoreCase(ext.getType()) &&
                            !TextUtils.isEmpty(selected.getAudioGroup()) &&
                            selected.getAudioGroup().equalsIgnoreCase(ext.getGroupID())) ||
                            ("subtitles".equalsIgnoreCase(ext.getType()) &&
                                    !TextUtils.isEmpty(selected.getSubtitleGroup()) &&
                                    selected.getSubtitleGroup().equalsIgnoreCase(ext.getGroupID()))) {
                        hlsMediaInfos.add(ext);
                    }
                }
                try {
                    // The variant is parsed with the selected playlist info passed as the extra
                    // argument. Its codecs travel on to the populate step, and the original
                    // requested bandwidth is replaced by the variant's own bandwidth.
                    parseHls(observer, selected.getURI().toURL(), null,
                            selected.getBandWidth(), name, id, segmentsAsRaw,
                            addToQueue, selected.getCodecs(), 2,
                            null, selected, hlsMediaInfos);
                } catch (MalformedURLException e) {
                    // A malformed variant URL is reported to the observer as error 5, with no
                    // asset.
                    notifyObserver(observer, null, 5, false);
                }
            }

            @Override
            public void onManifestParseComplete(final IHlsManifest m) {
                PopulateCallback callback = new PopulateCallback() {
                    @Override
                    public void onPopulated(final VirtuosoSegmentedFile file) {
                        boolean queued = false;
                        // This local flag named queue hides the queue field, which is why the add
                        // below has to go through Assets.this.
                        boolean queue = addToQueue;
                        int errorCode = 0;

                        CommonUtil.Log.d(logTag, "Populate complete.  Still have " + hlsMediaInfos.size() + " manifests to finish.");

                        // Segment paths are offered to the observer, the asset is queued and the
                        // observer is told only once no renditions remain. This way the callback
                        // always sees the fully populated file.
                        if (hlsMediaInfos.isEmpty()) {
                            if (file != null) {
                                List<ISegment> segments = file.getSegments(context);
                                for (ISegment s : segments) {

                                    String remote = observer.didParseSegment(s);

                                    // Only a changed remote path is written back. When the
                                    // observer returns the path unchanged, no segment update is
                                    // stored.
                                    if (!remote.equals(s.getRemotePath())) {
                                        IEngVirtuosoFileSegment segment = (IEngVirtuosoFileSegment) s;
                                        segment.setRemotePath(remote);
                                        segment.update(context, true);
                                    }
                                }
                            }
                            if (queue) {
                                if (file != null) {
                                    try {
                                        Assets.this.queue.add(file);
                                        errorCode = 0;
                                        queued = true;
                                    } catch (Exception ext) {
                                        CommonUtil.Log.d(logTag, "Exception is gracefully handled.  Logging for tracking purposes.", ext);
                                        // A failed enqueue still hands the populated asset to the
                                        // observer, with error 1001 and queued left false.
                                        errorCode = 1001;
                                    }
                                }
                            }
                            notifyObserver(observer, file, errorCode, queued);
                        } else {

                            // The head of the pending list is removed before it is parsed, so
                            // every rendition is populated once. The current file is passed along,
                            // so its segments are added to the same asset rather than to a new
                            // one.
                            IHlsMediaInfo info = hlsMediaInfos.get(0);
                            hlsMediaInfos.remove(0);
                            URL newurl = null;
                            try {
                                // When the rendition URI is empty, newurl stays null and the parse
                                // is still started with it.
                                if (!TextUtils.isEmpty(info.getURI().toString()))
                                    newurl = info.getURI().toURL();
                                parseHls(observer, newurl, file, min, name, id, segmentsAsRaw,
                                        addToQueue, codecs, info.getManifestType(),
                                        info.getSubFolder(), info, hlsMediaInfos);
                            } catch (MalformedURLException e) {
                                if (CommonUtil.Log.iLogLevel > 0) {
                                    CommonUtil.Log.e(logTag, "Invalid ext-x-media URL", e);
                                }
                                notifyObserver(observer, null, 5, false);
                            }
                        }
                    }
                };
                CommonUtil.Log.d(logTag, "Populating manifest from " + ((HlsManifestAdapter) m).getUrl());
                startPopulateFromHls(callback, populateFile, (HlsManifestAdapter) m, min, name, id, segmentsAsRaw, codecs);
            }
        }, code, subPlaylist, info);
    }

    /**
     * An observer that throws is logged and does not stop the populate or parse thread. A null
     * observer is skipped.
     */
    private void notifyObserver(final ISegmentedAssetFromParserObserver observer, final ISegmentedAsset asset, final int errorCode, final boolean queued) {
        {
            if (observer != null) {
                try {
                    observer.complete(asset, errorCode, queued);
                } catch (Exception ext) {
                    if (CommonUtil.Log.iLogLevel > 0)
                        CommonUtil.Log.e(logTag, "unable to perform callback", ext);
                }
            }
        }
    }

    interface PopulateCallback {
        void onPopulated(VirtuosoSegmentedFile file);
    }

    /**
     * Background thread that builds or extends a segmented file from one parsed manifest and then
     * calls back on this same thread. The HSS and MPD constructors reuse limit for the lower bound
     * and offset for the upper bound. The HLS constructor uses limit for the bandwidth and carries
     * the codecs as type.
     */
    private class PopulateThread extends Thread {
        String assetId = null;
        String assetName = null;
        HlsManifestAdapter hlsManifest = null;
        int limit = Integer.MAX_VALUE;
        PopulateCallback observer = null;
        boolean flag = false;
        String type = null;
        HssManifestAdapter hssManifest = null;
        VirtuosoSegmentedFile file = null;
        Mpd mpdManifest = null;
        int offset = 0;
        PopulateThread(PopulateCallback callback, String name, String id, boolean flag, String type) {
            observer = callback;
            this.assetId = id;
            this.assetName = name;
            this.flag = flag;
            this.type = type;
        }

        PopulateThread(PopulateCallback callback, VirtuosoSegmentedFile file, HlsManifestAdapter man, int limit, String name, String id, boolean flag, String type) {
            this(callback, name, id, flag, type);
            hlsManifest = man;
            this.limit = limit;
            this.file = file;
        }

        PopulateThread(PopulateCallback callback, HssManifestAdapter man, int min, int max, String name, String id) {
            this(callback, name, id, false, null);
            hssManifest = man;
            limit = min;
            offset = max;
        }

        PopulateThread(PopulateCallback callback, Mpd manifest, int min, int max, String name, String id) {
            this(callback, name, id, false, null);
            mpdManifest = manifest;
            limit = min;
            offset = max;
        }

        public void run() {
            if (hlsManifest != null) {
                // On the first HLS pass no file exists yet, so the asset record is created and
                // inserted here, after the manifest has been parsed. Rendition passes pass the
                // existing file in, so only one record is made.
                if (file == null) {
                    file = createHlsFile(assetName, assetId, flag, hlsManifest.getType(), hlsManifest.getVersion());
                }
                // The callback is made even when population adds nothing. Callers rely on it to
                // finish or chain the parse.
                file.populate(hlsManifest, limit, type);
                observer.onPopulated(file);
            } else if (hssManifest != null) {
                if (file == null) {
                    file = createHssFile(assetName, assetId);
                }
                file.populate(hssManifest, limit, offset, type);
                observer.onPopulated(file);
            } else if (mpdManifest != null) {
                if (file == null) {
                    file = createMpdFile(assetName, assetId);
                }
                file.populateFromMpd(mpdManifest,limit,offset,type);
                observer.onPopulated(file);
            }
        }
    }

    /**
     * Each start spawns a fresh thread. A null callback is rejected up front, because the thread
     * could not report its result.
     */
    private void startPopulateFromHls(PopulateCallback callback, VirtuosoSegmentedFile file, HlsManifestAdapter man, int limit, String name, String id, boolean flag, String type) {
        if (callback == null)
            throw new NullPointerException("observer");
        new PopulateThread(callback, file, man, limit, name, id, flag, type).start();
    }

    private void startPopulateFromHss(PopulateCallback callback, HssManifestAdapter man, int min, int max, String name, String id) {
        if (callback == null)
            throw new NullPointerException("observer");
        new PopulateThread(callback, man, min, max, name, id).start();
    }

    private void startPopulateFromMpd(PopulateCallback callback, Mpd manifest, int min, int max, String name, String id) {
        if (callback == null)
            throw new NullPointerException("observer");
        new PopulateThread(callback, manifest, min, max, name, id).start();
    }

    /**
     * Internal assets supply their full stored values. Other implementations contribute only the
     * user-editable fields, plus bitrate and segment counts when they are segmented. A null asset
     * gives empty values.
     */
    private ContentValues toContentValues(IAsset asset) {
        ContentValues values = null;
        if (asset instanceof IEngVAsset) values = ((IEngVAsset) asset).getContentValues();
        else {
            values = new ContentValues();
            if (asset != null) {
                values.put("firstPlayTime", asset.getFirstPlayTime());
                values.put("description", asset.getMetadata());
                values.put("startWindow", asset.getStartWindow());
                values.put("ead", asset.getEad());
                values.put("eap", asset.getEap());
                values.put("endWindow", asset.getEndWindow());
                values.put("customHeaders", CommonUtil.bundleToJsonString(asset.getCustomHeaders(), "headers"));
            }
            if (asset instanceof ISegmentedAsset) {
                final ISegmentedAsset segAsset = (ISegmentedAsset) asset;
                values.put("bitrate", segAsset.getBitRate());
                values.put("audio_bitrate", segAsset.getAudioBitRate());
                values.put("targetDuration", segAsset.getTargetDuration());
                values.put("hlsFragmentCount", segAsset.getTotalSegments());
            } else if (asset instanceof IFile) {
            }
        }
        return values;
    }
}
