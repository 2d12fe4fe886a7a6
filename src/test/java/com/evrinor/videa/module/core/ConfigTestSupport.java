package com.evrinor.videa.module.core;

import android.app.Application;

import com.evrinor.support.AndroidUtils;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.initialization2.InitializationTask;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/**
 * Puts a Robolectric test behind the licence check: the ConfigManager is initialized through its
 * own {@link ConfigManager#initialize} from a config the test ships, as the init task does once
 * the licence is granted; the test then starts the app's own intents and activities.
 * <ul>
 * <li>{@link #initialize(String)}: shuts down any earlier state, then initializes from a JSON
 * under src/test/resources (e.g. {@code "/config/simple.json"}; see that folder for the shared
 * configs) and returns the application (the manifest's VideaApplication, already created).</li>
 * <li>{@link #initialize(JsonObject)}: the same from a root object the test builds or edits.</li>
 * <li>{@link #read(String)}: a resource as a JSON object, to edit before initializing.</li>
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
        final Application application = RuntimeEnvironment.getApplication();
        final ConfigManager configManager = ConfigManager.getInstance();

        configManager.consumeReset();
        configManager.shutdown(application);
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
}
