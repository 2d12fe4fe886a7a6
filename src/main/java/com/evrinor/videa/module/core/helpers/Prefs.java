/*
 * Reads and writes a few app settings through static helpers that pass fixed string keys to the
 * inherited Preferences getters and putters, pairing each getter with a setter under the same key.
 */
package com.evrinor.videa.module.core.helpers;

import android.content.Context;

import com.evrinor.support.Preferences;
import com.evrinor.videa.module.core.CoreConfig;

@SuppressWarnings("unused")
public final class Prefs extends Preferences {
    public static String getCaptionsLanguage(final Context context) {
        return Preferences.getString(context, "CAPTIONS_LANGUAGE_CODE", null);
    }

    public static void setCaptionsLanguage(final Context context, final String code) {
        Preferences.putString(context, "CAPTIONS_LANGUAGE_CODE", code);
    }

    /**
     * A missing entry reads as -1, so with nothing stored this is true whenever
     * CoreConfig.versionCode is above -1; once markPlayServicesChecked stores the current code it
     * stays false until versionCode grows, e.g. stored 41 against 42 gives true.
     */
    public static boolean isPlayServicesCheckExpired(final Context context) {
        return Preferences.getInt(context, "PLAY_SERVICES_LAST_VC_CHECK", -1) < CoreConfig.versionCode;
    }

    public static void markPlayServicesChecked(final Context context) {
        Preferences.putInt(context, "PLAY_SERVICES_LAST_VC_CHECK", CoreConfig.versionCode);
    }

    public static int getUpdateActionsVersion(final Context context) {
        return Preferences.getInt(context, "UPDATE_ACTIONS_VERSION", -1);
    }

    public static void setUpdateActionsVersion(final Context context, final int version) {
        Preferences.putInt(context, "UPDATE_ACTIONS_VERSION", version);
    }

    public static void setNotificationsToggle(final Context context, final String toggle) {
        Preferences.putString(context, "NOTIFICATIONS_TOGGLE", toggle);
    }

    public static String getNotificationsToggle(final Context context) {
        return Preferences.getString(context, "NOTIFICATIONS_TOGGLE", null);
    }
}
