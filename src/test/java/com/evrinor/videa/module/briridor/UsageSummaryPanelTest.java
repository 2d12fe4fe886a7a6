/*
 * Saves one asset, then checks the downloads panel and its Clear button. The panel counts one
 * saved video under "Main", none under "Saved", and shows the space used and free. Clear asks for
 * confirmation and then deletes that UI config's saved videos. Completion is signalled by a toast
 * naming the count, after which the table row is gone and the panel no longer counts one video.
 */
package com.evrinor.videa.module.briridor;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.evrinor.videa.module.core.AppLauncher;
import com.evrinor.videa.module.core.cache.media.OfflineCmsAssetTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.evrinor.videa.module.briridor.BriridorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsageSummaryPanelTest
{
    @After
    public void tearDown()
    {
        finish();
    }

    @Test
    public void thePanelCountsTheSavedVideosPerUiConfigAndItsClearButtonDeletesThoseOfTheSelectedOne() throws Exception
    {
        initialize(config(), false);
        connected();
        final Activity detail = screen("detail", asset("movie"));
        click(detail, "Save");
        awaitShown(detail, "\"Downloaded: true\"");

        final Activity downloads = screen("downloads", null);
        // awaitShown returns the screen text once it contains the expected count, and that text
        // serves as the message for the following assertions.
        final String shown = awaitShown(downloads, "\"1 video saved\"");
        assertTrue(shown, shown.contains("\"Main\"") && shown.contains("\"Saved\"") && shown.contains("\"0 videos saved\""));
        // The sizes depend on the device, so only the text around the numbers is checked.
        assertTrue(shown, shown.contains("GB used by 1 video\"") && shown.contains("GB free\""));
        assertTrue(shown, shown.contains("\"Saved videos stay on this device.\""));

        click(downloads, "Clear");
        assertTrue(AppLauncher.describe(downloads), AppLauncher.describe(downloads).contains("\"Delete all saved videos of Main?\""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The toast comes once the delete has finished, so it is awaited before its text and the
        // table are checked.
        await("the clear's message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("1 saved video of Main deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(OfflineCmsAssetTable.createTable().containsUid("movie"));
        await("the panel to count none", () -> !AppLauncher.describe(downloads).contains("\"1 video saved\""));
    }
}
