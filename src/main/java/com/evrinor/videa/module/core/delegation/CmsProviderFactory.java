package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Generates an instance of {@link AbstractCmsSource}, in order to provide an integration with a
 * service.
 */
public interface CmsProviderFactory
{
    /**
     * Decode a configuration object and deliver an appropriate instance of {@link AbstractCmsSource}.
     *
     * @param config The configuration JSON to create the provider from
     * @return An initialized instance of a class extending
     * {@link AbstractCmsSource}
     * @throws InvalidConfigurationException An exception indicating the input was invalid and could not be passed.
     */
    AbstractCmsSource createCmsProvider(final Application application, final String type, final JsonObject config,
                                        final AuthenticationProvider authProvider) throws InvalidConfigurationException;
    
    /**
     * Get all enums of supported CMS Types.
     *
     * @return The textual representation of the types
     */
    Set<String> supportedTypes();
}
