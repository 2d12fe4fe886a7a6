/*
 * Tests the profile sync that follows a username/password sign-in. setUp starts a test identity
 * server whose user has a profile and a short token duration. It configures GET sign-in plus a
 * user profile URL on that same server. The tests check that the profile is fetched and bound
 * under app.session.user, that a sign-out can overlap a pending fetch, and that two syncs started
 * together each make a request. They also check that a token past its duration ends at the
 * background sync and unbinds the profile.
 */
package com.evrinor.videa.module.core.identity.sync;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.channel.DataChannel;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.identity.authentication.basic.MpxAuthenticator;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.atomic.AtomicReference;

import standin.MpxIdentityServer;

import static com.evrinor.videa.module.core.identity.IdentityTestSupport.await;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.config;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.openHome;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.run;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MPX user profile, fetched from the profile stand-in after an MPX sign-in and bound through
 * app.session.user.*, and dropped when the session ends.
 */
@RunWith(RobolectricTestRunner.class)
public class MpxUserProfileSyncTest
{
    private MpxIdentityServer mpx;
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        // The user's token ends after its duration, long before its idle timeout.
        mpx = MpxIdentityServer.start(new JsonParser().parse("{\"account\": \"acct1\", \"users\": {\"alice\": {\"password\": \"secret\","
                + " \"userId\": \"u-alice\", \"duration\": 1500, \"profile\": {\"firstName\": \"Alice\", \"prefs\": {\"lang\": \"fr\"}}}}}").getAsJsonObject(), 0);
        // The profile URL is on the same server. The sync queries it with the account and the
        // signed-in user's id, as profileIsFetchedAfterSignInAndBound checks.
        activity = openHome(ConfigTestSupport.initialize(config("{"
                + "\"authentication\": {\"type\": \"Basic\", \"provider\": \"MPX\", \"accountId\": \"acct1\", \"method\": \"GET\", \"url\": \"" + mpx.getSignInUrl() + "\"},"
                + "\"user\": {\"provider\": \"MPX\", \"url\": \"" + mpx.getProfileUrl() + "\"}}")));
    }

    private AtomicReference<Boolean> signIn() throws Exception
    {
        // Returns as soon as the action starts. Callers then await either its result or the
        // profile label.
        return run(activity, null, "{\"type\": \"Signin\", \"data\": {\"username\": \"alice\", \"password\": \"secret\"}}");
    }

    @After
    public void tearDown()
    {
        mpx.close();
    }

    @Test
    public void profileIsFetchedAfterSignInAndBound() throws Exception
    {
        signIn();
        // The label shows firstName from the server profile. Nested fields such as prefs.lang
        // resolve by path.
        await("the profile label", () -> shows(activity, "name: Alice"));
        assertEquals("fr", new DataBinder.Builder().build().resolve("{app.session.user.prefs.lang}"));
        // The query uses the server's userId, u-alice, not the username.
        assertTrue(mpx.requests().toString().contains("/userprofile/data/UserProfile?account=acct1&byUserId=u-alice"));
    }

    @Test
    public void signOutWhileTheProfileIsFetched() throws Exception
    {
        signIn();
        // The profile sync that the sign-in starts waits for its answer, which is delivered on
        // this (main) thread; the stand-in records the request before it answers. A sign-out that
        // told the sync on this thread would wait for it for good.
        await("the profile request", () -> mpx.requests().toString().contains("/userprofile/"));
        // Sign-out is started only after the server has logged the profile request, so the fetch
        // is known to be pending.
        final AtomicReference<Boolean> out = run(activity, null, "{\"type\": \"Signout\"}");

        await("sign-out", () -> out.get() != null);
        assertTrue(out.get());
    }

    /**
     * Counts logged requests to the profile path. The log holds every request since the server
     * started, including the sign-in's own profile fetch.
     */
    private int profileRequests()
    {
        int n = 0;
        for(final String request : mpx.requests())
        {
            n += request.contains("/userprofile/") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aSyncStartedWhileAnotherWaitsForTheProfileWaitsForItsTurn() throws Exception
    {
        signIn();
        await("the profile label", () -> shows(activity, "name: Alice"));
        final AtomicReference<DataChannel> channel = new AtomicReference<>();
        // Stores the authenticator's channel when it attaches, so the detach calls below hand the
        // profile sync that same channel.
        final DataChannel.DataChannelListener listener = new DataChannel.DataChannelListener()
        {
            @Override
            public void onAttached(final DataChannel attached)
            {
                channel.set(attached);
            }

            @Override
            public void onDetached(final DataChannel detached)
            {
            }
        };
        ConfigManager.getInstance().subscribeChannelListener(listener, MpxAuthenticator.class);
        final AbstractDataChannelSync profile = ConfigManager.getInstance().getUserProfileProvider();
        // Baseline that already includes the profile request made after the sign-in.
        final int asked = profileRequests();

        // the answers are delivered on this (main) thread, which runs nothing until both syncs started
        final Thread first = new Thread(() -> profile.onDetached(channel.get()));
        // The first detach runs a sync on its own thread. The loop waits until its profile request
        // is logged, that is, until it waits for the answer.
        first.start();
        while(profileRequests() == asked)
        {
            Thread.sleep(10L);
        }
        // The second sync starts while the first still waits. The loop waits until the second
        // thread blocks, waiting its turn, or until it ends.
        final Thread second = new Thread(() -> profile.onDetached(channel.get()));
        second.start();
        while(second.getState() != Thread.State.BLOCKED && second.isAlive())
        {
            Thread.sleep(10L);
        }

        // Both threads must finish, and each must make one request, giving two more than the
        // baseline.
        await("both syncs", () -> !first.isAlive() && !second.isAlive());
        assertEquals(asked + 2, profileRequests());
    }

    @Test
    public void tokenPastItsDurationEndsAtTheBackgroundSyncAndUnbindsTheProfile() throws Exception
    {
        signIn();
        await("the profile label", () -> shows(activity, "name: Alice"));
        // The scheduler's alarm is read through Robolectric's shadow of the application's alarm
        // service.
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getApplication().getSystemService(Context.ALARM_SERVICE));
        await("the sync alarm", () -> alarms.peekNextScheduledAlarm() != null);

        // Waits past alice's duration of 1500, then fires the alarm by hand so the sync finds the
        // token ended.
        Thread.sleep(1600L);
        alarms.getNextScheduledAlarm().operation.send();

        await("the sign-out", () -> !ConfigManager.getInstance().getAuthenticationProvider().isAuthenticated());
        // The profile binding must clear with the session instead of keeping the last values.
        await("the profile unbound", () -> !"fr".equals(new DataBinder.Builder().build().resolve("{app.session.user.prefs.lang}")));
        await("the profile label", () -> !shows(activity, "name: Alice"));
    }
}
