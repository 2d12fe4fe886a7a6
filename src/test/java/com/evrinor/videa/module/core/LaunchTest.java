package com.evrinor.videa.module.core;

import com.evrinor.videa.module.core.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        final List<String> screens = AppLauncher.launch();

        assertTrue(screens.get(0), screens.get(0).startsWith("== StartActivity"));
        final String last = screens.get(screens.size() - 1);
        assertTrue(last, last.startsWith("== ConfigParseActivity")
                && last.contains("\"" + RuntimeEnvironment.getApplication().getString(AppResources.Strings.invalid_license_message) + "\""));
        assertFalse(ConfigManager.getInstance().isInitialized());
    }
}
