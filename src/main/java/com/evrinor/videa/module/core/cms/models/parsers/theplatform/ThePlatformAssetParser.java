package com.evrinor.videa.module.core.cms.models.parsers.theplatform;

import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.assets.theplatform.ThePlatformAsset;
import com.google.gson.JsonObject;

/**
 * Subclass of `AbstractEntriesParser` that parses the standard ThePlatform 'entries' from incoming Json data.
 */
public final class ThePlatformAssetParser extends AbstractEntriesParser
{
    // ////////
    // CONSTRUCTION
    // ////////
    
    /**
     * Constructor
     */
    public ThePlatformAssetParser() {}

    // ////////
    // METHODS (Parser)
    // ////////

    /**
     * Create a new CMSAsset, after first calling `prepareEntry` to perform any necessary work.
     *
     * @param object Element defining a set of JSON content to be parsed.
     *
     * @return A new CMSAsset instance, built from the input json data.
     */
    @Override
    public CMSAsset parseItem(final JsonObject object)
    {
        // Goes through createAsset so that parsing and direct createAsset calls build assets the
        // same way.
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
    @SuppressWarnings("WeakerAccess")
    public final CMSAsset createAsset(final JsonObject object)
    {
        // prepareEntry is final and empty in AbstractEntriesParser, so this call has no effect
        // today. It runs before the asset is constructed.
        this.prepareEntry(object);
        // Items come from the "entries" field set by AbstractEntriesParser, whose validate accepts
        // any input.
        return new ThePlatformAsset(object);
    }
}
