/*
 * Registers a single explanation with the permission registry that covers both writing external
 * storage and reading phone state, so the two permissions share one title and message built from
 * string resources at registration time.
 */
package com.evrinor.videa.module.briridor.delegates;

import android.Manifest;
import android.app.Application;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.delegation.PermissionExplanationRegistry;
import com.evrinor.videa.module.core.delegation.PermissionRegistrationHook;
import com.evrinor.videa.module.core.permissions.Explanation;
import com.evrinor.videa.module.core.permissions.Permission;
import com.evrinor.videa.module.briridor.BriridorResources;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public final class BriridorPermissionsRequester implements PermissionRegistrationHook
    {
    @Override
    public final void registerPermissions(final @NonNull Application application, @NonNull PermissionExplanationRegistry registry)
        {
        // Initial capacity of 2 matches the two permissions added below.
        Set<Permission> permissions = new HashSet<>(2);
        permissions.add(new Permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false, true));
        permissions.add(new Permission(Manifest.permission.READ_PHONE_STATE, false, true));

        final Resources resources = application.getResources();
        // The title resource is a format string that receives the app name as its one argument;
        // the message resource is used without formatting.
        Explanation explanation = new Explanation(String.format(resources.getString(BriridorResources.StringRes.briridor_permissions_explanation_title), resources.getString(CoreConfig.appNameResId)), resources.getString(BriridorResources.StringRes.briridor_permissions_explanation_message), 1);

        // Each call builds new Permission and Explanation objects, so calling this twice hands the
        // registry two separate registrations.
        registry.addExplanation(explanation, permissions);
        }
    }
