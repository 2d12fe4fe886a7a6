package com.evrinor.videa.module.core;

import com.evrinor.videa.module.core.config.ConfigManager;

import org.robolectric.TestLifecycleApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * The manifest's application for the tests (robolectric.properties names it): Robolectric makes a
 * new application for every test while the app's singletons stay, so each test ends with the
 * ConfigManager shut down against the application it was set up with.
 */
public class TestVideaApplication extends VideaApplication implements TestLifecycleApplication
{
    /**
     * The app's tables create themselves once per process (their singletons' constructors), so
     * the databases live in one folder for the whole run rather than in each test's new app folder.
     */
    private static File databases;

    @Override
    public File getDatabasePath(final String name)
    {
        synchronized(TestVideaApplication.class)
        {
            if(databases == null)
            {
                try
                {
                    databases = Files.createTempDirectory("videa-databases").toFile();
                }
                catch(IOException e)
                {
                    throw new IllegalStateException(e);
                }
                databases.deleteOnExit();
            }
        }
        return new File(databases, name);
    }

    @Override
    public void beforeTest(final Method method)
    {
    }

    @Override
    public void prepareTest(final Object test)
    {
    }

    @Override
    public void afterTest(final Method method)
    {
        ConfigManager.getInstance().shutdown(this);
    }
}
