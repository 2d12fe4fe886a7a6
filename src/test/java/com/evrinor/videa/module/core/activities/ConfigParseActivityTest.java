/*
 * Drives the splash screen that StartActivity opens, through its update and offline branches,
 * without running any of its background work. The held executor means no config loads by itself,
 * so each test builds a config, hands it to ConfigManager through ConfigTestSupport, and then
 * calls setupActionBarTitleClick in place of the task's finish. Dialog buttons are pressed on the
 * latest AlertDialog. The main looper is idled after each step so that posted UI work runs before
 * the screen text is read through AppLauncher.describe.
 */
package com.evrinor.videa.module.core.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evrinor.videa.module.core.AppLauncher;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.helpers.LocalConfigStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash screen's success path, behind the licence check: the init task starts but its
 * background part (licence and config load) is held, and the test gives the ConfigManager the
 * config the task would have loaded before calling the task's success callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigParseActivityTest
{
    @Before
    public void holdTheInitTask()
    {
        // The executor drops every command it gets, so no AsyncTask's background part ever runs;
        // installing it in @Before puts it in place before any activity of the test starts its
        // task.
        ShadowPausedAsyncTask.overrideExecutor(new Executor()
        {
            @Override
            public void execute(final Runnable command)
            {
            }
        });
    }

    /**
     * Sets StartActivity up fully and builds the activity it started next; the cast throws if that
     * activity is anything other than the splash.
     */
    private static ConfigParseActivity splash()
    {
        return (ConfigParseActivity) ConfigTestSupport.startNext(Robolectric.buildActivity(StartActivity.class).setup().get());
    }

    private static JsonObject withVersion(final int minimum, final int current)
    {
        // Starts from the bundled test config; JsonObject.add replaces any "version" member it
        // already has.
        final JsonObject config = ConfigTestSupport.read("/config/app.json");
        // The JSON is built by concatenation, e.g. withVersion(1, 2) gives
        // {"minimumVersion":1,"currentVersion":2,...}; the two messages are the exact texts the
        // tests look for in the dialog.
        config.add("version", new JsonParser().parse("{\"minimumVersion\":" + minimum + ",\"currentVersion\":" + current
                + ",\"requiredUpdate\":\"This version is no longer supported.\",\"suggestedUpdate\":\"A new version is out.\"}"));
        return config;
    }

    private static void click(final int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling after the click runs the work the button posted, such as starting or finishing an
        // activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRequiredUpdateOffersOnlyTheStore()
    {
        // The next test, which leaves the installer unset, shows the difference: only a store
        // installer gets a store intent.
        final Application app = RuntimeEnvironment.getApplication();
        // installed from the store
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        final ConfigParseActivity splash = splash();
        // Initialized only after splash(), so StartActivity still routes to the splash and the
        // config is present when the success path runs.
        ConfigTestSupport.initialize(withVersion(2, 2));

        splash.setupActionBarTitleClick();
        shadowOf(Looper.getMainLooper()).idle();
        final String shown = AppLauncher.describe(splash);
        // describe puts quotes around texts; the absence of "Later" shows that a required update
        // offers no way to go on.
        assertTrue(shown, shown.contains("\"This version is no longer supported.\"") && !shown.contains("\"Later\""));

        click(AlertDialog.BUTTON_POSITIVE);
        final Intent store = shadowOf(splash).getNextStartedActivity();
        // The store link is the http form built from the app's package name.
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aRequiredUpdateWithoutAStoreInstallerClosesTheApp()
    {
        // installed without a store (sideloaded)
        final ConfigParseActivity splash = splash();
        ConfigTestSupport.initialize(withVersion(2, 2));

        splash.setupActionBarTitleClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(AlertDialog.BUTTON_POSITIVE);
        // With no installer the positive button starts nothing; it only finishes the splash.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSuggestedUpdateCanBeLeftForLater()
    {
        final ConfigParseActivity splash = splash();
        ConfigTestSupport.initialize(withVersion(1, 2));

        splash.setupActionBarTitleClick();
        shadowOf(Looper.getMainLooper()).idle();
        final String shown = AppLauncher.describe(splash);
        assertTrue(shown, shown.contains("\"A new version is out.\"") && shown.contains("\"Later\""));

        // BUTTON_NEUTRAL is the "Later" button here; the splash then starts the config's first
        // screen, whose text includes "Hello".
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(AppLauncher.describe(ConfigTestSupport.startNext(splash)).contains("\"Hello\""));
    }

    @Test
    public void aConfigWithoutAnOfflineSectionKeepsNoOfflineAlertOfTheLastOne()
    {
        ConfigTestSupport.initialize("/config/app.json");
        // Both initializations run in the same process; the second config has no offline section,
        // so a null message shows the first config's offline message was cleared rather than
        // carried over.
        ConfigTestSupport.initialize("/config/simple.json");
        assertNull(ConfigManager.getInstance().getOfflineMessage());
    }

    @Test
    public void offlineTheStoredConfigOpensItsOfflineConfigAfterAWarning()
    {
        final Application app = RuntimeEnvironment.getApplication();
        // stored by an earlier start that loaded it online
        assertTrue(LocalConfigStore.writeLocalConfig(app, ConfigTestSupport.read("/config/app.json")));
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The real network info is kept so it can be restored; a null active network is how the
        // shadow reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        final ConfigParseActivity splash = splash();
        // The network is removed before splash() so that the splash sees the device as offline.
        assertTrue(LocalConfigStore.hasLocalConfig(app) && splash.isOffline());
        // The true argument loads the stored config in offline mode, which makes "kids" the
        // current config.
        ConfigTestSupport.initialize(LocalConfigStore.readLocalConfig(app), true);
        assertEquals("kids", ConfigManager.getInstance().getCurrentConfig().getId());

        splash.setupActionBarTitleClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The offline warning is a dialog, and its positive button goes on to the offline config's
        // first screen, "Cartoons".
        assertTrue(AppLauncher.describe(splash).contains("\"Offline: showing downloads only\""));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppLauncher.describe(ConfigTestSupport.startNext(splash)).contains("\"Cartoons\""));

        // back online, the next start leaves offline mode through the init screen
        shadowOf(connectivity).setActiveNetworkInfo(online);
        splash();
        // A new launch with the network back, run through splash(); offline mode must now be off.
        assertFalse(ConfigManager.getInstance().isOfflineMode());
    }
}
