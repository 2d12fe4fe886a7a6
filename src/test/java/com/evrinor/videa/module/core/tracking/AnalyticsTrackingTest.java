/*
 * Checks that Google Analytics hits reach the tracker after configuration from
 * /config/analytics.json. The test opens the "home" screen through the app's own screen intent and
 * waits for a screenview hit. It then clicks "Share" and waits for a second, event hit. Both hits
 * are checked for their Measurement Protocol fields, including the custom dimensions and metrics,
 * and the helper waitFor drives the main looper while polling.
 */
package com.evrinor.videa.module.core.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.evrinor.videa.module.core.components.ScreenTestSupport.textView;
import static org.junit.Assert.assertEquals;

/**
 * Google Analytics through its stand-in: a screen view on showing a tracked screen and an explicit
 * event from an Analytics action reach the tracker with their custom dimensions and metrics.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackingTest
{
    @Test
    public void aScreenViewAndAnExplicitEventReachTheTracker() throws Exception
    {
        final Application application = ConfigTestSupport.initialize("/config/analytics.json");
        final List<Tracker> trackers = GoogleAnalytics.getInstance(application).getTrackers();
        // The last tracker in the list is the one most recently created, which is taken as the
        // tracker set up by this configuration.
        final Tracker tracker = trackers.get(trackers.size() - 1);

        // The activity class is taken from the intent's component so the test launches the same
        // activity the app would open for "home".
        final Intent intent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(application, "home", null, true, null);
        @SuppressWarnings("unchecked")
        final Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();

        // The first hit sent is expected to be the screen view produced by showing the home
        // screen.
        final Map<String, String> screenView = waitFor(() -> tracker.getSentHits().isEmpty() ? null : tracker.getSentHits().get(0));
        // In these hit maps "&t" is the hit type, "&cd" the screen name, "&cdN" custom dimension N
        // and "&cmN" custom metric N.
        assertEquals("UA-1000-1", screenView.get("&tid"));
        assertEquals("screenview", screenView.get("&t"));
        assertEquals("Home", screenView.get("&cd"));
        assertEquals("Main", screenView.get("&cd1"));
        assertEquals("3.0", screenView.get("&cm2"));

        // Clicking Share fires the configured Analytics action, which should send a second hit
        // after the screen view.
        waitFor(() -> textView(activity, "Share")).performClick();
        final Map<String, String> event = waitFor(() -> tracker.getSentHits().size() < 2 ? null : tracker.getSentHits().get(1));
        // For an event hit, "&ec", "&ea", "&el" and "&ev" carry the category, action, label and
        // value.
        assertEquals("event", event.get("&t"));
        assertEquals("social", event.get("&ec"));
        assertEquals("share", event.get("&ea"));
        assertEquals("Main", event.get("&el"));
        assertEquals("5", event.get("&ev"));
        assertEquals("button", event.get("&cd4"));
        assertEquals("1.5", event.get("&cm5"));
    }

    /**
     * Polls up to 250 times with 20 ms pauses, about 5 s in total, and idles the main looper each
     * round so posted work runs. It returns the first non-null value from the condition and throws
     * an AssertionError if none appears in time.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception
    {
        for(int i = 0; i < 250; i++)
        {
            ShadowLooper.idleMainLooper();
            final T value = condition.call();
            if(value != null)
            {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }
}
