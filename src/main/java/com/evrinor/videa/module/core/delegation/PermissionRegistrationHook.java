package com.evrinor.videa.module.core.delegation;

import android.app.Application;

/**
* Hook for modules that need to register runtime permission {@link com.evrinor.videa.module.core.permissions.Explanation}s.
*/
public interface PermissionRegistrationHook {
    /**
    * Registers runtime permission related features such as {@link com.evrinor.videa.module.core.permissions.Explanation}s
    * and their {@link com.evrinor.videa.module.core.permissions.Permission}s.
    * @param context an {@link Application} context to use to gain access to the app
    * @param registry the {@link PermissionExplanationRegistry} for registration of explanations
    */
    void registerPermissions(Application context, PermissionExplanationRegistry registry);
}
