package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Maps watch history type strings from JSON configuration to WatchHistoryProvider instances built
 * with the Application context. getWatchHistoryTypes() lists the keys createWatchHistoryProvider
 * is meant to accept; unknown types or bad configurations are reported as
 * InvalidConfigurationException.
 */
public interface WatchHistoryProviderFactory {
    /**
    * Creates a new {@link WatchHistoryProvider} of the given type from its JSON configuration.
    * @param context - The context used to access Android services
    * @param type - The {@link String} type of {@link WatchHistoryProvider} that should be created.
    * @param config - The JSON configuration of the {@link WatchHistoryProvider} to load.
    * @return An instance of {@link WatchHistoryProvider} or one of its subclasses.
    * @throws InvalidConfigurationException - The type is not supported or the configuration is not valid.
    */
    WatchHistoryProvider createWatchHistoryProvider(final Application context, final String type, final JsonObject config) throws InvalidConfigurationException;

    /**
    * Returns the supported {@link WatchHistoryProvider} type keys.
    * @return A {@link Set} of the supported {@link WatchHistoryProvider} types.
    */
    Set<String> getWatchHistoryTypes();
}
