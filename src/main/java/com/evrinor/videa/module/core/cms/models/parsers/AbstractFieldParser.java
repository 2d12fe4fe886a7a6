package com.evrinor.videa.module.core.cms.models.parsers;

import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;

/**
 * Abstract implementation of `Parser` that adds an additional method of targeting data, in the form of a simple
 * string field. This field may or may not exist, depending on the underlying data format. Subclasses will present
 * custom behavior based on whether or not it has been defined.
 */
abstract class AbstractFieldParser<ItemSet, Item> implements Parser<CMSAsset, ItemSet, Item>
{
    // ////////
    // PROPERTIES
    // ////////
    private final String fieldName;                             // Optional universal field targeted by this parser
    
    // ////////
    // ACCESSORS
    // ////////
    
    /**
     * Getter method of the protected field `fieldName`, which is the data field (if any) universally targeted by this
     * parser. As stated, this field is optional, and subclasses must appropriately handle unset field responses. These
     * fields may be mutually exclusive with method-passed fields, so developers should clearly distinguish between the
     * two when implementing custom functionality.
     *
     * @return The current value of the property `fieldName`, which is the field universally targeted by this parser.
     */
    @SuppressWarnings("WeakerAccess")
    protected final String getFieldName() {return this.fieldName;}
    
    // ////////
    // CONSTRUCTION
    // ////////
    
    /**
     * Constructor
     *
     * @param fieldName Name of the field that is to be targeted by this parser. This is optional, and can be set to
     *                  null if a field name is to be defined at runtime.
     */
    protected AbstractFieldParser(final String fieldName)
    {
        // May be null or empty. AbstractJsonParser treats both as "no drill-down" and parses the
        // root element directly. A String given as the first parseItems parameter takes precedence
        // over this value.
        this.fieldName = fieldName;
    }
}
