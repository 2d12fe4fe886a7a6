package com.evrinor.videa.module.briridor;

import android.app.Activity;

import com.evrinor.videa.module.core.AppLauncher;
import com.evrinor.videa.module.core.cache.media.OfflineCmsAssetTable;
import com.evrinor.videa.module.core.offlinedownloads.OfflineItem;
import com.evrinor.videa.module.core.offlinedownloads.OfflineProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void saveOfflineQueuesTheAssetDownloadsItAndTheDownloadedBindingFollows() throws Exception
    {
        initialize(config(), false);
        final OfflineProvider catalog = connected().getCatalog();
        final Activity detail = screen("detail", asset("movie"));
        assertTrue(AppLauncher.describe(detail).contains("\"Downloaded: false\""));

        click(detail, "Save");
        awaitShown(detail, "\"Downloaded: true\"");

        final OfflineItem item = catalog.getItem("movie");
        assertEquals("Movie movie", item.get("OfflineItem.KEY_TITLE"));
        assertEquals("main", item.get("OfflineItem.KEY_FROM_UI_CONFIG"));
        assertTrue(catalog.getState(item).isDownloaded());
        assertTrue(OfflineCmsAssetTable.createTable().containsUid("movie"));
        assertTrue(MEDIA.requests().contains("/movie.mp4"));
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

        assertNull(catalog.getItem("movie"));
        assertFalse(OfflineCmsAssetTable.createTable().containsUid("movie"));
        await("the SDK to delete the asset", () -> sdkAssets() == 0);
    }
}
