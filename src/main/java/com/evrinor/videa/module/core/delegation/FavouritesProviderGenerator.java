/*
 * Contract for building a favourites provider, looked up by each type string getSupportedTypes
 * reports.
 */
package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.favourites.FavouritesProvider;
import com.google.gson.JsonObject;

import java.util.Set;

public interface FavouritesProviderGenerator
{
    Set<String> getSupportedTypes();
    /**
     * Receives the type string it was matched under along with the whole configuration object.
     */
    FavouritesProvider createFavouritesProvider(Application application, String type, JsonObject configuration) throws InvalidConfigurationException;
}
