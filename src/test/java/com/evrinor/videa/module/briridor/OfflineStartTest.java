/*
 * Starts the app without a network, using a config stored earlier, and expects the offline path.
 * The init task's background work is replaced by a no-op executor, so the test does that work
 * itself: it initializes the stored config in offline mode and connects without any backplane
 * call. The splash screen, which must report isOffline, then shows an offline alert. Accepting
 * that alert leads to the saved-videos screen.
 */
package com.evrinor.videa.module.briridor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.evrinor.videa.module.core.AppLauncher;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.activities.ConfigParseActivity;
import com.evrinor.videa.module.core.activities.StartActivity;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.helpers.LocalConfigStore;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.evrinor.videa.module.briridor.BriridorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest
{
    @After
    public void tearDown()
    {
        finish();
    }

    @Test
    public void withoutAConnectionTheStoredConfigOpensTheProvidersOfflineConfigAfterItsAlert() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final JsonObject config = config();
        // stored by an earlier start that loaded it online
        assertTrue(LocalConfigStore.writeLocalConfig(app, config));
        // With no active network info, the connectivity check finds no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // the init task's background part (licence and config load) held: the test loads the config it would
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        // Counts the backplane calls so far; the offline start must add none.
        final int calls = BACKPLANE.calls().size();

        // startNext builds and settles the activity that StartActivity started, and the cast fails
        // if that activity is not the config splash screen.
        final ConfigParseActivity splash = (ConfigParseActivity) ConfigTestSupport.startNext(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertTrue(splash.isOffline());
        // Reads back the config that was just stored, as the held task would have loaded it.
        initialize(LocalConfigStore.readLocalConfig(app), true);
        assertEquals("saved", ConfigManager.getInstance().getCurrentConfig().getId());
        // connected to the SDK without the backplane
        connected();
        assertEquals(calls, BACKPLANE.calls().size());

        // The method is called directly and idle runs what it posts; the alert must be showing
        // before its positive button is clicked.
        splash.setupActionBarTitleClick();
        idle();
        assertTrue(AppLauncher.describe(splash).contains("\"Offline: your saved videos\""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the alert starts the next activity, which must show the saved-videos title.
        assertTrue(AppLauncher.describe(ConfigTestSupport.startNext(splash)).contains("\"Your saved videos\""));
    }
}
