/*
 * Checks where StartActivity sends an app whose config is already initialized. Each test sets up a
 * config (the bundled test config, the app's own asset config, or the test config with one member
 * of its first uiConfigs entry replaced) and then launches StartActivity, following it to the
 * activity it starts. That activity's class shows which navigation the config chose, and its
 * described text shows which screen came first.
 */
package com.evrinor.videa.module.core.activities;

import android.app.Activity;

import com.evrinor.support.AndroidUtils;
import com.evrinor.videa.module.core.AppLauncher;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.activities.screens.BottomNavigationActivity;
import com.evrinor.videa.module.core.activities.screens.DrawerNavigationActivity;
import com.evrinor.videa.module.core.activities.screens.SimpleScreenActivity;
import com.evrinor.videa.module.core.activities.screens.TelevisionNavigationActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
    /**
     * Each call is a new launch, while ConfigManager and any stored values keep their state from
     * earlier calls in the same test.
     */
    private static Activity launch()
    {
        return ConfigTestSupport.startNext(Robolectric.buildActivity(StartActivity.class).setup().get());
    }

    private static JsonObject withMain(final String key, final String json)
    {
        final JsonObject config = ConfigTestSupport.read("/config/app.json");
        // Only uiConfigs[0] is changed; add overwrites the member if it is there, e.g.
        // withMain("navigation", ...) replaces its navigation block.
        config.getAsJsonArray("uiConfigs").get(0).getAsJsonObject().add(key, new JsonParser().parse(json));
        return config;
    }

    @Test
    public void routesAnInitializedAppToTheFirstScreenOfItsNavigation() throws IOException
    {
        ConfigTestSupport.initialize("/config/app.json");
        final Activity simple = launch();
        // The test config as it stands leads to a plain screen activity showing "Hello".
        assertEquals(SimpleScreenActivity.class, simple.getClass());
        assertTrue(AppLauncher.describe(simple), AppLauncher.describe(simple).contains("\"Hello\""));

        // the app's own config: a drawer
        ConfigTestSupport.initialize(AndroidUtils.readJson(RuntimeEnvironment.getApplication().getAssets().open("config.json")).getAsJsonObject());
        final Activity drawer = launch();
        assertEquals(DrawerNavigationActivity.class, drawer.getClass());
        assertTrue(AppLauncher.describe(drawer).contains("\"Latest videos\""));

        // A main menu of type "Bottom" switches the launch to the bottom navigation activity; the
        // first screen is still "Hello".
        ConfigTestSupport.initialize(withMain("navigation", "{\"mainMenu\":{\"type\":\"Bottom\"},"
                + "\"style\":{\"backgroundColor\":{\"value\":\"#000000\"},\"selectedColor\":{\"value\":\"#FFFFFF\"}}}"));
        final Activity bottom = launch();
        assertEquals(BottomNavigationActivity.class, bottom.getClass());
        assertTrue(AppLauncher.describe(bottom).contains("\"Hello\""));
    }

    @Test
    @Config(qualifiers = "television")
    public void routesATelevisionToTheTopNavigation()
    {
        // Under the television qualifier the launch reads tvNavigation, and type "Top" picks the
        // television navigation activity.
        ConfigTestSupport.initialize(withMain("tvNavigation", "{\"mainMenu\":{\"type\":\"Top\"}}"));
        final Activity tv = launch();
        assertEquals(TelevisionNavigationActivity.class, tv.getClass());
        assertTrue(AppLauncher.describe(tv).contains("\"Hello\""));
    }

    @Test
    public void showsTheWelcomeScreenOnlyOnce()
    {
        // persistKey names the stored flag that records the welcome screen as seen, and screenId
        // names the welcome screen itself.
        ConfigTestSupport.initialize(withMain("welcomeScreen", "{\"persistKey\":\"welcome.seen\",\"screenId\":\"welcome\"}"));
        assertTrue(AppLauncher.describe(launch()).contains("\"Welcome\""));
        // This is the second launch in the same test; the flag stored by the first sends it
        // straight to "Hello".
        final String second = AppLauncher.describe(launch());
        assertTrue(second, second.contains("\"Hello\"") && !second.contains("\"Welcome\""));
    }

    @Test
    public void aScreenRecreatedAfterARotationIsShownOnce()
    {
        ConfigTestSupport.initialize("/config/app.json");
        final Activity simple = launch();
        // A controller built on the same intent lets the test recreate the activity, as a rotation
        // does.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(simple.getClass(), simple.getIntent()).setup();
        AppLauncher.settle(controller.get());

        final Activity rotated = controller.recreate().get();
        final String shown = AppLauncher.settle(rotated);
        // indexOf equals lastIndexOf only when "Hello" occurs at most once, and the next line
        // rules out zero, so the restored screen is shown exactly once and not added a second
        // time.
        assertEquals(shown, shown.indexOf("\"Hello\""), shown.lastIndexOf("\"Hello\""));
        assertTrue(shown, shown.contains("\"Hello\""));
    }
}
