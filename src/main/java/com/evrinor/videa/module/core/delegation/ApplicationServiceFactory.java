package com.evrinor.videa.module.core.delegation;

import android.app.Application;

/**
 * The result is a plain Object, so using it requires a cast by the caller.
 */
public interface ApplicationServiceFactory {
    /**
    * Creates a client specific application service.
    * @param context - The parent application.
    * @return An instance of an Object that provides access to client specific operations.
    */
    Object createService(final Application context);
}
