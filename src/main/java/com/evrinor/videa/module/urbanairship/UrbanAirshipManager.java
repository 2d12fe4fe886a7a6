/*
 * Starts the Urban Airship SDK at app launch and wraps the push manager calls the rest of the
 * module makes, turning each into a logged no-op when the SDK is not up. start requests takeoff,
 * then installs the custom notification factory and applies the saved notifications toggle;
 * setTags and setNotificationsEnabled are later driven by UrbanAirshipNotificationProvider. One
 * instance exists, reached through getInstance.
 */
package com.evrinor.videa.module.urbanairship;

import android.app.Application;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.delegation.AppStartupHook;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.util.Set;

public final class UrbanAirshipManager implements AppStartupHook
    {
    private static final String logTag = Logger.getTag(UrbanAirshipManager.class);

    /**
     * The holder defers creating the instance until getInstance first runs, and JVM class
     * initialization creates it exactly once.
     */
    private static final class InstanceHolder
        {
        private static final UrbanAirshipManager INSTANCE = new UrbanAirshipManager();
        }

    public static UrbanAirshipManager getInstance()
        {
        return InstanceHolder.INSTANCE;
        }

    private UrbanAirshipManager()
        {
        }

    @Override
    public final void start(final Application application)
        {
        Logger.debug(logTag, "Requesting UrbanAirship takeoff...");
        // Production mode is set to the opposite of CoreConfig.analyticsEnabled, and the remaining
        // options come from the default properties read through the application.
        UAirship.takeOff(application,
                new AirshipConfigOptions.Builder().applyDefaultProperties(application).setInProduction(!CoreConfig.analyticsEnabled).build());

        // Checked right after takeOff; isAirshipReady also counts the taking-off state, so setup
        // proceeds while takeoff is still in progress.
        if(this.isAirshipReady())
            {
            Logger.debug(logTag, "UrbanAirship takeoff successful!");

            // Set the notification factory to our own
            this.setNotificationFactory(new UrbanAirshipNotificationFactory(application, CoreConfig.notificationStyle));

            // Set our preferences
            String toggleId = Prefs.getNotificationsToggle(application);
            if(!TextUtils.isEmpty(toggleId))
                {
                // The toggle id is a binding string resolved through DataBinder; only a value of
                // "true" in any letter case enables notifications, so null or any other text
                // disables them.
                boolean enabled = Boolean.parseBoolean(DataBinder.getInstance().resolve(toggleId));
                this.setNotificationsEnabled(enabled);
                }
            else
                {
                //if not configured, just enable by default
                this.setNotificationsEnabled(true);
                }

            // The channel id can still be empty at this point, which is logged as not configured.
            final String channelId = UAirship.shared().getPushManager().getChannelId();
            Logger.debug(logTag, "UrbanAirship Channel ID: " + (TextUtils.isEmpty(channelId) ? "<not configured>" : channelId));
            }
        else
            {
            Logger.error(logTag, "UrbanAirship takeoff failed!");
            }
        }

    /**
     * Each setter checks readiness first, so calls made when takeoff never started or failed only
     * log an error instead of reaching UAirship.shared().
     */
    public final void setNotificationFactory(@NonNull UrbanAirshipNotificationFactory factory)
        {
        if(this.isAirshipReady())
            {
            UAirship.shared().getPushManager().setNotificationFactory(factory);
            }
        else
            {
            Logger.error(logTag, "Failed to set notification factory; UrbanAirship was not set up!");
            }
        }
    public final void setTags(@NonNull Set<String> tags)
        {
        if(this.isAirshipReady())
            {
            UAirship.shared().getPushManager().setTags(tags);
            }
        else
            {
            Logger.error(logTag, "Failed to set tags; UrbanAirship was not set up!");
            }
        }
    public final void setNotificationsEnabled(boolean enabled)
        {
        if(this.isAirshipReady())
            {
            Logger.debug(logTag, (enabled ? "Enabling" : "Disabling") + " notifications...");
            UAirship.shared().getPushManager().setPushEnabled(enabled);
            // Push delivery and user-visible notifications are switched together, so one flag
            // controls both.
            UAirship.shared().getPushManager().setUserNotificationsEnabled(enabled);
            }
        else
            {
            Logger.error(logTag, "Failed to " + (enabled ? "enable" : "disable") + " push notifications: UrbanAirship is not flying!");
            }
        }

    public final boolean isPushEnabled()
        {
        // Short-circuits to false when not ready, so UAirship.shared() is only reached once
        // takeoff has at least started.
        return this.isAirshipReady() && UAirship.shared().getPushManager().isPushEnabled();
        }

    public final boolean isAirshipReady()
        {
        // Including the taking-off state means this can be true before takeoff has finished.
        return UAirship.isFlying() || UAirship.isTakingOff();
        }
    }
