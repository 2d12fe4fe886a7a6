package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.listeners.ScreenEventProvider;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Maps analytics type strings from JSON configuration to ScreenEventProvider instances built with
 * the Application context. getAnalyticsTypes() lists the keys createAnalyticsProvider is meant to
 * accept; unknown types or bad configurations are reported as InvalidConfigurationException.
 */
public interface AnalyticsProviderFactory {
    /**
    * Creates a new {@link ScreenEventProvider} of the given type from its JSON configuration.
    * @param context - The context used to access Android services
    * @param analyticsType - The {@link String} type of {@link ScreenEventProvider} that should be created.
    * @param analyticsConfig - The JSON configuration of the {@link ScreenEventProvider} to load.
    * @return An instance of {@link ScreenEventProvider} or one of its subclasses.
    * @throws InvalidConfigurationException - The type is not supported or the configuration is not valid.
    */
    ScreenEventProvider createAnalyticsProvider(final Application context, final String analyticsType, final JsonObject analyticsConfig) throws InvalidConfigurationException;

    /**
    * Returns the supported {@link ScreenEventProvider} type keys.
    * @return A {@link Set} of the supported {@link ScreenEventProvider} types.
    */
    Set<String> getAnalyticsTypes();
}
