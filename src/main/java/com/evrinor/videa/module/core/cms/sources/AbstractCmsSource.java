package com.evrinor.videa.module.core.cms.sources;

import android.app.Application;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;
import com.evrinor.videa.module.core.config.LoadableConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * Common base for CMS sources built from a JSON configuration. ItemSet and Item are the input
 * types the source's parser consumes.
 */
public abstract class AbstractCmsSource<ItemSet, Item> extends LoadableConfig<JsonObject>
{
    private final Application application;
    private final String type;
    private final String uid;
    private final String delimiter;
    private final String entitlement;
    private final String group;

    protected AbstractCmsSource(Application application, JsonObject configuration) throws InvalidConfigurationException
    {
        super(configuration);
        this.application = application;

        try
        {
            // "type" is read directly, so a missing or non-primitive field throws here. The other
            // fields go through JsonUtils.getString. Any RuntimeException is wrapped so callers
            // see a single checked failure type.
            this.type = configuration.get("type").getAsString();
            this.uid = JsonUtils.getString(configuration, "uid");
            this.delimiter = JsonUtils.getString(configuration, "delimiter");
            this.entitlement = JsonUtils.getString(configuration, "entitlement");
            this.group = JsonUtils.getString(configuration, "group");
        }
        catch(RuntimeException e1)
        {
            throw new InvalidConfigurationException(e1);
        }
    }

    /**
     * The type of this CMS source, as read from the "type" field of its configuration
     *
     * @return The type of this CMS source
     */
    public final String getType()
    {
        return this.type;
    }

    /**
     * The unique identifier for this CMS source, as read from the "uid" field of its configuration
     *
     * @return The unique identifier of this CMS source
     */
    public final String getUid()
    {
        return this.uid;
    }

    /**
     * The delimiter of this CMS source, as read from the "delimiter" field of its configuration
     *
     * @return The delimiter of this source
     */
    public final String getDelimiter()
    {
        return this.delimiter;
    }

    /**
     * The entitlement code of this CMS source, as read from the "entitlement" field of its
     * configuration
     *
     * @return The entitlement of this source
     */
    public final String getEntitlement()
    {
        return this.entitlement;
    }

    /**
     * The group of this CMS source, as read from the "group" field of its configuration
     *
     * @return The group of this source
     */
    public final String getGroup()
    {
        return this.group;
    }

    /**
     * Obtain the authentication sync handler of this source, if any
     *
     * @return The sync handler for this CMS source, or null
     */
    public abstract AuthSyncHandler getSyncHandler();

    /**
     * Obtain the parser for this source that will parse the set of items and derive asset content
     *
     * @return The asset parser for this source
     */
    public abstract Parser<CMSAsset, ItemSet, Item> getParser();

    /**
     * Obtain the class of the item sets passed into the parser for this source
     *
     * @return The item set class of this source
     */
    public abstract Class<ItemSet> getItemSetClass();

    /**
     * Obtain the class of the items passed into the parser for this source
     *
     * @return The item class of this source
     */
    public abstract Class<Item> getItemClass();

    @Override
    public boolean load(Application application) throws InterruptedException
    {
        // No I/O happens here. The source is marked loaded and true is always returned. Subclasses
        // override this to add real work.
        this.setLoaded(true);
        return true;
    }
}
