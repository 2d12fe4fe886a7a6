package com.evrinor.videa.module.core.cms.models.parsers.theplatform;

import com.evrinor.videa.module.core.cms.models.parsers.AbstractJsonParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Abstract parser class that serves exclusively to simplify parsing of standard ThePlatform 'entries'. The 'entries'
 * field is targeted by default, and each entry found is passed to the subclass for processing.
 */
abstract class AbstractEntriesParser extends AbstractJsonParser
{
    // ////////
    // CONSTRUCTION
    // ////////
    
    /**
     * Constructor
     */
    public AbstractEntriesParser() {super("entries");}
    
    // ////////
    // METHODS (Parser)
    // ////////
    
    /**
     * NOP.
     *
     * @param element Element defining a set of JSON content to be parsed.
     */
    @Override
    public final void validate(final JsonElement element)
    {
    }

    // ////////
    // METHODS
    // ////////

    /**
     * NOP.
     *
     * @param object Element defining a set of JSON content to be parsed.
     */
    public final void prepareEntry(final JsonObject object)
    {
    }
}
