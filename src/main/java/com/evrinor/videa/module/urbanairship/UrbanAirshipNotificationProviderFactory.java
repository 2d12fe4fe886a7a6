/*
 * Creates the Urban Airship notification provider when configuration names the type "UrbanAirship"
 * and rejects any other name with InvalidConfigurationException. UrbanAirshipStaticInitializer
 * registers it with DelegateManager, and getSupportedTypes reports the names its switch accepts.
 */
package com.evrinor.videa.module.urbanairship;

import android.annotation.SuppressLint;
import android.app.Application;
import android.support.annotation.NonNull;

import com.evrinor.videa.module.core.delegation.NotificationProviderGenerator;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.notifications.MasterNotificationToggle;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

final class UrbanAirshipNotificationProviderFactory implements NotificationProviderGenerator
    {
    private static final Set<String> supportedTypes = new HashSet<>();
    static
        {
        supportedTypes.add("UrbanAirship");
        }

    @SuppressLint("SwitchIntDef")
    @NonNull
    @Override
    public final MasterNotificationToggle createNotificationProvider(final @NonNull Application application, @NonNull String type, @NonNull JsonObject configuration) throws InvalidConfigurationException
        {
        switch(type)
            {
            case "UrbanAirship":
                // A new provider is built on every call; its constructor throws
                // InvalidConfigurationException for a malformed tags block.
                return new UrbanAirshipNotificationProvider(application, configuration);
            default:
                throw new InvalidConfigurationException("We do not support the provided notification provider type: " + type);
            }
        }

    @NonNull
    @Override
    public final Set<String> getSupportedTypes()
        {
        // Returns the shared static set itself, not a copy.
        return supportedTypes;
        }
    }
