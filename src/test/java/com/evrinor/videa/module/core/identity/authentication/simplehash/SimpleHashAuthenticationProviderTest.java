/*
 * Tests the local passphrase provider with a configured hash and refusal message. A Signin whose
 * data holds the wrong password fails and shows that message. One with the matching password then
 * succeeds and flips the screen label, so both outcomes are checked on the same provider in order.
 */
package com.evrinor.videa.module.core.identity.authentication.simplehash;

import android.app.Activity;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static com.evrinor.videa.module.core.identity.IdentityTestSupport.await;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.config;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.openHome;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.run;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * LocalPassphrase: the passphrase is checked against the configured SHA-1.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleHashAuthenticationProviderTest
{
    @Test
    public void wrongPassphraseIsRefusedAndTheRightOneSignsIn() throws Exception
    {
        // SHA-1 of "open sesame"
        final Activity activity = openHome(ConfigTestSupport.initialize(config("{\"authentication\": {\"type\": \"LocalPassphrase\","
                + " \"password\": \"5B1052FDCAB6F05742D4FBDFD596ED47794E910B\", \"incorrectPasswordMessage\": \"Not the passphrase\"}}")));

        // The first attempt differs only slightly from the right phrase. It must still fail and
        // leave the provider signed out.
        final AtomicReference<Boolean> wrong = run(activity, null, "{\"type\": \"Signin\", \"data\": {\"password\": \"open says me\"}}");
        await("the refusal", () -> wrong.get() != null);
        assertFalse(wrong.get());
        // The refusal shows the configured incorrectPasswordMessage, not a built-in string.
        await("the message", () -> shows(activity, "Not the passphrase"));
        assertFalse(ConfigManager.getInstance().getAuthenticationProvider().isAuthenticated());

        // A refused attempt does not block a later one: the right phrase still signs in.
        final AtomicReference<Boolean> right = run(activity, null, "{\"type\": \"Signin\", \"data\": {\"password\": \"open sesame\"}}");
        await("the sign-in", () -> right.get() != null);
        assertTrue(right.get());
        assertTrue(ConfigManager.getInstance().getAuthenticationProvider().isAuthenticated());
        // The label confirms that the bindings saw the new session, not just the provider.
        await("the label", () -> shows(activity, "signed in: true"));
    }
}
