package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.sync.AbstractDataChannelSync;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Maps identity type strings from JSON configuration to AbstractDataChannelSync instances built
 * with the Application context. getIdentityTypes() lists the keys createIdentityProvider is meant
 * to accept; unknown types or bad configurations are reported as InvalidConfigurationException.
 */
public interface IdentityProviderFactory {
    /**
    * Creates a new {@link AbstractDataChannelSync} of the given type from its JSON configuration.
    * @param context - The context used to access Android services
    * @param type - The {@link String} type of {@link AbstractDataChannelSync} that should be created.
    * @param config - The JSON configuration of the {@link AbstractDataChannelSync} to load.
    * @return An instance of {@link AbstractDataChannelSync} or one of its subclasses.
    * @throws InvalidConfigurationException - The type is not supported or the configuration is not valid.
    */
    AbstractDataChannelSync createIdentityProvider(final Application context, final String type, final JsonObject config) throws InvalidConfigurationException;

    /**
    * Returns the supported {@link AbstractDataChannelSync} type keys.
    * @return A {@link Set} of the supported {@link AbstractDataChannelSync} types.
    */
    Set<String> getIdentityTypes();
}
