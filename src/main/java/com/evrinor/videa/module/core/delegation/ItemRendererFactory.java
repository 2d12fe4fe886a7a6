/*
 * Creates the ContainerSource that supplies items to a container, chosen by a type string. Most
 * types construct a source class directly from the component factory, config, field filter, index
 * range and parent. WatchHistory and Favorites instead ask the provider held by the ConfigManager
 * singleton to build the source, so those providers must be set up beforehand. createRendererGroup
 * is a separate static shortcut that wraps a JSON array, and getSupportedTypes lists the eight
 * accepted strings.
 */
package com.evrinor.videa.module.core.delegation;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.ArraySource;
import com.evrinor.videa.module.core.components.containers.sources.CmsAssetContainer;
import com.evrinor.videa.module.core.components.containers.sources.CollectionSource;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.components.containers.sources.IndexRange;
import com.evrinor.videa.module.core.components.containers.sources.LinkAssetContainer;
import com.evrinor.videa.module.core.components.containers.sources.OfflineGroupContainer;
import com.evrinor.videa.module.core.components.containers.sources.StaticListContainer;
import com.evrinor.videa.module.core.components.containers.sources.WatchHistoryContainer;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.favourites.FavouritesProvider;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A factory to create item renderers, as deployed by Videa.
 */
public final class ItemRendererFactory implements ItemRendererGenerator
{
    /**
     * Holds exactly the eight case labels of createItemRenderer; add a name here whenever a case
     * is added there.
     */
    private static final Set<String> supportedTypes = new HashSet<>();
    
    static
    {
        supportedTypes.add("UID");
        supportedTypes.add("Favorites");
        supportedTypes.add("ModelCollection");
        supportedTypes.add("Offline");
        supportedTypes.add("Remote");
        supportedTypes.add("Session");
        supportedTypes.add("Static");
        supportedTypes.add("WatchHistory");
    }
    
    public ItemRendererFactory() {}
    
    /**
     * Wraps a JSON array and parent in an ArraySource without any type lookup or error checking.
     */
    public static ArraySource createRendererGroup(final JsonArray list, final BaseComponent parent)
    {
        return(new ArraySource(list, parent));
    }
    
    @Override
    public final ContainerSource createItemRenderer(final String type, final ContainerSource.ComponentFactory factory, final JsonObject config,
                                              final FieldFilter filter, final IndexRange indexRange,
                                              final BaseComponent parent) throws InvalidConfigurationException
    {
        final ContainerSource result;
        switch(type)
        {
            case "Remote": { result = new LinkAssetContainer(factory, config, filter, indexRange, parent); break; }
            // Offline is the only branch that does not pass the config to its source.
            case "Offline": { result = new OfflineGroupContainer(factory, filter, indexRange, parent); break; }
            case "UID": { result = new CollectionSource(factory, config, filter, indexRange, parent); break; }
            // Delegates creation to the configured watch history provider, so the concrete source
            // class depends on that provider; with none configured the call fails instead of
            // returning null.
            case "WatchHistory":
            {
                final WatchHistoryProvider watchHistoryProvider = ConfigManager.getInstance().getWatchHistoryProvider();
                if(watchHistoryProvider == null)
                {
                    throw new InvalidConfigurationException("No watch history provider defined; cannot create watch history item renderer");
                }
                
                result = watchHistoryProvider.createContainer(factory, config, filter, indexRange, parent);
                break;
            }
            // Session builds a WatchHistoryContainer directly, independent of any configured watch
            // history provider.
            case "Session":
            {
                result = new WatchHistoryContainer(factory, config, filter, indexRange, parent);
                break;
            }
            case "ModelCollection": { result = new CmsAssetContainer(factory, config, filter, indexRange, parent); break; }
            // Same pattern as WatchHistory: the configured favourites provider builds the source,
            // and a missing provider is reported as a configuration error.
            case "Favorites":
            {
                final FavouritesProvider favouritesProvider = ConfigManager.getInstance().getFavouritesProvider();
                if(favouritesProvider == null)
                {
                    throw new InvalidConfigurationException("No favourites provider defined; cannot create a favourites item renderer");
                }
                
                result = favouritesProvider.createItem(factory, config, filter, indexRange, parent);
                break;
            }
            case "Static": { result = new StaticListContainer(factory, config, filter, indexRange, parent); break; }
            // Unknown names throw here; a null type throws NullPointerException from the switch
            // instead.
            default: throw new InvalidConfigurationException("Could not handle provided item renderer type: " + type);
        }
        
        return(result);
    }
    
    @Override
    public final Set<String> getSupportedTypes()
    {
        return(supportedTypes);
    }
}
