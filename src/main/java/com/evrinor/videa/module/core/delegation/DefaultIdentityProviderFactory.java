/*
 * Maps an identity type string to an AbstractDataChannelSync; "MPX" is the only accepted value and
 * yields an MpxUserProfileSync built from the config alone, while getIdentityTypes reports that
 * same single value.
 */
package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.sync.AbstractDataChannelSync;
import com.evrinor.videa.module.core.identity.sync.MpxUserProfileSync;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A factory generation {@link AbstractDataChannelSync} instances to provide identity integrations.
 */
class DefaultIdentityProviderFactory implements IdentityProviderFactory
{
    private static final Set<String> identityTypes = new HashSet<>();
    
    static
    {
        identityTypes.add("MPX");
    }
    
    DefaultIdentityProviderFactory() {}
    
    @Override
    public final AbstractDataChannelSync createIdentityProvider(final Application application, final String type, final JsonObject config) throws InvalidConfigurationException
    {
        // Exact, case-sensitive match; any other string throws InvalidConfigurationException, and
        // a null type throws NullPointerException from the switch.
        switch(type)
        {
            case "MPX":
            {
                return(new MpxUserProfileSync(config));
            }
            default: throw new InvalidConfigurationException("Provided type could not be handled: " + type);
        }
    }
    
    @Override
    public final Set<String> getIdentityTypes()
    {
        return(identityTypes);
    }
}
