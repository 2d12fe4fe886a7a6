package com.evrinor.videa.module.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evrinor.support.AndroidUtils;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.initialization2.InitializationTask;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts a Robolectric test behind the licence check: the ConfigManager is initialized through its
 * own {@link ConfigManager#initialize} from a config the test ships, as the init task does once
 * the licence is granted; the test then starts the app's own intents and activities.
 * <ul>
 * <li>{@link #initialize(String)}: shuts down any earlier state, then initializes from a JSON
 * under src/test/resources (e.g. {@code "/config/simple.json"}; see that folder for the shared
 * configs) and returns the application (the manifest's VideaApplication, already created).</li>
 * <li>{@link #initialize(JsonObject)}: the same from a root object the test builds or edits.</li>
 * <li>{@link #initialize(JsonObject, boolean)}: the same in offline mode, as the init task sets
 * it when it loads the stored config without a connection.</li>
 * <li>{@link #read(String)}: a resource as a JSON object, to edit before initializing.</li>
 * <li>{@link #startNext(Activity)}: builds, as the host does, the activity another one started,
 * once its screen has loaded.</li>
 * </ul>
 * Robolectric keeps the app's singletons between tests, so every test begins with initialize.
 */
public final class ConfigTestSupport
{
    private ConfigTestSupport()
    {
    }

    public static JsonObject read(final String resource)
    {
        try(InputStream in = ConfigTestSupport.class.getResourceAsStream(resource))
        {
            if(in == null)
            {
                throw new IllegalArgumentException("No test resource " + resource);
            }
            return AndroidUtils.readJson(in).getAsJsonObject();
        }
        catch(java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static Application initialize(final String resource)
    {
        return initialize(read(resource));
    }

    public static Application initialize(final JsonObject root)
    {
        return initialize(root, false);
    }

    public static Application initialize(final JsonObject root, final boolean offline)
    {
        final Application application = RuntimeEnvironment.getApplication();
        final ConfigManager configManager = ConfigManager.getInstance();

        configManager.consumeReset();
        configManager.shutdown(application);
        configManager.setOfflineMode(offline);
        final InitializationTask.LoadResult result = new InitializationTask.LoadResult();
        try
        {
            configManager.initialize(application, root, result);
        }
        catch(Exception e)
        {
            final IllegalStateException failure = new IllegalStateException("The test config did not initialize: " + e, result.getError(false));
            failure.addSuppressed(e);
            throw failure;
        }
        return application;
    }

    /**
     * Creates, starts and resumes the activity that {@code from} started last, and lets it settle
     * ({@link AppLauncher#settle}); fails if none was started.
     */
    public static Activity startNext(final Activity from)
    {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        if(intent == null || intent.getComponent() == null)
        {
            throw new IllegalStateException(from.getClass().getSimpleName() + " started no activity: " + intent);
        }
        try
        {
            final Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            AppLauncher.settle(activity);
            return activity;
        }
        catch(ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
