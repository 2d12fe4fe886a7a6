package com.evrinor.videa.module.briridor;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.sources.AuthSyncHandler;
import com.evrinor.videa.module.core.offlinedownloads.OfflineItem;
import com.evrinor.videa.module.core.offlinedownloads.OfflineProvider;
import com.evrinor.videa.module.core.videoplayers.StreamingType;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline catalog over the Briridor SDK's assets: one item per asset id, built from the asset's
 * metadata, with a state read from the asset's download status.
 */
public final class BriridorOfflineDownloads extends OfflineProvider {

    private final Virtuoso virtuoso;
    private final Map<String, OfflineItem> items = new ConcurrentHashMap<>();
    private final Map<String, IAsset> assets = new ConcurrentHashMap<>();
    private int bitrate = Integer.MAX_VALUE;

    public BriridorOfflineDownloads(final Virtuoso virtuoso) {
        this.virtuoso = virtuoso;
    }

    /**
     * Reads every asset the SDK holds (queued, downloaded or expired) into the catalog.
     *
     * @param bitrate the bitrate new segmented assets are downloaded at
     * @return this catalog
     */
    public OfflineProvider loadItems(final int bitrate) {
        this.bitrate = bitrate;

        final IAssetManager manager = this.virtuoso.getAssetManager();
        final List<Integer> ids = new ArrayList<>();
        final Cursor cursor = manager.getCursor(new String[] {"_id"}, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }

        for (final int id : ids) {
            final IIdentifier identifier = manager.get(id);
            if (identifier != null) {
                this.put(identifier);
            }
        }

        Logger.debug(this.logTag, "Loaded " + this.items.size() + " items from Briridor");
        return this;
    }

    /**
     * The SDK has deleted the asset: its item leaves the catalog.
     *
     * @param assetId the asset id (the item's uid)
     */
    public void onItemDeleted(final String assetId) {
        this.assets.remove(assetId);
        if (this.items.remove(assetId) != null) {
            this.notifyItemRemoved(assetId);
        }
    }

    /**
     * The SDK reports a change of the asset (download started, completed or failed): its item and
     * state are read again.
     *
     * @param identifier the asset
     */
    public void onIdentifierChanged(final IIdentifier identifier) {
        if (identifier == null) {
            return;
        }

        // The stored asset carries the status the engine has written since the callback was sent
        final IIdentifier stored = this.virtuoso.getAssetManager().get(identifier.getId());
        final OfflineItem item = this.put(stored != null ? stored : identifier);

        if (item != null) {
            if (this.getState(item).isDownloaded()) {
                this.notifyItemAdded(item);
            } else {
                this.notifyItemUpdated(item);
            }
        }
    }

    private OfflineItem put(final IIdentifier identifier) {
        final OfflineItem item = BriridorMapper.toOfflineItem(identifier);

        if (item != null) {
            final String uid = item.get("OfflineItem.KEY_UID");
            this.items.put(uid, item);
            this.assets.put(uid, (IAsset)identifier);
        }

        return item;
    }

    @Override
    public OfflineItem.State getState(final OfflineItem offlineItem) {
        final IAsset asset = this.assets.get(offlineItem.get("OfflineItem.KEY_UID"));
        final OfflineItem.State.StateBuilder builder = new OfflineItem.State.StateBuilder();

        if (asset != null) {
            final int state = toState(asset.getDownloadStatus());
            builder.setState(state)
                   .setTimestamp(asset.getCompletionTime() * 1000L)
                   .setProgress((float)asset.getFractionComplete())
                   .setProvider(toStreamingType(asset));

            // Downloaded assets play through the SDK's local proxy, and so do segmented ones while
            // they download (the proxy fetches the segments still missing from their source)
            if (state == 4 || (state == 3 && asset instanceof ISegmentedAsset)) {
                builder.setUri(this.playlist(asset));
            }
        }

        return builder.build();
    }

    /**
     * The catalog state of an SDK download status: 0 not queued, 1 queued, 2 held after an error
     * (retried), 3 downloading, 4 downloaded, 5 expired.
     */
    private static int toState(final int downloadStatus) {
        switch (downloadStatus) {
            case Common.AssetStatus.DOWNLOAD_PENDING:
                return 1;
            case Common.AssetStatus.DOWNLOAD_NETWORK_ERROR:
            case Common.AssetStatus.DOWNLOAD_REACHABILITY_ERROR:
            case Common.AssetStatus.DOWNLOAD_FILE_COPY_ERROR:
            case Common.AssetStatus.DOWNLOAD_FILE_MIME_MISMATCH:
            case Common.AssetStatus.DOWNLOAD_FILE_SIZE_MISMATCH:
                return 2;
            case Common.AssetStatus.DOWNLOADING:
                return 3;
            case Common.AssetStatus.DOWNLOAD_COMPLETE:
                return 4;
            case Common.AssetStatus.EXPIRED:
                return 5;
            case Common.AssetStatus.DOWNLOAD_NOT_PENDING:
            default:
                return 0;
        }
    }

    private static StreamingType toStreamingType(final IAsset asset) {
        if (asset instanceof ISegmentedAsset) {
            switch (((ISegmentedAsset)asset).segmentedFileType()) {
                case ISegmentedAsset.SEG_FILE_TYPE_HSS:
                    return StreamingType.SMOOTH_STREAMING;
                case ISegmentedAsset.SEG_FILE_TYPE_MPD:
                    return StreamingType.MPEG_DASH;
                default:
                    return StreamingType.HLS;
            }
        }
        return (asset instanceof IFile ? StreamingType.parse(((IFile)asset).getExpectedMimeType()) : null);
    }

    private Uri playlist(final IAsset asset) {
        Uri uri = null;
        final Cursor cursor = this.virtuoso.getAssetManager().getCursor(new String[] {"playlist"}, "_id=?", new String[] {String.valueOf(asset.getId())});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    uri = Uri.parse(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return uri;
    }

    @Override
    public OfflineItem getItem(final String uid) {
        return (uid != null ? this.items.get(uid) : null);
    }

    @Override
    public Map<String, OfflineItem> getItems() {
        return new HashMap<>(this.items);
    }

    @Override
    public List<String> getItemIds() {
        return new ArrayList<>(this.items.keySet());
    }

    /**
     * Deletes the asset's downloads from the SDK and drops its item.
     *
     * @param uid the item's uid (the asset id)
     * @return whether the catalog held the item
     */
    @Override
    public boolean removeItem(final String uid) {
        final IAsset asset = this.assets.remove(uid);
        final boolean removed = (this.items.remove(uid) != null);

        if (asset != null) {
            this.virtuoso.getAssetManager().delete(asset);
        }

        return removed;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Creates the SDK asset of the item (a segmented asset for HLS, DASH and Smooth Streaming, else a
     * file) with the item's metadata, and queues it for download.
     */
    @Override
    protected boolean addItem(final OfflineItem item, final AuthSyncHandler syncHandler) {
        if (this.items.size() >= this.getLimit()) {
            Logger.warn(this.logTag, "The catalog holds its limit of " + this.getLimit() + " items");
            return false;
        }

        final String uid = item.get("OfflineItem.KEY_UID");
        final String sourceUri = item.get("OfflineItem.KEY_SOURCE_URI");
        final String mimeType = item.get("OfflineItem.KEY_MIME_TYPE");
        final String url = (syncHandler != null ? syncHandler.authorizeUrl(sourceUri) : sourceUri);
        final String metadata = new BriridorMapper.AssetMetadata(item.get("OfflineItem.KEY_TITLE"), item.get("OfflineItem.KEY_DESCRIPTION"),
                sourceUri, item.get("OfflineItem.KEY_FROM_UI_CONFIG")).toJson();
        final StreamingType type = StreamingType.parse(mimeType);
        final IAssetManager manager = this.virtuoso.getAssetManager();

        final IAsset asset;
        try {
            if (type == StreamingType.HLS) {
                asset = manager.createHLSSegmentedAsset(new URL(url), this.bitrate, uid, metadata, false, false);
            } else if (type == StreamingType.MPEG_DASH) {
                asset = manager.createMPDSegmentedAsset(new URL(url), 0, this.bitrate, uid, metadata, false);
            } else if (type == StreamingType.SMOOTH_STREAMING) {
                asset = manager.createHSSSegmentedAsset(new URL(url), 0, this.bitrate, uid, metadata, false);
            } else {
                asset = manager.createFileAsset(url, uid, -1, mimeType, metadata);
            }
        } catch (MalformedURLException e) {
            Logger.error(this.logTag, "Invalid source for " + uid + ": " + url, e);
            return false;
        }

        if (asset == null) {
            Logger.error(this.logTag, "Briridor could not create an asset for " + uid + " from " + url);
            return false;
        }

        // Headers the source authorizes its requests with go along with the download
        final Map<String, String> headers = item.getCustomHeaders();
        if (syncHandler != null && syncHandler.getAuthHeaders() != null) {
            headers.putAll(syncHandler.getAuthHeaders());
        }
        if (!headers.isEmpty()) {
            final Bundle bundle = new Bundle();
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                bundle.putString(header.getKey(), header.getValue());
            }
            asset.setCustomHeaders(bundle);
            manager.update(asset);
        }

        this.items.put(uid, item);
        this.assets.put(uid, asset);
        manager.getQueue().add(asset);

        // The queued asset's status, unless the engine has reported on it meanwhile
        final IIdentifier queued = manager.get(asset.getId());
        if (queued != null) {
            this.assets.replace(uid, asset, (IAsset)queued);
        }

        return true;
    }
}
