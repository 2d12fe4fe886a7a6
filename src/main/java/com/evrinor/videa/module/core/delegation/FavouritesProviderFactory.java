/*
 * Builds a FavouritesProvider for a type string; only "Local" is handled, yielding a
 * LocalFavouritesProvider made from the config, and getSupportedTypes reports that single name.
 */
package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.favourites.FavouritesProvider;
import com.evrinor.videa.module.core.identity.favourites.LocalFavouritesProvider;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Generates a Favourites Provider.
 *
 */
class FavouritesProviderFactory implements FavouritesProviderGenerator
{
    private static final Set<String> supportedTypes = new HashSet<>();
    
    static
    {
        supportedTypes.add("Local");
    }
    
    FavouritesProviderFactory() {}
    
    @Override
    public final FavouritesProvider createFavouritesProvider(final Application application, final String type, final JsonObject config) throws InvalidConfigurationException
    {
        switch(type)
        {
            case "Local":
            {
                return(new LocalFavouritesProvider(config));
            }
        }
    
        // Reached only when no case returned, since the switch has no default branch; every
        // unmatched string ends here.
        throw new InvalidConfigurationException("We do not support the provided favourites provider type: " + type);
    }
    
    @Override
    public final Set<String> getSupportedTypes()
    {
        return(supportedTypes);
    }
}
