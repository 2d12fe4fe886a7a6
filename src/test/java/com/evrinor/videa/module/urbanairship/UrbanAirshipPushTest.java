/*
 * Drives push handling end to end under Robolectric. setUp restarts the push service against a
 * fresh application with every notification enabled, and each test then feeds it pushes or changes
 * stored booleans. deliver builds a push bundle with a title, an alert and an optional deep link
 * under the "^d" action. It hands the bundle to the push manager and reads the posted notification
 * back from the shadow notification manager. Firing that notification's content intent and
 * inspecting the started activity follows a deep link through ViewIntentParseActivity to the
 * screen it names. waitFor polls the main looper until the stored toggle and tags show up on the
 * push manager.
 */
package com.evrinor.videa.module.urbanairship;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.activities.StartActivity;
import com.evrinor.videa.module.core.activities.ViewIntentParseActivity;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.evrinor.videa.module.core.store.booleans.BooleanTable;
import com.google.gson.JsonObject;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push through the Urban Airship stand-in: the app takes off at start-up, posts the pushes it is
 * handed, and opening one follows its deep link or opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class UrbanAirshipPushTest
{
    private Application application;
    private PushManager pushManager;

    @Before
    public void setUp()
    {
        // Robolectric makes a new application for every test while the push service flies once
        // per process, so the start-up hook takes off again with this test's application.
        UAirship.land();
        // Taking off again right after landing binds the service to this test's application before
        // the config is initialized.
        UrbanAirshipManager.getInstance().start(RuntimeEnvironment.getApplication());
        final JsonObject root = ConfigTestSupport.read("/config/notifications.json");
        // Sets notifications.all to "true" before initializing, so setUp's config differs from the
        // file the third test reloads unchanged.
        root.getAsJsonObject("notifications").addProperty("all", "true");
        this.application = ConfigTestSupport.initialize(root);
        // Runs the work that initialization posted to the main looper before the push manager is
        // fetched.
        ShadowLooper.idleMainLooper();
        this.pushManager = UAirship.shared().getPushManager();
    }

    @Test
    public void aPushWithADeepLinkOpensTheLinkedScreen() throws Exception
    {
        final Notification notification = deliver("New offers", "Half price this week", "videa://" + CoreConfig.packageId + "/app/screenId/offers");
        assertEquals(CoreConfig.notificationStyle.getIconRes(), notification.getSmallIcon().getResId());
        assertEquals("New offers", notification.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent starts the activity the notification was built with; idling
        // the looper lets it reach the shadow's started-activity queue.
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();

        final Intent link = shadowOf(this.application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The shadow only records the intent, so this resolves it through the package manager to
        // prove the manifest routes the VIEW action to the parser.
        assertEquals(ViewIntentParseActivity.class.getName(), this.application.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Robolectric does not launch started activities itself, so the parser is built by hand
        // with that intent and its own started activity is read.
        final Activity parser = Robolectric.buildActivity(ViewIntentParseActivity.class, link).setup().get();
        ShadowLooper.idleMainLooper();
        final Intent screen = shadowOf(parser).getNextStartedActivity();
        assertEquals("offers", screen.getStringExtra("ScreenActivity.BUNDLE_SCREEN_ID"));
    }

    @Test
    public void aPushWithoutALinkOpensTheApp() throws Exception
    {
        // A null title exercises the fallback to the app name, and a null link leaves the actions
        // extra out of the bundle.
        final Notification notification = deliver(null, "Something new", null);
        // Without a title the app's name is shown.
        assertEquals(this.application.getString(CoreConfig.appNameResId), notification.extras.getString(Notification.EXTRA_TITLE));

        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();

        final Intent launch = shadowOf(this.application).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void theMasterToggleAndTheTagsFollowTheirBoundValues() throws Exception
    {
        ConfigTestSupport.initialize("/config/notifications.json");
        // The toggle preference holds a binding expression pointing at the stored boolean
        // settings.notifications rather than a literal value.
        assertEquals("{app.local.boolean.settings.notifications}", Prefs.getNotificationsToggle(this.application));
        final BooleanTable booleans = BooleanTable.getInstance();
        booleans.save("settings.notifications", null, false);
        booleans.save("settings.news", null, false);
        booleans.save("settings.sports", null, true);
        // After these saves push must be off and the tags must hold only sports, because news is
        // false.
        waitFor(() -> !this.pushManager.isPushEnabled() && this.pushManager.getTags().equals(Collections.singleton("sports")));
        assertFalse(this.pushManager.getUserNotificationsEnabled());

        booleans.save("settings.notifications", null, true);
        booleans.save("settings.news", null, true);
        // Turning both back on re-enables push and adds news; the tags are compared as sets, so
        // their order does not matter.
        waitFor(() -> this.pushManager.isPushEnabled() && this.pushManager.getTags().equals(new HashSet<>(Arrays.asList("sports", "news"))));
        assertTrue(this.pushManager.getUserNotificationsEnabled());

        // At the next start the push service follows the stored toggle.
        booleans.save("settings.notifications", null, false);
        // Landing and starting again acts as a new process start; asserting with no looper idle
        // shows that the stored false is applied during start itself.
        UAirship.land();
        UrbanAirshipManager.getInstance().start(this.application);
        assertFalse(UAirship.shared().getPushManager().isPushEnabled());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Up to 250 tries 20 ms apart, about 5 seconds, idling the main looper before each retry.
        for(int i = 0; i < 250 && !condition.call(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Checking once more makes a timeout fail the test instead of falling through silently.
        assertTrue(condition.call());
    }

    /** Hands the push service a push and returns the notification it posted. */
    private Notification deliver(String title, String alert, String deepLink)
    {
        final Bundle bundle = new Bundle();
        bundle.putString(PushMessage.EXTRA_TITLE, title);
        bundle.putString(PushMessage.EXTRA_ALERT, alert);
        if(deepLink != null)
        {
            final JsonObject actions = new JsonObject();
            // The deep link goes under the "^d" action, serialized to a JSON string in the actions
            // extra.
            actions.addProperty("^d", deepLink);
            bundle.putString(PushMessage.EXTRA_ACTIONS, actions.toString());
        }
        final int id = this.pushManager.deliverPush(new PushMessage(bundle));
        // -1 is taken as no notification posted; the lookup below uses this id.
        assertNotEquals(-1, id);
        // Idled so that any posting queued on the main looper has run before the notification is
        // looked up.
        ShadowLooper.idleMainLooper();
        final NotificationManager manager = (NotificationManager) this.application.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }
}
