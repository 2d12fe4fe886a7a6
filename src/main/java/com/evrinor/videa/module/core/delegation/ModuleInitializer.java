/*
 * Declares two module callbacks: one that receives only the Application, and one that also
 * receives a JSON configuration and an InitializationTask error listener.
 */
package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.initialization2.InitializationTask;
import com.google.gson.JsonObject;

/**
 * Used to initialize modules.
 *
 */
public interface ModuleInitializer
{
    void onModuleInit(final Application application);
    
    void onModuleConfigure(final Application application, final JsonObject config, final InitializationTask.ErrorListener errorListener);
}
