package com.evrinor.videa.module.core;

import com.evrinor.videa.module.core.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    /**
     * The licence server's host points at this machine (build/hosts), where nothing grants a
     * licence, and no licence is stored: the launch ends at the refusal.
     */
    @Test
    public void theLaunchEndsAtTheLicenceRefusal()
    {
        assertEndsAtTheLicenceRefusal(AppLauncher.launch());
    }

    /**
     * A television and a tablet read their own bundled configs, and then meet the same refusal.
     */
    @Test
    @Config(qualifiers = "television")
    public void theTelevisionAndTabletLaunchesEndAtTheLicenceRefusal()
    {
        assertEndsAtTheLicenceRefusal(AppLauncher.launch());
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEndsAtTheLicenceRefusal(AppLauncher.launch());
    }

    private static void assertEndsAtTheLicenceRefusal(final List<String> screens)
    {
        assertTrue(screens.get(0), screens.get(0).startsWith("== StartActivity"));
        final String last = screens.get(screens.size() - 1);
        assertTrue(last, last.startsWith("== ConfigParseActivity")
                && last.contains("\"" + RuntimeEnvironment.getApplication().getString(AppResources.Strings.invalid_license_message) + "\""));
        assertFalse(ConfigManager.getInstance().isInitialized());
    }
}
