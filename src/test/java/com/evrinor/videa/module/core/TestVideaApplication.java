package com.evrinor.videa.module.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
     * the databases live in one folder for the whole run rather than in each test's new app
     * folder; each test starts with their rows deleted, as on a new install.
     */
    private static File databases;

    @Override
    public void onCreate()
    {
        final File[] files = getDatabasePath("any").getParentFile().listFiles();
        for(final File file : (files != null ? files : new File[0]))
        {
            if(file.getName().endsWith(".db"))
            {
                final SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                try(Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null))
                {
                    while(tables.moveToNext())
                    {
                        db.delete(tables.getString(0), null, null);
                    }
                }
                finally
                {
                    db.close();
                }
            }
        }
        super.onCreate();
    }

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
