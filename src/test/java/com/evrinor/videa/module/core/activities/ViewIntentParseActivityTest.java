/*
 * Checks how deep links are handled once a config is initialized. open resolves a browsable VIEW
 * intent through the package manager, so the manifest's intent filter is part of what is tested.
 * It then runs ViewIntentParseActivity and polls until the activity finishes, for at most 100
 * rounds of 50 ms. A well-formed link leads to its screen in the named config; a malformed one is
 * logged under the activity's tag and sends the app to ResetActivity.
 */
package com.evrinor.videa.module.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.evrinor.videa.module.core.AppLauncher;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.activities.lifecycle.ResetActivity;
import com.evrinor.videa.module.core.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewIntentParseActivityTest
{
    /**
     * Resolves the link as Android does and runs the activity that takes it until it finishes.
     */
    private static Activity open(final String link) throws InterruptedException
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        final ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Fails if another activity takes the link; if none does, target is null and this throws.
        assertEquals(ViewIntentParseActivity.class.getName(), target.activityInfo.name);

        final Activity activity = Robolectric.buildActivity(ViewIntentParseActivity.class, intent).setup().get();
        // The activity finishes only after the main looper has been idled, so the loop keeps
        // sleeping and idling until then.
        for(int i = 0; i < 100 && !activity.isFinishing(); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void aDeepLinkOpensItsScreenInItsConfig() throws Exception
    {
        ConfigTestSupport.initialize("/config/app.json");

        // The path is read in pairs of key and value: configId "kids", then screenId "cartoons";
        // opening the link also switches the current config.
        final Activity screen = ConfigTestSupport.startNext(open("videa://com.evrinor.videa.module.core/app/configId/kids/screenId/cartoons"));

        assertEquals("kids", ConfigManager.getInstance().getCurrentConfig().getId());
        assertTrue(AppLauncher.describe(screen), AppLauncher.describe(screen).contains("\"Cartoons\""));
    }

    @Test
    public void aMalformedDeepLinkIsReportedAndRestartsTheApp() throws Exception
    {
        ConfigTestSupport.initialize("/config/app.json");

        // "episode" is not a key the parser knows, so parsing stops at that segment.
        final Activity activity = open("videa://com.evrinor.videa.module.core/app/episode/12");

        assertEquals(ResetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        boolean reported = false;
        for(final ShadowLog.LogItem item : ShadowLog.getLogsForTag("ViewIntentParseActivity"))
        {
            // The |= collects across all entries for the tag, so any one entry with the message is
            // enough.
            reported |= item.msg.contains("Unknown token encountered in path: episode");
        }
        assertTrue(reported);
    }
}
