package com.evrinor.videa.module.core.cms.models.parsers.theplatform;

import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.assets.theplatform.ThePlatformEntertainmentAsset;
import com.google.gson.JsonObject;

/**
 * Subclass of `AbstractEntriesParser` that parses the standard ThePlatform 'entries' from incoming Json data.
 */
public final class ThePlatformEntertainmentParser extends AbstractEntriesParser
{
    // ////////
    // CONSTRUCTION
    // ////////
    
    /**
     * Constructor
     */
    public ThePlatformEntertainmentParser() {}

    // ////////
    // METHODS (Parser)
    // ////////

    /**
     * Create a new CMSAsset.
     *
     * @param object Element defining a set of JSON content to be parsed.
     *
     * @return A new CMSAsset instance, built from the input json data.
     */
    @Override
    public CMSAsset parseItem(final JsonObject object)
    {
        // Goes through createAsset so that parsing and direct calls build the same asset type.
        return this.createAsset(object);
    }

    // ////////
    // METHODS
    // ////////

    /**
     * Generate a new CMSAsset using the supplied JsonObject as input data
     *
     * @param object Element defining a set of JSON content to be parsed.
     *
     * @return A new CMSAsset instance, built from the input json data.
     */
    public final CMSAsset createAsset(final JsonObject object)
    {
        // Unlike ThePlatformAssetParser, this path does not call prepareEntry before building the
        // asset.
        return new ThePlatformEntertainmentAsset(object);
    }
}
