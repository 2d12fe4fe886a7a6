package com.evrinor.videa.module.core.identity.sync;

import android.app.Activity;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.MpxIdentityServer;

import static com.evrinor.videa.module.core.identity.IdentityTestSupport.await;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.config;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.openHome;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.run;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The MPX user profile, fetched from the profile stand-in after an MPX sign-in and bound through
 * app.session.user.*.
 */
@RunWith(RobolectricTestRunner.class)
public class MpxUserProfileSyncTest
{
    @Test
    public void profileIsFetchedAfterSignInAndBound() throws Exception
    {
        try(MpxIdentityServer mpx = MpxIdentityServer.start(new JsonParser().parse("{\"account\": \"acct1\", \"users\": {\"alice\":"
                + " {\"password\": \"secret\", \"userId\": \"u-alice\", \"profile\": {\"firstName\": \"Alice\", \"prefs\": {\"lang\": \"fr\"}}}}}").getAsJsonObject(), 0))
        {
            final Activity activity = openHome(ConfigTestSupport.initialize(config("{"
                    + "\"authentication\": {\"type\": \"Basic\", \"provider\": \"MPX\", \"accountId\": \"acct1\", \"method\": \"GET\", \"url\": \"" + mpx.getSignInUrl() + "\"},"
                    + "\"user\": {\"provider\": \"MPX\", \"url\": \"" + mpx.getProfileUrl() + "\"}}")));

            final AtomicReference<Boolean> in = run(activity, null,
                    "{\"type\": \"Signin\", \"data\": {\"username\": \"alice\", \"password\": \"secret\"}}");
            await("sign-in", () -> in.get() != null);

            await("the profile label", () -> shows(activity, "name: Alice"));
            assertEquals("fr", new DataBinder.Builder().build().resolve("{app.session.user.prefs.lang}"));
            assertTrue(mpx.requests().toString().contains("/userprofile/data/UserProfile?account=acct1&byUserId=u-alice"));
        }
    }
}
