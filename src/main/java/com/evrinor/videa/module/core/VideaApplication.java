package com.evrinor.videa.module.core;

import android.app.Application;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.DatabaseManager;
import com.evrinor.videa.module.core.config.UIConfig;
import com.evrinor.videa.module.core.databinding.AppInfoBindable;
import com.evrinor.videa.module.core.databinding.SystemBindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.helpers.ApplicationHolder;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.videa.module.core.network.RequestQueueHolder;

/**
 * The application (named by the manifest): sets up what every screen relies on before the first
 * one starts, then lets the modules register their delegates and runs their startup hooks.
 */
public class VideaApplication extends Application
{
    private static final String TAG = Logger.getTag(VideaApplication.class);

    /**
     * The modules' static initializers, loaded by name so that a module left out of the build is
     * skipped; each registers its delegates with the DelegateManager from its static block.
     */
    private static final String[] STATIC_INITIALIZERS = {
        "com.evrinor.videa.module.core.initialization.CoreStaticInitializer",
        "com.evrinor.videa.module.urbanairship.UrbanAirshipStaticInitializer",
        "com.evrinor.videa.module.briridor.BriridorStaticInitializer",
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The ConfigManager's current config starts as this blank instance, so it must exist first.
        UIConfig.getInstance(this);

        ApplicationHolder.setApplication(this);
        AppInfoBindable.getInstance().setApplication(this);
        SystemBindable.getInstance().setApplication(this);

        DatabaseManager.getInstance().init(this);
        NetworkTimeHelper.init(this);
        RequestQueueHolder.initialize(this);

        for(final String name : STATIC_INITIALIZERS)
        {
            try
            {
                Class.forName(name, true, this.getClassLoader());
            }
            catch(ClassNotFoundException e)
            {
                Logger.warn(TAG, "Module not present: " + name);
            }
        }

        DelegateManager.getInstance().lock();
        DelegateManager.getInstance().runInitializers(this);
    }
}
