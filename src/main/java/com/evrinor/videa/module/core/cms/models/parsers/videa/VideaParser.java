package com.evrinor.videa.module.core.cms.models.parsers.videa;

import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.assets.videa.VideaAsset;
import com.evrinor.videa.module.core.cms.models.parsers.AbstractJsonParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Extremely simple JSON parsed that will convert all passed JSON into an equivalent VideaAsset. Targets the 'data'
 * field by default.
 */
public final class VideaParser extends AbstractJsonParser
{
    // ////////
    // CONSTRUCTION
    // ////////
    
    /**
     * Constructor
     */
    public VideaParser()
    {
        // parseItems opens "data" by default, and a feed without it fails with ParserException.
        // parseText ignores this field and parses the root.
        super("data");
    }
    
    // ////////
    // METHODS (Parser)
    // ////////
    
    /**
     * Parse the element given as a new VideaAsset. Here, the same object is used for each object returned, so no
     * transformation necessary.
     *
     * @param object Element defining a set of JSON content to be parsed.
     *
     * @return New content item parsed from the input object
     */
    @Override
    public final CMSAsset parseItem(final JsonObject object)
    {
        // The object is wrapped without transformation. validate accepts anything, so every object
        // becomes an asset.
        return new VideaAsset(object);
    }
    
    /**
     * This parser needs no validation, as it parses absolutely anything
     *
     * @param element Element defining a set of JSON content to be parsed.
     */
    @Override
    public final void validate(final JsonElement element)
    {

    }
}
