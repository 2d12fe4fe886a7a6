/*
 * Tests the username/password provider against a test identity server with one user, alice, whose
 * idleTimeout is 1500. Each test opens the home screen from the config set in setUp and runs the
 * Signin or Signout action. Credentials come either as action data or as text typed into the
 * sign-in dialog. The tests then check the provider, the session bindings, the screen label and
 * the server's request log.
 */
package com.evrinor.videa.module.core.identity.authentication.basic;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.evrinor.videa.module.core.R;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import standin.MpxIdentityServer;

import static com.evrinor.videa.module.core.identity.IdentityTestSupport.await;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.config;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.openHome;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.run;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Basic (MPX) sign-in against the MPX identity stand-in, through the app's Signin/Signout actions
 * and its sign-in dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicAuthProviderTest
{
    private MpxIdentityServer mpx;
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        // alice's idleTimeout of 1500 is what idleSessionEndsAtTheBackgroundSync waits past with
        // its 1.6 s sleep.
        mpx = MpxIdentityServer.start(new JsonParser().parse(
                "{\"users\": {\"alice\": {\"password\": \"secret\", \"userId\": \"u-alice\", \"idleTimeout\": 1500}}}").getAsJsonObject(), 0);
        // Sign-in posts to the server's sign-in URL for account acct1.
        final Application app = ConfigTestSupport.initialize(config("{\"authentication\": {\"type\": \"Basic\", \"provider\": \"MPX\","
                + " \"accountId\": \"acct1\", \"method\": \"POST\", \"url\": \"" + mpx.getSignInUrl() + "\"}}"));
        activity = openHome(app);
    }

    @After
    public void tearDown()
    {
        // Each test starts its own server in setUp, so each one is closed here.
        mpx.close();
    }

    private static AuthenticationProvider provider()
    {
        return ConfigManager.getInstance().getAuthenticationProvider();
    }

    @Test
    public void signinActionSignsInAndTheSessionBindingsFollow() throws Exception
    {
        // Waits for the initial false label first, so the later true is seen as a change.
        await("the screen", () -> shows(activity, "signed in: false"));
        final AtomicReference<Boolean> result = run(activity, null,
                "{\"type\": \"Signin\", \"data\": {\"username\": \"alice\", \"password\": \"secret\"}}");

        await("sign-in", () -> result.get() != null);
        assertTrue(result.get());
        assertTrue(provider().isAuthenticated());
        // The screen's label follows the sign-in; the user name resolves from the new session.
        await("the label", () -> shows(activity, "signed in: true"));
        // The username binding resolves to the name the user signed in with.
        assertEquals("alice", new DataBinder.Builder().build().resolve("{app.session.authentication.username}"));
        // One sign-in leaves exactly one live token on the server.
        assertEquals(1, mpx.liveTokens());
    }

    @Test
    public void basicAuthDialogSignsIn() throws Exception
    {
        // Without data, the action opens the sign-in dialog instead of signing in directly.
        final AtomicReference<Boolean> result = run(activity, null, "{\"type\": \"Signin\"}");
        await("the dialog", () -> ShadowDialog.getLatestDialog() != null);

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.auth_username)).setText("alice");
        ((EditText) dialog.findViewById(R.id.auth_password)).setText("secret");
        // The positive button submits the two fields as the credentials.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await("sign-in", () -> result.get() != null);
        assertTrue(result.get());
        // getUserId gives the name typed, alice, not the server's userId u-alice.
        assertEquals("alice", provider().getAuthenticationInfo().getUserId());
    }

    @Test
    public void emptyUsernameIsReported() throws Exception
    {
        final AtomicReference<Boolean> result = run(activity, null,
                "{\"type\": \"Signin\", \"data\": {\"username\": \"\", \"password\": \"secret\"}}");

        await("the refusal", () -> result.get() != null);
        assertFalse(result.get());
        await("the message", () -> shows(activity, activity.getString(R.string.auth_error_missing_unpw)));
        // An empty username is refused before any request is sent, so the server log stays empty.
        assertEquals(0, mpx.requests().size());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        final AtomicReference<Boolean> result = run(activity, null,
                "{\"type\": \"Signin\", \"data\": {\"username\": \"alice\", \"password\": \"guess\"}}");

        await("the refusal", () -> result.get() != null);
        assertFalse(result.get());
        // A wrong password shows the same message as a missing username or password.
        await("the message", () -> shows(activity, activity.getString(R.string.auth_error_missing_unpw)));
        assertFalse(provider().isAuthenticated());
        // The server answered the single sign-in request with 401.
        assertTrue(mpx.requests().get(0).endsWith("-> 401"));
        assertTrue(shows(activity, "signed in: false"));
    }

    @Test
    public void signoutActionSignsOut() throws Exception
    {
        final AtomicReference<Boolean> in = run(activity, null,
                "{\"type\": \"Signin\", \"data\": {\"username\": \"alice\", \"password\": \"secret\"}}");
        await("sign-in", () -> in.get() != null);

        final AtomicReference<Boolean> out = run(activity, null, "{\"type\": \"Signout\"}");
        await("sign-out", () -> out.get() != null);
        assertTrue(out.get());
        assertFalse(provider().isAuthenticated());
        // After sign-out the authentication info is still there but holds no user id.
        assertNull(provider().getAuthenticationInfo().getUserId());
        await("the label", () -> shows(activity, "signed in: false"));
    }

    @Test
    public void idleSessionEndsAtTheBackgroundSync() throws Exception
    {
        final AtomicReference<Boolean> in = run(activity, null,
                "{\"type\": \"Signin\", \"data\": {\"username\": \"alice\", \"password\": \"secret\"}}");
        await("sign-in", () -> in.get() != null);
        // The alarm service is taken from the application, where the scheduler set its alarm.
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getApplication().getSystemService(Context.ALARM_SERVICE));
        await("the sync alarm", () -> alarms.peekNextScheduledAlarm() != null);

        // Waits past alice's idle timeout of 1500 before the sync runs.
        Thread.sleep(1600L);
        // The alarm the scheduler set goes off.
        alarms.getNextScheduledAlarm().operation.send();

        await("the sign-out", () -> !provider().isAuthenticated());
        // A timeout sign-out shows its own toast, unlike the explicit sign-out in
        // signoutActionSignsOut.
        await("the message", () -> activity.getString(R.string.auth_logout_due_to_timeout).equals(ShadowToast.getTextOfLatestToast()));
        await("the label", () -> shows(activity, "signed in: false"));
    }
}
