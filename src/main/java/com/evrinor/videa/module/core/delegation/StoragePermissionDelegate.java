/*
 * Registers a default explanation for the WRITE_EXTERNAL_STORAGE permission with the registry it
 * is given, but only when CoreConfig.analyticsEnabled is true; otherwise it registers nothing.
 */
package com.evrinor.videa.module.core.delegation;

import android.Manifest;
import android.app.Application;

import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.permissions.Explanation;
import com.evrinor.videa.module.core.permissions.Permission;

import java.util.HashSet;
import java.util.Set;

/**
 * Permission delegates to explain and request the {@link Manifest.permission#WRITE_EXTERNAL_STORAGE}
 * permission.
 */
final class StoragePermissionDelegate implements PermissionRegistrationHook
{
    StoragePermissionDelegate() {}
    
    @Override
    public final void registerPermissions(final Application application, final PermissionExplanationRegistry explanationRegistry)
    {
        if(CoreConfig.analyticsEnabled)
        {
            // Sized to 1 because the set holds only the storage permission.
            final Set<Permission> writeStorage = new HashSet<>(1);
            writeStorage.add(new Permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false, true));
            explanationRegistry.addExplanation(Explanation.createDefault(application), writeStorage);
        }
    }
}
