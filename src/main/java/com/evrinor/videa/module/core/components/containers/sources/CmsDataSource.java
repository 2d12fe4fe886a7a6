/*
 * Abstract base for content sources that read from a CMS. At construction it turns the "provider"
 * name into an AbstractCmsSource through ConfigManager and reads "collectionPath". It also keeps
 * the raw JSON for subclasses. A missing or wrongly typed field, or an unknown provider, ends the
 * constructor with InvalidConfigurationException.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

public abstract class CmsDataSource extends AbstractAssetContainer
{
    private final JsonObject config;
    private final AbstractCmsSource provider;
    private final String collectionPath;

    protected CmsDataSource(ComponentFactory itemBinder, JsonObject json, FieldFilter listFilter, IndexRange limiter, BaseComponent parent) throws InvalidConfigurationException
    {
        super(itemBinder, listFilter, limiter, parent);

        this.config = json;

        try
        {
            // With Gson, a missing "provider" key gives null and getAsString then throws, which
            // the catch below wraps.
            final String provider = json.get("provider").getAsString();
            final AbstractCmsSource source = ConfigManager.getInstance().getCmsProvider(provider);
            // An unknown provider name becomes a configuration error that quotes the name.
            if(source == null)
            {
                throw new InvalidConfigurationException("Could not locate CMS provider for type \"" + provider + "\"; was it configured?");
            }
            this.provider = source;

            this.collectionPath = JsonUtils.getString(json, "collectionPath");
        }
        catch(RuntimeException e)
        {
            // Runtime failures such as a missing key or a non-string value are rethrown as the
            // checked configuration exception.
            throw new InvalidConfigurationException(e);
        }
    }

    protected final JsonObject getConfig()
    {
        return this.config;
    }

    protected final AbstractCmsSource getProvider()
    {
        return this.provider;
    }

    protected final String getCollectionPath()
    {
        return this.collectionPath;
    }
}
