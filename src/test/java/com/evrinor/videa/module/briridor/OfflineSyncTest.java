/*
 * Checks that the provider's daily background sync removes orphans on both sides. One side is a
 * database row with no download, the other a download whose row is gone. The test saves two assets
 * and then creates both kinds of orphan by hand. dailySync finds the provider's repeating alarm
 * and fires its PendingIntent the way the system would. The test then waits until only the intact
 * asset remains, both in the catalog and in the SDK.
 */
package com.evrinor.videa.module.briridor;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.evrinor.videa.module.core.cache.media.OfflineCmsAssetTable;
import com.evrinor.videa.module.core.offlinedownloads.OfflineProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.evrinor.videa.module.briridor.BriridorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest
{
    @After
    public void tearDown()
    {
        finish();
    }

    /** The daily alarm the provider set, gone off as the system lets it. */
    private static void dailySync() throws Exception
    {
        final AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Stays null unless a matching alarm exists, and the assertion below then fails the test.
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for(final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
        {
            final String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            // The action is matched by its suffix, so the package prefix does not matter; if
            // several alarms match, the last one wins.
            if(action != null && action.endsWith(".OfflineProvider.INTENT_ACTION_BACKGROUND_SYNC"))
            {
                daily = alarm;
            }
        }
        assertNotNull(daily);
        // The alarm must repeat once a day, not only exist.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        // Sending the PendingIntent delivers the sync broadcast, and idle runs it on the main
        // looper.
        daily.operation.send();
        idle();
    }

    @Test
    public void theDailySyncRemovesWhatOnlyTheDatabaseOrOnlyTheCatalogHolds() throws Exception
    {
        initialize(config(), false);
        final OfflineProvider catalog = connected().getCatalog();
        final Activity detail = screen("detail", asset("movie"));
        click(detail, "Save");
        awaitShown(detail, "\"Downloaded: true\"");
        final Activity other = screen("detail", asset("other"));
        click(other, "Save");
        awaitShown(other, "\"Downloaded: true\"");
        // a row whose download is gone, and a download whose row is gone
        final OfflineCmsAssetTable table = OfflineCmsAssetTable.createTable();
        // Adds a row under the "main" UI config for "gone", an asset that was never downloaded.
        assertTrue(table.save("main", "gone", asset("gone"), "movies"));
        // Drops the row for "other" while its download stays in the SDK and the catalog.
        assertTrue(table.removeUid("other"));

        dailySync();

        // The sync finishes after the broadcast returns, so both removals are polled for.
        await("the orphans to be removed", () -> !table.containsUid("gone") && catalog.getItem("other") == null);
        // One asset is left in the SDK, the intact "movie", so the download of "other" was
        // deleted.
        await("the SDK to delete the orphaned download", () -> sdkAssets() == 1);
        // The intact asset keeps both its row and its downloaded state.
        assertTrue(table.containsUid("movie"));
        assertTrue(catalog.getState(catalog.getItem("movie")).isDownloaded());
        assertFalse(table.containsUid("other"));
        assertNull(catalog.getItem("gone"));
    }
}
