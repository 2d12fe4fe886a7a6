package com.evrinor.videa.module.core.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * Class representing simple information about a particular Android permission
 */
public final class Permission
{
    private final String    name;
    private boolean         required;
    private boolean         atStartup;

    /**
     * Only the name takes part in equals and hashCode; required and atStartup never affect set or
     * map lookups.
     */
    public Permission(String name, boolean required, boolean atStartup)
    {
        this.name = name;
        this.required = required;
        this.atStartup = atStartup;
    }

    @Override
    public final int hashCode()
    {
        return this.name.hashCode();
    }

    /**
     * Gets the unique identifier for this Permission
     * @return The identifier for this Permission
     */
    public final String getName()
    {
        return this.name;
    }

    public final boolean isRequired()
    {
        return this.required;
    }

    /**
     * True if the permission must be granted, or is asked for at startup.
     */
    public final boolean isRequiredOrAtStartup()
    {
        return this.required || this.atStartup;
    }

    /**
     * From API 23, WRITE_SETTINGS and SYSTEM_ALERT_WINDOW are checked through Settings rather than
     * checkSelfPermission. Keep this list in step with requiresSpecialAccess.
     */
    public final boolean isGranted(final Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (this.name.equals(android.Manifest.permission.WRITE_SETTINGS))
            {
                return Settings.System.canWrite(context);
            }
            else if (this.name.equals(android.Manifest.permission.SYSTEM_ALERT_WINDOW))
            {
                return Settings.canDrawOverlays(context);
            }
        }

        return (ContextCompat.checkSelfPermission(context, this.name) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true if this permission requires special access (via the Settings menu).
     * @return True if this permission requires the use of special access, false if this permission can be requested normally
     */
    public boolean requiresSpecialAccess()
    {
        // Matches exactly the two names isGranted checks through Settings, and only from API 23.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (this.name.equals(android.Manifest.permission.WRITE_SETTINGS) || this.name.equals(android.Manifest.permission.SYSTEM_ALERT_WINDOW)));
    }

    @Override
    public boolean equals(final Object o)
    {
        return (o instanceof Permission && ((Permission) o).name.equals(this.name));
    }

    @Override
    public String toString()
    {
        return "Permission=" + this.name + ", " +
                "Required=" + this.required + ", " +
                "AtStartup=" + this.atStartup;
    }
}
