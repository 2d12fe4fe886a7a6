package com.evrinor.videa.module.core.delegation;

import android.app.Application;

/**
 * App Startup Hook
 * <p/>
 * Hook that is called when the Videa framework starts the app.
 */
public interface AppStartupHook {
    /**
     * This method will be called when the Videa framework starts.
     * @param context - The parent application.
     */
    void start(Application context);
}
