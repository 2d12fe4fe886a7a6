/*
 * Covers saving an asset for offline use, a download that fails, and removing a saved asset, all
 * through the detail screen's Save and Remove buttons. Each test checks the catalog item and
 * state, the offline asset table row and the detail screen's "Downloaded" binding. downloadStatus
 * reads the SDK's errorType for an asset from its content provider and returns -1 when there is no
 * row.
 */
package com.evrinor.videa.module.briridor;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.evrinor.videa.module.core.AppLauncher;
import com.evrinor.videa.module.core.cache.media.OfflineCmsAssetTable;
import com.evrinor.videa.module.core.offlinedownloads.OfflineItem;
import com.evrinor.videa.module.core.offlinedownloads.OfflineProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.evrinor.videa.module.briridor.BriridorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SaveOfflineTest
{
    @After
    public void tearDown()
    {
        finish();
    }

    private static int downloadStatus(final String assetId)
    {
        // The cursor is closed by try-with-resources; the query selects the errorType column of
        // the rows whose assetId matches.
        try(Cursor asset = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/assets/root"),
                new String[] {"errorType"}, "assetId=?", new String[] {assetId}, null))
        {
            // Returns -1 when no row exists, for example before the SDK has recorded the asset;
            // otherwise it returns the first row's errorType.
            return asset.moveToFirst() ? asset.getInt(0) : -1;
        }
    }

    @Test
    public void saveOfflineQueuesTheAssetDownloadsItAndTheDownloadedBindingFollows() throws Exception
    {
        initialize(config(), false);
        final OfflineProvider catalog = connected().getCatalog();
        final Activity detail = screen("detail", asset("movie"));
        // Before the save, the binding shows the asset as not downloaded.
        assertTrue(AppLauncher.describe(detail).contains("\"Downloaded: false\""));

        click(detail, "Save");
        awaitShown(detail, "\"Downloaded: true\"");

        final OfflineItem item = catalog.getItem("movie");
        // The catalog item carries the asset's title and the UI config ("main") it was saved from.
        assertEquals("Movie movie", item.get("OfflineItem.KEY_TITLE"));
        assertEquals("main", item.get("OfflineItem.KEY_FROM_UI_CONFIG"));
        assertTrue(catalog.getState(item).isDownloaded());
        assertTrue(OfflineCmsAssetTable.createTable().containsUid("movie"));
        // The download really reached the media server for the source file.
        assertTrue(MEDIA.requests().contains("/movie.mp4"));
    }

    @Test
    public void aDownloadThatFailsStaysQueuedForItsRetriesAndIsNotDownloaded() throws Exception
    {
        initialize(config(), false);
        final OfflineProvider catalog = connected().getCatalog();
        final Activity detail = screen("detail", asset("missing"));

        click(detail, "Save");
        // the SDK records the failure (a network error, 3) and keeps the asset for its retries
        await("the download to fail", () -> downloadStatus("missing") == 3);

        // The failed asset stays in the catalog as downloading, with no local URI, and the binding
        // stays false.
        final OfflineItem.State state = catalog.getState(catalog.getItem("missing"));
        assertTrue(state.isDownloading());
        assertFalse(state.isDownloaded());
        assertNull(state.getUri());
        assertTrue(AppLauncher.describe(detail).contains("\"Downloaded: false\""));
    }

    @Test
    public void removeOfflineDeletesTheDownloadAndItsRow() throws Exception
    {
        initialize(config(), false);
        final OfflineProvider catalog = connected().getCatalog();
        final Activity detail = screen("detail", asset("movie"));
        click(detail, "Save");
        awaitShown(detail, "\"Downloaded: true\"");

        click(detail, "Remove");
        awaitShown(detail, "\"Downloaded: false\"");

        // The catalog item and the table row are already gone once the binding turns false.
        assertNull(catalog.getItem("movie"));
        assertFalse(OfflineCmsAssetTable.createTable().containsUid("movie"));
        // The SDK's own deletion can finish later, so it is polled for until no asset is left.
        await("the SDK to delete the asset", () -> sdkAssets() == 0);
    }
}
