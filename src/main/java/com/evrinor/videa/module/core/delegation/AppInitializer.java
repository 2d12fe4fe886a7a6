package com.evrinor.videa.module.core.delegation;

import android.app.Application;

/**
* Interface used to setup client specific parts of Videa.
*/
public interface AppInitializer {
    /**
    * The implementation of this method should perform the initialization that is unique to the particular application.
    * @param context - The parent application.
    */
    void initialize(Application context);
}
