package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.initialization2.InitializationTask;

/**
 * Receives the creation and start callbacks of a module.
 *
 */
public interface ModuleLifecycleListener
{
    /**
     * Creation and start are separate callbacks, each given the application and an error listener.
     */
    void onModuleCreate(final Application application, final InitializationTask.ErrorListener errorListener);
    void onModuleStart(final Application application, final InitializationTask.ErrorListener errorListener);
}
