package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Maps authentication type strings from JSON configuration to AuthenticationProvider instances
 * built with the Application context. getAuthenticationTypes() lists the keys
 * createAuthenticationProvider is meant to accept; unsupported types or bad configurations are
 * reported as InvalidConfigurationException.
 */
public interface AuthenticationProviderFactory {
    /**
    * Creates a new {@link AuthenticationProvider} of the given type from its JSON configuration.
    * @param context  - The context used to access Android services
    * @param authType - The type of {@link AuthenticationProvider} that should be created.
    * @param config   - The JSON configuration of the {@link AuthenticationProvider} to load.
    * @return An instance of {@link AuthenticationProvider} or one of its subclasses.
    * @throws InvalidConfigurationException - The type is not supported or the configuration is not valid.
    */
    AuthenticationProvider createAuthenticationProvider(final Application context, final String authType, final JsonObject config) throws InvalidConfigurationException;

    /**
    * Returns the supported {@link AuthenticationProvider} type keys.
    * @return A {@link Set} of the supported {@link AuthenticationProvider} types.
    */
    Set<String> getAuthenticationTypes();
}
