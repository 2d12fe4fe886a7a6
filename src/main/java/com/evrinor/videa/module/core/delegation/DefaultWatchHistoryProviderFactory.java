/*
 * Chooses a WatchHistoryProvider by type string: "Local" gives a LocalWatchHistoryProvider and
 * "VideaMPX" an MpxWatchHistoryProvider, both built from the Application and the JSON config.
 * getWatchHistoryTypes returns the static set holding exactly these two names, which must stay in
 * step with the switch.
 */
package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.components.containers.sources.ManagedWatchHistoryContainer;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.watchhistory.LocalWatchHistoryProvider;
import com.evrinor.videa.module.core.identity.watchhistory.MpxWatchHistoryProvider;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A factory providing {@link WatchHistoryProvider} instances.
 */
final class DefaultWatchHistoryProviderFactory implements WatchHistoryProviderFactory
{
    /**
     * Filled once by the static block and returned to every caller as the same instance.
     */
    private static final Set<String> watchHistoryTypes = new HashSet<>();
    
    static
    {
        watchHistoryTypes.add("Local");
        watchHistoryTypes.add("VideaMPX");
    }
    
    DefaultWatchHistoryProviderFactory() {}
    
    @Override
    public final WatchHistoryProvider createWatchHistoryProvider(final Application application, final String type, final JsonObject config) throws InvalidConfigurationException
    {
        final WatchHistoryProvider<ManagedWatchHistoryContainer> result;
        switch(type)
        {
            case "Local": { result = new LocalWatchHistoryProvider(application, config); break; }
            case "VideaMPX": { result = new MpxWatchHistoryProvider(application, config); break; }
            // Any other name, including a different letter case such as "local", throws
            // InvalidConfigurationException.
            default: throw new InvalidConfigurationException("We do not support the provided type: " + type);
        }
        
        return(result);
    }
    
    @Override
    public final Set<String> getWatchHistoryTypes()
    {
        return(watchHistoryTypes);
    }
}
