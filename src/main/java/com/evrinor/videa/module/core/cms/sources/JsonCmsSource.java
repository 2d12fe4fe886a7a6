package com.evrinor.videa.module.core.cms.sources;

import android.app.Application;

import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Source whose parser takes a JsonElement as the item set and a JsonObject per item. The class
 * getters below are fixed to match those types.
 */
public abstract class JsonCmsSource extends AbstractCmsSource<JsonElement, JsonObject>
{
    private final Parser<CMSAsset, JsonElement, JsonObject> parser;

    protected JsonCmsSource(Application application, JsonObject configuration, Parser<CMSAsset, JsonElement, JsonObject> parser) throws InvalidConfigurationException
    {
        super(application, configuration);
        // Held for the source's lifetime, so every getParser call returns this same instance.
        this.parser = parser;
    }

    /**
     * Obtain the parser for this source that will parse the set of items and derive asset content
     *
     * @return The asset parser for this source
     */
    @Override
    public final Parser<CMSAsset, JsonElement, JsonObject> getParser()
    {
        return this.parser;
    }

    @Override
    public final Class<JsonElement> getItemSetClass()
    {
        return JsonElement.class;
    }

    @Override
    public final Class<JsonObject> getItemClass()
    {
        return JsonObject.class;
    }
}
