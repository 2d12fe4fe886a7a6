/*
 * Checks that the log viewer, opened with the intent the app's intent generator builds, shows a
 * line the test has just logged. The log reaches the screen with a delay, so the test polls: it
 * sleeps and idles the main looper until the line is shown and the progress view is gone, or until
 * 200 rounds of 50 ms (about ten seconds) have passed.
 */
package com.evrinor.videa.module.core.activities;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.delegation.DelegateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogcatViewerActivityTest
{
    @Test
    public void showsTheAppsLogFromLogcat() throws InterruptedException
    {
        // Logged before the viewer starts, so the log already holds the line when it is read.
        Log.i("LogcatViewerActivityTest", "a line of the app's log");
        final Activity viewer = Robolectric.buildActivity(LogcatViewerActivity.class,
                DelegateManager.getInstance().getIntentGenerator().createLogcatIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
        final TextView log = (TextView) viewer.findViewById(AppResources.Ids.logcat);
        final View progress = viewer.findViewById(AppResources.Ids.logcat_progress);

        // The loop stops as soon as both conditions hold; if it times out, the assertions below
        // fail and show the text that was read.
        for(int i = 0; i < 200 && (!log.getText().toString().contains("a line of the app's log") || progress.getVisibility() != View.GONE); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // "logcat -v raw": the messages without priority and tag
        assertTrue(log.getText().toString(), log.getText().toString().contains("\na line of the app's log\n"));
        assertEquals(View.GONE, progress.getVisibility());
    }
}
