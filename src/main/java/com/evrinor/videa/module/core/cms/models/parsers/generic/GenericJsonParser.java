package com.evrinor.videa.module.core.cms.models.parsers.generic;

import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.assets.generics.GenericJsonAsset;
import com.evrinor.videa.module.core.cms.models.parsers.AbstractJsonParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Extremely simple JSON parsed that will convert all passed JSON into an equivalent GenericJsonAsset. Applies an
 * optional field-based filter if desired
 */
public final class GenericJsonParser extends AbstractJsonParser
{
    // ////////
    // CONSTRUCTION
    // ////////
    
    /**
     * Constructor
     *
     * @param universalTargetField Universal field targeted by this parser. This is optional, and can be set to null if
     *                             a field name is to be defined at runtime.
     */
    public GenericJsonParser(final String universalTargetField)
    {
        // A null or empty field makes parseItems parse the feed root. A String first parameter
        // still overrides it.
        super(universalTargetField);
    }
    
    // ////////
    // METHODS (Parser)
    // ////////
    
    /**
     * Parse the element given as a new GenericJsonAsset. Here, the same object is used for each object returned, so no
     * transformation necessary.
     *
     * @param object Element defining a set of JSON content to be parsed.
     *
     * @return New content item parsed from the input object
     */
    @Override
    public final CMSAsset parseItem(final JsonObject object)
    {
        // The object is handed over as is. There is no field check, and validate accepts anything,
        // so every object becomes an asset.
        return new GenericJsonAsset(object);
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
