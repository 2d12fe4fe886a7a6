package com.evrinor.videa.module.core.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrinor.support.Logger;

/**
 * A static helper class for launching an AppStore page for the App.
 */

public final class AppStoreLauncher {
    /***********************************************************************************************
     *
     * SUPPORT
     *
     **********************************************************************************************/

    private static final String     TAG             = Logger.getTag(AppStoreLauncher.class);
    /**
     * Installer codes returned by getInstallerType; 0 means no recognised store, and
     * getAppStoreUri maps it to null.
     */
    private static final int        INSTALLER_GOOGLE                    = 0x01;
    private static final int        INSTALLER_AMAZON                    = 0x02;

    /**
     * Launches the AppStore for the user. Uses the apps detected installer
     * to choose the apppropriate appstore (Google or Amazon).
     * @return True if successful.
     */
    public static boolean launchAppStore(Activity activity) {
        // Null when the installer is neither Google nor Amazon, for example an app that was not
        // installed through a store.
        Uri uri = AppStoreLauncher.getAppStoreUri(activity);
        try {
            if (uri == null) {
                // No store uri is available, so there is nothing to launch.
                return false;
            }

            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "Failed to launch appstore: " + uri, e);
            return false;
        }
    }

    /**
     * Returns the AppStore uri for the device/apk
     * @param context Any Context.
     * @return the AppStore uri or null if not found.
     */
    public static Uri getAppStoreUri(Context context) {
        int installerType = getInstallerType(context);
        Uri appStoreLink = null;

        // Any other installer type, including 0, leaves the uri null.
        switch (installerType) {
            /* Google */
            case INSTALLER_GOOGLE: {
                appStoreLink = Uri.parse("http://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName());
                break;
            }

            /* Amazon */
            case INSTALLER_AMAZON: {
                appStoreLink = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + context.getApplicationContext().getPackageName());
                break;
            }
        }

        return appStoreLink;
    }

    /**
     * Gets the AppStore installer type for this application/device combination.
     * @param context Any Context.
     * @return The installer type.
     */
    public static int getInstallerType(Context context) {
        // The installer name can be null; that case falls through to 0.
        String installerName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        String lowerName = (installerName != null) ? installerName.toLowerCase() : null;

        if (lowerName != null) {
            // check Google
            if (lowerName.contains("google") || lowerName.contains("com.android.vending")) {
                return INSTALLER_GOOGLE;
            }

            // check Amazon
            else if (lowerName.contains("amazon")) {
                return INSTALLER_AMAZON;
            }
        }

        // Unknown or missing installer.
        return 0;
    }
}
