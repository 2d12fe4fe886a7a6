package com.evrinor.videa.module.core;

import com.evrinor.videa.module.core.notifications.NotificationStyle;

/**
 * Static settings of this build (the values a build system would otherwise generate).
 */
public final class CoreConfig
{
    /**
     * The manifest package; the database name, broadcast actions and the deep-link host all use it.
     * packageId is the same value under the spelling most callers use.
     */
    public static final String PACKAGE_ID = "com.evrinor.videa.module.core";
    public static final String packageId = PACKAGE_ID;
    /**
     * The package id in the form a URI scheme accepts (it holds no character a scheme disallows).
     */
    public static final String sanitizedPackageId = PACKAGE_ID;
    /**
     * The application id sent with the licence request.
     */
    public static final String APP_ID = PACKAGE_ID;

    public static final String flavor = "videa";
    public static final int versionCode = 1;
    public static final String versionName = "1.0";
    public static final int appNameResId = R.string.app_name;

    /**
     * Non-production build: extra logging, the logcat viewer, the non-production config URLs and
     * error details in dialogs.
     */
    public static final boolean analyticsEnabled = true;
    /**
     * A developer build skips the licence check; this build is not one.
     */
    public static final boolean developerBuild = false;
    public static final boolean licenseRequestEnabled = true;
    public static final boolean offlineModeEnabled = true;
    /**
     * Reads the config from the bundled assets (config.json, or config-tablet.json / config-tv.json
     * on those device forms) instead of a config URL.
     */
    public static final boolean useLocalDeveloperConfig = true;
    public static final boolean featureFlagJ = false;
    public static final boolean featureFlagL = false;

    /**
     * Config locations by device form; empty, as the bundled config is used.
     */
    public static final String productionConfigUrl = "";
    public static final String mediumConfigUrl = "";
    public static final String mediumProductionConfigUrl = "";
    public static final String tabletConfigUrl = "";
    public static final String tabletProductionConfigUrl = "";
    public static final String tvConfigUrl = "";
    public static final String tvProductionConfigUrl = "";

    public static final NotificationStyle notificationStyle =
        new NotificationStyle(R.drawable.ic_notification, R.color.colorAccent);

    private CoreConfig()
    {
    }
}
