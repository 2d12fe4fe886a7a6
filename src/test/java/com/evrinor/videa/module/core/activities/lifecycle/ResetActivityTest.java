/*
 * Walks the reset path one activity at a time, each step building the activity the previous one
 * started through ConfigTestSupport.startNext. An executor that drops every command holds the init
 * task, so the splash never loads by itself. The second test therefore supplies the config and
 * calls the success path by hand.
 */
package com.evrinor.videa.module.core.activities.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.activities.ConfigParseActivity;
import com.evrinor.videa.module.core.activities.StartActivity;
import com.evrinor.videa.module.core.activities.ViewIntentParseActivity;
import com.evrinor.videa.module.core.activities.screens.SimpleScreenActivity;
import com.evrinor.videa.module.core.config.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reset: ResetActivity shuts the config down and restarts the task at StartActivity, which
 * goes through the init screen again; the init screen's task is held where it would load.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetActivityTest
{
    @Before
    public void holdTheInitTask()
    {
        // Dropping every command keeps each AsyncTask's background part from running.
        ShadowPausedAsyncTask.overrideExecutor(new Executor()
        {
            @Override
            public void execute(final Runnable command)
            {
            }
        });
    }

    @Test
    public void aRequestedResetRestartsThroughStartActivity()
    {
        ConfigTestSupport.initialize("/config/app.json");
        final Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The home screen is built from the intent StartActivity sent, so it receives everything
        // StartActivity put in that intent.
        final ActivityController<SimpleScreenActivity> home =
                Robolectric.buildActivity(SimpleScreenActivity.class, shadowOf(start).getNextStartedActivity()).setup();

        // requestReset only asks for the reset; the screen acts on it when it resumes, which is
        // why it is paused and resumed before the finish is checked.
        ConfigManager.getInstance().requestReset();
        home.pause().resume();
        assertTrue(home.get().isFinishing());

        final Activity reset = ConfigTestSupport.startNext(home.get());
        assertEquals(ResetActivity.class, reset.getClass());
        // Creating ResetActivity has already shut ConfigManager down.
        assertFalse(ConfigManager.getInstance().isInitialized());
        final Activity restarted = ConfigTestSupport.startNext(reset);
        assertEquals(StartActivity.class, restarted.getClass());
        // FLAG_ACTIVITY_CLEAR_TASK clears the old activities, so the restart begins a new task.
        assertTrue((restarted.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // With no config initialized, StartActivity now goes to the splash.
        assertEquals(ConfigParseActivity.class, ConfigTestSupport.startNext(restarted).getClass());
    }

    @Test
    public void aDeepLinkBeforeInitializationIsReplayedAfterTheRestart()
    {
        final Uri link = Uri.parse("videa://com.evrinor.videa.module.core/app/screenId/search");
        // No config is initialized, so the link is not opened; the parse activity starts
        // ResetActivity instead.
        final Activity parse = Robolectric.buildActivity(ViewIntentParseActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();

        final Activity reset = ConfigTestSupport.startNext(parse);
        // The path runs reset, then StartActivity, then the splash.
        final ConfigParseActivity splash = (ConfigParseActivity) ConfigTestSupport.startNext(ConfigTestSupport.startNext(reset));

        ConfigTestSupport.initialize("/config/app.json");
        splash.setupActionBarTitleClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the config is supplied and the success path runs, the splash's next activity is
        // the saved link, with the same action and data.
        final Intent replayed = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, replayed.getAction());
        assertEquals(link, replayed.getData());
    }
}
